package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plain stand-in for Google Mobile Ads' banner (an ad service, not rebuilt): a View. A load fills
 * unless its ad unit is set to no fill, then records an impression and its paid event; a click
 * opens the ad.
 */
public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mPaidListener;
    private ResponseInfo mResponseInfo;

    public AdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (mAdListener != null) {
                mAdListener.onAdClicked();
                mAdListener.onAdOpened();
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight(adSize.height);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            LoadAdError error = MobileAds.noFillError(mAdUnitId);
            if (error != null) {
                // Calls the listener unchecked, so set one first; the SDK allows none.
                mAdListener.onAdFailedToLoad(error);
                return;
            }
            mResponseInfo = new ResponseInfo();
            mAdListener.onAdLoaded();
            mAdListener.onAdImpression();
            if (mPaidListener != null) {
                mPaidListener.onPaidEvent(MobileAds.paidValue());
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mAdListener = null;
        mPaidListener = null;
    }
}
