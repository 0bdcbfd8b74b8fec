package com.google.android.ump;

/** Plain stand-in for Google's User Messaging Platform (a consent service, not rebuilt). */
public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
