/*
 * Does for rewarded ads what the interstitial class does: it keeps a buffer of up to three
 * preloaded ads for one ad unit and shows one on request. The constructor starts the preloader.
 * Its callbacks report loads and failures to the native side and replay a playAd that found the
 * buffer empty. playAd polls an ad, attaches revenue reporting, show/dismiss callbacks and a
 * reward listener, and shows it. The native side hears the watch result on dismissal or failure,
 * and hears separately when the reward is earned. getAdNetworkInfo formats the adapter details
 * that go with these notices.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdPreloader;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

/**
 * Preloads AdMob rewarded ads for a single ad unit and shows them on demand.
 */
public class AdMobPreloadedRewarded {
    public String adUnit;
    /**
     * Holds the last source passed to playAd. The preload callbacks read it when they fire.
     */
    public String source = "";
    public String TAG = "AdMobPreloadedRewarded";
    /**
     * Set when playAd finds nothing buffered. Cleared when onAdPreloaded replays the request or a
     * load fails.
     */
    public boolean pending = false;
    /**
     * Blocks a second playAd from the moment an ad is taken until it is dismissed or fails to
     * show.
     */
    public boolean showing = false;

    /**
     * Constructor - starts preloading ads for the given ad unit
     */
    public AdMobPreloadedRewarded(String adUnit) {
        this.adUnit = adUnit;
        Log.d("AdMobPreloadedRewarded", "AdMobPreloadedRewarded intialised " + adUnit);
        AppActivity app = AppActivity.getInstance();
        // Without the activity no preloader is started, and only adUnit is recorded.
        if (app == null) return;

        app.runOnUiThread(() -> {
            // Configure preloader with buffer size 3
            RewardedAdPreloader.start(adUnit,
                    new PreloadConfiguration.Builder(adUnit)
                            .setBufferSize(3)
                            .build(),
                    new PreloadCallbackV2() {
                        @Override
                        public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
                            Log.d(TAG, "Rewarded Preload Feature onAdPreloaded: preloadId=" + preloadId +
                                    ", responseInfo=" + responseInfo);
                            // Replays the waiting request with the stored source. playAd sets
                            // pending again if the buffer is still empty.
                            if (pending) {
                                pending = false;
                                playAd(source);
                            }
                            // Notify native side about preloading status
                            AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(
                                    source,
                                    AdsManager.AdType.RewardedAd.ordinal(),
                                    adUnit,
                                    pending,
                                    ""
                            ));
                        }

                        @Override
                        public void onAdsExhausted(String preloadId) {
                            // Only logs. A waiting request stays pending until the next ad is
                            // preloaded.
                            Log.d(TAG, "Rewarded Preload Feature onAdsExhausted: preloadId=" + preloadId);
                        }

                        @Override
                        public void onAdFailedToPreload(String preloadId, AdError adError) {

                            // Notify and set flag to false
                            AdsManager.onRewardedAdFailedToLoad(pending, source);
                            // AdsManager.onRewardedAdFailedToLoad has already received the waiting
                            // flag. Clearing it here drops the waiting request.
                            pending = false;
                            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(
                                    source,
                                    AdsManager.AdType.RewardedAd.ordinal(),
                                    adUnit,
                                    pending,
                                    adError.getCode(),
                                    adError.getMessage(),
                                    ""
                            ));
                            Log.d(TAG, "Rewarded Preload Feature onAdFailedToPreload: preloadId=" + preloadId +
                                    ", adError=" + adError);
                        }
                    }
            );
        });
    }

    /**
     * Plays the preloaded rewarded ad
     */
    public void playAd(String source) {
        // Stored before the showing check, so a refused call still replaces the source that later
        // preload callbacks report.
        this.source = source;
        Log.d(TAG, "playAd");
        if(showing) {
            Log.e(TAG, "playAd already showing");
            return;
        }
        AppActivity app = AppActivity.getInstance();
        if (app == null) return;

        // Check if any preloaded ads are buffered
        if (!RewardedAdPreloader.isAdAvailable(adUnit)) {
            // Parks the request. The next onAdPreloaded calls playAd again.
            pending = true;
            return;
        }
        // Raised before the UI task, so a second quick playAd is refused before this one polls.
        showing = true;
        app.runOnUiThread(() -> {
            // A null result goes to the else branch, which clears showing and parks the request.
            RewardedAd ad = RewardedAdPreloader.pollAd(adUnit);

            if (ad != null) {
                Log.d(TAG, "Successfully retrieved preloaded ad for unit: " + adUnit);

                // Each paid event goes to Firebase as raw micros, to AdsManager.sendBQData as
                // converted revenue with currency and adapter details, and to Adjust.
                ad.setOnPaidEventListener(adValue -> {
                    Log.d(TAG, "onPaidEvent");
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                    params.putString("network", "AdsManager");
                    params.putString("adunitid", adUnit);

                    // Starts as the currency code, for example "USD". With adapter info it becomes
                    // "USD,name,id,instName,instId".
                    String mediatedNetworkData = adValue.getCurrencyCode();
                    AdapterResponseInfo loadedAdapterResponseInfo = ad.getResponseInfo().getLoadedAdapterResponseInfo();
                    if (loadedAdapterResponseInfo != null) {
                        String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                        String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                        String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                        String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                        mediatedNetworkData = mediatedNetworkData.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
                    }
                    FirebaseInterface.logFrEvent("paid_ad_impression", params);
                    // Converts micros to whole currency units, for example 1500000 micros becomes
                    // 1.5.
                    Double revenue = adValue.getValueMicros() / 1000000.0;
                    AdsManager.sendBQData("revenue_ad", String.valueOf(revenue), String.valueOf(adValue.getPrecisionType()), "rewarded", mediatedNetworkData);

                    AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                    adRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                    Adjust.trackAdRevenue(adRevenue);
                });

                // Inside these callbacks, source is this call's parameter, so the notices name the
                // source that started this showing.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "onAdShowedFullScreenContent: Ad is now being displayed");
                        showing = true;
                        // The adapter details from getAdNetworkInfo are attached to the shown
                        // notice.
                        AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, getAdNetworkInfo(ad)));
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "onAdDismissedFullScreenContent: Ad was dismissed");
                        showing = false;
                        // A dismissal is reported as "success" whether or not a reward was earned.
                        // The reward itself is reported through nativeOnWatchSuccess.
                        AppActivity.runNative(() -> AdsManager.nativeOnWatchResult("success", source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(ad), adUnit));
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e(TAG, "onAdFailedToShowFullScreenContent: Ad failed to show - "
                                + adError.getMessage() + " (Code: " + adError.getCode() + ")");
                        showing = false;
                        // Both notices run in one native task, so "fail" is sent before the
                        // show-failure details.
                        AppActivity.runNative(() -> {
                            AdsManager.nativeOnWatchResult("fail", source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(ad), adUnit);
                            AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, adError.getCode(), adError.getMessage(), getAdNetworkInfo(ad));
                        });
                    }
                });

                // Called by the SDK when the user qualifies for the reward. It only notifies
                // native, and the reward amount and type are just logged.
                OnUserEarnedRewardListener userRewardListener = new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        Log.d(TAG, "User earned reward: " + rewardItem.getAmount() + " " + rewardItem.getType());
                        AppActivity.runNative(() -> AdsManager.nativeOnWatchSuccess());
                    }
                };
                // show also takes the reward listener, and the outcome arrives only through the
                // callbacks.
                ad.show(app, userRewardListener);
                // Set right after show() as well as in onAdShowedFullScreenContent.
                showing = true;
            } else {
                Log.w(TAG, "playAd: No ad available to show");
                // Undoes the showing set before the UI task, so a later playAd is not refused.
                showing = false;
                pending = true;
            }
        });
    }

    /**
     * Returns the loaded adapter's name, id, instance name and instance id, each preceded by a
     * comma, for example ",name,id,instName,instId". Returns an empty string when no adapter info
     * is loaded.
     */
    public String getAdNetworkInfo(RewardedAd rewardedAd) {
        AdapterResponseInfo loadedAdapterResponseInfo = rewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
        String info = "";
        if (loadedAdapterResponseInfo != null) {
            String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
            String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
            String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
            String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
            // The leading comma lets callers append this directly after another field.
            info = info.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
        }
        return info;
    }

}
