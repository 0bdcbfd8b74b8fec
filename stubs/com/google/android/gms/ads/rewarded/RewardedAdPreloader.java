package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.preload.AdBuffer;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

/** Plain stand-in for Google Mobile Ads' rewarded preloader (an ad service, not rebuilt). */
public class RewardedAdPreloader {
    private static final AdBuffer<RewardedAd> sBuffer = new AdBuffer<>(RewardedAd::new);

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return sBuffer.start(preloadId, configuration, callback);
    }

    public static boolean isAdAvailable(String preloadId) {
        return sBuffer.isAdAvailable(preloadId);
    }

    public static RewardedAd pollAd(String preloadId) {
        return sBuffer.pollAd(preloadId);
    }
}
