package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
