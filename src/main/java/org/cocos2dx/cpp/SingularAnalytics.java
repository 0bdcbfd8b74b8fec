/*
 * Connects the app to the Singular attribution SDK. init reads the SDK key and secret from
 * ConfigController, starts Singular with the intent AppActivity was launched with, and registers
 * two callbacks. Resolved links go to SingularDeepLinkHandler. Attribution results go to
 * onAttributionDataReceived, which stores a renamed subset in LocalStorage and notifies the native
 * layer. The other static methods forward app events, purchases and ad revenue to Singular, and
 * the singleton instance holds no state of its own.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.google.gson.Gson;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularDeviceAttributionHandler;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;
import com.brasavex.localstorage.LocalStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingularAnalytics {
    private static SingularAnalytics instance;
    private static boolean m_isInitialised = false;

    public static SingularAnalytics getInstance() {
        if(instance == null) {
            synchronized (SingularAnalytics.class) {
                if (instance == null) {
                    instance = new SingularAnalytics();
                }
            }
        }
        return instance;
    }
    private SingularAnalytics() {}
    public static void init() {
        ConfigController.getSharedController();
        String key = ConfigController.getSingularSdkKey();
        String secret = ConfigController.getSingularSdkSecret();

        // The link handler is given the intent AppActivity was started with, so a link that opened
        // the app is resolved through it; both callbacks are invoked by the SDK, not by this
        // class.
        SingularConfig config = new SingularConfig(key, secret)
                .withSingularLink(AppActivity.getInstance().getIntent(), new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams params) {
                        SingularDeepLinkHandler.getInstance().handleDeepLink(params);
                    }
                })
                .withSingularDeviceAttribution(new SingularDeviceAttributionHandler() {
                    @Override
                    public void onDeviceAttributionInfoReceived(Map<String, Object> attributionData) {
                        onAttributionDataReceived(attributionData);
                    }
                });

        try {
            Singular.init(AppActivity.getInstance(), config);
            Log.d("Singular: ", "Singular Initialized");
        } catch (Exception e) {
            Log.e("Singular", "SDK initialization failed: " + e.getMessage());
        }

        // Runs even when Singular.init threw above, passing the device token held in LocalStorage
        // to Singular.
        Singular.setFCMDeviceToken(LocalStorage.getDeviceToken());

        // Set whether or not Singular.init succeeded, so isInitialized tells only that init has
        // run.
        m_isInitialised = true;
    }
    public static void onAttributionDataReceived(Map<String, Object> attributionData) {
        Log.d("Singular: ", "Singular attribution data received: " + attributionData);
        // An empty result stores nothing and publishes no event, so earlier attribution data stays
        // in place.
        if (attributionData.isEmpty()) return;

        // Only non-null fields are copied, as strings, under renamed keys; for example
        // {campaign_name: Spring, network: Ads, site_id: 7} becomes
        // {"campaign":"Spring","network":"Ads"}, because site_id is not one of the six mapped
        // fields.
        Map<String, String> attributionValues = new HashMap<>();

        if (attributionData.get("campaign_name") != null) {
            attributionValues.put("campaign", attributionData.get("campaign_name").toString());
        }
        if (attributionData.get("campaign_id") != null) {
            attributionValues.put("campaignID", attributionData.get("campaign_id").toString());
        }

        if (attributionData.get("network") != null) {
            attributionValues.put("network", attributionData.get("network").toString());
        }

        if (attributionData.get("match_type") != null) {
            attributionValues.put("matchType", attributionData.get("match_type").toString());
        }

        if (attributionData.get("passthrough") != null) {
            attributionValues.put("passThrough", attributionData.get("passthrough").toString());
        }
        if (attributionData.get("click_timestamp") != null) {
            attributionValues.put("clickTimestamp", attributionData.get("click_timestamp").toString());
        }

        String attributionJson = new Gson().toJson(attributionValues);

        // The JSON is stored before the event is published, within one runNative block; the event
        // carries an empty payload, so listeners must read the new data back from LocalStorage.
        AppActivity.runNative(() -> {
            LocalStorage.setAttributionData(attributionJson);
            AppActivity.getInstance().publishStringEventGL("marketingAttributionChanged", "");
        });
    }
    public static boolean isInitialized() {
        return m_isInitialised;
    }

    /**
     * Every value is flattened to its string form before sending, so {"level":5,"won":true} goes
     * out as {"level":"5","won":"true"} and a nested object goes out as its JSON text; invalid
     * JSON only prints a stack trace and sends no event.
     */
    public static void trackEvent(String eventName, String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject stringMap = new JSONObject();
            Iterator<?> keys = json.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                stringMap.put(key, String.valueOf(json.get(key)));
            }

            Singular.eventJSON(eventName, stringMap);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void trackRevenueEvent(String productId, double inAppPrice, String currency, String purchaseId) {
        // The player id from LocalStorage is sent as user_id and the purchase id as txn_id
        // alongside the amount and currency.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("user_id", LocalStorage.getPid());
        parameters.put("txn_id", purchaseId);
        Singular.revenue(currency, inAppPrice, parameters);
    }

    /**
     * SingularAdData takes platform, currency, revenue, an order different from this method's
     * parameters.
     */
    public static void trackAdRevenueEvent(String adPlatform, double revenue, String currency) {
        // Create an ad revenue data object
        SingularAdData adData = new SingularAdData(adPlatform, currency, revenue);

        // Send the ad revenue event using the Singular SDK
        Singular.adRevenue(adData);
    }
}
