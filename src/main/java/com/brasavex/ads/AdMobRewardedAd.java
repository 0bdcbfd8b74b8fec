/*
 * Wraps one AdMob rewarded ad unit. It loads a single ad, shows it, and reports each load, show
 * and revenue event to the native game side through AdsManager. Flags shared between the public
 * calls and the SDK callbacks drive the flow. loading blocks a second concurrent request,
 * adAvailable marks a loaded ad not yet shown, and pending records a play request that came before
 * any ad was ready, so onAdLoaded shows the ad once it lands. Loads and shows are posted to the UI
 * thread, while native notifications go through AppActivity.runNative.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AdMobRewardedAd {

    public AdMobRewardedAd(String adUnit)  {
        this.adUnit = adUnit;
        this.ad = null;
        this.source = "";
        this.adAvailable = false;
    }

    public String adUnit;
    public RewardedAd ad;
    /**
     * Set before the request is posted to the UI thread and cleared in both load callbacks; while
     * it is true, loadSingleAd returns without starting another request.
     */
    public boolean loading = false;
    /**
     * Counts automatic reloads scheduled since the last successful load; onAdFailedToLoad caps it
     * at 2 and onAdLoaded resets it to 0.
     */
    public int retry = 0;
    /**
     * Holds the label of the latest load or play call; every native notification reports this
     * current value, not the one in effect when the request started.
     */
    public String source;
    /**
     * True when playAd found no ready ad and started a load instead. A successful load then plays
     * the ad, and a failed load or the vendor's clearMultipleAdPendingRequest clears it.
     */
    public boolean pending = false;
    /**
     * Set when the ad reaches the screen and cleared on dismissal or show failure; playAd refuses
     * to start while it is true.
     */
    public boolean showing = false;

    /**
     * True from a successful load until showAd takes the ad. It is cleared before the show is
     * posted, so a new load can begin while the current ad is on screen.
     */
    private boolean adAvailable;
    public String tag = "AdMobRewardedAd";

    public void loadSingleAd(String src) {
        Log.d(tag, "loadSingleAd "+src);
        // The source is updated even when the call returns early, so the callbacks of a load
        // already in flight report the newest caller.
        source = src;
        if (adAvailable || loading) {
            return;
        }
        loadAd();
    }

    private void loadAd() {
        final AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;
        loading = true;
        activity.runOnUiThread (() -> {
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                    Log.d(tag, "onAdLoaded " + source + " " + rewardedAd.getAdUnitId() + " " + responseInfo.getResponseId() + " " + responseInfo.getMediationAdapterClassName());
                    ad = rewardedAd;
                    loading = false;
                    adAvailable = true;
                    retry = 0;
                    // A play request that arrived while no ad was ready is served here, after the
                    // state marks the ad as available, so playAd takes the showAd branch.
                    if (pending) {
                        pending = false;
                        playAd(source);
                    }
                    
                    AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.RewardedAd.ordinal() , adUnit, pending, getAdNetworkInfo(rewardedAd));
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(tag, "onAdFailedToLoad: " + loadAdError.toString());
                    loading = false;
                    // Automatic retry happens only when no loaded ad is still waiting to be shown,
                    // at most twice, each 360000 ms (six minutes) after the failure. For example,
                    // the first failure sets retry to 1 and the second to 2, and the third
                    // schedules nothing until a later load or play call.
                    if (! adAvailable && retry < 2) {
                        retry++;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> loadSingleAd(source), 360000);
                    }
                    // The handler receives the pending flag before it is cleared; clearing it
                    // afterwards stops a later successful load from auto-playing.
                    AdsManager.onRewardedAdFailedToLoad(pending, source);
                    pending = false;
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, pending, loadAdError.getCode(), loadAdError.getMessage(), "" ));
                }
            };
            AdRequest adRequest = new AdRequest.Builder().build();
            // RewardedAd.load returns at once, and its outcome arrives later through
            // adLoadCallback.
            RewardedAd.load(activity, adUnit, adRequest, adLoadCallback);
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, pending));
        });
    }

    /**
     * Requires both the flag and a stored ad; after showAd the flag is false even though ad may
     * still reference the instance on screen.
     */
    public boolean isAdAvailable() {
        if (adAvailable && ad != null) {
            return true;
        } else {
            return false;
        }
    }

    public void playAd(String src) {
        Log.d(tag, "playAd");
        // A second play call during a show is ignored and sends no native notification.
        if ( showing) {
            Log.e(tag,"playAd already showing");
            return;
        }
        source = src;
        if (adAvailable && ad != null) {
            showAd(ad);
        } else {
            // With no ready ad, the request is remembered and a load started; if a load is already
            // running, loadSingleAd returns early and that load's onAdLoaded plays the ad.
            pending = true;
            loadSingleAd(source);
        }
    }

    private void showAd(RewardedAd rAd) {
        final AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;
        // Clearing the flag first sends any further playAd to the pending-and-load branch instead
        // of showing this same instance again, and lets loadSingleAd start a fresh load.
        adAvailable = false;
        activity.runOnUiThread(() -> {
            rAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError ae) {
                    Log.d(tag, "onAdFailedToShowFullScreenContent: " + ae.toString());
                    showing = false;
                    // The native side then gets a fail watch result followed by the show-failed
                    // event, both tagged with this instance's network info.
                    if (ad == rAd) ad = null;
                    
                    AppActivity.runNative(() ->  {
                        AdsManager.nativeOnWatchResult("fail",  source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(rAd), adUnit);
                        AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, ae.getCode(), ae.getMessage(),getAdNetworkInfo(rAd));
                    });
                }
            
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(tag, "onAdShowedFullScreenContent");
                    showing = true;
                    
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, getAdNetworkInfo(rAd)));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(tag, "onAdDismissedFullScreenContent");
                    showing = false;
                    // Dropping the ad after dismissal means the next playAd has to load a new one,
                    // unless one already loaded during the show. The reward itself is delivered
                    // separately through the show callback.
                    if (ad == rAd) ad = null;
                    
                    AppActivity.runNative(() -> AdsManager.nativeOnWatchResult("success",  source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(rAd), adUnit));
                }
            });

            // Each paid impression is logged to Firebase, sent as a revenue row through
            // AdsManager.sendBQData and tracked with Adjust, all in the currency the SDK reports.
            rAd.setOnPaidEventListener(adValue -> {
                Log.d(tag, "onPaidEvent");
                Bundle rewardedImpressionData = new Bundle();
                    rewardedImpressionData.putLong("valuemicros", adValue.getValueMicros());
                    rewardedImpressionData.putString("currency", adValue.getCurrencyCode());
                    rewardedImpressionData.putString("precision", String.valueOf(adValue.getPrecisionType()));
                    rewardedImpressionData.putString("network", "AdsManager");
                    rewardedImpressionData.putString("adunitid", adUnit);

                // Starts with the currency code; when adapter info exists it appends source name,
                // source id, instance name and instance id, for example
                // USD,name,id,instName,instId.
                String mediatedNetworkData = adValue.getCurrencyCode();

                AdapterResponseInfo loadedAdapterResponseInfo = rAd.getResponseInfo().getLoadedAdapterResponseInfo();
                if(loadedAdapterResponseInfo != null) {
                    String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                    String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                    String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                    String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                    mediatedNetworkData = mediatedNetworkData.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
                }
                
                FirebaseInterface.logFrEvent("paid_ad_impression", rewardedImpressionData);
                
                // Converts micros to whole units. For example, 1500000 micros becomes 1.5, in the
                // ad's own currency.
                Double adRevenue = adValue.getValueMicros() / 1000000.0;
                AdsManager.sendBQData("revenue_ad",adRevenue.toString(), String.valueOf(adValue.getPrecisionType()), "rewarded", mediatedNetworkData);
                AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
                adjustAdRevenue.setRevenue(adRevenue, adValue.getCurrencyCode());
            
                Adjust.trackAdRevenue(adjustAdRevenue);
            });
            // The reward callback reports nativeOnWatchSuccess on its own, apart from the
            // dismissal callback, which sends a success watch result.
            rAd.show(activity, rewardItem -> {
                AppActivity.runNative(AdsManager::nativeOnWatchSuccess);
            });
        });
    }

    /**
     * Returns the loaded adapter's source name, source id, instance name and instance id, each
     * preceded by a comma, so a non-empty result starts with a comma. It is empty when the
     * response has no loaded adapter info.
     */
    public String getAdNetworkInfo(RewardedAd ad) 
    {
        String mediatedNetworkData = "";
        AdapterResponseInfo loadedAdapterResponseInfo = ad.getResponseInfo().getLoadedAdapterResponseInfo();
        if(loadedAdapterResponseInfo != null) {
            String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
            String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
            String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
            String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
            mediatedNetworkData = mediatedNetworkData.concat(",").concat(adSourceName).concat(",").concat(adSourceId).concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
        }

        return mediatedNetworkData;
    }

}
