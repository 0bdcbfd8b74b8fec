package org.cocos2dx.cpp;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the native side of AppActivity's events: records each call, and whether it came on the
 * GL thread (the main looper).
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    public static final List<String> events = new ArrayList<>();

    private static void record(String call) {
        events.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off GL thread)"));
    }

    @Implementation
    protected static void nativePublishBoolEvent(String eventName, boolean value) {
        record("bool " + eventName + "=" + value);
    }

    @Implementation
    protected static void nativePublishStringEvent(String eventName, String value) {
        record("string " + eventName + "=" + value);
    }

    @Implementation
    protected static void nativePublishEvent(String eventName, String data) {
        record("event " + eventName + "=" + data);
    }
}
