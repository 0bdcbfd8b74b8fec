/*
 * Keeps a pool of preloaded rewarded ads for one ad unit and plays them for the game, sending
 * outcomes to the native side through AppActivity.runNative. Loading works as in GBInterstitialAd,
 * with delayed retries when a batch fails and nothing is held. playAd shows the first pooled ad
 * through showAd; if none is held, it records the placement and player as pending, and the next
 * successful load replays the call. If every outstanding load fails instead, the pending request
 * goes to AdsManager.onRewardedAdFailedToLoad. showAd reports the reward, the dismissal or a show
 * failure, and then refills the pool.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;
import org.jetbrains.annotations.NotNull;

public class GBRewardedAd {
    /**
     * The player given to the last playAd that found no ad; it is reused by the replay or passed
     * to the load-failure report.
     */
    public String player;
    public String adUnit;
    public ArrayList<RewardedAd> ads;
    public boolean smartSegmentEnabled;
    public String TAG;
    public int loading = 0;
    public int retry = 0;
    public int preload = 1;
    AdsManager.RewardedAdType placement;
    /**
     * True while a playAd call waits for an ad; it is cleared by the replay in onAdLoaded or when
     * the last outstanding load fails.
     */
    public boolean pending = false;
    public boolean showing = false;

    public GBRewardedAd(String _adUnit, boolean _smartSegmentEnabled, int _preload) {
        adUnit = _adUnit;
        if (_preload > 1) {
            preload = _preload;
        }
        ads = new ArrayList<>(_preload);
        smartSegmentEnabled = _smartSegmentEnabled;
        TAG = "GBRewardedAd_" + smartSegmentEnabled;
    }

    public void preloadAd() {
        Log.d(TAG, "preloadAd");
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
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    Log.d(TAG, "onAdLoaded");
                    ads.add(ad);
                    loading--;
                    retry = 0;
                    AdsManager.updateAdCount();
                    // The waiting request is replayed once with the stored placement and player.
                    // pending is cleared first, so if an ad is already showing, playAd refuses the
                    // replay and it is not tried again.
                    if (pending) {
                        pending = false;
                        playAd(placement, player);
                    }
                }

                @Override
                public void onAdFailedToLoad(@NotNull LoadAdError loadAdError) {
                    Log.d(TAG, "onAdFailedToLoad: " + loadAdError.toString());
                    loading--;
                    if (loading == 0) {
                        if (ads.size() == 0 && retry < 2) {
                            retry++;
                            //如果加载不到广告，6分钟后重试，最多重试2次
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                preloadAd();
                            }, 360000);
                        }
                        // Runs once per batch, when the last outstanding request fails, whether or
                        // not a retry was scheduled. It passes pending as it stood and then clears
                        // it, so a later successful load does not replay that request.
                        AdsManager.onRewardedAdFailedToLoad(placement, pending, player);
                        pending = false;
                    }
                    // This sits outside the loading check, so every failed request is reported to
                    // native, with 0 as the first argument where show failures pass 1.
                    AppActivity.runNative(() -> {
                        AdsManager.nativeOnWatchError(0, loadAdError.getCode(), loadAdError.toString());
                    });
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(context, adUnit, adRequest, adLoadCallback);
            loading++;
        });
    }

    /**
     * Removes by reference, only the first match, and refreshes the ad count; if the ad is absent,
     * it logs an error and leaves the pool unchanged.
     */
    final void removeAd(RewardedAd ad) {
        Iterator<RewardedAd> iterator = ads.iterator();
        while (iterator.hasNext()) {
            RewardedAd currentAd = iterator.next();
            if (currentAd == ad) {
                iterator.remove();
                AdsManager.updateAdCount();
                return;
            }
        }
        Log.e(TAG, "removeAd not found");
    }

    /*播放广告*/
    public void playAd(AdsManager.RewardedAdType type, String gamePlayer) {
        Log.d(TAG, "playAd");
        // showAd raises showing as soon as it takes an ad, so a second call is refused.
        if (showing) {
            Log.e(TAG, "playAd already showing");
            return;
        }
        placement = type;
        for (RewardedAd _ad : ads) {
            showAd(_ad);
            return;
        }
        // With no ad held, the request is remembered and loading starts; nothing is sent to native
        // until a load succeeds or the whole batch fails.
        pending = true;
        player = gamePlayer;
        preloadAd();
    }

    private void showAd(RewardedAd ad) {
        AppActivity context = AppActivity.getInstance();
        if (context == null) {
            return;
        }
        // Raised before the UI runnable runs, so a replayed or repeated playAd is refused until
        // dismissal or a show failure resets it.
        showing = true;
        context.runOnUiThread(() -> {
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError.toString());
                    showing = false;
                    removeAd(ad);
                    preloadAd();
                    // Both the "fail" result and the error details go in one native runnable,
                    // after the ad is dropped and a replacement requested.
                    AppActivity.runNative(() -> {
                        AdsManager.nativeOnWatchResult("fail");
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
                    removeAd(ad);
                    preloadAd();
                    // Dismissal reports "success" whether or not the reward listener below fired;
                    // the reward itself is signalled separately.
                    AppActivity.runNative(() -> {
                        AdsManager.nativeOnWatchResult("success");
                    });
                }
            };
            ad.setFullScreenContentCallback(fullScreenContentCallback);
            OnPaidEventListener onPaidEventListener = value -> {
                Log.d(TAG, "onPaidEvent");
                Bundle bundle = new Bundle();
                bundle.putLong("valuemicros", value.getValueMicros());
                bundle.putString("currency", value.getCurrencyCode());
                bundle.putString("precision", String.valueOf(value.getPrecisionType()));
                bundle.putString("network", "AdsManager");
                bundle.putString("adunitid", adUnit);
                FirebaseInterface.logFrEvent("paid_ad_impression", bundle);
                AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
                // Micros are divided by 1,000,000.0 to get currency units, so 2500 micros becomes
                // 0.0025.
                adRevenue.setRevenue(value.getValueMicros() / 1000000.0, value.getCurrencyCode());
                Adjust.trackAdRevenue(adRevenue);
            };
            ad.setOnPaidEventListener(onPaidEventListener);
            // The reward listener is the only path to nativeOnWatchSuccess, and it runs on the
            // native side through runNative.
            ad.show(context, rewardItem -> {
                AppActivity.runNative(AdsManager::nativeOnWatchSuccess);
            });
        });
    }
}
