package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message, "com.google.android.gms.ads");
    }

    public ResponseInfo getResponseInfo() {
        // Always null here; the SDK may give response info.
        return null;
    }
}
