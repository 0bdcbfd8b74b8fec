package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). Every load fills, except for
 * the ad units a test puts in noFillAdUnits. A shown ad calls its full-screen callbacks, its paid
 * event (a fixed estimate) and, when rewarded, the reward. Callbacks run on the main looper.
 */
public class MobileAds {
    public static final Set<String> noFillAdUnits = new HashSet<>();
    static final long PAID_VALUE_MICROS = 1500;
    static final int PRECISION_ESTIMATED = 1;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static LoadAdError noFillError(String adUnit) {
        return noFillAdUnits.contains(adUnit) ? new LoadAdError(3, "No fill.") : null;
    }

    public static AdValue paidValue() {
        // A fixed estimate every time; the SDK reports each impression's value.
        return new AdValue(PRECISION_ESTIMATED, "USD", PAID_VALUE_MICROS);
    }
}
