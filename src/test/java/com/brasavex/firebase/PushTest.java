/*
 * Drives the push messaging service and the Helpshift listeners under Robolectric. It checks what
 * reaches native code, the notification manager and the work logs. The Helpshift bridge is
 * shadowed so that its callbacks are recorded in Natives.calls and its config request returns a
 * fixed tags map. Local storage is shadowed as well.
 */
package com.brasavex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.brasavex.helpshift.HelpshiftCocosBridge;
import com.brasavex.localstorage.LocalStorage;
import com.brasavex.localstorage.ShadowLocalStorage;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalStorage.class, PushTest.ShadowHelpshiftBridge.class})
public class PushTest {

    @Implements(HelpshiftCocosBridge.class)
    public static class ShadowHelpshiftBridge {
        @Implementation
        protected static void onEventOccurred(String event, Map<String, Object> extras) {
            Natives.record("helpshift " + event + " " + extras);
        }

        @Implementation
        protected static void onUserAuthenticationFailure(String reason) {
            Natives.record("helpshift auth " + reason);
        }

        @Implementation
        protected static Map<String, Object> getAPIConfigFromCocos() {
            return Collections.singletonMap("tags", "vip");
        }
    }

    // Builds a message from alternating key and value arguments. An odd count throws, because the
    // loop reads index i + 1 for the missing value.
    private static RemoteMessage push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushesShowTheFriendNotificationOrReportTheirStats() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        Natives.calls.clear();
        service.onNewToken("fcm-9");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("setDeviceToken fcm-9"), Natives.calls);

        service.onMessageReceived(push("TY", "friend_req", "TI", "Asha", "alert", "wants to play"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is not there as soon as onMessageReceived returns, so the test polls
        // until one appears before looking it up.
        Wait.until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // The notification id is the hash of the TY value, and the TI and alert values fill the
        // title and text.
        Notification notification = shadowOf(manager).getNotification("friend_req".hashCode());
        assertEquals("friends", notification.getChannelId());
        assertEquals("Asha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("wants to play", notification.extras.getString(Notification.EXTRA_TEXT));

        // The stats ping needs a user; the publish URL is in the hidden config, so nothing is sent.
        LocalStorage.SetStringForKey("SK:user:pid", "42");
        // An empty CL value still runs both workers. Exactly two WorkManager logs are expected, in
        // the order shown.
        service.onMessageReceived(push("TY", "daily", "CL", ""));
        Wait.until(() -> ShadowLog.getLogsForTag("WorkManager").size() == 2);
        assertEquals(Arrays.asList("SendNotifService SUCCESS", "PNStatsService SUCCESS"),
                Arrays.asList(ShadowLog.getLogsForTag("WorkManager").get(0).msg, ShadowLog.getLogsForTag("WorkManager").get(1).msg));
        // Storing the pid beforehand is what keeps the stats worker from logging an empty user id.
        assertTrue(ShadowLog.getLogsForTag("PNStatsService").stream().noneMatch(l -> l.msg.contains("userId is empty")));
    }

    @Test
    public void helpshiftListenersReachNativeCode() {
        Robolectric.buildActivity(AppActivity.class).setup();
        Natives.calls.clear();
        // The listeners are static fields on the fake Helpshift class. Once the activity has been
        // built they are in place, and here they are called directly, as the library would call
        // them.
        Helpshift.eventsListener.onEventOccurred("conversationStart", Collections.singletonMap("message", "hi"));
        Helpshift.eventsListener.onUserAuthenticationFailure(HelpshiftAuthenticationFailureReason.INVALID_AUTH_TOKEN);
        assertEquals(Arrays.asList("helpshift conversationStart {message=hi} (off GL thread)".replace(" (off GL thread)", ""),
                "helpshift auth INVALID_AUTH_TOKEN"), Natives.calls);
        // The proactive config comes from the shadowed getAPIConfigFromCocos, so "vip" shows that
        // the collector reads through the bridge.
        assertEquals("vip", Helpshift.proactiveConfigCollector.getAPIConfig().get("tags"));
    }
}
