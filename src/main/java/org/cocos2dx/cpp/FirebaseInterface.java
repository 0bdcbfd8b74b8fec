/*
 * Forwards analytics events to Firebase Analytics through one static instance.
 * initFirebaseAnalytics must run before either logFrEvent overload, since both use
 * mFirebaseAnalytics directly. The String overload first converts JSON text to a Bundle with
 * EMHelpers.jsonStringToBundle.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseInterface
{
    private static FirebaseAnalytics mFirebaseAnalytics;
    private final static String TAG = "FirebaseInterface";
    static void initFirebaseAnalytics(AppActivity caller) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(caller);
    }

    public static void logFrEvent(String eventName, String eventParams)
    {
        Log.d(TAG, "logFrEvent: " + eventName + " " + eventParams);
        Bundle bundleEventParams = EMHelpers.jsonStringToBundle(eventParams);
        mFirebaseAnalytics.logEvent(eventName, bundleEventParams);
    }

    public static void logFrEvent(String eventName, Bundle eventParams){
        mFirebaseAnalytics.logEvent(eventName,eventParams);
    }

}
