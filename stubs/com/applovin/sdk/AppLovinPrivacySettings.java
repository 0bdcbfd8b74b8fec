package com.applovin.sdk;

import android.content.Context;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public class AppLovinPrivacySettings {
    public static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }
}
