package com.applovin.mediation.ads;

/** Plain stand-in for AppLovin MAX's interstitial (an ad service, not rebuilt). */
public class MaxInterstitialAd extends MaxFullscreenAd {
    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
