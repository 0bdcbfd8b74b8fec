package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (its server can't be had): it answers from the defaults that
 * were set. A fetch succeeds with no server values, so activating changes nothing.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;
    private final Map<String, Object> mValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mValues.putAll(defaults);
        return done(null);
    }

    public Task<Void> fetch() {
        return done(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return done(false);
    }

    public Task<Boolean> activate() {
        return done(false);
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts here. Remote Config also takes 1, yes, on and others.
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
