package com.applovin.mediation;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public class MaxError {
    private final int mCode;
    private final String mMessage;

    public MaxError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + mCode + ", message=" + mMessage + "}";
    }
}
