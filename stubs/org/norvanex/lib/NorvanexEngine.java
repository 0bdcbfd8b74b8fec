/*
 * getPackageName and the key setters read the Activity stored by init, which
 * NorvanexActivity.onCreate calls, so they need it first.
 */
package org.norvanex.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the engine's helper. Its "GL thread" is the main looper; the key-value setters
 * write into the engine's SharedPreferences file.
 */
public class NorvanexEngine {
    private static final String PREFS_NAME = "AXPrefsFile";
    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static String getPackageName() {
        return sActivity.getPackageName();
    }

    public static int getPendingIntentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setIntegerForKey(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setBoolForKey(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs() {
        return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
