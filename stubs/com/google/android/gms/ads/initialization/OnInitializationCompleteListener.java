package com.google.android.gms.ads.initialization;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
