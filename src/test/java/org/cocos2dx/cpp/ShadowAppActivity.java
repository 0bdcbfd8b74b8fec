/*
 * Replaces AppActivity's three native event publishers with recorders. Tests can then match
 * Natives.calls against "bool name=value", "string name=value" or "event name=data", and the
 * prefix shows which publisher sent the call.
 */
package org.cocos2dx.cpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Plays the native side of AppActivity's events. */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void nativePublishBoolEvent(String eventName, boolean value) {
        Natives.record("bool " + eventName + "=" + value);
    }

    @Implementation
    protected static void nativePublishStringEvent(String eventName, String value) {
        Natives.record("string " + eventName + "=" + value);
    }

    @Implementation
    protected static void nativePublishEvent(String eventName, String data) {
        Natives.record("event " + eventName + "=" + data);
    }
}
