package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.preload.AdBuffer;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

/** Plain stand-in for Google Mobile Ads' interstitial preloader (an ad service, not rebuilt). */
public class InterstitialAdPreloader {
    private static final AdBuffer<InterstitialAd> sBuffer = new AdBuffer<>(InterstitialAd::new);

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return sBuffer.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) {
        return sBuffer.isAdAvailable(preloadId);
    }

    public static InterstitialAd pollAd(String preloadId) {
        return sBuffer.pollAd(preloadId);
    }
}
