/*
 * Imitates the billing client over the in-memory PlayStore. Unlike Google Play Billing, it runs
 * queries and consumes without checking isReady, and it ignores the Context and product-type
 * arguments.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for Google Play Billing's client (a billing service, not rebuilt); see PlayStore. */
public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    final PurchasesUpdatedListener listener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the real
     * service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        PlayStore.post(() -> {
            mReady = true;
            PlayStore.connectedClient = this;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        mReady = false;
    }

    /**
     * Any feature name reports PlayStore.productDetailsSupported, since the argument is ignored.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(PlayStore.productDetailsSupported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No purchase screen appears here: every launched flow ends as USER_CANCELED with a null
        // list.
        PlayStore.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<String> ids = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ids.add(product.productId);
        }
        List<ProductDetails> details = new ArrayList<>();
        for (PlayStore.Product product : PlayStore.find(ids)) {
            details.add(new ProductDetails(product));
        }
        PlayStore.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (PlayStore.Product product : PlayStore.find(params.skus)) {
            details.add(new SkuDetails(product));
        }
        PlayStore.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), responseListener);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (PlayStore.class) {
            purchases = new ArrayList<>(PlayStore.owned.values());
        }
        PlayStore.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed;
        synchronized (PlayStore.class) {
            consumed = PlayStore.owned.remove(params.purchaseToken) != null;
        }
        PlayStore.post(() -> responseListener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }
}
