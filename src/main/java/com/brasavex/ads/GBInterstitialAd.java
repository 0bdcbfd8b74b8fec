/*
 * Keeps a pool of preloaded interstitial ads for one ad unit and shows them on request. preloadAd
 * tops the pool up to the preload target through loadAd, which sends requests on the UI thread,
 * appends loaded ads to ads, and schedules delayed retries when a whole batch fails with nothing
 * held. playAd takes the first pooled ad and hands it to showAd, which sets showing, attaches show
 * and paid-event callbacks, and displays the ad. On dismissal or a show failure the ad leaves the
 * pool, the pool is refilled, and AdsManager is told the outcome for the stored placement.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class GBInterstitialAd {

    public String adUnit;
    public ArrayList<InterstitialAd> ads;
    public boolean smartSegmentEnabled;
    public boolean videoEnabled;
    public String TAG;
    /**
     * Counts load requests sent and not yet answered; the failure path waits for it to reach zero
     * before deciding on a retry.
     */
    public int loading = 0;
    /**
     * Counts delayed retries since the last successful load; it is capped at two and reset to 0 by
     * onAdLoaded.
     */
    public int retry = 0;
    public int preload = 1;
    /**
     * Placement from the most recent playAd call, read later by the show callbacks when they
     * report the outcome.
     */
    AdsManager.InterstitialAdType placement;
    public boolean showing = false;

    public GBInterstitialAd(String _adUnit, boolean _smartSegmentEnabled, boolean _videoEnabled, int _preload) {
        adUnit = _adUnit;
        // Only values of 2 or more replace the default, so 0 or 1 leave the target at 1.
        if (_preload > 1) {
            preload = _preload;
        }
        ads = new ArrayList<>(_preload);
        smartSegmentEnabled = _smartSegmentEnabled;
        videoEnabled = _videoEnabled;
        TAG = "GBInterstitialAd_" + smartSegmentEnabled + "_" + videoEnabled;
    }

    public void preloadAd() {
        Log.d(TAG, "preload");
        // Only ads already held count toward the target, not requests still in flight. For
        // example, preload 3 with 1 ad held issues 2 loadAd calls, and a second call before those
        // finish issues 2 more.
        int count = ads.size();
        while (count < preload) {
            loadAd();
            count++;
        }
    }

    private void loadAd() {
        AppActivity context = AppActivity.getInstance();
        if (context == null) {
            return;
        }
        context.runOnUiThread(() -> {
            // 广告加载回调
            InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    Log.d(TAG, "onAdLoaded");
                    ads.add(ad);
                    loading--;
                    retry = 0;
                    AdsManager.updateAdCount();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d(TAG, "onAdFailedToLoad");
                    loading--;
                    // Decides only once no request is outstanding and the pool is still empty;
                    // 360000 ms is six minutes.
                    if (loading == 0) {
                        if (ads.size() == 0 && retry < 2) {
                            retry++;
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                preloadAd();
                            }, 360000);
                        }
                    }
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, adUnit, adRequest, adLoadCallback);
            loading++;
        });
    }

    /**
     * Matches by reference, so only the exact object passed in is dropped and the ad count
     * refreshed; if it is absent, an error is logged and the pool is unchanged.
     */
    final void removeAd(InterstitialAd ad) {
        Iterator<InterstitialAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            InterstitialAd currentAd = iterator.next();
            if (currentAd == ad) {
                iterator.remove();
                AdsManager.updateAdCount();
                return;
            }
        }
        Log.e(TAG, "removeAd not found");
    }

    /*播放广告*/
    public boolean playAd(AdsManager.InterstitialAdType type) {
        Log.d(TAG, "playAd");
        // showAd raises showing as soon as it takes an ad, so a second call is refused.
        if (showing) {
            Log.e(TAG, "playAd already showing");
            return false;
        }
        placement = type;
        // The loop body returns at once, so this shows the first pooled ad, the earliest one
        // loaded.
        for (InterstitialAd _ad : ads) {
            return showAd(_ad);
        }
        // With an empty pool this starts loading and returns false; the request is not replayed
        // when a load later finishes.
        preloadAd();
        return false;
    }

    private boolean showAd(InterstitialAd ad) {
        AppActivity context = AppActivity.getInstance();
        if (context == null) {
            return false;
        }
        // Set before posting to the UI thread, so a playAd arriving before the runnable runs is
        // already refused; only dismissal or a show failure clears it.
        showing = true;
        context.runOnUiThread(() -> {
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(TAG, "onAdFailedToShowFullScreenContent : " + adError.toString());
                    showing = false;
                    removeAd(ad);
                    preloadAd();
                    AdsManager.onInterstitialAdFail(placement);
                    // The native error report passes 1 as its first argument, as GBRewardedAd does
                    // on show failures, while its load failures pass 0.
                    AppActivity.runNative(() -> {
                        AdsManager.nativeOnWatchError(1, adError.getCode(), adError.toString());
                    });
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "onAdShowedFullScreenContent");
                    showing = true;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "onAdDismissedFullScreenContent");
                    showing = false;
                    // A shown ad is not reused: it leaves the pool and preloadAd asks for a
                    // replacement.
                    removeAd(ad);
                    preloadAd();
                    AdsManager.onInterstitialAdSuccess(placement);
                }
            };
            ad.setFullScreenContentCallback(fullScreenContentCallback);
            OnPaidEventListener onPaidEventListener = value -> {
                Log.d(TAG, "onPaidEvent");
                Bundle bundle = new Bundle();
                bundle.putLong("valuemicros", value.getValueMicros());
                bundle.putString("currency", value.getCurrencyCode());
                bundle.putString("precision", String.valueOf(value.getPrecisionType()));
                bundle.putString("network", "interstitial");
                bundle.putString("adunitid", adUnit);
                FirebaseInterface.logFrEvent("paid_ad_impression", bundle);
                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                // Revenue arrives in micros, and dividing by 1,000,000.0 gives currency units; for
                // example, 2500 micros becomes 0.0025.
                adRevenue.setRevenue(value.getValueMicros() / 1000000.0, value.getCurrencyCode());
                Adjust.trackAdRevenue(adRevenue);
            };
            ad.setOnPaidEventListener(onPaidEventListener);
            ad.show(context);
        });
        return true;
    }
}
