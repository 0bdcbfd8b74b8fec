package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Plain stand-in for Google Mobile Ads (an ad service, not rebuilt): what rewarded and
 * interstitial ads share. A show runs on the main looper: shown, paid, the reward if any, then
 * dismissed. An ad shows once.
 */
public abstract class FullScreenAd {
    private final String mAdUnitId;
    private final ResponseInfo mResponseInfo = new ResponseInfo();
    private FullScreenContentCallback mCallback;
    private OnPaidEventListener mPaidListener;
    private boolean mShown;

    protected FullScreenAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mPaidListener = listener;
    }

    protected void showWithReward(Activity activity, Runnable reward) {
        MobileAds.post(() -> {
            if (mShown) {
                mCallback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            mShown = true;
            // Needs a content callback set; the SDK shows the ad without one.
            mCallback.onAdShowedFullScreenContent();
            if (mPaidListener != null) {
                mPaidListener.onPaidEvent(MobileAds.paidValue());
            }
            if (reward != null) {
                reward.run();
            }
            mCallback.onAdDismissedFullScreenContent();
        });
    }
}
