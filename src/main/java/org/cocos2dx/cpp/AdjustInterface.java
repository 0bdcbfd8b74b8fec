/*
 * Connects the game to the Adjust SDK. init builds a production config, registers attribution and
 * deferred deep link listeners, adds player and device IDs as global callback parameters and
 * starts the SDK, but only when local storage enables Adjust events or deep links. The event,
 * revenue and ad revenue methods build SDK objects and track them. Resolved deep links and
 * attribution changes are written to LocalStorage inside AppActivity.runNative tasks and then
 * announced to the game through published events.
 */
package org.cocos2dx.cpp;

import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResolvedListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.brasavex.helper.AppConstants;
import com.brasavex.localstorage.LocalStorage;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static, and the singleton instance holds no fields of its own.
 */
public class AdjustInterface {
    private static AdjustInterface instance = null;
    /**
     * Stays false when init returns early because both Adjust switches are off, so isInitialized
     * reports whether initSdk was reached.
     */
    private static boolean m_isInitialised = false;

    private AdjustInterface(){

    }
    public static AdjustInterface getInstance() {
        if (instance == null) {
            synchronized (AdjustInterface.class) {
                if (instance == null) {
                    instance = new AdjustInterface();
                }
            }
        }
        return instance;
    }
    public static void init(){
        // Either switch alone is enough to start the SDK. With both off, nothing is configured and
        // no listeners are registered.
        if (!LocalStorage.getIsAdjustEventsEnabled() && !LocalStorage.getIsAdjustDeeplinkEnabled()) {
            return;
        }
        AdjustConfig config = new  AdjustConfig(AppActivity.getInstance(), AppConstants.ADJUST_TOKEN, "production");
        config.enableSendingInBackground();
        config.enableCostDataInAttribution();
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // Runs each time the SDK reports new attribution. The values are stored and
                // published by saveAdjustAttribution.
                saveAdjustAttribution(attribution);
            }
        });
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {   // Handle both deep link and Social Promo
                // Returning false tells the SDK not to open the link itself, because
                // handleAdjustDeepLink resolves it and stores its parameters instead. A null link
                // is ignored.
                if (deeplink == null) {
                    return false;
                }
                handleAdjustDeepLink(deeplink);
                return false;
            }
        });
        config.setLogLevel(LogLevel.ERROR);
        String pid = LocalStorage.getPid();
        String deviceId = DeviceInfoInterface.getUniqueDeviceId();
        // Global callback parameters are added before initSdk so that they go with every tracked
        // event. Empty IDs are left out.
        if (!pid.equals("")) {
            Adjust.addGlobalCallbackParameter("user_id",pid);
        }
        if (!deviceId.equals("")) {
            Adjust.addGlobalCallbackParameter("device_id",deviceId);
            config.setExternalDeviceId(deviceId);
        }

        Adjust.initSdk(config);
        // Set only after initSdk returns, so a throw inside that call leaves the flag false.
        m_isInitialised = true;
    }

    public static boolean isInitialized() { return m_isInitialised; }

    /**
     * jsonObject is JSON object text whose entries become callback parameters, each value turned
     * into text with String.valueOf, so a value of 5 is sent as "5". Malformed text tracks the
     * event with no parameters.
     */
    public static void trackEvent(String eventToken, String jsonObject) {
        Map<String, Object> callbackParameters = null;
        try {
            callbackParameters = EMHelpers.jsonToMap(new JSONObject(jsonObject));
        } catch (Exception ex) {
            // invalid JSON: track the event without callback parameters
        }
        // With an activity, tracking is posted to its UI thread. Without one, it runs on the
        // caller's thread.
        AppActivity activity =  AppActivity.getInstance();
        if (activity != null) {
            // A final copy is needed because callbackParameters is reassigned in the try block and
            // so cannot be captured by the Runnable.
            final Map<String, Object> callbackParametersFinal = callbackParameters;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdjustEvent event = new AdjustEvent(eventToken);
                    if (callbackParametersFinal != null) {
                        for (Map.Entry<String, Object> entry : callbackParametersFinal.entrySet()) {
                            event.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    Adjust.trackEvent(event);
                }
            });
        } else {
            AdjustEvent event = new AdjustEvent(eventToken);
            if (callbackParameters != null) {
                for (Map.Entry<String, Object> entry : callbackParameters.entrySet()) {
                    event.addCallbackParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            Adjust.trackEvent(event);
        }
    }

    /**
     * Sets the revenue in the given currency, uses purchaseId as the order ID and attaches the
     * stored player ID as user_id.
     */
    public static void trackRevenueEvent(String eventToken, double revenue, String currency, String purchaseId){
        AdjustEvent event = new AdjustEvent(eventToken);

        // added revenue and currency
        event.setRevenue(revenue, currency);

        // added orderId
        event.setOrderId(purchaseId);

        // added callback parameter
        event.addCallbackParameter("user_id", LocalStorage.getPid());
        event.addCallbackParameter("", purchaseId);

        // track event
        Adjust.trackEvent(event);
    }

    /**
     * source is passed straight to the SDK as the ad revenue source, and revenue and currency are
     * set as given.
     */
    public static void trackAdRevenueEvent(String source, double revenue, String currency){
        AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(source);
        adjustAdRevenue.setRevenue(revenue, currency);
        Adjust.trackAdRevenue(adjustAdRevenue);
    }
    /**
     * The SDK resolves the link and calls back with the final URL. Three query parameters are
     * checked independently, each in its own runNative task, so one link can set a campaign code,
     * branch data and a social promotion.
     */
    public static void handleAdjustDeepLink(Uri deeplink) {
        AdjustDeeplink adjustdeepLink = new AdjustDeeplink(deeplink);
        Adjust.processAndResolveDeeplink(adjustdeepLink, AppActivity.getInstance(), new OnDeeplinkResolvedListener() {
            @Override
            public void onDeeplinkResolved(String resolvedLink) {
                Uri data = Uri.parse(resolvedLink);
                String campaignCode = data.getQueryParameter("campaign_code");
                if (campaignCode != null && !campaignCode.isEmpty()) {
                    // Missing or empty values never overwrite stored data.
                    AppActivity.runNative(() -> LocalStorage.setCampaignCode(campaignCode));
                }
                String branchData = data.getQueryParameter("PY");
                if (branchData != null && !branchData.isEmpty()) {
                    AppActivity.runNative(() -> {
                        LocalStorage.setBranchData(branchData);
                        AppActivity.publishBoolEvent("eventBranchData", true);
                    });
                }

                String currLink = data.getQueryParameter("social_promotion_reward");
                if (currLink != null && !currLink.isEmpty()) {
                    String currUTMSource = data.getQueryParameter("utm_source");
                    // The whole resolved URL is stored, not just the reward parameter.
                    final String deepLinkString = data.toString();
                    AppActivity.runNative(new Runnable() {
                        @Override
                        public void run() {
                            LocalStorage.setSocialPromotionLink(deepLinkString);
                            // The stored code is 1 after an fb link, 2 after an insta link and 3
                            // once both have arrived. For example, a stored 1 plus an insta link
                            // becomes 3, and a stored 0 plus an fb link becomes 1. Any other
                            // utm_source keeps the stored code.
                            int currCode = LocalStorage.getSocialPromotionUTMSource();
                            if ("fb".equals(currUTMSource)) {
                                if (currCode == 2 || currCode==3) {
                                    currCode = 3;
                                } else {
                                    currCode = 1;
                                }
                            } else if ("insta".equals(currUTMSource)) {
                                if (currCode == 1 || currCode == 3) {
                                    currCode = 3;
                                } else {
                                    currCode = 2;
                                }
                            }
                            LocalStorage.setSocialPromotionUTMSource(currCode);
                            // Published after both values are stored, so the game reads the new
                            // link and code.
                            AppActivity.getInstance().publishStringEventGL("eventSocialRewardLink", "");
                        }
                    });
                }
            }
        });
    }
    /**
     * Stores the attribution in native storage and tells the game, as SingularAnalytics does.
     * Missing values are left out.
     */
    public static void saveAdjustAttribution(AdjustAttribution attribution) {
        // Null fields are skipped, so a campaign of "c1" with every other field null yields
        // {"campaign":"c1"}. Key order in the JSON follows the HashMap and is not fixed.
        Map<String, String> attributionValues = new HashMap<>();
        putIfPresent(attributionValues, "campaign", attribution.campaign);
        putIfPresent(attributionValues, "network", attribution.network);
        putIfPresent(attributionValues, "adgroup", attribution.adgroup);
        putIfPresent(attributionValues, "creative", attribution.creative);
        putIfPresent(attributionValues, "clickLabel", attribution.clickLabel);
        putIfPresent(attributionValues, "trackerName", attribution.trackerName);
        String attributionJson = new Gson().toJson(attributionValues);
        AppActivity.runNative(() -> {
            // Data is stored before the event is published so that handlers see the new JSON.
            LocalStorage.setAttributionData(attributionJson);
            AppActivity.getInstance().publishStringEventGL("marketingAttributionChanged", "");
        });
    }

    private static void putIfPresent(Map<String, String> map, String key, String value) {
        if (value != null) map.put(key, value);
    }

}
