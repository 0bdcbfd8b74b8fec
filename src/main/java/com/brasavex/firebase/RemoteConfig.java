/*
 * Seeds Firebase Remote Config with in-app defaults, fetches and activates the server values, then
 * turns a fixed set of keys into a JSON string that is cached in a static field and handed to the
 * game. Two static flags tie the steps together: mInitialised is set only by a successful fetch in
 * init(), and mRemoteConfigString is built once. After a fetch the JSON goes out as a UI-thread
 * event; getRemoteConfig() later sends the same cached string to native code.
 */
package com.brasavex.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String TAG = "RemoteConfig";
    /**
     * Set to true only inside the successful fetch callback, so until then getRemoteConfig() and
     * setupRemoteConfig() do nothing.
     */
    static Boolean mInitialised = false;
    /**
     * Cached JSON. Both callers rebuild it only while it is empty, so once it is set it keeps the
     * values read at that moment.
     */
    static String mRemoteConfigString="";

    private static native void nativeOnFetchRemoteConfig(String remoteConfig);
    private static final String LOGIN_SKIP = "login_skip";
    private static final String INTERSTITIAL_ADS = "interstitial_ads";
    private static final String REGIONAL_DAU_EXPERIMENT = "regional_dau_experiment";
    private static final String FACEBOOK_LOGIN_BYPASS = "facebook_login_bypass";
    private static final String FACEBOOK_FETCH_EMAIL = "facebook_fetch_email";
    private static final String AUTO_GUEST_LOGIN = "auto_guest_login";
    private static final String FACEBOOK_DEVICE_LOGIN = "facebook_device_login";
    private static final String HTTP_LOGIN_ALLOWED = "http_login_allowed";
    /**
     * Values that getBoolean/getString return for a key until fetched values are active, or when
     * the server does not define that key.
     */
    static Map<String, Object> mDefaults = new HashMap<>();

    public static void init() {
        mDefaults.put(LOGIN_SKIP, false);
        mDefaults.put(INTERSTITIAL_ADS, false);
        mDefaults.put(AUTO_GUEST_LOGIN, false);
        mDefaults.put(REGIONAL_DAU_EXPERIMENT, false);

        mDefaults.put(FACEBOOK_LOGIN_BYPASS, false);
        mDefaults.put(FACEBOOK_FETCH_EMAIL, true);
        mDefaults.put(FACEBOOK_DEVICE_LOGIN, false);
        mDefaults.put(HTTP_LOGIN_ALLOWED, true);
        //init
        Log.d(TAG, "Remote config Init Called.");
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Not awaited: the fetch below starts at once, and the defaults apply once the async call
        // has finished.
        mFirebaseRemoteConfig.setDefaultsAsync(mDefaults);
        Log.d(TAG, "Default Remote Config Values" + mDefaults);
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                // On a failed fetch nothing is set, so mInitialised stays false, getRemoteConfig()
                // stays silent, and this code never retries.
                if (task.isSuccessful()) {
                    Log.d(TAG, "Remote config is fetched.");
                    // The fetched values are already active here, so the JSON built below reflects
                    // them; this activate() finds nothing new.
                    mFirebaseRemoteConfig.activate();
                    mInitialised = true;
                    if(mRemoteConfigString.isEmpty()) {
                        setupRemoteConfig();
                    }

                    // If there is no activity the event is dropped, but the JSON stays cached for
                    // a later getRemoteConfig().
                    AppActivity instance = AppActivity.getInstance();
                    if(instance!=null)
                    {
                        instance.runOnUiThread(() ->
                        {
                            AppActivity.publishStringEvent("eventFetchRemoteConfig",mRemoteConfigString);
                        });
                    }
                }
            }
        });
    }

    /**
     * Switches to the UI thread first, then asks the activity to run the native callback with the
     * cached JSON.
     */
    public static void getRemoteConfig() {
        if (mInitialised) {
            if(mRemoteConfigString.isEmpty()) {
                setupRemoteConfig();
            }
            AppActivity instance = AppActivity.getInstance();
            if(instance!=null)
            {
                instance.runOnUiThread(() ->
                {
                    AppActivity.runNative(()->nativeOnFetchRemoteConfig(mRemoteConfigString));
                });
            }
        }
    }

    /**
     * Only LOGIN_SKIP is read as a boolean; the others are read as strings, so defaults give
     * {"login_skip":false,"interstitial_ads":"false",...} with a JSON boolean first and quoted
     * text after.
     */
    public static void setupRemoteConfig() {
        if(mInitialised) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(LOGIN_SKIP, mFirebaseRemoteConfig.getBoolean(LOGIN_SKIP));
                jsonObject.put(INTERSTITIAL_ADS, mFirebaseRemoteConfig.getString(INTERSTITIAL_ADS));
                jsonObject.put(REGIONAL_DAU_EXPERIMENT, mFirebaseRemoteConfig.getString(REGIONAL_DAU_EXPERIMENT));
                jsonObject.put(AUTO_GUEST_LOGIN, mFirebaseRemoteConfig.getString(AUTO_GUEST_LOGIN));
                jsonObject.put(FACEBOOK_LOGIN_BYPASS, mFirebaseRemoteConfig.getString(FACEBOOK_LOGIN_BYPASS));
                jsonObject.put(FACEBOOK_FETCH_EMAIL, mFirebaseRemoteConfig.getString(FACEBOOK_FETCH_EMAIL));
                jsonObject.put(FACEBOOK_DEVICE_LOGIN, mFirebaseRemoteConfig.getString(FACEBOOK_DEVICE_LOGIN));
                jsonObject.put(HTTP_LOGIN_ALLOWED, mFirebaseRemoteConfig.getString(HTTP_LOGIN_ALLOWED));

                mRemoteConfigString = jsonObject.toString();
            } catch (JSONException e) {
                // On a JSON error the cached string keeps its earlier value, which may still be
                // empty.
                Log.d(TAG, e.getMessage());
            }
        }
    }
}
