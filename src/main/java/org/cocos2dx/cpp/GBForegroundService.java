/*
 * Keeps the app in the foreground with an ongoing notification whose title and channel are set
 * before the service starts. Static fields carry the title, the channel ID and a three-state
 * lifecycle between the static API and the service instance. createNotificationAndStartForeground
 * moves STOPPED to STARTED, stopForegroundService moves STARTED to SUSPENDED before stopping, and
 * onDestroy resets to STOPPED. Because native code is told of the destruction only when the state
 * is not SUSPENDED, an app-requested stop can be told apart from other endings.
 */
package org.cocos2dx.cpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brasavex.chaupar.R;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexEngine;

public class GBForegroundService extends Service {
    /**
     * onDestroy calls this when the service ends without stopForegroundService.
     */
    private static native void nativeOnForegroundServiceDestroy();

    private enum State {
        STOPPED,    // service is currently stopped
        STARTED,    // service was started and within start/stop boundary
        SUSPENDED   // stop was requested by the app; onDestroy then skips the native callback
    }

    private static String mTitle = "";
    private static String mChannelID = "";

    /**
     * Static, so the static start and stop calls and the service instance share it; only onDestroy
     * resets it to STOPPED.
     */
    private static State mState = State.STOPPED;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("GBForegroundService", "Service onBind");
        // Returning null means clients cannot bind; the service runs only as a started service.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationAndStartForeground();
    }

    @Override
    public void onDestroy() {
        Log.d("GBForegroundService", "Service destroy");
        // Native code is told only when the service ends without stopForegroundService, and only
        // while an Norvanex context exists.
        if (mState != State.SUSPENDED) {
            try {
                if (NorvanexActivity.getContext() != null) {
                    Log.d("GBForegroundService", "Service destroy called native destroy");
                    nativeOnForegroundServiceDestroy();
                }
            } catch (Exception e) {
                // fail gracefully
                Log.e("GBForegroundService", "Service tried calling native destroy, caught exception", e);
            }
        }
        stopForeground(true);
        super.onDestroy();
        // Clearing the title and channel means a later start without startForegroundService hits
        // the empty-channel check and stops itself.
        mTitle = "";
        mChannelID = "";
        mState = State.STOPPED;
    }

    private void createNotificationAndStartForeground() {
        if (mState != State.STOPPED) return; // already started, don't do anything
        // A restart by the system after a kill has lost the title and channel, so the service stops.
        if (mChannelID.isEmpty()) {
            stopSelf();
            return;
        }

        Intent notificationIntent = new Intent(this, AppActivity.class);
        // Tapping the notification opens AppActivity, using the PendingIntent flag supplied by
        // NorvanexEngine.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent, NorvanexEngine.getPendingIntentFlag());

        // API 26 and later need a channel, created with the stored ID and the title as its name;
        // re-creating an existing channel has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(mChannelID, mTitle, NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(716676, new NotificationCompat.Builder(this, mChannelID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(mTitle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory("service")
                .setContentIntent(pendingIntent)
                .setOngoing(true).build());
        } else {
            // Before API 26 the builder takes no channel, and the notification uses low priority.
            startForeground(716676, new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif_small)
                .setContentTitle(mTitle)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("service")
                .setContentIntent(pendingIntent)
                .setOngoing(true).build());
        }
        // Set only after startForeground, so either early return above leaves the state STOPPED.
        mState = State.STARTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("GBForegroundService", "Reached service");
        createNotificationAndStartForeground();
        // START_STICKY has the system recreate the service after a kill, and that recreation
        // reaches the empty-channel check.
        return START_STICKY;
    }

    /**
     * Stores the title and channel before starting, because creating the notification reads them,
     * and does nothing when there is no AppActivity. Calling it again while STARTED changes the
     * fields but not the shown notification.
     */
    public static void startForegroundService(String title, String channelID) {
        Log.d("GBForegroundService", "startForegroundService");
        AppActivity act = AppActivity.getInstance();
        if (act == null) return;
        mTitle = title;
        mChannelID = channelID;

        Intent intent = new Intent(act, GBForegroundService.class);
        // NOTE: From API 26 on, foreground services have to be started with
        // startForegroundService().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            act.startForegroundService(intent);
        } else {
            act.startService(intent);
        }
    }

    public static void stopForegroundService() {
        Log.d("GBForegroundService", "stopForegroundService");
        AppActivity act = AppActivity.getInstance();
        // Only a STARTED service is stopped, and SUSPENDED is set before stopService so onDestroy
        // skips the native callback.
        if (act == null || mState != State.STARTED) return;
        mTitle = "";
        mState = State.SUSPENDED;
        act.stopService(new Intent(act, GBForegroundService.class));
    }
}
