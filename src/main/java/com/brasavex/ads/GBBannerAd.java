/*
 * Shows an AdMob adaptive banner inside the cocos2d-x activity and reports its load, failure, open
 * and paid events to native code and to revenue trackers. loadAd adds the AdView to the content
 * view on the UI thread, then waits for the first global layout, when the view has a width, before
 * sizing the banner and requesting an ad. After a load, each paid event converts micros to
 * currency units and sends the amount to AdsManager.sendBQData and Adjust. hideAd, showAd,
 * destroyAd and getAdHeight all use the adView field, so they need loadAd's UI-thread task to have
 * run first.
 */
package com.brasavex.ads;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;

import org.cocos2dx.cpp.AppActivity;

public class GBBannerAd  
{
    private AdView adView;
    private String TAG = "GBBannerAd";
    /**
     * Lets onGlobalLayout configure and load the ad only once, because the layout listener is
     * never removed and fires on every layout pass.
     */
    private Boolean initialLayoutComplete = false;
    private AdPosition adPosition;
    private String adUnit;
    private String source;

    public enum AdPosition {
        Top
    }
    
    public GBBannerAd(String adFrom, String adUnit) {
        this.source = adFrom;
        this.adPosition = getBannerAdPosition(adFrom);
        this.adUnit = adUnit;
    }

    public void loadAd()
    {
        AppActivity activity = AppActivity.getInstance();
        // With no activity nothing is loaded and adView stays null.
        if(activity == null)
            return;

        activity.runOnUiThread(() -> {
            RelativeLayout.LayoutParams param = getParams(adPosition);

            adView = new AdView(AppActivity.getInstance().getApplicationContext());
            AppActivity.getInstance().addContentView(adView, param);

            AdListener bannerAdListener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Log.d(TAG, "onAdLoaded");
                    // The ad type goes to native code as the BannerAd ordinal, not as the enum
                    // itself.
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(source, AdsManager.AdType.BannerAd.ordinal(), adUnit, false));

                    adView.setOnPaidEventListener(adValue -> {
                        Log.d(TAG, "onPaidEvent");
                        // Micros become currency units, e.g. 1500 micros gives 0.0015.
                        Double revenue = adValue.getValueMicros() / 1E06;

                        String currencyCode = adValue.getCurrencyCode();
                        
                        AdapterResponseInfo loadedAdapterResponseInfo = adView.getResponseInfo().getLoadedAdapterResponseInfo();
                        if(loadedAdapterResponseInfo != null)
                        {
                            String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                            String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                            String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                            String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                            // The adapter details are appended to the currency field,
                            // comma-separated, giving a shape such as
                            // "USD,sourceName,sourceId,instanceName,instanceId".
                            currencyCode = currencyCode.concat(",")
                            .concat(adSourceName)
                            .concat(",")
                            .concat(adSourceId)
                            .concat(",")
                            .concat(adSourceInstanceName)
                            .concat(",")
                            .concat(adSourceInstanceId);
                        }

                        AdsManager.sendBQData("revenue_ad", revenue.toString(), String.valueOf(adValue.getPrecisionType()), "banner", currencyCode);

                        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("admob_sdk");
                        // Adjust gets the bare currency code from adValue, not the concatenated
                        // string sent above.
                        adjustAdRevenue.setRevenue(revenue, adValue.getCurrencyCode());
                        Adjust.trackAdRevenue(adjustAdRevenue);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    Log.d(TAG, "onAdFailedToLoad: " + loadAdError.toString());
                    AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(source, AdsManager.AdType.BannerAd.ordinal(), adUnit, false, loadAdError.getCode(), loadAdError.getMessage()));
                }

                @Override
                public void onAdOpened()
                {
                    Log.d(TAG, "onAdOpened");
                    AppActivity.runNative(() -> AdsManager.nativeOnAdShown(source, AdsManager.AdType.BannerAd.ordinal(), adUnit));
                }
            };

            adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The view's measured width is only known after layout, so sizing and the
                    // request wait for this first pass.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true;
                        adView.setAdSize(getAdSize());
                        adView.setAdUnitId(adUnit);

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);

                        // The listener is attached in the same UI-thread pass as the load request.
                        adView.setAdListener(bannerAdListener);
                    }
                }
            });
        });
    }

    /**
     * Converts the pixel width to dp for the anchored adaptive size, e.g. 1080 px at density 2.75
     * gives 392 dp after truncation.
     */
    private AdSize getAdSize() {
        float adWidthPixels = adView.getWidth();
        
        // The width is still 0 if the view has not been laid out, so the screen width is used
        // instead.
        if (adWidthPixels == 0) {
            adWidthPixels = getScreenWidth();
        }
    
        int adWidth = (int) (adWidthPixels / AppActivity.getInstance().getResources().getDisplayMetrics().density);
    
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AppActivity.getInstance().getApplicationContext(), adWidth);
    }
    
    private float getScreenWidth() {
        // On API 30 and later the current window bounds are used; older versions fall back to the
        // display metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return AppActivity.getInstance().getWindowManager().getCurrentWindowMetrics().getBounds().width();
        } else {
            return AppActivity.getInstance().getResources().getDisplayMetrics().widthPixels;
        }
    }
    

    /**
     * The Top case gives a full-width, wrap-height banner aligned to the parent's bottom edge;
     * default returns null, which loadAd passes on to addContentView.
     */
    private RelativeLayout.LayoutParams getParams(AdPosition position)
    {
        switch(position)
        {
            case Top:
                {
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    param.addRule(RelativeLayout.CENTER_VERTICAL);
                    return param;
                }
            default:
                return null;
        }
    }

    /**
     * Pauses the ad before hiding it; the work is posted to the UI thread because views may only
     * be changed there.
     */
    public void hideAd()
    {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                adView.pause();
                adView.setVisibility(View.GONE);
            }
        });
    }

    public void showAd()
    {
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                adView.resume();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both tasks go onto the UI thread queue in order, so the pause and hide from hideAd run
     * before destroy; the view stays in the layout.
     */
    public void destroyAd()
    {
        hideAd();

        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                adView.destroy();
            }
        });
    }

    /**
     * Converts the pixel height to dp, e.g. 150 px at density 3 gives 50; the result is 0 before
     * the first layout.
     */
    public float getAdHeight()
    {
        final float scale  = AppActivity.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        final int height = adView.getHeight();
        return height / scale;
    }

    /**
     * Every source string, whether known or not, maps to Top.
     */
    private static AdPosition getBannerAdPosition(String adFrom) {
        switch (adFrom) {
            case "InGameTop":
                return AdPosition.Top;
    
            default:
                return AdPosition.Top;
        }
    }
}
