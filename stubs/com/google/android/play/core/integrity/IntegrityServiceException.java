package com.google.android.play.core.integrity;

/** Stand-in for Play Integrity (not served): a refusal with its error code. */
public class IntegrityServiceException extends Exception {
    private final int mErrorCode;

    public IntegrityServiceException(int errorCode) {
        super("Integrity API error (" + errorCode + ")");
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
