/*
 * Implements the ad vendor protocol on top of AppLovin MAX: it starts the SDK, applies the stored
 * consent choice to mediation partners, and reads the advertising id in the background. Load,
 * play, show, hide and destroy requests are keyed by unit id plus placement and routed to a
 * rewarded, interstitial or banner wrapper that is created on first use and kept in one map per ad
 * type. Rewarded and interstitial wrappers stay in their maps for the life of this object, while
 * banners are removed on destroy. Load failures and cancelled pending plays are reported back to
 * native code through AdsManager.
 */
package com.brasavex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.brasavex.localstorage.LocalStorage;
import com.unity3d.ads.metadata.MetaData;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

/**
 * AppLovin MAX implementation of the ad vendor protocol.
 *
 */
public class AppLovinVendor implements AdVendorProtocol {
    /**
     * Implements the AdVendorProtocol on top of AppLovin MAX. Each ad object is cached per key of
     * the ad unit id plus placement, so the same unit can exist as several independent instances.
     */
    private static final String TAG = "AppLovinVendor";
    /**
     * clearMultipleAdPendingRequest walks this map, so every rewarded wrapper created here can
     * have its waiting play cancelled.
     */
    private final HashMap<String, AppLovinRewardedAd> m_rewardedAdsByAdUnitID = new HashMap<>();
    private final HashMap<String, AppLovinInterstitialAd> m_interstitialAdsByAdUnitID = new HashMap<>();
    private final HashMap<String, AppLovinBannerAd> m_bannerAdsByAdUnitID = new HashMap<>();

    @Override
    public void initialize(final boolean isInterstitialEnabled,final String ironSourceAppKey,final String applovinSDKKey){
        // Initialize the AppLovin SDK
        Log.d(TAG, "Initializing AppLovin vendor");
        // Without an activity the method returns before SDK setup, consent and advertising id
        // loading all run.
        AppActivity activity = AppActivity.getInstance();
        if (activity == null)
            return;
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(applovinSDKKey)
                .setMediationProvider("max")
                .build();

        // The init listener does nothing, and the consent and id steps after this call run right
        // away rather than waiting for initialization to finish.
        AppLovinSdk.getInstance(activity).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {

            }
        });
        giveConsentToMediationPartners();
        loadGAID();
    }

    // region Rewarded Ad
    @Override
    public void onRewardedAdFailedToLoad(boolean pending, final String source, final String adUnit){
        Log.d(TAG, "AppLovin rewarded ad failed to load: " + source);
        // Forwarded on the native thread with the pending flag the rewarded wrapper held before
        // clearing it.
        AppActivity.runNative(()->{AdsManager.nativeOnRewardedAdFailedToLoad(source, adUnit, pending);});
    }

    @Override
    public void clearMultipleAdPendingRequest() {
        Log.d(TAG, "Clearing AppLovin multiple ad pending requests");

        for (Map.Entry<String, AppLovinRewardedAd> entry : m_rewardedAdsByAdUnitID.entrySet()) {
            AppLovinRewardedAd ad = entry.getValue();
            // Each waiting play is cancelled and reported, so a later successful load of that ad
            // no longer shows it automatically.
            if (ad.pending) {
                ad.pending = false;
                AdsManager.nativeOnAdWatchCancelled(ad.source, AdsManager.AdType.RewardedAd.ordinal(), ad.adUnit);
            }
        }
    }

    @Override
    public String getAdsByUnitIDKey(String adUnitId, String placement) {
        // The key is adUnitId, then "_", then placement. For example, unit "abc" with placement
        // "2" gives "abc_2".
        return adUnitId + "_" + placement;
    }

    @Override
    public void loadRewardedAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Loading AppLovin rewarded ad: "+ adUnitId + " for source: " + source);
        // The wrapper is created on first use and reused afterwards, so its loading, pending and
        // retry state carry over between calls with the same key.
        if (!m_rewardedAdsByAdUnitID.containsKey(key))
            m_rewardedAdsByAdUnitID.put(key,new AppLovinRewardedAd(adUnitId));
        final AppLovinRewardedAd ad = m_rewardedAdsByAdUnitID.get(key);
        if (ad != null) ad.loadSingleAd(source);
    }

    @Override
    public void playRewardedAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Playing AppLovin rewarded ad: "+ adUnitId + " for source: " + source);
        // Playing an unknown key creates the wrapper too; playAd then starts a load and shows the
        // ad once it arrives.
        if (!m_rewardedAdsByAdUnitID.containsKey(key)) m_rewardedAdsByAdUnitID.put(key,new AppLovinRewardedAd(adUnitId));
        final AppLovinRewardedAd ad = m_rewardedAdsByAdUnitID.get(key);
        if (ad != null) ad.playAd(source);
    }

    @Override
    public boolean isRewardedAdAvailable(String adUnitId, String placement){
        // Returns true for every unit and placement without checking any wrapper.
        return true;
    }

    @Override
    public void playBackUpRewardedAd(String source){
    }
//endregion

    //region Interstitial Ad
    @Override
    public void loadInterstitialAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Loading AppLovin interstitial ad: "+ adUnitId + " for source: " + source);
        if (!m_interstitialAdsByAdUnitID.containsKey(key))
            m_interstitialAdsByAdUnitID.put(key,new AppLovinInterstitialAd(adUnitId));
        final AppLovinInterstitialAd ad = m_interstitialAdsByAdUnitID.get(key);
        if (ad != null) ad.loadSingleAd(source);
    }

    @Override
    public void playInterstitialAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Playing AppLovin interstitial ad: "+ adUnitId + " for source: " + source);
        if (!m_interstitialAdsByAdUnitID.containsKey(key))
            m_interstitialAdsByAdUnitID.put(key,new AppLovinInterstitialAd(adUnitId));
        final AppLovinInterstitialAd ad = m_interstitialAdsByAdUnitID.get(key);
        if (ad != null) ad.playAd(source);
    }

    @Override
    public boolean isInterstitialAdAvailable(String adUnitId, String placement){
        return true;
    }

    @Override
    public void playBackUpInterstitialAd(String source){
    }
    //endregion

    //region Banner Ad
    @Override
    public void loadBannerAdByAdUnitID(String adUnitId, String source, String placement){
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Loading AppLovin banner ad: "+ adUnitId + " for source: " + source);
        // Only the first load for a key creates and loads a banner; later calls for that key do
        // nothing until destroy removes it.
        if (!m_bannerAdsByAdUnitID.containsKey(key)) {
            AppLovinBannerAd ad = new AppLovinBannerAd(source, adUnitId);
            m_bannerAdsByAdUnitID.put(key,ad);
                ad.loadAd();
        }
    }

    @Override
    public void showBannerAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Playing AppLovin banner ad: "+ adUnitId + " for source: " + source);
        // Show and hide do nothing for a key that was never loaded or has been destroyed.
        AppLovinBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if (ad != null) ad.showAd();
    }

    @Override
    public void hideBannerAdByAdUnitID(String adUnitId, String source, String placement) {
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Hiding AppLovin banner ad: "+ adUnitId + " for source: " + source);
        AppLovinBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if(ad==null) return;
        ad.hideAd();
    }

    @Override
    public void destroyBannerAdByAdUnitID(String adUnitId, String source, String placement){
        final String key = getAdsByUnitIDKey(adUnitId, placement);
        Log.d(TAG, "Destroying AppLovin banner ad: "+ adUnitId + " for source: " + source);
        AppLovinBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if(ad==null) return;
        ad.destroyAd();
        // Removing the key lets the next load build and load a fresh banner.
        m_bannerAdsByAdUnitID.remove(key);
    }
    //endregion

    //region HELPER METHODS
    private void giveConsentToMediationPartners(){
        AppActivity activity = AppActivity.getInstance();
        if (activity == null)
            return;
        Context context = activity.getApplicationContext();

        //FIND IF USER IS IN EU
        SharedPreferences prefs = context.getSharedPreferences(
            "AXPrefsFile", Context.MODE_PRIVATE);
        // Defaults to not in the EU when the flag is absent or cannot be read as a boolean.
        boolean isInEU = false;
        try{
            isInEU = prefs.getBoolean("SK::user::inEU",false);
        }catch(Exception e){
            Log.d(TAG, e.getMessage());
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // IAB TCF purpose consents are a string of '0' and '1' characters, one per purpose; an
        // empty value falls back to the EU flag below.
        String purposeConsents = settings.getString("IABTCF_PurposeConsents","");

        // Outside the EU consent is assumed; a stored TCF string overrides this whatever the EU
        // flag says, e.g. "0111" gives no consent and "1000" gives consent.
        boolean hasConsent = !isInEU;
        if (!purposeConsents.isEmpty()) {
            //FIND IF CONSENT IS GIVEN FOR THE FIRST TCF PURPOSE
            hasConsent = purposeConsents.charAt(0) == '1';
        }

        //SET IRONSOURCE CONSENT
        IronSource.setConsent(hasConsent);

        // The same consent value is written to Unity Ads metadata under gdpr.consent.
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", hasConsent);
        metaData.commit();
    }

    private void loadGAID(){
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
        // thread, so the lookup runs on a new thread.
        new Thread(() -> {
            try{
                AppActivity activity = AppActivity.getInstance();
                if (activity == null)
                    return;
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                if(adInfo == null)
                    return;
                final String adId = adInfo.getId();
                if (adId == null || adId.isEmpty())
                    return;
                // The id is stored on the UI thread; a missing or empty id, or any lookup error,
                // leaves storage unchanged.
                activity.runOnUiThread(()->LocalStorage.setIDFA(adId));
            }catch (Exception ignored) {
            }
        }).start();
    }
    //endregion
}
