package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind the Play Billing stand-in (a billing service, not rebuilt). It answers unpaid:
 * a purchase flow ends as cancelled by the user. Its products are those a test adds, and a
 * purchase becomes PURCHASED only through a test's own call to completePurchase. Callbacks run on
 * the main looper.
 */
public class PlayStore {
    static final class Product {
        final String id;
        final String title;
        final String description;
        final long priceMicros;
        final String currencyCode;

        Product(String id, String title, String description, long priceMicros, String currencyCode) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }
    }

    static final Map<String, Product> catalog = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    static BillingClient connectedClient;

    /** Whether the store offers the ProductDetails API; without it clients use SkuDetails. */
    public static boolean productDetailsSupported = true;

    public static synchronized void addProduct(String id, String title, String description, long priceMicros, String currencyCode) {
        catalog.put(id, new Product(id, title, description, priceMicros, currencyCode));
    }

    /** A test's own call: the user pays for the product, and the connected client is told. */
    public static synchronized void completePurchase(String productId, String packageName) {
        Purchase purchase = new Purchase(productId, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(),
                packageName, System.currentTimeMillis());
        owned.put(purchase.getPurchaseToken(), purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        // The client is read now, so one that connects later is not told of this purchase.
        BillingClient client = connectedClient;
        post(() -> client.listener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK), purchases));
    }

    public static synchronized void clear() {
        catalog.clear();
        owned.clear();
        productDetailsSupported = true;
    }

    static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    static synchronized List<Product> find(List<String> ids) {
        List<Product> found = new ArrayList<>();
        for (String id : ids) {
            if (catalog.containsKey(id)) {
                found.add(catalog.get(id));
            }
        }
        return found;
    }
}
