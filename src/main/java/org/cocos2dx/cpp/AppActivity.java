/*
 * Hosts the game engine and wires the Java services to it. onCreate records the static instance,
 * then initialises config, the HTTP services handed to native code, analytics, deep links,
 * Helpshift, billing and the friends notification channel. Lifecycle callbacks keep the ANR
 * supervisor running only while the Activity is started and track foreground state. Static helpers
 * let other classes post events to native code on the GL thread, show the confirm dialog and ask
 * for permissions, and denials are remembered in LocalStorage to detect never-ask-again.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.brasavex.anr.AnrSupervisor;
import com.brasavex.devicesettings.Permission;
import com.brasavex.firebase.RemoteConfig;
import com.brasavex.helpshift.HSCocos2dxProactiveListener;
import com.brasavex.helpshift.HelpshiftCocos2dxDelegates;
import com.brasavex.iap.BillingManager;
import com.brasavex.integrity.IntegrityChecker;
import com.brasavex.localstorage.LocalStorage;
import com.brasavex.network.HttpClient;
import com.brasavex.voicechat.VoiceChat;
import com.zenbevio.httplib.HttpRequestProcessorAdapter;
import com.zenbevio.httplib.HttpUrlAdapter;
import com.helpshift.Helpshift;
import com.zenbevio.httplib.jni.Services;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexEngine;

import java.util.HashMap;

/**
 * The app's main Activity: the engine's Activity plus the bridges that native code and the Java
 * parts use. Events reach native code through the natives below, on the GL thread.
 */
public class AppActivity extends NorvanexActivity {
    private static final String TAG = "AppActivity";

    /**
     * Request codes that onRequestPermissionsResult uses to tell which request a result answers.
     */
    private static final int REQUEST_RECORD_AUDIO = 101;
    private static final int REQUEST_PHONE_CALL = 102;
    private static final int REQUEST_NOTIFICATION = 103;
    /**
     * Passed to the ANR supervisor as its response timeout in milliseconds.
     */
    private static final int ANR_TIMEOUT_MS = 5000;

    /**
     * Set in onCreate and not cleared here; static helpers that dereference it, such as
     * showGBDialog, need onCreate to have run.
     */
    private static AppActivity sInstance;
    private static boolean sIsInForeground = false;
    private static boolean sAnrSupervisorStarted = false;

    private final CashTownParchisiBridge mCashTownBridge = new CashTownParchisiBridge();

    private static native void nativePublishBoolEvent(String eventName, boolean value);
    private static native void nativePublishStringEvent(String eventName, String value);
    private static native void nativePublishEvent(String eventName, String data);

    public static AppActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned right after super.onCreate, so the static helpers below can reach this Activity
        // during the rest of start-up.
        sInstance = this;
        Log.d(TAG, "onCreate");
        // Must run before startHelpshift, which reads the Helpshift app id and domain from this
        // controller.
        ConfigController.getSharedController().init(getFilesDir().getAbsolutePath(), this);
        mCashTownBridge.configure(this);
        HttpClient.init();
        // Registers the URL and request-processor adapters with the native HTTP library through
        // Services.
        Services.Initialize(HttpUrlAdapter.getInstance(), HttpRequestProcessorAdapter.getInstance());
        RemoteConfig.init();
        IntegrityChecker.init(this);
        FirebaseInterface.initFirebaseAnalytics(this);
        SingularAnalytics.init();
        AdjustInterface.init();
        // Deep links in the launch intent are handled here; later ones arrive through onNewIntent.
        FirebaseDeepLinkHandler.getInstance().handleDeepLink(getIntent());
        handleAdjustDeepLink(getIntent());
        startHelpshift();
        BillingManager.getInstance().onCreate();
        // SendNotifService posts friend notifications on this channel.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("friends", "Friends", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private void startHelpshift() {
        ConfigController config = ConfigController.getSharedController();
        Helpshift.install(getApplication(), config.getHelpshiftAppId(), config.getHelpshiftDomain(), new HashMap<>());
        Helpshift.setHelpshiftEventsListener(new HelpshiftCocos2dxDelegates());
        Helpshift.setHelpshiftProactiveConfigCollector(new HSCocos2dxProactiveListener());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the launch one.
        setIntent(intent);
        FirebaseDeepLinkHandler.getInstance().handleDeepLink(intent);
        handleAdjustDeepLink(intent);
    }

    private static void handleAdjustDeepLink(Intent intent) {
        // Adjust links are passed on only when LocalStorage enables them and the intent carries a
        // data URI.
        if (LocalStorage.getIsAdjustDeeplinkEnabled() && intent.getData() != null) {
            AdjustInterface.handleAdjustDeepLink(intent.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // One supervisor for the process; later starts resume it.
        if (!sAnrSupervisorStarted) {
            sAnrSupervisorStarted = true;
            AnrSupervisor.initialiseAnrSupervisor(ANR_TIMEOUT_MS);
        } else {
            AnrSupervisor.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so checks run only between onStart and onStop.
        AnrSupervisor.stop();
    }

    @Override
    protected void onDestroy() {
        BillingManager.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on to the CashTown bridge configured in onCreate.
        mCashTownBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True from onResume until onPause, and read through isAppInForeground.
        sIsInForeground = true;
        Permission.onResume();
        VoiceChat.onResume();
        BillingManager.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        sIsInForeground = false;
        Log.d(TAG, "onPause");
    }

    public static boolean isAppInForeground() {
        return sIsInForeground;
    }

    /**
     * Posts to the engine's GL thread and returns without waiting, so the runnable runs later.
     */
    public static void runNative(Runnable runnable) {
        NorvanexEngine.runOnGLThread(runnable);
    }

    public static void publishBoolEvent(final String eventName, final boolean value) {
        runNative(() -> nativePublishBoolEvent(eventName, value));
    }

    public static void publishStringEvent(final String eventName, final String value) {
        runNative(() -> nativePublishStringEvent(eventName, value));
    }

    public static void publishEvent(final String eventName, final String data) {
        runNative(() -> nativePublishEvent(eventName, data));
    }

    // The GL variants are called from code that already runs on the GL thread.
    public void publishBoolEventGL(String eventName, boolean value) {
        nativePublishBoolEvent(eventName, value);
    }

    public void publishStringEventGL(String eventName, String value) {
        nativePublishStringEvent(eventName, value);
    }

    /** Shows the confirm dialog; a button's choice comes back as a bool event (GBDialog). */
    public static void showGBDialog(String message, String title, String positiveText, String negativeText, String event) {
        // Built on the UI thread; sInstance must be set, or this throws a NullPointerException.
        // The event name travels in the arguments for the dialog to publish with.
        sInstance.runOnUiThread(() -> {
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("title", title);
            args.putString("positive_text", positiveText);
            args.putString("negative_text", negativeText);
            args.putString("event", event);
            GBDialog dialog = new GBDialog();
            dialog.setArguments(args);
            dialog.show(sInstance.getFragmentManager(), "gbdialog");
        });
    }

    /**
     * True when the user denied the permission before and chose not to be asked again.
     */
    public static boolean neverAskAgainSelected(String permission) {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // never-ask-again, so the stored denial tells them apart. Example: RECORD_AUDIO denied
        // earlier with rationale now false gives true; a permission never asked gives false.
        AppActivity activity = sInstance;
        return activity != null && wasDenied(permission) && !activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean canAskForPermission(String permission) {
        // False when there is no Activity; otherwise true unless never-ask-again is detected.
        return sInstance != null && !neverAskAgainSelected(permission);
    }

    private static boolean wasDenied(String permission) {
        // Only RECORD_AUDIO and READ_PHONE_STATE have stored denials; any other permission reads
        // as never denied, so neverAskAgainSelected returns false for it.
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return LocalStorage.isRecordAudioDenied();
        }
        return Manifest.permission.READ_PHONE_STATE.equals(permission) && LocalStorage.isReadPhoneStateDenied();
    }

    public void launchRecordAudioPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    public void launchPhoneCallPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_CALL);
    }

    public void launchNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33; below that no request is made and no result
        // arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION);
        }
    }

    public void openAppSettings() {
        // Opens this app's details page in system settings, the place left for granting a
        // permission after never-ask-again.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since each request here asks for one permission; an empty
        // array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.d(TAG, "permission result " + requestCode + " granted " + granted);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Stores the outcome so neverAskAgainSelected can tell a denial from never asking; a
            // grant clears it and publishes eventVoiceChatEnabled with empty data.
            LocalStorage.setRecordAudioDenied(!granted);
            if (granted) {
                publishEvent("eventVoiceChatEnabled", "");
            }
        } else if (requestCode == REQUEST_PHONE_CALL) {
            // Phone-state results are stored the same way; notification results are only logged.
            LocalStorage.setReadPhoneStateDenied(!granted);
        }
    }
}
