/*
 * Declares native-implemented getters and setters for stored values and flags: device token,
 * emulator id, referral, invite and social promotion links and times, campaign, attribution and
 * IDFA strings, permission-denial flags, the visit number, an EU flag and several feature
 * switches. The Java side keeps no copy of any of them, so every read and write goes to native
 * code. Separately, three typed setters store a key and value through NorvanexEngine.
 */
package com.brasavex.localstorage;

import org.norvanex.lib.NorvanexEngine;

/**
 * JNI bridge to native key-value storage and settings. The native methods are implemented in
 * native code; the static setters forward to NorvanexEngine.
 */
public class LocalStorage {

    /**
     * These four take a caller-chosen key, unlike the named setters and getters below, where the
     * stored value is fixed by the method itself.
     */
    public static native void nativeSetInt(String key, int value);
    public static native void nativeSetBool(String key, boolean value);
    public static native void nativeSetFloat(String key, float value);
    public static native void nativeSetString(String key, String value);
    public static native String getDeviceToken();
    public static native String getEmulatorId();

    public static native boolean getIsAdjustDeeplinkEnabled();

    public static native int getSocialPromotionUTMSource();

    public static native boolean getIsAdjustEventsEnabled();

    public static native boolean getIsSingularDeeplinkEnabled();

    public static native boolean getIsSingularEventEnabled();
    public static native void setDeviceToken(String deviceToken);
    public static native void setEmulatorId(String emulatorId);
    public static native void setAttributionData(String fileData);
    public static native void setLastInviteLink(String lastInviteLink);
    public static native void setCampaignCode(String code);
    public static native void setIDFA(String idfa);
    public static native void setBranchData(String branchData);
    public static native String getSnuid();
    public static native String getPid();
    public static native boolean isNotificationAllowed();
    public static native boolean isCountrySupportedForCleverTap();
    public static native int getVisitNumber();
    public static native boolean isCleverTapEnabled();
    public static native boolean isCleverTapLoginCheckEnabled();
    public static native boolean isCleverTapCountryCheckEnabled();

    public static native void setLastReferralCode(String lastReferralCode);
    public static native String getLastReferralCode();
    /**
     * Times are passed and returned as strings; nothing on the Java side parses or checks their
     * format.
     */
    public static native void setLastReferralTime(String dateTimeString);
    public static native String getLastReferralTime();
    public static native void setReferrerUserID(String userId);
    public static native void setLastCreationTime(String dateTimeString);
    public static native String getLastCreationTime();
    public static native void setLastReferralLink(String lastReferralLink);
    public static native String getLastReferralLink();
    public static native String getLastInviteLink();
    public static native void setReferralLink(String link);
    public static native void setSocialPromotionUTMSource(int source);
    public static native void setSocialPromotionLink(String link);
    public static native void setPrevRoomId(String prevRoomId);
    public static native String getPrevRoomId();
    /**
     * Each denial flag has a setter and a reader; the reader always queries native code rather
     * than a cached Java field.
     */
    public static native void setRecordAudioDenied(boolean recordAudioDenied);
    public static native boolean isRecordAudioDenied();
    public static native void setReadPhoneStateDenied(boolean readPhoneStateDenied);
    public static native boolean isReadPhoneStateDenied();

    public static native boolean getInEU();

    private static final String OLD_PREFS_NAME = "Cocos2dxPrefsFile";

    /**
     * These setters write through NorvanexEngine's key-value store, not through the native setters
     * declared above.
     */
    public static void SetIntegerForKey(String key, int value) {
        NorvanexEngine.setIntegerForKey(key, value);
    }

    public static void SetBoolForKey(String key, boolean value) {
        NorvanexEngine.setBoolForKey(key, value);
    }

    /**
     * The key and value go to NorvanexEngine unchanged, with no conversion or checking here.
     */
    public static void SetStringForKey(String key, String value) {
        NorvanexEngine.setStringForKey(key, value);
    }
}
