package com.applovin.mediation.ads;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for AppLovin MAX's rewarded ad (an ad service, not rebuilt): one per ad unit. */
public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        return sInstances.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }
}
