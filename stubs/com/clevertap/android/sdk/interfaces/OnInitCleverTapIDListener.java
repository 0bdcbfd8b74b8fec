package com.clevertap.android.sdk.interfaces;

/** Stand-in for the CleverTap SDK (its service can't be had). */
public interface OnInitCleverTapIDListener {
    void onInitCleverTapID(String cleverTapID);
}
