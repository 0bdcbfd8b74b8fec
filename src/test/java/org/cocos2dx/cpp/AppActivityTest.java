/*
 * Tests AppActivity's lifecycle tracking, the bridge that carries events from any thread to native
 * code, and the permission helpers that ask through the activity. Each test starts from a freshly
 * set-up activity with an idled looper and an empty Natives.calls. The assertions then check
 * exactly what was published. Permission results and a resume after a grant in settings must both
 * publish eventVoiceChatEnabled.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.brasavex.devicesettings.Permission;
import com.brasavex.notification.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public class AppActivityTest {
    /**
     * The controller drives pause and resume; the activity is the instance AppActivity.getInstance
     * should return.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
    }

    @Test
    public void appStartsAndTracksForeground() {
        assertSame(activity, AppActivity.getInstance());
        // The foreground flag follows the lifecycle: false after pause and true again after
        // resume.
        assertTrue(AppActivity.isAppInForeground());
        controller.pause();
        assertFalse(AppActivity.isAppInForeground());
        controller.resume();
        assertTrue(AppActivity.isAppInForeground());
    }

    @Test
    public void eventsReachNativeOnGLThread() throws Exception {
        // Events are published from a background thread. The list is still empty after join, which
        // shows they are queued rather than delivered at once.
        Thread caller = new Thread(() -> {
            AppActivity.publishBoolEvent("eventA", true);
            AppActivity.publishStringEvent("eventB", "{\"k\":1}");
            AppActivity.publishEvent("eventC", "");
        });
        caller.start();
        caller.join();
        assertTrue(Natives.calls.isEmpty());
        ShadowLooper.idleMainLooper();
        // Idling the looper delivers the events in publishing order, each prefixed by its kind:
        // bool, string or plain event.
        assertEquals(Arrays.asList("bool eventA=true", "string eventB={\"k\":1}", "event eventC="), Natives.calls);
    }

    @Test
    public void permissionsAskThroughAppActivity() {
        ShadowActivity shadow = shadowOf(activity);
        // Each ask goes through the activity. The mic request uses request code 101, and the phone
        // and notification requests are checked by the permission they name.
        assertTrue(Permission.canAskForMicPermission());
        assertTrue(Permission.canAskForPhoneCallPermission());
        Permission.askForMicPermission();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        Permission.askForPhoneCallPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        Notification.askForNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // hasPhoneCallPermission follows the application's grant state directly, with no extra
        // callback needed.
        assertFalse(Permission.hasPhoneCallPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(Permission.hasPhoneCallPermission());

        // Denied, the user goes to settings and grants it: the next resume enables voice chat.
        assertTrue(Permission.isPermissionDenied());
        Permission.openAppSettings();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's details page through a "package:" data URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.resume();
        ShadowLooper.idleMainLooper();
        // Exactly one call is expected: the resume after the grant publishes eventVoiceChatEnabled
        // and nothing else.
        assertEquals(Arrays.asList("event eventVoiceChatEnabled="), Natives.calls);
    }

    @Test
    public void micPermissionResultEnablesVoiceChat() {
        // Android's PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0. The denied result must
        // publish nothing, and only the granted one publishes eventVoiceChatEnabled.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("event eventVoiceChatEnabled="), Natives.calls);
    }
}
