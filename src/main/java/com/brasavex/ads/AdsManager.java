/*
 * Routes ad requests from native game code to a single ad vendor and declares the native callbacks
 * that the vendor classes use to report ad events back. Consent gathering uses Google's User
 * Messaging Platform: initAdsManager starts it, and the stored ConsentInformation later answers
 * whether privacy options must be offered. initializeWithVendor picks AdMob or AppLovin once
 * through AdVendorFactory, and most forwarding methods then call that vendor directly. Results
 * travel back through the static native methods, with ad types encoded as AdType ordinals.
 */
package com.brasavex.ads;

import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.cpp.AppActivity;

public class AdsManager
{
    private final static String tag = "AdsManager";

    /**
     * Starts consent gathering for the current activity. If AppActivity has no instance yet, it
     * returns without a request, and consentInformation stays null.
     */
    public static void initAdsManager()
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        initWithConsent(activity);
    }

    /**
     * Set by initWithConsent and read by isPrivacyOptionsRequired; null until consent gathering
     * has started.
     */
    private static ConsentInformation consentInformation;
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * The one vendor chosen by initializeWithVendor. Every forwarding method except
     * destroyBannerAdByAdUnitID dereferences it without a check, so initialization has to come
     * first.
     */
    private static AdVendorProtocol adVendor = null;

    /**
     * Creates the vendor only once: a second call logs a warning and keeps the first vendor, even
     * if vendorType differs. For example, vendorType 0 gives AdMob, while 1 or -1 gives AppLovin.
     * adColonyID and applovinSDKKey reach the vendor's initialize as given.
     */
    public static void initializeWithVendor(int vendorType, boolean isDevelop, String adColonyID, String applovinSDKKey)
    {
        if (adVendor != null)
        {
            Log.w(tag, "Vendor already initialized");
            return;
        }
        
        // 0 = AdMob, anything else = AppLovin
        if (vendorType == 0)
        {
            adVendor = AdVendorFactory.createAdVendor(AdVendorFactory.AdVendorType.ADMOB);
        }
        else
        {
            adVendor = AdVendorFactory.createAdVendor(AdVendorFactory.AdVendorType.APPLOVIN);
        }
        
        // If the factory returns null, adVendor stays unset, so a later call to this method is not
        // rejected as already initialized.
        if (adVendor != null)
        {
            adVendor.initialize(isDevelop, adColonyID, applovinSDKKey);
            Log.d(tag, "Initialized vendor: " + (vendorType == 0 ? "AdMob" : "AppLovin"));
        }
        else
        {
            Log.e(tag, "Failed to create vendor for type: " + vendorType);
        }
    }

    /**
     * The load, play, banner and availability methods below pass their arguments straight to the
     * vendor.
     */
    public static void loadRewardedAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.loadRewardedAdByAdUnitID(adUnitID, source, placement);
    }

    public static void playRewardedAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.playRewardedAdByAdUnitID(adUnitID, source, placement);
    }

    public static void loadInterstitialAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.loadInterstitialAdByAdUnitID(adUnitID, source, placement);
    }

    public static void playInterstitialAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.playInterstitialAdByAdUnitID(adUnitID, source, placement);
    }

    /**
     * Reports a rewarded load failure to native code with an empty ad unit; pending becomes the
     * native canRetry flag.
     */
    public static void onRewardedAdFailedToLoad(boolean pending, String source)
    {
        AppActivity.runNative(() -> nativeOnRewardedAdFailedToLoad(source, "", pending));
    }

    public static void clearMultipleAdPendingRequest()
    {
        adVendor.clearMultipleAdPendingRequest();
    }

    public static void loadBannerAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.loadBannerAdByAdUnitID(adUnitID, source, placement);
    }

    public static void showBannerAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.showBannerAdByAdUnitID(adUnitID, source, placement);
    }

    public static void hideBannerAdByAdUnitID(String adUnitID, String source, String placement)
    {
        adVendor.hideBannerAdByAdUnitID(adUnitID, source, placement);
    }

    /**
     * Unlike the other forwarders, this does nothing when no vendor has been created.
     */
    public static void destroyBannerAdByAdUnitID(String adUnitID, String source, String placement)
    {
        if (adVendor != null)
        {
            adVendor.destroyBannerAdByAdUnitID(adUnitID, source, placement);
        }
    }

    /**
     * Requests a consent status update and, only after that succeeds, loads and shows the consent
     * form if UMP says one is required. Both failure paths only log the error code and message, so
     * nothing is retried here. Users are not tagged as under the age of consent.
     */
    public static void initWithConsent(AppActivity activity)
    {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity.getApplicationContext());
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () ->
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError ->
                                {
                                    if (loadAndShowError != null)
                                    {
                                        // Consent gathering failed.
                                        Log.w(tag, String.format("%s: %s",
                                                loadAndShowError.getErrorCode(),
                                                loadAndShowError.getMessage()));
                                    }
                                }),
                requestConsentError ->
                {
                    // Consent gathering failed.
                    Log.w(tag, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });
    }

    public static boolean isRewardedAdAvailable(String adUnitID, String placement)
    {
        return adVendor.isRewardedAdAvailable(adUnitID, placement);
    }

    public static boolean isInterstitialAdAvailable(String adUnitID, String placement)
    {
        return adVendor.isInterstitialAdAvailable(adUnitID, placement);
    }

    public static void playBackUpRewardedAd(String source)
    {
        adVendor.playBackUpRewardedAd(source);
    }

    public static void playBackUpInterstitialAd(String source)
    {
        adVendor.playBackUpInterstitialAd(source);
    }

    /**
     * Returns false until initWithConsent has stored consentInformation. After that it is true
     * only when UMP reports the privacy options requirement as REQUIRED.
     */
    public static boolean isPrivacyOptionsRequired()
    {
        return consentInformation != null &&
                consentInformation.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Posts the UMP privacy options form to the current activity's UI thread. Without an activity
     * nothing is shown, and form errors are only logged.
     */
    public static void showPrivacyOptionsForm()
    {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(() ->
                UserMessagingPlatform.showPrivacyOptionsForm(activity, formError ->
                {
                    if (formError != null)
                    {
                        Log.w(tag, String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                }));
    }

    /**
     * Implemented in native code; the AppLovin ad classes call these, mostly through
     * AppActivity.runNative, to report lifecycle events.
     */
    public static native void nativeOnRewardedAdFailedToLoad(String source, String adUnit, boolean canRetry);
    public static native void nativeOnWatchResult(String result, String source, int adType, String networkInfo, String adUnit);
    public static native void nativeOnWatchSuccess();
    public static native void nativeOnInterstitialAdSuccess(String source);
    public static native void nativeOnInterstitialAdFail(String source);

    /**
     * The int adType parameters receive AdType ordinals.
     */
    public static native void nativeOnAdLoadRequested(String source, int adType, String adUnit, boolean canRetry);
    public static native void nativeOnAdLoaded(String source, int adType, String adUnit, boolean canRetry, String adNetwork);
    public static native void nativeOnAdLoadFailed(String source, int adType, String adUnit, boolean canRetry, int error_code, String error_msg, String adNetwork);
    public static native void nativeOnAdShown(String source, int adType, String adUnit, String adNetwork);
    public static native void nativeOnAdShowFailed(String source, int adType, String adUnit, int error_code, String error_msg, String adNetwork);
    public static native void nativeOnAdDisplay(String source, int adType, String adUnit, String adNetwork);
    public static native void nativeOnAdClick(String source, int adType, String adUnit, String adNetwork);
    public static native void nativeOnAdWatchCancelled(String source, int adType, String adUnit);

    /**
     * Takes an event name, a value, a precision, an ad type label and a comma-separated extra info
     * string; the AppLovin classes call it with "revenue_ad".
     */
    public static native void sendBQData(String frEventName, String value, String precision, String adType, String networkInfo);

    /**
     * Ordinals are the adType values sent to native code: RewardedAd 0, InterstitialAd 1, BannerAd
     * 2. Reordering the constants changes what native code receives.
     */
    public enum AdType
    {
        RewardedAd,
        InterstitialAd,
        BannerAd
    }
}
