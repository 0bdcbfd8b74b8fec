package com.singular.sdk;

import java.util.Map;

/** Stand-in for the Singular SDK (its service can't be had). */
public interface SingularDeviceAttributionHandler {
    void onDeviceAttributionInfoReceived(Map<String, Object> attributionData);
}
