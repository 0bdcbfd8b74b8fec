package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
