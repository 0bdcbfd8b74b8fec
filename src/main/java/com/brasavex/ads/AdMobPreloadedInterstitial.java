/*
 * Keeps a buffer of up to three preloaded interstitials for one ad unit and shows one each time
 * playAd succeeds. The constructor starts the SDK preloader on the UI thread. Its callbacks report
 * loads and load failures to the native side through AdsManager, and if an earlier playAd found
 * the buffer empty, they replay that request. playAd takes a buffered ad, attaches revenue
 * reporting and show/dismiss callbacks, then shows it. The pending and showing flags and the
 * source field are the state that playAd and the callbacks share.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

/**
 * Preloads AdMob interstitial ads for a single ad unit and shows them on demand.
 */
public class AdMobPreloadedInterstitial {
    public String adUnit;
    /**
     * Holds the last source passed to playAd. The preload callbacks read it when they fire, so it
     * stays empty until playAd is first called.
     */
    public String source = "";
    public String TAG = "AdMobPreloadedInterstitial";
    /**
     * Set when playAd finds nothing buffered, so the next onAdPreloaded shows an ad. Cleared by
     * that replay or by a load failure.
     */
    public boolean pending = false;
    /**
     * Set as soon as playAd takes a buffered ad, before the SDK reports it on screen, so a second
     * quick playAd is refused. Cleared when the ad is dismissed or fails to show.
     */
    public boolean showing = false;

    /**
     * Constructor - starts preloading interstitials for the given ad unit
     */
    public AdMobPreloadedInterstitial(String adUnit) {
        this.adUnit = adUnit;
        AppActivity app = AppActivity.getInstance();
        // Without the activity no preloader is started here, and the object only records adUnit.
        if (app == null) return;

        // The preloader is started on the UI thread. The callbacks below read and write the flags
        // that playAd also uses.
        app.runOnUiThread(() -> {
            // Configure preloader with buffer size 3
            InterstitialAdPreloader.start(adUnit,
                    new PreloadConfiguration.Builder(adUnit)
                            .setBufferSize(3)
                            .build(),
                    new PreloadCallbackV2() {
                        @Override
                        public void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {
                            Log.d(TAG, "Interstitial Preload Feature onAdPreloaded: preloadId=" + preloadId +
                                    ", responseInfo=" + responseInfo);
                            // Retries a playAd that found the buffer empty. pending is cleared
                            // first because playAd sets it again if still nothing is buffered,
                            // which parks the request for the next preload.
                            if (pending) {
                                pending = false;
                                // Replays with the source that the earlier playAd call stored.
                                playAd(source);
                            }
                            // Notify native side
                            AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(
                                    source,
                                    AdsManager.AdType.InterstitialAd.ordinal(),
                                    adUnit,
                                    pending,
                                    ""
                            ));
                        }

                        @Override
                        public void onAdsExhausted(String preloadId) {
                            // Only logs. pending is left as it is, so a waiting request still
                            // resumes on the next onAdPreloaded.
                            Log.d(TAG, "Interstitial Preload Feature onAdsExhausted: preloadId=" + preloadId);
                        }

                        @Override
                        public void onAdFailedToPreload(String preloadId, AdError adError) {
                            Log.d(TAG, "Interstitial Preload Feature onAdFailedToPreload: preloadId=" + preloadId +
                                    ", adError=" + adError);
                            // Copies the flag before it is cleared below, because the runNative
                            // lambda may run later and would then read the cleared field.
                            final boolean wasPending = pending;
                            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(
                                    source,
                                    AdsManager.AdType.InterstitialAd.ordinal(),
                                    adUnit,
                                    wasPending,
                                    adError.getCode(),
                                    adError.getMessage(),
                                    ""));
                            // A failed load drops any waiting request. The native side has already
                            // been told through wasPending whether one was waiting.
                            pending = false;
                        }
                    }
            );
        });
    }

    /**
     * Plays the preloaded interstitial ad
     */
    public void playAd(String source) {
        // Stored before the showing check, so even a refused call replaces the source that later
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
        if (!InterstitialAdPreloader.isAdAvailable(adUnit)) {
            // Parks the request. onAdPreloaded calls playAd again with the stored source once an
            // ad arrives.
            pending = true;
            return;
        }
        showing = true;
        app.runOnUiThread(() -> {
            // A null result is handled in the else branch, which undoes showing and parks the
            // request the same way as an empty buffer.
            InterstitialAd ad = InterstitialAdPreloader.pollAd(adUnit);

            if (ad != null) {
                Log.d(TAG, "Successfully retrieved preloaded interstitial ad for unit: " + adUnit);

                // Set PaidEventListener and FullScreenContentCallback
                ad.setOnPaidEventListener(adValue -> {
                    Log.d(TAG, "onPaidEvent");
                    // Each paid event is reported three ways: a Firebase event with the raw
                    // micros, AdsManager.sendBQData with the converted revenue and adapter
                    // details, and Adjust.
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                    params.putString("network", "interstitial");
                    params.putString("adunitid", adUnit);
                    FirebaseInterface.logFrEvent("paid_ad_impression", params);

                    // Converts micros to whole currency units, e.g. 2500000 micros becomes 2.5.
                    Double revenue = adValue.getValueMicros() / 1000000.0;
                    String mediatedNetworkData = adValue.getCurrencyCode();
                    AdapterResponseInfo loadedAdapterResponseInfo = ad.getResponseInfo().getLoadedAdapterResponseInfo();
                    if (loadedAdapterResponseInfo != null) {
                        String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                        String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                        String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                        String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                        // The currency code followed by the adapter details, e.g.
                        // "USD,name,id,instName,instId". Without adapter info it is just the
                        // currency code.
                        mediatedNetworkData = mediatedNetworkData.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
                    }
                    AdsManager.sendBQData("revenue_ad", String.valueOf(revenue), String.valueOf(adValue.getPrecisionType()), "interstitial", mediatedNetworkData);

                    // Adjust gets the revenue in whole units together with the currency code, for
                    // example 2.5 and "USD".
                    AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                    adRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                    Adjust.trackAdRevenue(adRevenue);
                });

                // Inside these callbacks, source is this call's parameter, not the field, so a
                // later playAd cannot change what they report.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "onAdShowedFullScreenContent: Interstitial ad is now being displayed");
                        // Already raised by playAd, so the guard blocks from the moment the ad is
                        // taken.
                        showing = true;
                        // Notify native side about interstitial ad display
                        AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, ""));

                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "onAdDismissedFullScreenContent: Interstitial ad was dismissed");
                        // Clearing showing here lets the next playAd through.
                        showing = false;
                        AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdSuccess(source));
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.e(TAG, "onAdFailedToShowFullScreenContent: Interstitial ad failed to show - "
                                + adError.getMessage() + " (Code: " + adError.getCode() + ")");
                        // Clears showing so playAd can try again. Native gets two notices: the
                        // interstitial failure and the generic show failure with the SDK error
                        // code and message.
                        showing = false;
                        AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdFail(source));
                        AppActivity.runNative(() -> AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, adError.getCode(), adError.getMessage(), ""));
                    }
                });

                // The outcome arrives only through the callbacks set above.
                ad.show(app);
            } else {
                showing = false;
                pending = true;
                Log.w(TAG, "playAd: No interstitial ad available to show");
            }
        });
    }
}
