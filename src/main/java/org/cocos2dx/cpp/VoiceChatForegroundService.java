/*
 * Keeps a foreground service with a notification while voice chat runs; it is driven by the static
 * startForegroundService and stopForegroundService helpers. Those helpers send the title and
 * channel ID as intent extras. onStartCommand stops itself when the intent is null, either extra
 * is empty, or no AppActivity exists. Otherwise it builds the notification, enters the foreground
 * with a type chosen from permissions and foreground state, and sets isStarted. onDestroy removes
 * the notification and clears isStarted, which stopForegroundService checks before calling
 * stopService.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.brasavex.chaupar.R;
import com.brasavex.devicesettings.Permission;

import org.norvanex.lib.NorvanexEngine;

public class VoiceChatForegroundService extends Service {

    /**
     * This notification id is passed to startForeground; the notification is removed with the
     * foreground state in onDestroy.
     */
    private static final int SERVICE_ID = 716676;
    /**
     * These extra keys are written by startForegroundService and read by canStartServiceForIntent
     * and createNotification.
     */
    private static final String CHANNEL_ID = "channelID";
    private static final String TITLE = "title";
    private static final String TAG = VoiceChatForegroundService.class.getName();
    /**
     * This flag is static, so the helpers can read it without a service instance. It is set only
     * after startForeground and cleared in onDestroy.
     */
    private static boolean isStarted = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind triggered");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate triggered");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand triggered");
        // Android restarts a START_STICKY service with a null intent, so that path ends here with
        // a stop instead of a restart loop.
        if (intent == null) {
            Log.d(TAG, "intent is null, destroying service");
            stopSelf();
            return START_NOT_STICKY;
        } else if (!canStartServiceForIntent(intent)) {
            Log.d(TAG, "cannot start service for passed intent, destroying");
            stopSelf();
            return START_NOT_STICKY;
        }

        Notification notification = createNotification(intent);

        // Permissions and foreground state only affect the service type chosen on API 34 and
        // above.
        boolean hasPermissions = Permission.hasRequiredPermissions();
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.d(TAG, "AppActivity is null, not starting foreground service");
            stopSelf();
            return START_NOT_STICKY;
        }
        boolean isAppInForeground = AppActivity.isAppInForeground();

        // On API 34+ the microphone type is used only when permissions are held and the app is in
        // the foreground. For example, with permissions but in the background, the service falls
        // back to the media playback type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!hasPermissions || !isAppInForeground) {
                Log.d(TAG, "starting service with media playback type");
                startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                Log.d(TAG, "starting service with microphone");
                startForeground(SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
        } else {
            // Before API 34, the foreground service type is not passed to startForeground.
            startForeground(SERVICE_ID, notification);
        }

        isStarted = true;
        Log.d(TAG, "service started");
        return START_STICKY;
    }

    /**
     * The title doubles as the channel name, and the channel is registered again on every start
     * with whatever ID the intent carries.
     */
    private Notification createNotification(Intent intent) {
        String title = intent.getStringExtra(TITLE);
        String channelID = intent.getStringExtra(CHANNEL_ID);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, AppActivity.class),
                NorvanexEngine.getPendingIntentFlag()
        );

        // to make notification dismissible on Android 13+, the ongoing flag needs to be false.
        boolean ongoing = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;

        // Notification channels exist only from API 26; below that the builder ignores the channel
        // ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // PRIORITY_MAX only takes effect before API 26, where no channel importance applies.
        return new NotificationCompat.Builder(this, channelID)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory("service")
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Other code reads this to learn whether a start has completed and no destroy has happened
     * since.
     */
    public static boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy triggered");
        // The notification is removed together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        Log.d(TAG, "stopForeground complete");
        isStarted = false;
        super.onDestroy();
        Log.d(TAG, "service destroyed");
    }

    /**
     * Returns false when no AppActivity exists or when either extra is null or empty; both values
     * are logged before the check.
     */
    private Boolean canStartServiceForIntent(Intent intent) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return false;
        }

        String channelId = intent.getStringExtra(CHANNEL_ID);
        String title = intent.getStringExtra(TITLE);
        Log.d(TAG, String.format("title: %s, channelId: %s", title, channelId));

        if (TextUtils.isEmpty(channelId)) {
            return false;
        } else if (TextUtils.isEmpty(title)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Values are not validated here, so an empty title or channel ID makes onStartCommand stop the
     * service again.
     */
    public static void startForegroundService(
        String title,
        String channelID
    ) {
        Log.d(TAG, "start foreground service");
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, VoiceChatForegroundService.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(CHANNEL_ID, channelID);

        ContextCompat.startForegroundService(
                activity,
                intent
        );
    }

    /**
     * This does nothing when there is no AppActivity or isStarted is false, for example when stop
     * arrives before onStartCommand has run.
     */
    public static void stopForegroundService() {
        Log.d(TAG, "stop foreground service");
        Context context = AppActivity.getInstance();
        if (context == null) {
            return;
        }
        if (!isStarted) {
            Log.d(TAG, "service not started, returning");
            return;
        }
        Intent intent = new Intent(context, VoiceChatForegroundService.class);
        context.stopService(intent);
    }
}
