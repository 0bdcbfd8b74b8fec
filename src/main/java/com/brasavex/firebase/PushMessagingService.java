package com.brasavex.firebase;

import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.brasavex.localstorage.LocalStorage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.cpp.AppActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives pushes: one with an alert shows the friend notification, any other is reported to the
 * stats server. A new token goes to native storage.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PushMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Copied into a Map<String, Object> because Data.Builder.putAll takes that type, not
        // Map<String, String>.
        Map<String, Object> data = new HashMap<>(message.getData());
        // Only the key's presence counts, so even an empty alert goes to SendNotifService.
        Class<? extends Worker> worker = data.containsKey("alert") ? SendNotifService.class : PNStatsService.class;
        Log.d(TAG, "onMessageReceived: " + worker.getSimpleName() + " " + data);
        WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(worker)
                .setInputData(new Data.Builder().putAll(data).build()).build());
    }

    @Override
    public void onNewToken(String token) {
        // Native storage is written on the GL thread, not on the messaging callback's thread.
        AppActivity.runNative(() -> LocalStorage.setDeviceToken(token));
    }
}
