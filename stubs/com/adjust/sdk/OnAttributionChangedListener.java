package com.adjust.sdk;

/** Stand-in for the Adjust SDK (its service can't be had). */
public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
