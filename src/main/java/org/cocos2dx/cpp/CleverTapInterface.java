/*
 * Sets up the CleverTap SDK from the loaded config and forwards player logins to it. initCleverTap
 * registers lifecycle callbacks, applies the account ID, token and region from ConfigController,
 * creates the default instance, shares its CleverTap ID with Adjust and pushes the stored FCM
 * token. onUserLogin initialises on demand and then sends JSON properties as a profile update. The
 * static instance is the only shared state and also serves as the initialised flag.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.interfaces.OnInitCleverTapIDListener;
import com.brasavex.localstorage.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.norvanex.lib.NorvanexEngine;
import org.json.JSONObject;

public class CleverTapInterface {
    /**
     * Null until initCleverTap obtains a default instance.
     */
    private static CleverTapAPI mClevertapInstance;

    public static CleverTapAPI getInstance() {
        return mClevertapInstance;
    }

    public static void initCleverTap(Application app) {
        Context context = app.getApplicationContext();
        ActivityLifecycleCallback.register(app);

        // Retrieve the CleverTap instance for given CleverTap accountID and token
        ConfigController controller = ConfigController.getSharedController();
        String accountId = controller.getCleverTapAccountID(false);
        String token = controller.getCleverTapToken(false);
        String region = controller.getCleverTapRegion();
        // Credentials are changed before getDefaultInstance so the instance is built with them. If
        // no config has been loaded, these getters return null.
        CleverTapAPI.changeCredentials(accountId, token, region);
        mClevertapInstance = CleverTapAPI.getDefaultInstance(context);
        if (mClevertapInstance != null) {
            // The ID arrives asynchronously through the listener and is then added as an Adjust
            // global partner parameter.
            mClevertapInstance.getCleverTapID(new OnInitCleverTapIDListener() {
                @Override
                public void onInitCleverTapID(final String cleverTapID) {
                    Adjust.addGlobalPartnerParameter("clevertapId", cleverTapID);
                }
            });
            // The stored device token is pushed only when the engine activity exists.
            if (NorvanexEngine.getActivity() != null) {
                String deviceToken = LocalStorage.getDeviceToken();
                mClevertapInstance.pushFcmRegistrationId(deviceToken, true);
            }
        }
    }

    public static void onUserLogin(String jsonObject) {
        // Initialises lazily, using the current activity's application.
        if (!isCleverTapInitialised()) {
            AppActivity instance = AppActivity.getInstance();
            initCleverTap(instance.getApplication());
        }
        Map<String, Object> properties = null;
        try {
            properties = EMHelpers.jsonToMap(new JSONObject(jsonObject));
        } catch (Exception ex) {
            Log.d("CleverTapInterface", "exception ignored");
        }

        HashMap<String, Object> profileUpdate = new HashMap<>();

        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // Every property value is stored as text. Malformed JSON leaves the profile update
                // empty.
                profileUpdate.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        mClevertapInstance.onUserLogin(profileUpdate);

    }

    public static boolean isCleverTapInitialised() {
        return mClevertapInstance != null;
    }
}
