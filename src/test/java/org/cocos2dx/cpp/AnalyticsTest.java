/*
 * Checks that the analytics bridges pass game data on to the Firebase, Singular, Adjust and
 * CleverTap SDK classes. State is read back from the public fields those classes expose.
 * Attribution and deep-link results must appear as LocalStorage writes and native events in
 * Natives.calls, in order. LocalStorage is shadowed, so the pid "42", the device token "token-1"
 * and the UTM source come from ShadowLocalStorage. Building the activity in setUp is what
 * configures the SDKs that later assertions read.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.brasavex.helper.AppConstants;
import com.brasavex.localstorage.ShadowLocalStorage;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, ShadowLocalStorage.class})
public class AnalyticsTest {

    // The looper is idled and calls are cleared so each test sees only its own output. utmSource
    // is reset because the shadow keeps it in a static field across tests.
    @Before
    public void setUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
        ShadowLocalStorage.utmSource = 0;
    }

    @Test
    public void firebaseEventsReachAnalytics() {
        // The JSON string is converted to a Bundle by value type: 3 is read back as the long 3L,
        // 1.5 as a double and "classic" as a string. The Bundle overload passes its parameters
        // through.
        FirebaseInterface.logFrEvent("level_up", "{\"level\":3,\"mode\":\"classic\",\"score\":1.5}");
        Bundle params = new Bundle();
        params.putString("item", "dice");
        FirebaseInterface.logFrEvent("purchase_consumed", params);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(null);
        // Event lists can hold entries from earlier tests, so only the last two names and their
        // params are compared.
        int last = analytics.eventNames.size() - 1;
        assertEquals(Arrays.asList("level_up", "purchase_consumed"), analytics.eventNames.subList(last - 1, last + 1));
        Bundle sent = analytics.eventParams.get(last - 1);
        assertEquals(3L, sent.getLong("level"));
        assertEquals("classic", sent.getString("mode"));
        assertEquals(1.5, sent.getDouble("score"), 0);
        assertEquals("dice", analytics.eventParams.get(last).getString("item"));
    }

    @Test
    public void singularAttributionAndEvents() {
        // The device token from local storage was handed to Singular during setup.
        assertEquals("token-1", Singular.fcmDeviceToken);
        Map<String, Object> attribution = new HashMap<>();
        attribution.put("campaign_name", "spring");
        attribution.put("network", "fb");
        attribution.put("ignored", "x");
        // The attribution map is filtered and renamed before storage: campaign_name becomes
        // campaign, network is kept and "ignored" is dropped. A marketingAttributionChanged event
        // follows, and the looper is idled so it is delivered.
        Singular.config.attributionHandler.onDeviceAttributionInfoReceived(attribution);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setAttributionData {\"campaign\":\"spring\",\"network\":\"fb\"}",
                "string marketingAttributionChanged="), Natives.calls);

        // Every attribute is sent as a string, so 50 becomes "50" and true becomes "true".
        SingularAnalytics.trackEvent("game_won", "{\"coins\":50,\"ranked\":true}");
        SingularAnalytics.trackRevenueEvent("gems_100", 1.99, "USD", "order-1");
        SingularAnalytics.trackAdRevenueEvent("admob", 0.02, "USD");
        int last = Singular.events.size() - 1;
        assertEquals("game_won {\"coins\":\"50\",\"ranked\":\"true\"}", Singular.events.get(last - 1));
        String revenue = Singular.events.get(last);
        // The revenue event carries the pid "42" as user_id and the order ID as txn_id; only those
        // parts are checked because the rest of the JSON is not fixed here.
        assertTrue(revenue, revenue.startsWith("revenue USD 1.99 {") && revenue.contains("\"user_id\":\"42\"") && revenue.contains("\"txn_id\":\"order-1\""));
        assertEquals("admob", Singular.adRevenues.get(Singular.adRevenues.size() - 1).adPlatform);
    }

    @Test
    public void adjustTracksAndTakesItsLinks() {
        // Setup configured Adjust with the app token and a global user_id taken from the pid.
        assertEquals(AppConstants.ADJUST_TOKEN, Adjust.config.appToken);
        assertEquals("42", Adjust.globalCallbackParameters.get("user_id"));
        AdjustInterface.trackEvent("tok1", "{\"table\":4}");
        AdjustInterface.trackRevenueEvent("tok2", 4.99, "EUR", "order-2");
        AdjustInterface.trackAdRevenueEvent("applovin_max_sdk", 0.01, "USD");
        ShadowLooper.idleMainLooper();
        // The tracked event is second-to-last because the revenue event follows it. Ad revenue
        // goes to its own list, so it does not shift these indexes.
        AdjustEvent tracked = Adjust.events.get(Adjust.events.size() - 2);
        assertEquals("tok1", tracked.eventToken);
        // Callback parameter values are stringified, so 4 becomes "4".
        assertEquals("4", tracked.callbackParameters.get("table"));
        AdjustEvent revenue = Adjust.events.get(Adjust.events.size() - 1);
        assertEquals(4.99, revenue.revenue, 0);
        assertEquals("order-2", revenue.orderId);
        assertEquals("applovin_max_sdk", Adjust.adRevenues.get(Adjust.adRevenues.size() - 1).source);

        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        // Only the network field of the attribution is stored, followed by the
        // marketingAttributionChanged event.
        Adjust.config.attributionListener.onAttributionChanged(attribution);
        // A link without utm_source keeps the UTM state. The branch event is posted from the GL
        // thread, so it comes last.
        Adjust.config.deferredDeeplinkListener.launchReceivedDeeplink(
                Uri.parse("https://game.example/open?PY=py7&campaign_code=c7&social_promotion_reward=1&utm_source=fb"));
        // Expected order for the first link: campaign_code gives setCampaignCode c7, PY gives
        // setBranchData py7, and the reward link is stored whole. utm_source=fb is stored as
        // source 1, followed by eventSocialRewardLink. The second link repeats the last three
        // steps with the stored source 1.
        Adjust.config.deferredDeeplinkListener.launchReceivedDeeplink(
                Uri.parse("https://game.example/open?social_promotion_reward=1"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("setAttributionData {\"network\":\"Organic\"}", "string marketingAttributionChanged=",
                "setCampaignCode c7", "setBranchData py7",
                "setSocialPromotionLink https://game.example/open?PY=py7&campaign_code=c7&social_promotion_reward=1&utm_source=fb",
                "setSocialPromotionUTMSource 1", "string eventSocialRewardLink=",
                "setSocialPromotionLink https://game.example/open?social_promotion_reward=1",
                "setSocialPromotionUTMSource 1", "string eventSocialRewardLink=", "bool eventBranchData=true"), Natives.calls);
    }

    @Test
    public void cleverTapStartsOnLoginAndLogsTheUserIn() {
        // Logging in starts CleverTap and pushes the profile with values as strings, so level 3
        // becomes "3". It also gives CleverTap the stored device token and passes the CleverTap ID
        // to Adjust as the clevertapId partner parameter.
        CleverTapInterface.onUserLogin("{\"Identity\":\"42\",\"level\":3}");
        CleverTapAPI cleverTap = CleverTapInterface.getInstance();
        Map<String, Object> profile = cleverTap.profiles.get(cleverTap.profiles.size() - 1);
        assertEquals("42", profile.get("Identity"));
        assertEquals("3", profile.get("level"));
        assertEquals("token-1", cleverTap.fcmToken);
        assertTrue(Adjust.globalPartnerParameters.get("clevertapId").startsWith("__"));
    }
}
