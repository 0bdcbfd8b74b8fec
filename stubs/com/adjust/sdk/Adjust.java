package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Adjust SDK (its service can't be had). It keeps what it is sent; attribution
 * and deferred links come from whoever calls the config's listeners, and a link resolves to
 * itself, as a link that is not an Adjust short link does.
 */
public class Adjust {
    public static AdjustConfig config;
    public static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();
    public static final Map<String, String> globalPartnerParameters = new LinkedHashMap<>();
    public static final List<AdjustEvent> events = new ArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new ArrayList<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    public static synchronized void addGlobalPartnerParameter(String key, String value) {
        globalPartnerParameters.put(key, value);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    public static void processAndResolveDeeplink(AdjustDeeplink deeplink, Context context, OnDeeplinkResolvedListener listener) {
        listener.onDeeplinkResolved(deeplink.url.toString());
    }
}
