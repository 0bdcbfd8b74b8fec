package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class AdError {
    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDomain() {
        return mDomain;
    }

    /**
     * Always null here, unlike the SDK, which returns any cause given.
     */
    public AdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return "{code: " + mCode + ", message: " + mMessage + ", domain: " + mDomain + "}";
    }
}
