package com.ironsource.mediationsdk;

/** Plain stand-in for IronSource (an ad service, not rebuilt): keeps the consent it is given. */
public class IronSource {
    public static Boolean consent;

    public static void setConsent(boolean hasConsent) {
        consent = hasConsent;
    }
}
