package com.adjust.sdk;

import android.net.Uri;

/** Stand-in for the Adjust SDK (its service can't be had). */
public interface OnDeferredDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
