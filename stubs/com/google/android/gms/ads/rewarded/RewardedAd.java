package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Plain stand-in for Google Mobile Ads' rewarded ad (an ad service, not rebuilt); see MobileAds. */
public class RewardedAd extends FullScreenAd {
    RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        MobileAds.post(() -> {
            LoadAdError error = MobileAds.noFillError(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    /**
     * Ignores the activity and always rewards; the SDK shows the ad and rewards only users who
     * earn it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showWithReward(activity, () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
