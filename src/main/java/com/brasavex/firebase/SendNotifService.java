/*
 * A WorkManager worker that posts one notification built from its input data. It reads the type
 * from "TY", the title from "TI" and the text from "alert". If an "SN" sender id is given, it
 * downloads that user's Facebook profile picture and crops it to a circle for the large icon;
 * otherwise it uses a bundled drawable. Every input pair is copied onto an intent that reopens
 * AppActivity, and the notification id comes from the type.
 */
package com.brasavex.firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.brasavex.chaupar.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.norvanex.lib.NorvanexEngine;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.LocalNotificationReceiver;

public class SendNotifService extends Worker {
    private static final String TAG = "SendFONotifService";
    /**
     * Kept for loading resources, building the intent and reaching the notification manager.
     */
    Context ctx = null;
    public SendNotifService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        ctx= context;
    }

    @Override
    public Result doWork() {
        Log.d(TAG, "onRunJob: start");
        Data input = getInputData();
        String type = input.getString("TY");
        String title = input.getString("TI");
        String message = input.getString("alert");
        Bitmap bitmapLargeIcon = null;

        String fbSenderId = input.getString("SN");
        // A blocking network call, run on WorkManager's background thread; any URL or IO error
        // ends the work as failure without posting anything.
        if(fbSenderId!=null && !fbSenderId.isEmpty()) {
            try {
                String url = String.format("https://graph.facebook.com/%s/picture?width=150&height=150", fbSenderId);
                URL pictureUrl = new URL(url);
                // Wrapped by Firebase Performance so the picture request is recorded as a network
                // trace.
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(pictureUrl.openConnection());
                connection.setDoInput(true);
                connection.connect();
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                bitmapLargeIcon = LocalNotificationReceiver.getCircularBitmap(bitmap);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.d(TAG, "onRunJob: end");
                return Result.failure();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onRunJob: end");
                return Result.failure();
            }
        }
        else{
            bitmapLargeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notif_big);
        }
        try {
            Intent intent = new Intent(ctx, AppActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Each value is cast to String, so a non-string input value throws here and is caught
            // below.
            for (Map.Entry<String, Object> entry : input.getKeyValueMap().entrySet()) {
                intent.putExtra(entry.getKey(), (String) entry.getValue());
            }

            // Request code 0 is shared by every notification from this worker.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    ctx, 0, intent, NorvanexEngine.getPendingIntentFlag()
            );

            // Posted on the "friends" channel; the big-text style shows the whole message when
            // expanded.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "friends")
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(resultPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setLargeIcon(bitmapLargeIcon);
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(ctx);
            // The hash of TY is the id, so a new notification with the same type replaces the
            // earlier one; a missing type throws and is caught below.
            managerCompat.notify(type.hashCode(), builder.build());
        }
        catch (Exception e)
        {
            // Errors while building or posting are only printed, and the work still reports
            // success, so WorkManager does not retry it.
            e.printStackTrace();
        }

        Log.d(TAG, "onRunJob: end");
        return Result.success();
    }

}
