/*
 * Wraps one AppLovin MAX rewarded ad unit, tracks its load and show state, and reports each SDK
 * callback to the native game layer through AdsManager. A play request on an ad that is not ready
 * sets pending and starts a load, and onAdLoaded then clears pending and shows the ad. Failed
 * loads are retried on the main looper at most twice. Paid revenue is reported to Firebase,
 * AdsManager.sendBQData and Adjust.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AppLovinRewardedAd implements MaxRewardedAdListener, MaxAdRevenueListener {
    public String tag = "AppLovinRewardedAd";

    public MaxRewardedAd ad;// Reward Ads Object
    public String adUnit;

    public String source;
    /**
     * True from loadAd until onAdLoaded or onAdLoadFailed, so repeated load requests in between
     * are dropped.
     */
    public boolean loading = false;
    /**
     * Counts failed loads since the last successful one; onAdLoadFailed schedules a reload only
     * while it is below 2.
     */
    public int retry = 0;
    /**
     * Set when playAd finds no ready ad, so the next successful load shows it; cleared on load, on
     * load failure, or by AppLovinVendor.clearMultipleAdPendingRequest.
     */
    public boolean pending = false;
    /**
     * True between onAdDisplayed and onAdHidden or onAdDisplayFailed; playAd refuses to show while
     * it is set.
     */
    public boolean showing = false;

    public AppLovinRewardedAd(String adUnit) {
        this.adUnit = adUnit;
        source = "";
        // The listeners registered here route every load, display, reward and revenue callback of
        // this unit to this object.
        this.ad = MaxRewardedAd.getInstance(adUnit);
        this.ad.setListener(this);
        this.ad.setRevenueListener(this);
    }

    public void loadSingleAd(String source){
        Log.d(tag,"loadSingleAd "+source);

        // The source is stored even when the load is skipped below, so later callbacks report the
        // most recent caller.
        this.source = source;
        if (this.ad != null && this.ad.isReady()) {
            Log.d(tag,"Ad already loaded");
            return;
        }
        if (loading){
            return;
        }
        // Native code is told of the request before the SDK load starts, along with whether a play
        // is waiting on it.
        AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.RewardedAd.ordinal(), this.adUnit, pending);
        this.ad.loadAd();
        loading = true;
    }

    public void playAd(String source){
        Log.d(tag,"playAd");
        if (showing) {
            Log.e(tag, "playAd already showing");
            return;
        }
        final AppActivity activity = AppActivity.getInstance();
        if (activity == null)
            return;
        this.source = source;
        // A ready ad is shown at once; otherwise the request is remembered as pending and a load
        // is started, and onAdLoaded calls back into this method.
        if(this.ad != null && this.ad.isReady()){
            this.ad.showAd(activity);
            return;
        }
        pending = true;
        loadSingleAd(source);
    }

    public String getAdNetworkInfo(MaxAd ad){
        if(ad==null) return "";
        // Yields a leading comma, then network, placement and unit id, e.g. ",NetA,main,unit1"; a
        // null ad gives an empty string.
        return "".concat(",").concat(ad.getNetworkName()).concat(",").concat(ad.getNetworkPlacement()).concat(",").concat(ad.getAdUnitId());
    }

    // MAX Ad Listener
    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        Log.d(tag,"onAdLoaded "+source+" "+ad.getAdUnitId());
        loading = false;
        retry =0;
        // pending is cleared before playAd so the deferred show runs once; the load event below
        // then sends the flag as that call left it.
        if(pending){
            pending = false;
            playAd(source);
        }
        AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.RewardedAd.ordinal(), this.adUnit, pending,getAdNetworkInfo(maxAd));

    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {
        Log.d(tag,"onAdDisplayed");
        showing = true;
        AppActivity.runNative(()->{
            AdsManager.nativeOnAdShown(source, AdsManager.AdType.RewardedAd.ordinal(), adUnit, getAdNetworkInfo(maxAd));
        });
    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
        Log.d(tag,"onAdHidden");
        showing = false;
        AppActivity.runNative(()->{
            AdsManager.nativeOnWatchResult("success", source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(maxAd), adUnit);
        });
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.d(tag,"onAdLoadFailed: "+error.toString());
        loading = false;
        // At most two reloads are scheduled, each 360000 ms (six minutes) after its failure; retry
        // is reset only by a successful load.
        if (retry < 2){
            retry++;
            new Handler(Looper.getMainLooper()).postDelayed(()->{
                loadSingleAd(source);
            }, 360000L);
        }
        // The pending flag is handed over before it is cleared, so the failure handler knows
        // whether a player was waiting.
        AdsManager.onRewardedAdFailedToLoad(pending,source);
        pending = false;
        AppActivity.runNative(()->{AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.RewardedAd.ordinal(), this.adUnit, pending, error.getCode(), error.getMessage(),getAdNetworkInfo(null));});
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
        Log.d(tag,"onAdDisplayFailed: "+error.toString());
        showing = false;
        AppActivity.runNative(()->{
            AdsManager.nativeOnWatchResult("fail", source, AdsManager.AdType.RewardedAd.ordinal(), getAdNetworkInfo(maxAd), adUnit);
            AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.RewardedAd.ordinal(), this.adUnit, error.getCode(), error.getMessage(),getAdNetworkInfo(maxAd));
        });
    }

    // MAX Reward Ad Listener
    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {

        Log.d(tag, "onRewardedVideoCompleted");
        // The reward is reported separately from onAdHidden, which sends "success" whenever the ad
        // closes.
        AppActivity.runNative(AdsManager::nativeOnWatchSuccess);
    }

    // MAX Ad Revenue Paid Listener
    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        Log.d(tag, "onAdRevenuePaid");
        final Bundle params = new Bundle();
        // Revenue arrives in dollars and is stored as micros with the fraction truncated; 0.0025
        // becomes 2500.
        params.putLong("valuemicros", (long)(ad.getRevenue() * 1E06));
        params.putString("currency", "USD");
        params.putString("precision", "1");
        params.putString("network", "AppLovin");
        params.putString("adunitid", adUnit);
        FirebaseInterface.logFrEvent("paid_ad_impression", params);

        Double revenueValue = ad.getRevenue();
        String revenueExtraInfo = "USD,"+ad.getNetworkName()+","+ad.getNetworkPlacement()+","+ad.getCreativeId();
        AdsManager.sendBQData("revenue_ad",revenueValue.toString(),"1","rewarded",revenueExtraInfo);

        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_sdk");
        adRevenue.setRevenue(revenueValue, "USD");

        // log ad revenue event
        Adjust.trackAdRevenue(adRevenue);
    }
}
