package com.adjust.sdk;

import android.content.Context;

/** Stand-in for the Adjust SDK (its service can't be had): the settings init is given. */
public class AdjustConfig {
    public final String appToken;
    public final String environment;
    public boolean sendInBackground;
    public boolean costDataInAttribution;
    public OnAttributionChangedListener attributionListener;
    public OnDeferredDeeplinkResponseListener deferredDeeplinkListener;
    public LogLevel logLevel;
    public String externalDeviceId;

    /**
     * The context is ignored and the token and environment are kept unchecked, where the Adjust
     * SDK validates both and flags a bad config.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void enableSendingInBackground() {
        sendInBackground = true;
    }

    public void enableCostDataInAttribution() {
        costDataInAttribution = true;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionListener = listener;
    }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        deferredDeeplinkListener = listener;
    }

    public void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public void setExternalDeviceId(String deviceId) {
        externalDeviceId = deviceId;
    }
}
