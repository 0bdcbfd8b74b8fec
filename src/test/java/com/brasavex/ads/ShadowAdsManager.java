/*
 * Each method replaces a native hook with one record in Natives.calls whose first word names the
 * callback, so tests can compare ordered lists of plain strings. Most arguments are dropped:
 * network names, error messages, precision and networkInfo are never recorded, and the canRetry
 * flag survives only in load failures.
 */
package com.brasavex.ads;

import org.cocos2dx.cpp.Natives;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the native side of the ads: records each callback with its source and ad unit. */
@Implements(AdsManager.class)
public class ShadowAdsManager {
    /**
     * Only the source is kept, so failures of different units with the same source look alike.
     */
    @Implementation protected static void nativeOnRewardedAdFailedToLoad(String source, String adUnit, boolean canRetry) { Natives.record("rewardedFailedToLoad " + source); }
    @Implementation protected static void nativeOnWatchResult(String result, String source, int adType, String networkInfo, String adUnit) { Natives.record("watchResult " + result + " " + source + " " + adUnit); }
    @Implementation protected static void nativeOnWatchSuccess() { Natives.record("watchSuccess"); }
    @Implementation protected static void nativeOnInterstitialAdSuccess(String source) { Natives.record("interstitialSuccess " + source); }
    @Implementation protected static void nativeOnInterstitialAdFail(String source) { Natives.record("interstitialFail " + source); }
    @Implementation protected static void nativeOnAdLoadRequested(String source, int adType, String adUnit, boolean canRetry) { Natives.record("loadRequested " + adType + " " + source + " " + adUnit); }
    @Implementation protected static void nativeOnAdLoaded(String source, int adType, String adUnit, boolean canRetry, String adNetwork) { Natives.record("loaded " + adType + " " + source + " " + adUnit); }
    /**
     * canRetry shows up as a trailing " pending". So "loadFailed 1 exit int-empty 3 pending" reads
     * as ad type, source, unit, error code and flag.
     */
    @Implementation protected static void nativeOnAdLoadFailed(String source, int adType, String adUnit, boolean canRetry, int code, String msg, String adNetwork) { Natives.record("loadFailed " + adType + " " + source + " " + adUnit + " " + code + (canRetry ? " pending" : "")); }
    @Implementation protected static void nativeOnAdShown(String source, int adType, String adUnit, String adNetwork) { Natives.record("shown " + adType + " " + source + " " + adUnit); }
    @Implementation protected static void nativeOnAdShowFailed(String source, int adType, String adUnit, int code, String msg, String adNetwork) { Natives.record("showFailed " + adType + " " + source + " " + adUnit); }
    @Implementation protected static void nativeOnAdDisplay(String source, int adType, String adUnit, String adNetwork) { Natives.record("display " + adType + " " + source + " " + adUnit); }
    @Implementation protected static void nativeOnAdClick(String source, int adType, String adUnit, String adNetwork) { Natives.record("click " + adType + " " + source + " " + adUnit); }
    /**
     * Unlike the load and show records, the cancellation record carries no ad type.
     */
    @Implementation protected static void nativeOnAdWatchCancelled(String source, int adType, String adUnit) { Natives.record("cancelled " + source + " " + adUnit); }
    /**
     * Revenue reports get a "bq" prefix and keep the value exactly as the string passed in, such
     * as "0.0015".
     */
    @Implementation protected static void sendBQData(String event, String value, String precision, String adType, String networkInfo) { Natives.record("bq " + event + " " + value + " " + adType); }
}
