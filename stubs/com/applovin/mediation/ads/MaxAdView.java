package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Plain stand-in for AppLovin MAX's banner (an ad service, not rebuilt): a View. A load fills
 * unless its ad unit is set to no fill, then displays and is paid; a click reports it.
 */
public class MaxAdView extends FrameLayout {
    private final String mAdUnitId;
    private MaxAdViewAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mAutoRefresh = true;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        mAdUnitId = adUnitId;
        setOnClickListener(view -> {
            if (mListener != null && mAd != null) {
                mListener.onAdClicked(mAd);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        AppLovinSdk.post(() -> {
            if (mListener == null) {
                return;
            }
            if (AppLovinSdk.noFillAdUnits.contains(mAdUnitId)) {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError(204, "No Fill"));
                return;
            }
            mAd = new MaxAd(mAdUnitId);
            mListener.onAdLoaded(mAd);
            // Displayed and paid right after loading, even when the view is not on screen.
            mListener.onAdDisplayed(mAd);
            if (mRevenueListener != null) {
                mRevenueListener.onAdRevenuePaid(mAd);
            }
        });
    }

    /**
     * Only records a flag; this banner never reloads by itself, while MAX refreshes a shown banner
     * periodically.
     */
    public void startAutoRefresh() {
        mAutoRefresh = true;
    }

    public void stopAutoRefresh() {
        mAutoRefresh = false;
    }

    public void destroy() {
        mListener = null;
        mRevenueListener = null;
    }
}
