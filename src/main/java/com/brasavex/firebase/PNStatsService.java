/*
 * WorkManager worker that reports one push-notification event. It reads TY and CL from the input
 * data and the user id from preferences, then POSTs a form-style body to the publish URL from
 * ConfigController. Every path returns success, including a missing user id or a network failure.
 */
package com.brasavex.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.norvanex.lib.NorvanexEngine;
import org.cocos2dx.cpp.ConfigController;

public class PNStatsService extends Worker {

    private static final String TAG = "PNStatsService";

    public PNStatsService( @NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "onRunJob: start");
        Data data = this.getInputData();
        String type = data.getString("TY");
        String cl = data.getString("CL");
        String eventName;
        // Any CL other than the empty string labels the event blocked, including a missing (null)
        // one.
        if (!"".equals(cl))
            eventName = "blocked";
        else
            eventName = "impression";

        String userId = "";
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("AXPrefsFile", Context.MODE_PRIVATE);
        try{
            userId = prefs.getString("SK:user:pid", "");
        }catch (Exception ex){
            // If the stored value is not a String, getString throws, and this fallback stringifies
            // whatever object is stored.
            userId = prefs.getAll().get("SK:user:pid").toString();
        }
        if (userId == null || userId.isEmpty()) {
            Log.d(TAG, "onRunJob: userId is empty");
            // Nothing is sent, yet the worker still reports success.
            return Result.success();
        }
        String notifPrefix;
        if (NorvanexEngine.getPackageName().contentEquals("com.brasavex.ludo.star"))
            notifPrefix = "notif_new:";
        else
            notifPrefix = "notif:";
        Integer versionCode = 289;
        // For example, user 42, TY "T" and CL "" give
        // u=42&o=1&c=289&e=notif:impression:T::::::<seconds>. Values are not URL-encoded, and a
        // null TY or CL appears as "null".
        StringBuilder sb = new StringBuilder("u=").append(userId).append("&o=1").append("&c=").append(versionCode).append("&e=").append(notifPrefix).append(eventName + ":").append(type + ":").append(cl + ":").append("::::").append((System.currentTimeMillis() / 1000));

        try {
            ConfigController controller = ConfigController.getSharedController();
            // The connection is wrapped so Firebase Performance Monitoring can record the request.
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(controller.getPublishUrl()).openConnection());
            conn.setRequestProperty( "Accept-Encoding", "identity" );
            conn.setRequestMethod("POST");
            conn.setDoInput( true );
            conn.setDoOutput( true );
            conn.setUseCaches( false );
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(sb.toString().getBytes());
            os.flush();
            os.close();

            // -1 means the reply was not valid HTTP; error statuses such as 500 are not logged.
            if (conn.getResponseCode() == -1) {
                Log.d(TAG, "onRunJob: HTTP request failed " + conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            // Failures are only printed; the success result below is still returned.
            e.printStackTrace();
        }
        Log.d(TAG, "onRunJob: end");
        return Result.success();
    }
}
