package com.clevertap.android.sdk;

import android.content.Context;

import com.clevertap.android.sdk.interfaces.OnInitCleverTapIDListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the CleverTap SDK (its service can't be had). It keeps the credentials, the push
 * token and the profiles it is sent; its CleverTap ID is made on this device, as the SDK does.
 */
public class CleverTapAPI {
    private static CleverTapAPI sDefaultInstance;
    public static String accountId;
    public static String accountToken;
    public static String accountRegion;

    private final String mCleverTapId = "__" + UUID.randomUUID().toString().replace("-", "");
    public String fcmToken;
    public final List<Map<String, Object>> profiles = new ArrayList<>();

    public static void changeCredentials(String id, String token, String region) {
        accountId = id;
        accountToken = token;
        accountRegion = region;
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (sDefaultInstance == null) {
            sDefaultInstance = new CleverTapAPI();
        }
        return sDefaultInstance;
    }

    public void getCleverTapID(OnInitCleverTapIDListener listener) {
        listener.onInitCleverTapID(mCleverTapId);
    }

    public void pushFcmRegistrationId(String token, boolean register) {
        // Only kept here; the SDK sends the token to its servers.
        fcmToken = register ? token : null;
    }

    public synchronized void onUserLogin(Map<String, Object> profile) {
        profiles.add(profile);
    }
}
