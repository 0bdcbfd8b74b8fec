/*
 * Manages one AppLovin MAX banner view for a single source and ad unit, and reports its events to
 * native code through AdsManager. loadAd builds the MaxAdView on the UI thread the first time,
 * attaches it to the activity content and starts a load. showAd and hideAd then toggle its
 * visibility and auto-refresh. destroyAd detaches and releases it, so the next loadAd builds a new
 * one. Listener callbacks forward to native code with the BannerAd ordinal and canRetry false, and
 * paid impressions are logged to Firebase, sendBQData and Adjust.
 */
package com.brasavex.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.FirebaseInterface;

public class AppLovinBannerAd implements MaxAdViewAdListener, MaxAdRevenueListener
{
    private final String m_TAG = "AppLovinBannerAd";

    private final String m_source, m_adUnit;
    /**
     * Chosen in the constructor by getBannerAdPosition and used only when the view is first
     * created.
     */
    private AdPosition m_adPosition;
    private BannerAdSize m_bannerSize;
    /**
     * Created lazily by loadAd and set back to null by destroyAd; it is read and written only
     * inside runnables posted with runOnUiThread.
     */
    private MaxAdView m_adView;

    public enum AdPosition
    {
        Top,
    }

    public enum BannerAdSize
    {
        STANDARD,
    }

    /**
     * No view is created here; loadAd builds it on the UI thread.
     */
    public AppLovinBannerAd(String source, String adUnit)
    {
        m_source = source;
        m_adUnit = adUnit;

        m_adPosition = getBannerAdPosition(source);
        m_bannerSize = BannerAdSize.STANDARD;
    }

    public void loadAd()
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;
        activity.runOnUiThread(() ->
        {
            // The view is built and attached only once; later calls reuse it and just request
            // another load.
            if (m_adView == null)
            {
                m_adView = new MaxAdView(m_adUnit, getAdSizeFromBannerSize(), activity);
                m_adView.setListener(this);
                m_adView.setRevenueListener(this);
                m_adView.setBackgroundColor(Color.TRANSPARENT);
                m_adView.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = getParams(m_adPosition);

                activity.addContentView(m_adView, params);
            }

            // The load request is reported before MaxAdView.loadAd runs, and banners always pass
            // canRetry false.
            AppActivity.runNative(() -> AdsManager.nativeOnAdLoadRequested(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false));

            m_adView.loadAd();
        });

    }

    /**
     * Every position takes the single shared branch: full width, content height, with the two
     * layout rules added below.
     */
    private RelativeLayout.LayoutParams getParams(AdPosition position)
    {
        switch (position)
        {
            case Top:
            default:
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                return params;
        }
    }

    /**
     * STANDARD and any other value map to MaxAdFormat.BANNER.
     */
    private MaxAdFormat getAdSizeFromBannerSize()
    {
        switch (m_bannerSize)
        {
            case STANDARD:
            default:
                return MaxAdFormat.BANNER;
        }
    }

    /**
     * source is not consulted; every banner gets Top.
     */
    private static AdPosition getBannerAdPosition(String source)
    {
        return AdPosition.Top;
    }

    /**
     * Does nothing until loadAd has created the view. Otherwise it makes the view visible and
     * resumes the auto-refresh that hideAd stops.
     */
    public void showAd()
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(() ->
        {
            if (m_adView != null)
            {
                m_adView.setVisibility(View.VISIBLE);
                m_adView.startAutoRefresh();
            }
        });
    }

    /**
     * Stops auto-refresh before setting GONE, so a hidden banner does not keep reloading. The view
     * stays attached for a later showAd.
     */
    public void hideAd()
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(() ->
        {
            if (m_adView != null)
            {
                m_adView.stopAutoRefresh();
                m_adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * hideAd's runnable is queued on the UI thread ahead of the removal below, so auto-refresh is
     * stopped before the view is detached and destroyed.
     */
    public void destroyAd()
    {
        hideAd();

        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(() ->
        {
            if (m_adView != null)
            {
                ((ViewGroup) m_adView.getParent()).removeView(m_adView);
                m_adView.destroy();
                // Clearing the field makes the next loadAd build and attach a fresh view.
                m_adView = null;
            }
        });
    }

    /**
     * Each forwarding callback passes this banner's source, the BannerAd ordinal, its ad unit and
     * the network info string built by getAdNetworkInfo.
     */
    @Override
    public void onAdLoaded(MaxAd maxAd)
    {
        AppActivity.runNative(() -> AdsManager.nativeOnAdLoaded(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false, getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd)
    {
        AppActivity.runNative(() -> AdsManager.nativeOnAdDisplay(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdHidden(MaxAd maxAd)
    {

    }

    @Override
    public void onAdClicked(MaxAd maxAd)
    {
        AppActivity.runNative(() -> AdsManager.nativeOnAdClick(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError)
    {
        Log.d(m_TAG, "onAdLoadFailed: " + maxError.toString());

        // No MaxAd exists on a load failure, so getAdNetworkInfo(null) sends an empty network
        // string.
        AppActivity.runNative(() -> AdsManager.nativeOnAdLoadFailed(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, false, maxError.getCode(), maxError.getMessage(), getAdNetworkInfo(null)));
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError)
    {
        AppActivity.runNative(() -> AdsManager.nativeOnAdShowFailed(m_source, AdsManager.AdType.BannerAd.ordinal(), m_adUnit, maxError.getCode(), maxError.getMessage(), getAdNetworkInfo(maxAd)));
    }

    @Override
    public void onAdExpanded(MaxAd maxAd)
    {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd)
    {

    }

    /**
     * The result starts with a comma: for network N, placement P and unit U it is ",N,P,U". A null
     * ad gives an empty string.
     */
    private String getAdNetworkInfo(@Nullable MaxAd maxAd)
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

    /**
     * Reports one impression's revenue to three sinks: a Firebase event holding the value in
     * micros, sendBQData with the type "banner", and Adjust, all in USD. For a revenue of 0.25,
     * valuemicros is 250000; the long cast drops any fraction of a micro.
     */
    @Override
    public void onAdRevenuePaid(MaxAd maxAd)
    {
        Log.d(m_TAG, "onAdRevenuePaid");
        Bundle adRevenueParams = new Bundle();
        adRevenueParams.putLong("valuemicros", (long)(maxAd.getRevenue() * 1e6));
        adRevenueParams.putString("currency", "USD");
        adRevenueParams.putString("precision", "1");
        adRevenueParams.putString("network", "AppLovin");
        adRevenueParams.putString("adunitid", m_adUnit);

        FirebaseInterface.logFrEvent("paid_ad_impression", adRevenueParams);

        Double revenueValue = maxAd.getRevenue();
        String revenueExtraInfo = "USD," + maxAd.getNetworkName() + "," + maxAd.getNetworkPlacement() + "," + maxAd.getCreativeId();
        AdsManager.sendBQData("revenue_ad", revenueValue.toString(), "1", "banner", revenueExtraInfo);

        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_sdk");
        adRevenue.setRevenue(revenueValue, "USD");

        Adjust.trackAdRevenue(adRevenue);
    }
}
