/*
 * Manages one AdMob banner view for a cocos2d-x activity: loadAd builds a fresh AdView on the UI
 * thread, attaches it to the activity's content view and requests an ad, while showAd, hideAd and
 * destroyAd later resume, pause or tear down that same view. Load, failure, open and impression
 * callbacks are forwarded to AdsManager's native methods through AppActivity.runNative, tagged
 * with the source string and the BannerAd type ordinal. Paid events send revenue to a Firebase
 * event, to AdsManager.sendBQData and to Adjust. m_adView is only replaced or cleared inside
 * UI-thread runnables, and show, hide and destroy do nothing until loadAd has created a view.
 */
package com.brasavex.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AdMobBannerAd
{
    /**
     * The single live banner view; null before the first load and after destroyAd.
     */
    private AdView m_adView;
    private String m_TAG = "AdMobBannerAd";
    /**
     * Fixed at construction by getBannerAdPosition, so it is always Top.
     */
    private AdPosition m_adPosition;
    private BannerAdSize m_bannerSize;
    private String m_adUnit;
    /**
     * Passed as the first argument of every native callback and load-requested notification for
     * this banner.
     */
    private String m_source;

    public enum AdPosition
    {
        Top
    }

    public enum BannerAdSize
    {
        STANDARD
    }

    /**
     * Stores the arguments without validation; a null or empty ad unit is only rejected later, by
     * loadAd.
     */
    public AdMobBannerAd(String source, String adUnit)
    {
        m_source = source;
        m_adPosition = getBannerAdPosition(source);
        m_adUnit = adUnit;
        m_bannerSize = BannerAdSize.STANDARD;
    }

    /**
     * Each call replaces any previous banner, so calling it again acts as a reload. Both guards
     * log and return on the calling thread before anything is posted, so no load-requested
     * notification is sent when the activity or the ad unit is missing.
     */
    public void loadAd()
    {
        AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null)
        {            
            Log.e(m_TAG, "AppActivity is null, cannot load banner ad");
            return;
        }
        
        if (m_adUnit == null || m_adUnit.isEmpty())
        {            
            Log.e(m_TAG, "Ad unit ID is null or empty, cannot load banner ad");
            return;
        }
      
        // Everything inside touches views, so it runs on the UI thread; loadAd itself returns
        // before the view exists.
        appActivity.runOnUiThread(() -> {
            // Dispose of any existing ad view
            if (m_adView != null)
            {
                // Destroying and removing before replacing keeps at most one AdView alive and
                // attached per instance.
                ((ViewGroup) m_adView.getParent()).removeView(m_adView);
                m_adView.destroy();
                m_adView = null;
            }

            // Built with the application context, and the activity is fetched again because this
            // runnable runs after loadAd has returned.
            m_adView = new AdView(AppActivity.getInstance().getApplicationContext());
            m_adView.setAdUnitId(m_adUnit);
            m_adView.setAdSize(getAdSizeFromBannerSize());

            // Set up all the listeners
            AdListener adListener = new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // getAdNetworkInfo gives an empty string when the view has no loaded adapter
                    // information yet.
                    String networkInfo = getAdNetworkInfo();
                    
                    // Call native method
                    AppActivity.runNative(() -> 
                        AdsManager.nativeOnAdLoaded(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false, networkInfo));
                }
                
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                {
                    String cause = "";
                    String responseInfo = "";
                    // Cause and response info are optional on a LoadAdError, so each defaults to
                    // an empty string; with no response info the network string is the domain
                    // followed by a lone dash.
                    if (loadAdError.getCause() != null)
                    {
                        cause = loadAdError.getCause().toString();
                    }
                    
                    if (loadAdError.getResponseInfo() != null)
                    {
                        responseInfo = loadAdError.getResponseInfo().toString();
                    }

                    String networkInfo = loadAdError.getDomain() + "-" + responseInfo;
                    // Joined as message, dash, cause; with no cause the message simply ends in a
                    // dash.
                    String errorMessage = loadAdError.getMessage() + "-" + cause;
                    
                    // Call native method
                    AppActivity.runNative(() -> 
                        AdsManager.nativeOnAdLoadFailed(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false, loadAdError.getCode(), errorMessage, networkInfo));
                }

                @Override
                public void onAdOpened()
                {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d(m_TAG,"Ad clicked / overlay opened");                    
                    
                    // A banner click is reported here, when the ad opens its overlay; no other
                    // callback reports clicks.
                    String networkInfo = getAdNetworkInfo();
                    
                    // Call native method
                    AppActivity.runNative(() -> AdsManager.nativeOnAdClick(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, networkInfo));                
                }

                @Override
                public void onAdImpression()
                {
                    Log.d(m_TAG,"Ad impression recorded");
                    
                    String networkInfo = getAdNetworkInfo();
                        
                    // Call native method
                    AppActivity.runNative(() -> AdsManager.nativeOnAdDisplay(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, networkInfo));
                }
            };
            
            // The listener reads the view it was set on, even after a reload or destroyAd has
            // replaced or cleared m_adView.
            final AdView adView = m_adView;
            // Each paid event reports one revenue amount three ways: a Firebase event with raw
            // micros, an AdsManager.sendBQData row and an Adjust revenue event.
            m_adView.setOnPaidEventListener(new OnPaidEventListener()
            {
                @Override
                public void onPaidEvent(AdValue adValue)
                {
                    Log.d(m_TAG, "onPaidEvent");
                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putString("precision", String.valueOf(adValue.getPrecisionType()));
                    params.putString("network", "banner");
                    params.putString("adunitid", m_adUnit);
                    
                    FirebaseInterface.logFrEvent("paid_ad_impression", params);
                    
                    // Micros to currency units, e.g. 2,500 micros becomes 0.0025.
                    Double adRevenue = adValue.getValueMicros() / 1000000.0;

                    // Starts as the currency code and, when adapter info exists, gains four
                    // comma-separated fields: currency,name,id,instanceName,instanceId.
                    String mediatedNetworkData = adValue.getCurrencyCode();
                    
                    // A paid event follows its view's load, so the view's response info is present.
                    AdapterResponseInfo loadedAdapterResponseInfo = adView.getResponseInfo().getLoadedAdapterResponseInfo();

                    if (loadedAdapterResponseInfo != null)
                    {
                        String adSourceName = loadedAdapterResponseInfo.getAdSourceName();
                        String adSourceId = loadedAdapterResponseInfo.getAdSourceId();
                        String adSourceInstanceName = loadedAdapterResponseInfo.getAdSourceInstanceName();
                        String adSourceInstanceId = loadedAdapterResponseInfo.getAdSourceInstanceId();
                        mediatedNetworkData = mediatedNetworkData
                            .concat(",")
                            .concat(adSourceName)
                            .concat(",")
                            .concat(adSourceId)
                            .concat(",")
                            .concat(adSourceInstanceName)
                            .concat(",")
                            .concat(adSourceInstanceId);
       
                    }
                    
                    // Sends the converted amount as text, the precision type's numeric form and
                    // the fixed label banner.
                    AdsManager.sendBQData("revenue_ad", adRevenue.toString(), String.valueOf(adValue.getPrecisionType()), "banner", mediatedNetworkData);
                    
                    // Send the revenue to Adjust
                    AdjustAdRevenue adRevenueObj = new AdjustAdRevenue("admob_sdk");
                    // Adjust receives the same converted amount as the BQ row, with the currency
                    // code.
                    adRevenueObj.setRevenue(adRevenue, adValue.getCurrencyCode());
                    Adjust.trackAdRevenue(adRevenueObj);
                }
            });
            
            // Set before the view is attached and loaded, so no load result can arrive without a
            // listener.
            m_adView.setAdListener(adListener);

            // Set the ad position
            RelativeLayout.LayoutParams rlp = getParams(m_adPosition);

            // Add the ad view to the content view
            AppActivity.getInstance().addContentView(m_adView, rlp);
            
            // Create an ad request and load the ad
            AdRequest adRequest = new AdRequest.Builder().build();
            // The request carries no custom targeting; the result arrives on adListener.
            m_adView.loadAd(adRequest);
            
            // Sent once per posted load, after the view is attached and the request is issued.
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false));
        });
    }

    /**
     * Only Top exists, so the switch always returns from its case; the null return is reached by
     * no current enum value. The params give full width, wrapped height, and ALIGN_PARENT_BOTTOM
     * plus CENTER_VERTICAL rules.
     */
    private RelativeLayout.LayoutParams getParams(AdPosition position)
    {
        RelativeLayout.LayoutParams rlp;
        switch (position)
        {
            case Top:
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                return rlp;
            default:
                break;
        }
        
        return null;
    }

    /**
     * Both branches return AdSize.BANNER, so every banner gets the same size whatever m_bannerSize
     * holds.
     */
    private AdSize getAdSizeFromBannerSize()
    {
        switch (m_bannerSize)
        {
            case STANDARD:
                return AdSize.BANNER;
            default:
                return AdSize.BANNER;
        }
    }

    // The source is not used; every banner gets the same position
    private static AdPosition getBannerAdPosition(String source)
    {
        return AdPosition.Top;
    }
      
    /**
     * Pauses the view and sets it GONE but leaves it attached and loaded, so showAd can bring it
     * back without a new request.
     */
    public void hideAd()
    {
        AppActivity appActivity = AppActivity.getInstance();

        if (appActivity == null || m_adView == null)
        {            
            Log.w(m_TAG, "Cannot hide ad - AppActivity or adView is null");
            return;
        }
        
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again on the UI thread because destroyAd or a reload can null or replace
                // the field between the caller's check and this run.
                if (m_adView != null)
                {
                    m_adView.pause();
                    m_adView.setVisibility(View.GONE);
                }
            }
        });
    }
      
    /**
     * Mirror of hideAd: resumes the view and makes it visible, reusing the ad already loaded.
     */
    public void showAd()
    {
        AppActivity appActivity = AppActivity.getInstance();
        
        if (appActivity == null || m_adView == null)
        {
            Log.w(m_TAG, "Cannot show ad - AppActivity or adView is null");
            return;
        }
        
        appActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_adView != null)
                {
                    m_adView.resume();
                    m_adView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
      
    /**
     * hideAd's runnable is posted first, so on the UI thread the view is paused and hidden before
     * it is detached and destroyed. Afterwards m_adView is null, and showAd or hideAd only log
     * warnings until loadAd runs again.
     */
    public void destroyAd()
    {
        hideAd();
        AppActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_adView != null)
                {
                    ((ViewGroup) m_adView.getParent()).removeView(m_adView);
                    m_adView.destroy();
                    m_adView = null;
                }
            }
        });
    }
    
    // Helper method to get ad network information
    private String getAdNetworkInfo()
    {
        // Returns name,id,instanceName,instanceId of the serving adapter, or an empty string when
        // there is no view, no response yet, or no loaded adapter.
        if (m_adView != null && m_adView.getResponseInfo() != null)
        {
            AdapterResponseInfo adapterResponse = 
                m_adView.getResponseInfo().getLoadedAdapterResponseInfo();
                
            if (adapterResponse != null)
            {
                return adapterResponse.getAdSourceName() + "," +
                       adapterResponse.getAdSourceId() + "," +
                       adapterResponse.getAdSourceInstanceName() + "," +
                       adapterResponse.getAdSourceInstanceId();
            }
        }
        
        return "";
    }
}
