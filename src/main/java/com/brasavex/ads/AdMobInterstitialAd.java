/*
 * Loads and shows one AdMob interstitial at a time, tracking state in a few flags: loading blocks
 * overlapping requests, adAvailable and ad hold a loaded, unshown ad, pending asks for an
 * automatic show once a load finishes, and showing blocks new plays while an ad is on screen.
 * playAd either shows the ready ad or sets pending and starts a load, and onAdLoaded then calls
 * playAd again. A failed load is retried after one second, at most twice, until a success resets
 * the count. Load, show and paid events go to AdsManager's native methods; paid events also go to
 * Firebase, AdsManager.sendBQData and Adjust.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AdMobInterstitialAd {
    public String tag = "AdMobInterstitialAd"; /// for logging purpose
    public String adUnit;
    /**
     * Set before the load is posted and cleared in either load callback; while true, loadSingleAd
     * starts no new request.
     */
    public boolean loading = false;
    /**
     * Counts retries since the last successful load; only onAdLoaded resets it to zero.
     */
    public int retry = 0;
    public InterstitialAd ad;
    /**
     * True from onAdLoaded until showAd hands the ad out; playAd and isAdAvailable check it
     * together with ad.
     */
    private boolean adAvailable;
    /**
     * Set only when the ad actually appears and cleared on dismiss or show failure, so it stays
     * false between playAd and the show callback.
     */
    public boolean showing = false;

    /**
     * Asks for a show as soon as the running load succeeds; cleared when that happens or when the
     * load fails.
     */
    public boolean pending = false;
    /**
     * The latest placement passed to loadSingleAd or playAd; a later call overwrites it even while
     * a load is running, and every native callback reports the current value.
     */
    public String source;
    
    /**
     * No load starts here; an ad is fetched only through loadSingleAd or playAd.
     */
    public AdMobInterstitialAd(String adUnit) 
    {
        this.adUnit = adUnit;
        ad = null;
        source = "";
        adAvailable = false;
    }
    
    // Call this only when pre-load is needed, like at splash screen etc.
    // Otherwise, while playing the ad, playAd loads it when it is not available.
    public void loadSingleAd(String source)
    {
        Log.d(tag,"loadSingleAd " + source);
        this.source = source;   
     
        // Returns without a new request, so repeated preload or retry calls neither overlap a load
        // nor replace a ready ad; the source above is still updated.
        if (adAvailable || loading) 
        {
            return;
        }
    
        loadAd();
    }
    
    private void loadAd() 
    {
        AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) 
        {
            return;
        }
        
        // Set before posting, so a second call that arrives before the UI runnable runs is already
        // rejected.
        loading = true;
        appActivity.runOnUiThread(() -> 
        {
            InterstitialAdLoadCallback callback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                    Log.d(tag,"onAdLoaded "+interstitialAd.getAdUnitId()+" "+responseInfo.getResponseId()+" "+responseInfo.getMediationAdapterClassName());
                    
                    ad = interstitialAd;
                    loading = false;
                    adAvailable = true;
                    retry = 0;
                    
                    // A playAd that found no ad set pending, and showing here completes that
                    // request using the latest source.
                    if (pending) 
                    {
                        pending = false;
                        playAd(source);
                    }
                    
                    // Call native method
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, pending, ""));
                }
                
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(tag, "onAdFailedToLoad: Ad failed to load for adUnit = " + adUnit);
                    
                    loading = false;
                    
                    // Retries go through loadSingleAd, which checks the flags again. With retry
                    // going 0, 1, 2, a run of failures makes at most three attempts; after that,
                    // later loads get no retry until one succeeds.
                    if (!adAvailable) 
                    {
                        if (retry < 2) 
                        {
                            retry++;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> loadSingleAd(source),1000);
                        }
                    } 
                    else 
                    {
                        Log.d(tag,"Ad was loaded successfully");
                    }
                    
                    // Call native method with the pending value from before this failure
                    final boolean wasPending = pending;
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, wasPending, loadAdError.getCode(), loadAdError.getMessage(), ""));
                    
                    // Cleared after reporting, so a failed load never leads to an automatic show
                    // when some later load succeeds.
                    pending = false;
                }
            };
            
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(appActivity, adUnit, adRequest, callback);
            
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, pending));
        });
    }
    
    /**
     * Needs both the flag and the object, so an ad that was handed to showAd or dropped after a
     * failed show counts as unavailable.
     */
    public boolean isAdAvailable()
    {
        return adAvailable && (ad != null);
    }
    
    /**
     * Returns true only when a ready ad's show was posted. False means either the showing flag was
     * set, or a load was started with pending set, in which case the ad shows by itself once it
     * loads.
     */
    public boolean playAd(String source)  // returns true if the ad is being shown.
    {
        // if already in showing ad mode then return.
        Log.d(tag,"playAd");
        
        if (showing) 
        {
            Log.e(tag,"playAd already showing");
            return false;
        }        
        this.source = source;
        
        if (adAvailable && ad!=null) 
        {
            return showAd(ad);
        }
    
        pending = true;
        loadSingleAd(source);
        return false;        
    }
    
    /**
     * adAvailable is cleared before posting, so a playAd that arrives before the show callback
     * does not reuse this ad and starts a new load instead. The true result means the show was
     * posted, not that it succeeded.
     */
    private boolean showAd(InterstitialAd interstitialAd)
    {
        AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null) 
        {
            return false;
        }
        
        adAvailable = false;
        
        appActivity.runOnUiThread(() -> {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d(tag, "onAdFailedToShowFullScreenContent : " + adError.toString());
                    showing = false;
                    // Drops the ad that failed; adAvailable is already false, so the next playAd
                    // loads a fresh one.
                    ad = null;
                    
                    // Call native failure methods
                    AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdFail(source));
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShowFailed(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, adError.getCode(), adError.getMessage(), ""));
                }
                
                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(tag, "onAdShowedFullScreenContent");
                    showing = true;
                    // Call native method
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.InterstitialAd.ordinal(), adUnit, ""));
                }
                
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(tag, "onAdDismissedFullScreenContent");
                    // The dismissed ad stays in ad, but adAvailable is false, so the next playAd
                    // loads a new ad rather than showing it again.
                    showing = false;
                    // Call native success method
                    AppActivity.runNative(() -> AdsManager.nativeOnInterstitialAdSuccess(source));
                }
            });
            
            // Same three-way revenue report as the banner, labelled interstitial; e.g. 2,500
            // micros becomes 0.0025 in the given currency.
            interstitialAd.setOnPaidEventListener(adValue -> 
            {
                Log.d(tag, "onPaidEvent");
                Bundle params = new Bundle();
                params.putLong("valuemicros", adValue.getValueMicros());
                params.putString("currency", adValue.getCurrencyCode());
                params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                params.putString("network", "interstitial");
                params.putString("adunitid", adUnit);
                
                FirebaseInterface.logFrEvent("paid_ad_impression", params);
                
                Double adRevenue = adValue.getValueMicros() / 1000000.0;
                String mediatedNetworkData = adValue.getCurrencyCode();
                
                // Read from the ad being shown, not from the field, so a later load replacing ad
                // does not change what is reported.
                AdapterResponseInfo loadedAdapterResponseInfo = 
                    interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
                
                if (loadedAdapterResponseInfo != null) 
                {
                    String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                    String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                    String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                    String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                    
                    mediatedNetworkData = mediatedNetworkData.concat(",").concat(adSourceName).concat(",").concat(adSourceId)
                        .concat(",").concat(adSourceInstanceName).concat(",").concat(adSourceInstanceId);
                }
                
                AdsManager.sendBQData("revenue_ad", adRevenue.toString(), String.valueOf(adValue.getPrecisionType()), "interstitial", mediatedNetworkData);
                
                AdjustAdRevenue adRevenueObj = new AdjustAdRevenue("admob_sdk");
                adRevenueObj.setRevenue(adRevenue, adValue.getCurrencyCode());
                Adjust.trackAdRevenue(adRevenueObj);
            });
            
            // Shown against the activity; the callbacks above must already be set so no show,
            // dismiss or paid event is missed.
            interstitialAd.show(appActivity);
        });
        
        return true;
    }
}
