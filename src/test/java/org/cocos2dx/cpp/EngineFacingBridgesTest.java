/*
 * Checks the Java bridges that native code calls: clipboard codes, confirm dialogs, the two
 * foreground services, the Cash Town module launch and the ANR watchdog. Nested shadows replace
 * each bridge's native callbacks with Natives.record, so results appear as strings in
 * Natives.calls. setUp builds a full AppActivity first, because the bridges act through the
 * running activity, and then clears the calls it made at start. Tests run the main looper before
 * reading results. An exact match also means that no call carried the off-GL-thread mark.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.brasavex.anr.AnrSupervisedActivity;
import com.brasavex.anr.AnrSupervisor;
import com.brasavex.anr.AnrSupervisorRunnable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import H5.f_2;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, EngineFacingBridgesTest.ShadowCopyCode.class,
        EngineFacingBridgesTest.ShadowForegroundService.class, EngineFacingBridgesTest.ShadowCashTown.class})
public class EngineFacingBridgesTest {

    @Implements(CopyCodeImpl.class)
    public static class ShadowCopyCode {
        @Implementation
        protected static void nativeOnGetCode(String code) {
            Natives.record("getCode " + code);
        }
    }

    @Implements(GBForegroundService.class)
    public static class ShadowForegroundService extends org.robolectric.shadows.ShadowService {
        @Implementation
        protected static void nativeOnForegroundServiceDestroy() {
            Natives.record("foregroundServiceDestroy");
        }
    }

    @Implements(CashTownParchisiBridge.class)
    public static class ShadowCashTown {
        /**
         * These are instance methods because the bridge's own callbacks are instance methods.
         */
        @Implementation
        protected void onCashTownExit(boolean isGameOver) {
            Natives.record("cashTownExit " + isGameOver);
        }

        @Implementation
        protected void onCashTownModuleInstalled() {
            Natives.record("cashTownInstalled");
        }
    }

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // AppActivity configured the Cash Town module at start.
        assertTrue(Natives.calls.contains("cashTownInstalled"));
        Natives.calls.clear();
    }

    @Test
    public void copyCodeAndReadItBack() {
        CopyCodeImpl.copyCode("INV-42");
        // A blank code must not replace the clipboard, so the clip still holds INV-42 afterwards.
        CopyCodeImpl.copyCode("   ");
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // getCode answers through the native callback once the looper runs, not through a return
        // value.
        CopyCodeImpl.getCode();
        ShadowLooper.idleMainLooper();
        assertTrue(Natives.calls.contains("getCode INV-42"));
    }

    @Test
    public void confirmDialogPublishesItsEvent() {
        // The last argument is the event name under which the answer is published.
        AppActivity.showGBDialog("Leave the table?", "Leave", "Yes", "No", "eventLeaveTable");
        ShadowLooper.idleMainLooper();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leave", shadowOf(shown).getTitle());
        // The negative button publishes false, and that single call is the only one expected.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("bool eventLeaveTable=false"), Natives.calls);
    }

    @Test
    public void foregroundServicesRunWithTheirNotification() {
        // This only records a start request on the activity, so the service is built by hand below
        // from the same intent.
        GBForegroundService.startForegroundService("Playing", "game");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GBForegroundService.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which is where the notification gets posted.
        ServiceController<GBForegroundService> gb = Robolectric.buildService(GBForegroundService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(gb.get()).getLastForegroundNotification();
        // The second argument becomes the channel id, and the first becomes both the channel name
        // and the notification title.
        assertEquals("game", notification.getChannelId());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Playing", notifications.getNotificationChannel("game").getName());
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        // Destroyed by the system, not stopped by the app: native code is told.
        gb.destroy();
        assertEquals(Collections.singletonList("foregroundServiceDestroy"), Natives.calls);
        // Recreated by the system after a kill, with no channel: it stops.
        assertTrue(shadowOf(Robolectric.buildService(GBForegroundService.class).create().get()).isStoppedBySelf());

        VoiceChatForegroundService.startForegroundService("Voice chat", "voice");
        Intent voice = shadowOf(activity).getNextStartedService();
        ServiceController<VoiceChatForegroundService> vc = Robolectric.buildService(VoiceChatForegroundService.class, voice).create().startCommand(0, 1);
        assertTrue(VoiceChatForegroundService.isStarted());
        assertEquals("Voice chat", notifications.getNotificationChannel("voice").getName());
        // Without the microphone permission the service runs as media playback.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, vc.get().getForegroundServiceType());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second start command after the grant moves the service to the microphone type.
        vc.startCommand(0, 2);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, vc.get().getForegroundServiceType());
        VoiceChatForegroundService.stopForegroundService();
        // stopForegroundService goes through the activity as a stop request.
        assertEquals(VoiceChatForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        vc.destroy();
        // isStarted clears only once the service is destroyed, not on the stop request.
        assertFalse(VoiceChatForegroundService.isStarted());
    }

    @Test
    public void cashTownLaunchesAndReportsItsExit() {
        // Expected to be true because setUp's start reported the module as installed.
        assertTrue(CashTownParchisiBridge.isCashTownDownloaded());
        CashTownParchisiBridge.applyDeliveryState(true);
        CashTownParchisiBridge.launchCashTown("ticket-7");
        ShadowLooper.idleMainLooper();
        // Cash Town is launched for a result, so that its exit can be reported back.
        Intent launch = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(f_2.ACTION_LAUNCH, launch.getAction());
        assertEquals("ticket-7", launch.getStringExtra("ticket"));
        // A result code of 0 is passed, and the is_game_over extra is expected to reach native
        // code as true.
        shadowOf(activity).receiveResult(launch, 0, new Intent().putExtra("is_game_over", true));
        assertTrue(Natives.calls.contains("cashTownExit true"));
    }

    @Test
    public void anrWatchdogReportsAStalledMainThread() throws Exception {
        // 100 is the timeout in milliseconds, as the log message below shows.
        AnrSupervisorRunnable supervisor = new AnrSupervisorRunnable(100);
        // A new runnable counts as stopped until it runs.
        assertTrue(supervisor.isStopped());
        Thread watchdog = new Thread(supervisor);
        watchdog.start();
        // The main looper does not run the watchdog's callback: it counts as stalled.
        Thread.sleep(400);
        supervisor.stop();
        // The join has a time limit, so a runnable that ignores stop fails the assertion below
        // instead of hanging the test.
        watchdog.join(1000);
        assertFalse(watchdog.isAlive());
        ShadowLog.LogItem report = ShadowLog.getLogsForTag("AnrSupervisor").get(0);
        assertEquals(android.util.Log.ERROR, report.type);
        assertEquals("main thread did not respond within 100 ms", report.msg);
        // The report's throwable is expected to carry a stack trace whenever the main thread has
        // one.
        assertEquals(Looper.getMainLooper().getThread().getStackTrace().length > 0, report.throwable.getStackTrace().length > 0);
        // AppActivity stops its own supervisor when it stops.
        controller.pause().stop();
    }

    @Test
    public void anrSupervisorRunsWhileAnySupervisedScreenIsStarted() throws Exception {
        // mSupervisor is a private static field, read by reflection to reach the one runnable that
        // all supervised screens share.
        Field field = AnrSupervisor.class.getDeclaredField("mSupervisor");
        field.setAccessible(true);
        AnrSupervisorRunnable shared = (AnrSupervisorRunnable) field.get(null);
        // The next screen starts before the one it replaces stops.
        ActivityController<AnrSupervisedActivity> first = Robolectric.buildActivity(AnrSupervisedActivity.class).create().start();
        ActivityController<AnrSupervisedActivity> second = Robolectric.buildActivity(AnrSupervisedActivity.class).create().start();
        first.stop();
        // The second screen is still started, so the shared runnable keeps running.
        assertFalse(shared.isStopped());
        second.stop();
        // It stops only once no supervised screen is started.
        assertTrue(shared.isStopped());
    }
}
