/*
 * Maps each AdVendorType to a new vendor instance, AdMob or AppLovin, on every call; the default
 * branch returns null.
 */
package com.brasavex.ads;

/**
 * Factory to create ad vendor instances
 */
public class AdVendorFactory {
    
    public enum AdVendorType {
        ADMOB,
        APPLOVIN
    }
    
    public static AdVendorProtocol createAdVendor(AdVendorType type) {
        switch (type) {
            case ADMOB:
                return new AdMobVendor();
            case APPLOVIN:
                return new AppLovinVendor();
            default:
                return null;
        }
    }
}
