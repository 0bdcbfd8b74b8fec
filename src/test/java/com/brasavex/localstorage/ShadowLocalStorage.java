/*
 * Robolectric shadow for LocalStorage that stands in for its static methods during tests. Getters
 * return fixed values or the public static fields below. Setters append "methodName value" through
 * Natives.record, so tests can compare the order of storage writes in Natives.calls alongside
 * native events.
 */
package com.brasavex.localstorage;

import org.cocos2dx.cpp.Natives;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays native key-value storage: records the writes and answers the reads the tests need. */
@Implements(LocalStorage.class)
public class ShadowLocalStorage {
    /**
     * Shared by every test in the JVM because it is static: setSocialPromotionUTMSource writes it
     * and getSocialPromotionUTMSource reads it back. Tests that depend on it, such as
     * AnalyticsTest.setUp, reset it to 0 first.
     */
    public static int utmSource;
    /**
     * Switches read by the matching enabled getters; a test may flip them, and the change persists
     * until it is set again.
     */
    public static boolean adjustEvents = true;
    public static boolean adjustLinks = false;
    public static boolean singularLinks = true;

    @Implementation protected static String getPid() { return "42"; }
    @Implementation protected static String getDeviceToken() { return "token-1"; }
    @Implementation protected static boolean getIsAdjustEventsEnabled() { return adjustEvents; }
    @Implementation protected static boolean getIsSingularEventEnabled() { return true; }
    @Implementation protected static boolean getIsAdjustDeeplinkEnabled() { return adjustLinks; }
    @Implementation protected static boolean getIsSingularDeeplinkEnabled() { return singularLinks; }
    @Implementation protected static int getSocialPromotionUTMSource() { return utmSource; }

    /**
     * Stores the value before recording it, so a later get returns the last source set. A second
     * deep link without utm_source therefore still reports the earlier source.
     */
    @Implementation protected static void setSocialPromotionUTMSource(int source) {
        utmSource = source;
        Natives.record("setSocialPromotionUTMSource " + source);
    }

    @Implementation protected static void setAttributionData(String data) { Natives.record("setAttributionData " + data); }
    @Implementation protected static void setCampaignCode(String code) { Natives.record("setCampaignCode " + code); }
    @Implementation protected static void setBranchData(String data) { Natives.record("setBranchData " + data); }
    @Implementation protected static void setSocialPromotionLink(String link) { Natives.record("setSocialPromotionLink " + link); }
    @Implementation protected static void setLastInviteLink(String link) { Natives.record("setLastInviteLink " + link); }
    @Implementation protected static void setDeviceToken(String token) { Natives.record("setDeviceToken " + token); }
    @Implementation protected static void setIDFA(String idfa) { Natives.record("setIDFA " + idfa); }
}
