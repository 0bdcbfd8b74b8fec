package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Plain stand-in for AppLovin MAX (an ad service, not rebuilt): what rewarded and interstitial
 * ads share; see AppLovinSdk.
 */
public abstract class MaxFullscreenAd {
    private final String mAdUnitId;
    private MaxAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mLoaded;

    MaxFullscreenAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public boolean isReady() {
        return mLoaded != null;
    }

    public void loadAd() {
        AppLovinSdk.post(() -> {
            if (AppLovinSdk.noFillAdUnits.contains(mAdUnitId)) {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError(204, "No Fill"));
                return;
            }
            mLoaded = new MaxAd(mAdUnitId);
            mListener.onAdLoaded(mLoaded);
        });
    }

    /**
     * No screen appears and the Activity is ignored: the ad is displayed, paid, rewarded for
     * rewarded listeners and hidden in one main-looper pass.
     */
    public void showAd(Activity activity) {
        AppLovinSdk.post(() -> {
            MaxAd ad = mLoaded;
            mLoaded = null;
            if (ad == null) {
                mListener.onAdDisplayFailed(new MaxAd(mAdUnitId), new MaxError(-24, "Ad is not ready"));
                return;
            }
            mListener.onAdDisplayed(ad);
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(ad);
            }
            if (mListener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) mListener).onUserRewarded(ad, new MaxReward());
            }
            mListener.onAdHidden(ad);
        });
    }
}
