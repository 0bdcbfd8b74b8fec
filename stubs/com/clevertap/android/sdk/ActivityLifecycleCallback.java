package com.clevertap.android.sdk;

import android.app.Application;

/** Stand-in for the CleverTap SDK (its service can't be had): registering is remembered. */
public class ActivityLifecycleCallback {
    public static boolean registered;

    public static synchronized void register(Application application) {
        // Only sets a flag; the SDK registers lifecycle callbacks with the application.
        registered = true;
    }
}
