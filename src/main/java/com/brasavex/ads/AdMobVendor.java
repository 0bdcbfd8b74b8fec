/*
 * Implements the vendor contract for AdMob by keeping one rewarded, interstitial and banner object
 * per ad unit and placement pair. Rewarded and interstitial objects are created on first use, and
 * the vendor passes load, play and availability calls on to them. initialize first pushes the
 * user's consent state to the AppLovin, IronSource and Unity mediation partners. It then starts
 * the Mobile Ads SDK on a background thread and reads the advertising ID. Backup ads exist only
 * after initialize ran with preload true and the SDK's initialization callback has fired.
 */
package com.brasavex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.brasavex.localstorage.LocalStorage;
import com.unity3d.ads.metadata.MetaData;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

public class AdMobVendor implements AdVendorProtocol {
    
    private static final String TAG = "AdMobVendor";
    
    /**
     * Backup ad objects, assigned only inside the MobileAds initialization callback when preload
     * is true and null until then.
     */
    private AdMobPreloadedRewarded m_admobPreloadedRewarded;
    private AdMobPreloadedInterstitial m_admobPreloadedInterstitial;
    private String m_rewardedAdUnitID;
    private String m_interstitialAdUnitID;
    
    /**
     * Keyed by getAdsByUnitIDKey, so the same ad unit under two placements gets two independent
     * objects, each with its own load and show state.
     */
    private final HashMap<String, AdMobRewardedAd> m_rewardedAdsByAdUnitID = new HashMap<>();
    private final HashMap<String, AdMobInterstitialAd> m_interstitialAdsByAdUnitID = new HashMap<>();
    private final HashMap<String, AdMobBannerAd> m_bannerAdsByAdUnitID = new HashMap<>();
    
    @Override
    public void initialize(boolean preload, String rewardedAdUnitID, String interstitialAdUnitID) {
        Log.d(TAG, "Initializing AdMob vendor");
        
        m_rewardedAdUnitID = rewardedAdUnitID;
        m_interstitialAdUnitID = interstitialAdUnitID;

        //Pass the user's consent state to the mediation partners
        giveConsentToMediationPartners();

        AppActivity activity = AppActivity.getInstance();
        if (activity != null) {
            // MobileAds.initialize runs on a new thread, and the preload objects are created only
            // in its completion callback, so they appear some time after initialize returns.
            new Thread(() ->  MobileAds.initialize(activity,initializationStatus -> {
                if (preload) {
                    m_admobPreloadedRewarded = new AdMobPreloadedRewarded(m_rewardedAdUnitID);
                    m_admobPreloadedInterstitial = new AdMobPreloadedInterstitial(m_interstitialAdUnitID);
                }
            })).start();

            // Starts at once, without waiting for the SDK initialization above.
            loadGAID();
        }
    }
    
    @Override
    public void onRewardedAdFailedToLoad(boolean pending, String source, String adUnit) {
        Log.d(TAG, "AdMob rewarded ad failed to load: " + source);
        
        AppActivity.runNative(() ->  AdsManager.nativeOnRewardedAdFailedToLoad(source,adUnit,pending));
    }
    
    @Override
    public void clearMultipleAdPendingRequest() {
        Log.d(TAG, "Clearing AdMob multiple ad pending requests");
        
        // Only rewarded ads are checked. Each one waiting to auto-play has its request dropped,
        // and the native side is told the watch was cancelled, using that ad's last source. An ad
        // still loading keeps loading but will not play when it arrives.
        for (Map.Entry<String, AdMobRewardedAd> entry : m_rewardedAdsByAdUnitID.entrySet()) {
            AdMobRewardedAd ad = entry.getValue();
            if (ad.pending) {
                ad.pending = false;
                AdsManager.nativeOnAdWatchCancelled(ad.source,  AdsManager.AdType.RewardedAd.ordinal(), ad.adUnit);
            }
        }
    }
    
    @Override
    public String getAdsByUnitIDKey(String adUnitID, String placement) {
        // For example, unit abc with placement shop gives abc_shop; every load, play, availability
        // and banner call builds its key this way.
        return adUnitID + "_" + placement;
    }

    @Override
    public void loadRewardedAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);

        Log.d(TAG, "Loading AdMob rewarded ad: " + adUnitID+ " for source: " + source);
        
        // Creates the wrapper on first use and reuses it later, so a load already in flight or an
        // ad already loaded makes this call return without a new request.
        if(!m_rewardedAdsByAdUnitID.containsKey(key)) {
            m_rewardedAdsByAdUnitID.put(key, new AdMobRewardedAd(adUnitID));
        }
        
        AdMobRewardedAd ad = m_rewardedAdsByAdUnitID.get(key);
        if (ad != null) {
            ad.loadSingleAd(source);
        }
    }
    
    @Override
    public void playRewardedAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Playing AdMob rewarded ad: " + adUnitID+ " for source: " + source);
        
        // Playing an unknown key creates the wrapper, whose playAd marks the request pending and
        // loads an ad to show when it arrives.
        if(!m_rewardedAdsByAdUnitID.containsKey(key)) {
            m_rewardedAdsByAdUnitID.put(key, new AdMobRewardedAd(adUnitID));
        }
        
        AdMobRewardedAd ad = m_rewardedAdsByAdUnitID.get(key);
        if (ad != null) {
            ad.playAd(source);
        }
    }
    
    @Override
    public void loadInterstitialAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Loading AdMob interstitial ad: " + adUnitID+ " for source: " + source);
        
        // Same lazy creation and reuse as the rewarded path, keyed the same way.
        if(!m_interstitialAdsByAdUnitID.containsKey(key)) {
            m_interstitialAdsByAdUnitID.put(key, new AdMobInterstitialAd(adUnitID));
        }
        
        AdMobInterstitialAd ad = m_interstitialAdsByAdUnitID.get(key);
        if (ad != null) {
            ad.loadSingleAd(source);
        }
    }
    
    @Override
    public void playInterstitialAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Playing AdMob interstitial ad: " + adUnitID+ " for source: " + source);

        if(!m_interstitialAdsByAdUnitID.containsKey(key)) {
            m_interstitialAdsByAdUnitID.put(key, new AdMobInterstitialAd(adUnitID));
        }
        
        AdMobInterstitialAd ad = m_interstitialAdsByAdUnitID.get(key);
        if (ad != null) {
            ad.playAd(source);
        }
    }
    
    @Override
    public void loadBannerAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Loading AdMob banner ad: " + adUnitID+ " for source: " + source);
        
        // A banner is created and loaded only once per key, and it keeps the source from that
        // first load. Repeated loads for the key do nothing until destroyBannerAdByAdUnitID
        // removes it.
        if(!m_bannerAdsByAdUnitID.containsKey(key)) {
            AdMobBannerAd ad = new AdMobBannerAd(source, adUnitID);
            m_bannerAdsByAdUnitID.put(key, ad);
            ad.loadAd();
        }
    }
    
    @Override
    public void showBannerAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Playing AdMob banner ad: " + adUnitID+ " for source: " + source);
        
        // Show and hide do nothing for a key that was never loaded or has been destroyed.
        AdMobBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if(ad != null) {
            ad.showAd();
        }
    }

    @Override
    public void hideBannerAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Hiding AdMob banner ad: " + adUnitID+ " for source: " + source);
        
        AdMobBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if(ad != null) {
            ad.hideAd();
        }
    }

    @Override
    public void destroyBannerAdByAdUnitID(String adUnitID, String source, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        Log.d(TAG, "Destroying AdMob banner ad: " + adUnitID+ " for source: " + source);
        
        AdMobBannerAd ad = m_bannerAdsByAdUnitID.get(key);
        if(ad != null) {
            // Removing the key lets a later load create and load a fresh banner.
            ad.destroyAd();
            m_bannerAdsByAdUnitID.remove(key);
        }
    }
    
    @Override
    public void playBackUpRewardedAd(String source) {
        // Requires initialize with preload true and a completed SDK initialization, since the
        // backup object is only created in that callback.
        m_admobPreloadedRewarded.playAd(source);
    }
    
    @Override
    public void playBackUpInterstitialAd(String source) {
        m_admobPreloadedInterstitial.playAd(source);
    }
    
    @Override
    public boolean isRewardedAdAvailable(String adUnitID, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);
        // False for a key that no load or play call has created yet; otherwise the wrapper
        // decides, which requires a loaded ad that has not been shown.
        if(!m_rewardedAdsByAdUnitID.containsKey(key)) {
            return false;
        }
        
        AdMobRewardedAd ad = m_rewardedAdsByAdUnitID.get(key);
        if (ad != null) {
            return ad.isAdAvailable();
        }
        
        return false;
    }
    
    @Override
    public boolean isInterstitialAdAvailable(String adUnitID, String placement) {
        String key = getAdsByUnitIDKey(adUnitID, placement);

        if(!m_interstitialAdsByAdUnitID.containsKey(key)) {
            return false;
        }
        
        AdMobInterstitialAd ad = m_interstitialAdsByAdUnitID.get(key);
        if (ad != null) {
            return ad.isAdAvailable();
        }
        
        return false;
    }
    
    /**
     * Derives one consent flag and passes it to AppLovin, IronSource and Unity Ads. Without an IAB
     * string, consent follows location: users outside the EU count as consenting and EU users as
     * not. A non-empty IABTCF_PurposeConsents string overrides that. For example, 1101 gives true
     * and 0111 gives false, even outside the EU.
     */
    private void giveConsentToMediationPartners() {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }
        
        boolean isInEU = false;
        Context context = activity.getApplicationContext();
        SharedPreferences objPrefs = context.getSharedPreferences("AXPrefsFile", Context.MODE_PRIVATE);
        try {
            // A failed read, such as the key stored with another type, is logged and leaves isInEU
            // false.
            isInEU = objPrefs.getBoolean("SK::user::inEU", false);
        }
        catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key yields the empty string, which keeps the location-based default below.
        String iabString = sharedPreferences.getString("IABTCF_PurposeConsents", "");

        boolean hasConsent = !isInEU;

        // We just need to check the first part of the PurposeConsents as the first purpose is to store and/or access information on a device (i.e., cookies, mobile ID)
        if(!iabString.isEmpty()) {
            hasConsent = iabString.charAt(0) == '1';
        }

        AppLovinPrivacySettings.setHasUserConsent(hasConsent,context);
        IronSource.setConsent(hasConsent);
        // Unity Ads receives the flag through a MetaData entry written by commit.
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", hasConsent);
        metaData.commit();
    }

    private void loadGAID()
    {
        // The advertising ID is fetched off the main thread, where
        // AdvertisingIdClient.getAdvertisingIdInfo may not be called. It is stored on the UI
        // thread only when non-empty, and any exception leaves the stored value unchanged.
        new Thread(() -> {
            String advertisingId;
            try {
                AppActivity activity = AppActivity.getInstance();
                if (activity != null) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    if (adInfo != null) {
                        advertisingId = adInfo.getId();
                        if (advertisingId != null && ! advertisingId.isEmpty()) {
                            activity.runOnUiThread(() -> LocalStorage.setIDFA(advertisingId));
                        }
                    }
                }
            }
            catch (Exception ex) {

            }
        }).start();
    }
}
