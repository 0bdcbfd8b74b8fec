/*
 * Tests the billing bridge against a fake Play Store: catalog queries, purchases, restores, and
 * the revenue events sent when a purchase is finished. ShadowBilling records the two native hooks
 * into Natives.calls, and calls() drops the remote-config event that building the activity emits.
 * Before each test, setUp resets the private singleton and the store's catalog so that no manager
 * or product list carries over. It then starts the activity and clears the record.
 */
package com.brasavex.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.PlayStore;
import com.brasavex.localstorage.ShadowLocalStorage;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Natives;
import org.cocos2dx.cpp.ShadowAppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppActivity.class, ShadowLocalStorage.class, BillingManagerTest.ShadowBilling.class})
public class BillingManagerTest {

    @Implements(BillingManager.class)
    public static class ShadowBilling {
        @Implementation
        protected void nativeUpdatePackageDetails(String productId, String key, String value) {
            Natives.record("details " + productId + " " + key + "=" + value);
        }

        @Implementation
        protected void nativeVerifyPurchase(String productId, String orderId, String signature, String purchaseToken,
                                            String originalJsonData, String currencyCode, double price) {
            // Instead of the full JSON, the record keeps whether the JSON contains the purchase
            // token, so "true" means the token appears in it.
            Natives.record("verify " + productId + " " + currencyCode + " " + price + " " + originalJsonData.contains(purchaseToken));
        }
    }

    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayStore.clear();
        // Prices are given in micros: 1_990_000 becomes the 1.99 seen in the details and verify
        // records, and 7_990_000 becomes 7.99.
        PlayStore.addProduct("gems_100", "100 Gems", "A pile of gems", 1_990_000, "USD");
        PlayStore.addProduct("gems_500", "500 Gems", "A chest of gems", 7_990_000, "USD");
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();
    }

    @After
    public void tearDown() {
        // adjustEvents is a static switch on the storage shadow. The finishing test turns it off,
        // and resetting it here keeps later tests on the Adjust path.
        ShadowLocalStorage.adjustEvents = true;
    }

    private static List<String> calls() {
        return Natives.calls.stream().filter(c -> !c.contains("eventFetchRemoteConfig")).collect(Collectors.toList());
    }

    @Test
    public void catalogReachesNativeCodeOnBothApiPaths() {
        BillingManager.queryProductDetails(new String[]{"gems_100", "gems_500", "unknown"});
        ShadowLooper.idleMainLooper();
        // The unknown id yields no details. Each known product sends its amount and then its
        // currency, and the fetched event comes once, after all of them.
        assertEquals(Arrays.asList("details gems_100 price_amount=1.99", "details gems_100 price_currency_code=USD",
                "details gems_500 price_amount=7.99", "details gems_500 price_currency_code=USD",
                "bool eventStorePackageDetailsFetched=true"), calls());

        Natives.calls.clear();
        // With productDetailsSupported off, the manager has to use its other query path, and it
        // must still produce identical records.
        PlayStore.productDetailsSupported = false;
        BillingManager.queryProductDetails(new String[]{"gems_500"});
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("details gems_500 price_amount=7.99", "details gems_500 price_currency_code=USD",
                "bool eventStorePackageDetailsFetched=true"), calls());
    }

    @Test
    public void buyingAnswersUnpaidUntilTheUserPays() {
        // Until the product's details have been queried, a purchase cannot start.
        assertFalse(BillingManager.startPurchase("gems_100"));
        BillingManager.queryProductDetails(new String[]{"gems_100"});
        ShadowLooper.idleMainLooper();
        Natives.calls.clear();

        assertTrue(BillingManager.startPurchase("gems_100"));
        ShadowLooper.idleMainLooper();
        // Starting the flow reports a response and, since no payment has been made yet, a failure.
        // Payment only happens when completePurchase is called.
        assertEquals(Arrays.asList("string eventPaymentResponse=gems_100", "string eventPaymentFailure=gems_100"), calls());

        Natives.calls.clear();
        PlayStore.completePurchase("gems_100", activity.getPackageName());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("verify gems_100 USD 1.99 true"), calls());

        // An owned purchase is restored with the next catalog.
        Natives.calls.clear();
        BillingManager.queryProductDetails(new String[]{"gems_100"});
        ShadowLooper.idleMainLooper();
        assertTrue(calls().contains("verify gems_100 USD 1.99 true"));
    }

    @Test
    public void catalogQueriedBeforeTheConnectionCanBeBought() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the singleton again makes this query the first call on a new manager, and the
        // product must still be buyable afterwards.
        instance.set(null, null);
        BillingManager.queryProductDetails(new String[]{"gems_100"});
        ShadowLooper.idleMainLooper();
        assertTrue(BillingManager.startPurchase("gems_100"));
    }

    @Test
    public void finishingConsumesAndSendsRevenue() {
        BillingManager.queryProductDetails(new String[]{"gems_100", "gems_500"});
        ShadowLooper.idleMainLooper();
        PlayStore.completePurchase("gems_100", activity.getPackageName());
        ShadowLooper.idleMainLooper();
        // Adjust and Facebook logs build up across the run, so their current sizes mark where this
        // finish's events begin.
        int adjustEvents = Adjust.events.size();
        int facebookEvents = AppEventsLogger.logged.size();

        BillingManager.finishPurchase("gems_100", "", false, true, true, true, true);
        ShadowLooper.idleMainLooper();
        List<AdjustEvent> adjust = Adjust.events.subList(adjustEvents, Adjust.events.size());
        // Three Adjust events are expected, and the first carries the 1.99 revenue. The event
        // tokens are compared exactly as the code sends them.
        assertEquals(Arrays.asList("mt0fzm", "mt0fzm", "dto82w"), adjust.stream().map(e -> e.eventToken).collect(Collectors.toList()));
        assertEquals(1.99, adjust.get(0).revenue, 0);
        assertEquals(Arrays.asList("purchase 1.99 USD", "purchase_consumed 1.99"), AppEventsLogger.logged.subList(facebookEvents, AppEventsLogger.logged.size()));
        List<String> firebase = FirebaseAnalytics.getInstance(activity).eventNames;
        assertEquals(Arrays.asList("iap_revenue_first_device", "purchase_consumed"), firebase.subList(firebase.size() - 2, firebase.size()));

        // With Adjust off, revenue goes to Singular; a test-mode purchase is no success.
        ShadowLocalStorage.adjustEvents = false;
        PlayStore.completePurchase("gems_500", activity.getPackageName());
        ShadowLooper.idleMainLooper();
        facebookEvents = AppEventsLogger.logged.size();
        BillingManager.finishPurchase("gems_500", "", true, true, true, true, false);
        ShadowLooper.idleMainLooper();
        // Only the prefix of the last Singular event is checked, so whatever follows the space is
        // not pinned.
        assertTrue(Singular.events.get(Singular.events.size() - 1).startsWith("in_app_purchase_client "));
        // This time no "purchase" entry comes before purchase_consumed, unlike the gems_100
        // finish.
        assertEquals(Arrays.asList("purchase_consumed 7.99"), AppEventsLogger.logged.subList(facebookEvents, AppEventsLogger.logged.size()));
    }
}
