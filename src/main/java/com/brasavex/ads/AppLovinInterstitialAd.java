/*
 * Wraps one AppLovin MAX interstitial for a single ad unit and keeps it ready to show for the
 * game's native code. Three flags drive the flow: loading blocks duplicate load requests, showing
 * is set while the ad is on screen, and pending records a play request made before the ad was
 * ready. playAd shows a ready ad or queues a show and starts a load; onAdLoaded then plays the
 * queued show, and onAdLoadFailed retries up to twice. Lifecycle and revenue events go to native
 * code through AdsManager, and to Firebase and Adjust.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AppLovinInterstitialAd implements MaxAdListener, MaxAdRevenueListener
{
    public String tag = "AppLovinInterstitialAd";
    public MaxInterstitialAd ad;
    public String adUnit;
    /**
     * Counts consecutive load failures and is reset to 0 by a successful load.
     */
    public int retry = 0;

    public String source;
    /**
     * showing spans onAdDisplayed until onAdHidden or a display failure; pending means playAd
     * asked for a show before an ad was ready.
     */
    public boolean showing;
    public boolean loading;
    public boolean pending;


    public AppLovinInterstitialAd(String adUnitId)
    {
        adUnit = adUnitId;
        source = "";

        showing = false;
        loading = false;
        pending = false;

        ad = new MaxInterstitialAd(adUnitId);
        ad.setListener(this);
        ad.setRevenueListener(this);
    }

    /**
     * Stores source even when it returns early, so later callbacks report the latest caller. The
     * request is skipped when an ad is ready or a load is already in flight.
     */
    public void loadSingleAd(String source)
    {
        Log.d(tag, "loadSingleAd " + source);

        this.source = source;

        if (ad != null && ad.isReady())
        {
            Log.d(tag, "Ad already loaded");
            return;
        }

        if (loading) return;

        // The native request event carries the current pending flag as canRetry.
        AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, pending);
        ad.loadAd();

        loading = true;
    }

    /**
     * Returns true only when showAd was called on a ready ad. If no ad is ready, it sets pending
     * and starts a load so that onAdLoaded shows the ad. It also returns false while an ad is
     * showing or when there is no activity.
     */
    public boolean playAd(String source)
    {
        Log.d(tag, "playAd");

        if (showing)
        {
            Log.e(tag, "playAd already showing");
            return false;
        }

        AppActivity activity = AppActivity.getInstance();
        if (activity == null)
        {
            return false;
        }

        this.source = source;

        if (ad != null && ad.isReady())
        {
            ad.showAd(activity);
            return true;
        }
        else
        {
            pending = true;
            loadSingleAd(source);
            return false;
        }
    }

    public String getAdNetworkInfo(MaxAd maxAd)
    {
        if (maxAd == null) return "";
        String adNetworkName = maxAd.getNetworkName();
        String adNetworkPlacement = maxAd.getNetworkPlacement();
        String adUnit = maxAd.getAdUnitId();

        String adNetwork = "";
        adNetwork = adNetwork.concat(",").concat(adNetworkName);
        adNetwork = adNetwork.concat(",").concat(adNetworkPlacement);
        adNetwork = adNetwork.concat(",").concat(adUnit);

        return adNetwork;
    }

    @Override
    public void onAdLoaded(@NonNull MaxAd maxAd)
    {
        Log.d(tag, "onAdLoaded " + ad.getAdUnitId());

        loading = false;
        retry = 0;

        // pending is cleared before playAd, so this load triggers at most one show.
        if (pending)
        {
            pending = false;
            playAd(source);
        }

        AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, pending, getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError maxError)
    {
        Log.d(tag, "onAdLoadFailed: Ad failed to load for adUnit = " + adUnit);
        loading = false;

        // Allows up to two retries, each posted to the main looper 1000 ms after a failure: retry
        // goes from 0 to 1, then from 1 to 2. A third consecutive failure schedules nothing more
        // until a successful load resets the count.
        if (retry < 2)
        {
            retry++;
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                loadSingleAd(source);
            }, 1000);
        }

        // The native callback gets the pending value from before the field is cleared below.
        final boolean wasPending = pending;
        AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, wasPending, maxError.getCode(), maxError.getMessage(), getAdNetworkInfo(null)));
        // Because pending is cleared before a delayed retry runs, retried loads report canRetry
        // false, and their success does not auto-show the ad.
        pending = false;
    }

    @Override
    public void onAdDisplayFailed(@NonNull MaxAd maxAd, @NonNull MaxError maxError)
    {
        Log.d(tag, "onAdDisplayFailed : " + maxError.toString());
        // Clearing showing lets playAd be tried again. Native code first gets the generic
        // interstitial failure and then the detailed show failure.
        showing = false;

        AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdFail(source));
        AppActivity.runNative(() -> AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, maxError.getCode(), maxError.getMessage(), getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdDisplayed(@NonNull MaxAd maxAd)
    {
        Log.d(tag, "onAdDisplayed");
        showing = true;

        AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdClicked(@NonNull MaxAd maxAd)
    {

    }

    @Override
    public void onAdHidden(@NonNull MaxAd maxAd)
    {
        Log.d(tag, "onAdHidden");
        // The native success event is sent when the ad is dismissed, not when it is displayed.
        showing = false;

        AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdSuccess(source));
    }

    /**
     * Same revenue reporting as the banner class, but with "interstitial" as the ad type passed to
     * sendBQData.
     */
    @Override
    public void onAdRevenuePaid(MaxAd maxAd)
    {
        Log.d(tag, "onAdRevenuePaid");
        Bundle adRevenueParams = new Bundle();
        adRevenueParams.putLong("valuemicros", (long)(maxAd.getRevenue() * 1e6));
        adRevenueParams.putString("currency", "USD");
        adRevenueParams.putString("precision", "1");
        adRevenueParams.putString("network", "AppLovin");
        adRevenueParams.putString("adunitid", adUnit);

        FirebaseInterface.logFrEvent("paid_ad_impression", adRevenueParams);

        Double revenueValue = maxAd.getRevenue();
        String revenueExtraInfo = "USD," + maxAd.getNetworkName() + "," + maxAd.getNetworkPlacement() + "," + maxAd.getCreativeId();
        AdsManager.sendBQData("revenue_ad", revenueValue.toString(), "1", "interstitial", revenueExtraInfo);

        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_sdk");
        adRevenue.setRevenue(revenueValue, "USD");

        Adjust.trackAdRevenue(adRevenue);
    }
}
