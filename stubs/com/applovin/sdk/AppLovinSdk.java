package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for AppLovin MAX (an ad service, not rebuilt). It keeps its init configuration.
 * Every load fills, except for the ad units a test puts in noFillAdUnits; a shown ad is displayed,
 * paid (a fixed estimate), rewarded when rewarded, and hidden. Callbacks run on the main looper.
 */
public class AppLovinSdk {
    public static final Set<String> noFillAdUnits = new HashSet<>();
    public static final double PAID_REVENUE = 0.0015;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static AppLovinSdk sInstance;

    public AppLovinSdkInitializationConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfiguration, SdkInitializationListener listener) {
        configuration = initConfiguration;
        // Init always succeeds here, and the SDK key goes unchecked.
        post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
