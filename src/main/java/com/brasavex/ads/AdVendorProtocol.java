package com.brasavex.ads;

/**
 * Define the contract for an ad vendor
 */
public interface AdVendorProtocol {
    
    /**
     * Initialize the vendor SDK
     */
    void initialize(boolean preload, String rewardedAdUnitID, String interstitialAdUnitID);

    /**
     * Handle a failed rewarded ad load
     */
    void onRewardedAdFailedToLoad(boolean pending, String source, String adUnit);
    
    /**
     * Clear pending requests (for multiple ads)
     */
    void clearMultipleAdPendingRequest();
    
    /**
     * Get ad key by ad unit id and placement
     */
    String getAdsByUnitIDKey(String adUnitID, String placement);
    
    /**
     * Load a rewarded ad for specific ad unit
     */
    void loadRewardedAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Play a rewarded ad for specific ad unit
     */
    void playRewardedAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Load an interstitial ad for specific ad unit
     */
    void loadInterstitialAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Play an interstitial ad for specific ad unit
     */
    void playInterstitialAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Load a banner ad for specific ad unit ID.
     */
    void loadBannerAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Show a banner ad for specific ad unit ID
     */
    void showBannerAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Hide a banner ad for specific ad unit ID
     */
    void hideBannerAdByAdUnitID(String adUnitID, String source, String placement);

    /**
     * Destroy a banner ad for specific ad unit ID
     */
    void destroyBannerAdByAdUnitID(String adUnitID, String source, String placement);
    
    /**
     * Play a backup rewarded ad
     */
    void playBackUpRewardedAd(String source);

    /**
     * Play a backup interstitial ad
     */
    void playBackUpInterstitialAd(String source);

    /**
     * Check if a rewarded ad is available
     */
    boolean isRewardedAdAvailable(String adUnitID, String placement);
    
    /**
     * Check if an interstitial ad is available
     */
    boolean isInterstitialAdAvailable(String adUnitID, String placement);
}
