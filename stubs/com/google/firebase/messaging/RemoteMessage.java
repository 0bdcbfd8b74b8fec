package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Cloud Messaging (its service can't be had): a push and its data. */
public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Every key is copied here, reserved ones too, unlike FCM's getData.
        for (String key : mBundle.keySet()) {
            data.put(key, mBundle.getString(key));
        }
        return data;
    }
}
