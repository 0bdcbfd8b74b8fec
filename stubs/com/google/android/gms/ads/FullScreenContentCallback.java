package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
