/*
 * Connects the app to the Google Play Billing Library for one-time in-app products. It loads
 * prices, starts purchase flows, sends bought items to native code for verification, consumes them
 * on request and reports revenue to analytics. One lazily created instance owns the BillingClient.
 * Static entry points wrap their work in runnables and pass them to service(), which holds them
 * until the client connects; onBillingSetupFinished then runs them. Every branch chooses between
 * the newer ProductDetails API and the older SkuDetails API at the moment it runs. Detail
 * responses fill per-product caches that purchase, consume and analytics code read later, and each
 * response also triggers a purchase query.
 */
package com.brasavex.iap;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brasavex.helper.AppConstants;
import com.brasavex.localstorage.LocalStorage;
import com.brasavex.models.Amount;
import com.brasavex.models.PurchaseInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norvanex.lib.NorvanexEngine;
import org.cocos2dx.cpp.AdjustInterface;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.DeviceInfoInterface;
import org.cocos2dx.cpp.FacebookInterface;
import org.cocos2dx.cpp.FirebaseInterface;
import org.cocos2dx.cpp.SingularAnalytics;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every listener interface is implemented here, so this instance is passed as the callback for
 * each client request, and all billing responses come back to the methods below.
 */
public class BillingManager implements
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener,
        ProductDetailsResponseListener,
        ConsumeResponseListener
{
    /**
     * The single instance returned by getInstance; it is never reset once created.
     */
    private static BillingManager mInstance = null;
    private BillingClient mBillingClient = null;
    /**
     * Work waiting for a connected client, in the order it arrived; it is run and emptied on a
     * successful setup, and only emptied when billing is unavailable.
     */
    private List<Runnable> mPendingService = null;
    /**
     * Cache from SKU id to its details, filled by onSkuDetailsResponse; null until the first
     * successful response, after which later responses add or overwrite entries.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = null;
    /**
     * Cache from product id to its details, filled by onProductDetailsResponse; being non-null is
     * also what lets onResume query purchases.
     */
    private Map<String, ProductDetails> mProductDetailsMap = null;

    /**
     * Product id of the flow most recently launched; an empty string means no flow is waiting for
     * a result. It is cleared once a result naming that product arrives, or once a null purchase
     * list is reported.
     */
    private String mLastProductId = "";

    /**
     * Order ids of every purchase passed through handlePurchase in this process, whatever its
     * state; null until the first one.
     */
    private Set<String> mSessionOrders = null;
    /**
     * Order ids already reported by postActionsAfterQueryPurchaseResponse, so a repeated
     * finishPurchase for the same order sends no second set of revenue events within one process.
     */
    private Set<String> mAnalyticsTrackedOrders = null;

    private final String TAG = "BillingManager";
    /**
     * Maps a purchase token to the Purchase handed to consumeAsync, so onConsumeResponse, which
     * receives only the token, can rebuild the event parameters. An entry is removed only when a
     * successful response carries its token.
     */
    private final Map<String, Purchase> mTokenToPurchaseMap;
    /**
     * Read once when the instance is built and attached to every Crashlytics report as a custom
     * key.
     */
    private final Boolean isLikelyEmulator = DeviceInfoInterface.isLikelyEmulator();

    private BillingManager()
    {
        mTokenToPurchaseMap = new HashMap<>();
    }

    /**
     * Builds the instance on first use; every static entry point and callback goes through this
     * accessor.
     */
    public static BillingManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new BillingManager();
        }
        return mInstance;
    }

    /**
     * Each element is a product id. Results arrive later in onProductDetailsResponse or
     * onSkuDetailsResponse, and each of those publishes eventStorePackageDetailsFetched.
     */
    public static void queryProductDetails(@NonNull final String[] params)
    {
        // The choice between the ProductDetails and SkuDetails paths is made when the runnable
        // runs, once the client is connected, not while it is built.
        final Runnable runnable = () -> {
            if (getInstance().isProductDetailsFeatureSupported()) getInstance().queryProductDetailsAsync(params); else getInstance().querySkuDetailsAsync(params);
        };
        getInstance().service(runnable,true);
    }

    public static void onResume()
    {
        getInstance().onResumeCallQueryPurchases();
    }

    /**
     * Returns false when the product's details are not cached yet, so queryProductDetails must
     * have completed first. True only means a flow was queued; the outcome arrives in
     * onPurchasesUpdated. When no client exists yet, the feature check is false and only the SKU
     * cache is consulted.
     */
    public static boolean startPurchase(@NonNull final String productId)
    {
        final Runnable runnable;

        // This check runs now, while the runnable below makes its own choice later. The cache
        // checked here and the launch method queued are kept on the same API path.
        if (getInstance().isProductDetailsFeatureSupported())
        {
            final ProductDetails productDetails = getInstance().getProductDetails(productId);

            if (productDetails == null)
            {
                return false;
            }
            runnable = () -> getInstance().launchNewBillingFlow(productId);
        }
        else
        {
            final SkuDetails details = getInstance().getSkuDetails(productId);

            if (details == null)
            {
                return false;
            }
            runnable = () -> getInstance().launchBillingFlow(productId);
        }
        getInstance().service(runnable,true);
        return true;
    }

    /**
     * Always returns true, because the consume and its analytics happen asynchronously; the
     * consume result is delivered to onConsumeResponse.
     */
    public static boolean finishPurchase(@NonNull final String productId, final String purchaseToken, final boolean isTestMode, final boolean isPurchaseAcknowledged, final boolean isAdjustEnabled, final boolean isFacebookEnabled, final boolean isFirstPurchase)
    {
        // The API path is chosen when the queued runnable runs, as in queryProductDetails.
        // purchaseToken is accepted here but never passed on; the purchase to consume is found
        // again by product id.
        final Runnable runnable = () -> {
            if (getInstance().isProductDetailsFeatureSupported()) getInstance().consumeAsyncNew(productId, isTestMode, isPurchaseAcknowledged, isAdjustEnabled, isFacebookEnabled, isFirstPurchase); else getInstance().consumeAsync(productId, isTestMode, isPurchaseAcknowledged, isAdjustEnabled, isFacebookEnabled, isFirstPurchase);
        };
        getInstance().service(runnable,true);
        return true;
    }

    /**
     * Older-API consume: queries owned in-app purchases, finds the first whose first SKU equals
     * the product id, starts its consume, then reports analytics from the cached SkuDetails. Only
     * one matching purchase is handled per call, and when none matches nothing happens.
     */
    private void consumeAsync(final String inProductId, final boolean isTestMode, final boolean isPurchaseAcknowledged, final boolean isAdjustEnabled, final boolean isFacebookEnabled, boolean isFirstPurchase)
    {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list)
            {
                // Only a null list stops the search; the result code is not read.
                if (list == null)
                {
                    Log.d(TAG, "onQueryPurchasesResponse: purchases are null");
                    return;
                }
                for (final Purchase purchase : list)
                {
                    final List<String> skuList = purchase.getSkus();
                    // A purchase is matched only by its first SKU.
                    final String purchaseItemId = skuList.get(0);

                    if (!purchaseItemId.equals(inProductId)) continue;

                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                    consumeParams.setPurchaseToken(purchase.getPurchaseToken());
                    // The purchase must be stored before the consume starts, or onConsumeResponse
                    // finds no entry for the token and logs nothing.
                    mTokenToPurchaseMap.put(purchase.getPurchaseToken(), purchase);
                    mBillingClient.consumeAsync(consumeParams.build(), BillingManager.getInstance());

                    SkuDetails skuDetails = getSkuDetails(inProductId);
                    if (skuDetails == null)
                    {
                        // When no details are cached, the consume still goes ahead but no revenue
                        // events are sent.
                        break;
                    }
                    Amount dataAmount = getAmountFromSKUDetails(skuDetails);
                    PurchaseInfo purchaseInfo = new PurchaseInfo(
                            inProductId,
                            purchase,
                            isTestMode,
                            isPurchaseAcknowledged,
                            isAdjustEnabled,
                            isFacebookEnabled,
                            isFirstPurchase,
                            dataAmount.getCurrencyCode(),
                            dataAmount.getPrice(),
                            skuDetails.getTitle(),
                            skuDetails.getDescription(),
                            skuDetails.getType());

                    BillingManager.getInstance().postActionsAfterQueryPurchaseResponse(purchaseInfo);

                    break;

                }

            }
        });

    }

    /**
     * Same as consumeAsync, but uses the QueryPurchasesParams overload, matches on getProducts and
     * prices from the cached ProductDetails.
     */
    private void consumeAsyncNew(final String inProductId, final boolean isTestMode, final boolean isPurchaseAcknowledged, final boolean isAdjustEnabled, final boolean isFacebookEnabled, final boolean isFirstPurchase)
    {
        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list)
            {
                if (list == null)
                {
                    Log.d(TAG, "onQueryPurchasesResponse: purchases are null");
                    return;
                }
                for (final Purchase purchase : list)
                {
                    final List<String> products = purchase.getProducts();
                    final String purchaseItemId = products.get(0);

                    if (!purchaseItemId.equals(inProductId)) continue;

                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                    consumeParams.setPurchaseToken(purchase.getPurchaseToken());
                    // The purchase must be stored before the consume starts so onConsumeResponse
                    // can find it by token.
                    mTokenToPurchaseMap.put(purchase.getPurchaseToken(), purchase);
                    mBillingClient.consumeAsync(consumeParams.build(), BillingManager.getInstance());
                    ProductDetails productDetails = getProductDetails(inProductId);
                    if (productDetails == null)
                    {
                        // When no details are cached, the consume still goes ahead but no revenue
                        // events are sent.
                        break;
                    }
                    Amount dataAmount = getAmountFromProductDetails(productDetails);
                    PurchaseInfo purchaseInfo = new PurchaseInfo(
                            inProductId,
                            purchase,
                            isTestMode,
                            isPurchaseAcknowledged,
                            isAdjustEnabled,
                            isFacebookEnabled,
                            isFirstPurchase,
                            dataAmount.getCurrencyCode(),
                            dataAmount.getPrice(),
                            productDetails.getTitle(),
                            productDetails.getDescription(),
                            productDetails.getProductType());

                    BillingManager.getInstance().postActionsAfterQueryPurchaseResponse(purchaseInfo);

                    break;

                }
            }
        });

    }

    /**
     * Sends revenue analytics for one consumed purchase, at most once per order id within this
     * process. When the purchase is successful or verified, it sends a revenue event to Adjust, or
     * to SingularAnalytics when Adjust events are off. A first-device purchase also gets a
     * zero-revenue event and a Firebase event. Facebook gets a purchase log only for successful
     * purchases that ask for it. The dedup set lives only in memory, so after a restart the same
     * order can be reported again.
     */
    private void postActionsAfterQueryPurchaseResponse(final PurchaseInfo purchaseInfo)
    {
        final double price = purchaseInfo.getPrice();
        final String orderId = purchaseInfo.getPurchase().getOrderId();
        final String currencyCode = purchaseInfo.getCurrencyCode();

        if (mAnalyticsTrackedOrders != null && mAnalyticsTrackedOrders.contains(orderId))
        {
            Log.d(TAG, "postActionsAfterQueryPurchaseResponse: skipping already processed order " + orderId);
            return;
        }

        if (mAnalyticsTrackedOrders == null)
        {
            mAnalyticsTrackedOrders = new HashSet<>(1);
        }
        // The order is marked before the success checks, so a purchase that was neither successful
        // nor verified is not reported on a later call for the same order either.
        mAnalyticsTrackedOrders.add(orderId);

        if (purchaseInfo.isSuccess() || purchaseInfo.isVerified())
        {
            if (LocalStorage.getIsAdjustEventsEnabled())
            {
                // Adjust gets two calls with the same token: one through AdjustInterface, and one
                // built by trackAdjustEvent with user and transaction callback parameters.
                AdjustInterface.trackRevenueEvent("mt0fzm", price, currencyCode, orderId);
                trackAdjustEvent("mt0fzm", price, currencyCode, orderId);
            }
            else if (LocalStorage.getIsSingularEventEnabled())
            {
                SingularAnalytics.trackRevenueEvent(AppConstants.SINGULAR_TOKEN, price, currencyCode, orderId);
                trackSingularEvent(AppConstants.IAP_CLIENT, price, currencyCode, orderId);
            }

            if (purchaseInfo.isFirstDevice())
            {
                // The prefix keeps this id apart from the revenue event's order id; for example,
                // order "A1" gives "fd_A1".
                final String firstDeviceTxnId = "fd_" + orderId;

                if (LocalStorage.getIsAdjustEventsEnabled())
                {
                    // Revenue is zero here, so this event marks the first-device purchase without
                    // adding to revenue totals.
                    trackAdjustEvent("dto82w", 0, currencyCode, firstDeviceTxnId);

                }
                else if (LocalStorage.getIsSingularEventEnabled())
                {
                    trackSingularEvent(AppConstants.SINGULAR_FIRST_DEVICE_EVENT_TOKEN, 0, currencyCode, firstDeviceTxnId);
                }

                // The Firebase event is sent whichever network is enabled, and it carries the real
                // price rather than zero.
                FirebaseInterface.logFrEvent("iap_revenue_first_device", getInstance().createFirstDeviceEventParam(price, firstDeviceTxnId, currencyCode));
            }
        }

        if (purchaseInfo.isSuccess() && purchaseInfo.isTrackFacebook())
        {
            final Bundle extras = createParamToLogPurchase(purchaseInfo.getPkgId(), purchaseInfo.getPurchase(), purchaseInfo.getTitle(), purchaseInfo.getDescription(), purchaseInfo.getProductType(), currencyCode);
            FacebookInterface.logPurchase(BigDecimal.valueOf(price), currencyCode, extras);
        }
    }

    /**
     * Builds the Firebase first-device parameters. BigDecimal.valueOf followed by doubleValue
     * returns the same double as price. Currency.getInstance throws IllegalArgumentException for
     * any code that is not a known ISO 4217 code, so currencyCode must be one; passing it through
     * getCurrencyCode returns the same code.
     */
    private Bundle createFirstDeviceEventParam(final double price, final String firstDeviceTxnId, final String currencyCode)
    {
        final double amount = BigDecimal.valueOf(price).doubleValue();
        final Bundle params = new Bundle(4);
        params.putDouble("revenue", amount);
        params.putDouble("value", amount);
        params.putCharSequence("currency", Currency.getInstance(currencyCode).getCurrencyCode());
        params.putCharSequence("txn_id", firstDeviceTxnId);
        return params;
    }

    /**
     * Revenue and order id are set on the event itself, and the stored player id and the
     * transaction id are added as callback parameters.
     */
    private void trackAdjustEvent(final String eventToken, final double price, final String currencyCode, final String orderId)
    {
        final AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.setRevenue(price, currencyCode);
        adjustEvent.setOrderId(orderId);
        adjustEvent.addCallbackParameter("user_id", LocalStorage.getPid());
        adjustEvent.addCallbackParameter("txn_id", orderId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Sends a named event whose attributes are a JSON string. For a price of 0.99 in USD, the
     * string carries "price":0.99 and "currency":"USD", and the order id appears as both txn_id
     * and order_id. On a JSONException the stack trace is printed and the event is dropped.
     */
    private void trackSingularEvent(final String eventName, final double price, final String currency, final String orderId)
    {
        try
        {
            final JSONObject param = new JSONObject();
            param.put("user_id", LocalStorage.getPid());
            param.put("txn_id", orderId);
            param.put("price", price);
            param.put("currency", currency);
            param.put("order_id", orderId);

            SingularAnalytics.trackEvent(eventName, param.toString());

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the extras for FacebookInterface.logPurchase. The purchase time is the store's
     * millisecond timestamp, written as a decimal string.
     */
    private Bundle createParamToLogPurchase(final String pkgId, final Purchase purchase, final String title, final String description, final String productType, final String currencyCode)
    {
        final Bundle params = new Bundle(8);
        params.putCharSequence("fb_iap_product_id", pkgId);
        params.putCharSequence("fb_iap_purchase_time", String.valueOf(purchase.getPurchaseTime()));
        params.putCharSequence("fb_iap_purchase_token", purchase.getPurchaseToken());
        params.putCharSequence("fb_iap_package_name", purchase.getPackageName());
        params.putCharSequence("order_id", purchase.getOrderId());
        params.putCharSequence("fb_iap_product_title", title);
        params.putCharSequence("fb_iap_product_description", description);
        params.putCharSequence("fb_iap_product_type", productType);
        params.putCharSequence("fb_product_price_currency", currencyCode);

        return params;
    }

    /**
     * Older-API launch. It does nothing when no activity exists or the SKU is no longer cached.
     * mLastProductId is set before launching so that onPurchasesUpdated can name the product even
     * when the result carries no purchase list.
     */
    private void launchBillingFlow(final String productId)
    {
        AppActivity activityInstance = AppActivity.getInstance();
        if (activityInstance != null)
        {
            SkuDetails skuDetails = getSkuDetails(productId);
            if (skuDetails != null)
            {
                mLastProductId = productId;
                BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder();
                billingFlowParams.setSkuDetails(skuDetails);
                mBillingClient.launchBillingFlow(activityInstance, billingFlowParams.build());
            }
        }
    }

    /**
     * Newer-API launch: wraps the cached ProductDetails as the only entry of the flow's product
     * list. It has the same guards as launchBillingFlow and also records mLastProductId first.
     */
    private void launchNewBillingFlow(final String productId)
    {
        AppActivity activityInstance = AppActivity.getInstance();

        if (activityInstance != null)
        {
            ProductDetails productDetails = getProductDetails(productId);

            if (productDetails != null)
            {
                mLastProductId = productId;

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                mBillingClient.launchBillingFlow(activityInstance, billingFlowParams);

            }

        }
    }

    /**
     * Runs a runnable only against a connected client. When the client is missing or not ready,
     * the runnable is queued and a connection is started, on the UI thread when the flag is set.
     * When the client is ready, it runs at once or is posted to the UI thread. Queued runnables
     * are later run directly inside onBillingSetupFinished, not posted to the UI thread.
     */
    private void service(final Runnable runnable, final boolean shouldExecuteInUiThread)
    {
        if (mBillingClient == null || !mBillingClient.isReady())
        {
            if (mPendingService == null)
            {
                mPendingService = new ArrayList<>(1);
            }
            // Each call adds an entry even while a connection attempt is already under way, so
            // several requests made before connecting all run, in order, once setup succeeds.
            mPendingService.add(runnable);

            if (!shouldExecuteInUiThread)
            {
                createBillingClient();
            }
            else
            {
                AppActivity activityInstance = AppActivity.getInstance();
                // When no activity exists, the runnable stays queued but no connection attempt is
                // started from here.
                if (activityInstance != null)
                {
                    activityInstance.runOnUiThread(() -> createBillingClient());
                }
            }
            return;
        }

        if (!shouldExecuteInUiThread)
        {
            runnable.run();
        }
        else
        {
            AppActivity activityInstance = AppActivity.getInstance();
            // With no activity the runnable is neither run nor queued.
            if (activityInstance != null)
            {
                activityInstance.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Starts connecting early so later requests find a ready client; any work queued before then
     * runs when setup finishes.
     */
    public void onCreate()
    {
        createBillingClient();
    }

    /**
     * Creates the client once and reuses it; a new one is built only after onDestroy has cleared
     * the field. Nothing happens until an activity exists, because the builder needs it as
     * context. The library requires enablePendingPurchases before build(); purchase updates and
     * connection results come back to this instance.
     */
    private void createBillingClient()
    {
        final AppActivity appActivity = AppActivity.getInstance();
        if (appActivity == null)
        {
            return;
        }
        if (mBillingClient == null)
        {
            mBillingClient = BillingClient.newBuilder(appActivity)
                    .setListener(this)
                    .enablePendingPurchases().build();
        }
        if (!mBillingClient.isReady()){
            mBillingClient.startConnection(this);
        }
    }

    /**
     * Ends the connection and clears the field, so the next createBillingClient builds a fresh
     * client. Caches and the pending queue are kept. An exception from endConnection is sent to
     * Crashlytics, and the field is cleared either way.
     */
    public void onDestroy()
    {
        if (mBillingClient != null)
        {
            try
            {
                mBillingClient.endConnection();
            }
            catch (final Exception e)
            {
                logToCrashlytics(e);
            }
            mBillingClient = null;
        }
    }

    /**
     * Purchases are re-queried only once product details have loaded. On the SkuDetails path this
     * map stays null, so resuming queries nothing.
     */
    public void onResumeCallQueryPurchases()
    {
        if (mProductDetailsMap != null)
        {
            queryPurchases();
        }
    }

    /**
     * Returns the live set, not a copy, or null when no purchase has been handled yet.
     */
    public Set<String> getSessionOrders()
    {
        return mSessionOrders;
    }

    /**
     * The result code is checked first. ITEM_ALREADY_OWNED re-queries owned purchases, which then
     * pass through handlePurchase. A null list reports failure for the last launched product. Any
     * other failure code reports failure for each returned purchase's first product. OK passes
     * every purchase to handlePurchase.
     */
    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases)
    {
        if (billingResult == null) {
            Log.d(TAG, "billingResult is null");
            return;
        }

        final int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            queryPurchases();
        }
        else if (purchases == null)
        {
            Log.d(TAG, "purchases is null");

            // With no purchase list, the pending product id is the only way to tell the game which
            // flow ended. An empty id means no flow is waiting, so nothing is published.
            if (!mLastProductId.isEmpty())
            {
                AppActivity.publishStringEvent("eventPaymentResponse", mLastProductId);
                AppActivity.publishStringEvent("eventPaymentFailure", mLastProductId);
                mLastProductId = "";
            }
        }
        else if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            for (final Purchase purchase : purchases)
            {
                final String purchaseItemId = purchase.getProducts().get(0);
                if (purchaseItemId.equals(mLastProductId))
                {
                    mLastProductId = "";
                }
                AppActivity.publishStringEvent("eventPaymentResponse", purchaseItemId);
                AppActivity.publishStringEvent("eventPaymentFailure", purchaseItemId);
            }
        }
        else
        {
            for (final Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state are sent to native verification. Pending and other
     * states are skipped, though their order id is still recorded. The price defaults to 0 with an
     * empty currency code when the product's details are not cached.
     */
    private void handlePurchase(final Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            final String productId;
            Amount amount = new Amount(0, "");

            if (getInstance().isProductDetailsFeatureSupported())
            {
                productId = purchase.getProducts().get(0);

                if (productId.equals(mLastProductId))
                {
                    mLastProductId = "";
                }

                ProductDetails productDetails = getProductDetails(productId);

                if (productDetails != null)
                {
                    amount = getAmountFromProductDetails(productDetails);
                }
            }
            else
            {
                productId = purchase.getSkus().get(0);

                if (productId.equals(mLastProductId))
                {
                    mLastProductId = "";
                }

                SkuDetails details = getSkuDetails(productId);
                if (details != null)
                {
                    amount = getAmountFromSKUDetails(details);
                }
            }

            final String currencyCode = amount.getCurrencyCode();
            final double price = amount.getPrice();

            // Verification runs on the GL thread through the native method, using the price and
            // currency taken from the cache at this point.
            NorvanexEngine.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeVerifyPurchase(productId, purchase.getOrderId(), purchase.getSignature(), purchase.getPurchaseToken(), purchase.getOriginalJson(), currencyCode, price);
                }
            });
        }

        if (mSessionOrders == null)
        {
            mSessionOrders = new HashSet<>(1);
        }

        try
        {
            mSessionOrders.add(purchase.getOrderId());
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * When setup fails, it logs the code, debug message, device details and install source to
     * Crashlytics. BILLING_UNAVAILABLE drops all queued work and makes no retry. DEVELOPER_ERROR
     * keeps the queue but makes no retry. Any other failure code reconnects right away on the UI
     * thread; SERVICE_DISCONNECTED first tears down the client so a new one is built. On success,
     * the queue is run in order on this callback's thread and then emptied.
     */
    @Override
    public void onBillingSetupFinished(@NonNull final BillingResult billingResult)
    {
        if (billingResult == null)
        {
            Log.d(TAG, "billingResult is null");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            final String deviceBuildDetails = DeviceInfoInterface.getDeviceInfo();
            final String appInstallationSource = DeviceInfoInterface.getPackageInstallationSource(NorvanexEngine.getPackageName());
            logToCrashlytics(new IllegalStateException(billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " device Build Details are: " + deviceBuildDetails + " appInstallation Source is : " + appInstallationSource));
            if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
            {
                if (mPendingService != null)
                {
                    mPendingService.clear();
                }
                return;
            }
            // Developer errors are not retried
            if (responseCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR)
            {
                if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                {
                    onDestroy();
                }
                final AppActivity activityInstance = AppActivity.getInstance();
                if (activityInstance != null)
                {
                    activityInstance.runOnUiThread(() -> createBillingClient());
                }
            }
        }
        else
        {
            if (mPendingService != null)
            {
                for (final Runnable service : mPendingService)
                {
                    service.run();
                }
                mPendingService.clear();
            }
        }
    }

    /**
     * Drops the client and reconnects on the UI thread. The pending queue is kept, so work queued
     * later runs after the next successful setup.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        onDestroy();
        final AppActivity activityInstance = AppActivity.getInstance();

        if (activityInstance != null)
        {
            activityInstance.runOnUiThread(() -> createBillingClient());
        }
    }

    /**
     * Requests every given id as an in-app SKU in a single query.
     */
    private SkuDetailsParams buildSkuDetailsParams(final String[] productIds)
    {
        return SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(Arrays.asList(productIds)))
                .setType(BillingClient.SkuType.INAPP)
                .build();
    }

    /**
     * Builds one in-app Product entry per id, in array order, for a single details query.
     */
    private QueryProductDetailsParams buildQueryProductDetailsParams(final String[] productIds)
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for (String productId : productIds)
        {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(product);
        }

        return QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
    }

    /**
     * Re-delivers every owned in-app purchase to handlePurchase. Any purchase still in the
     * PURCHASED state, which includes any not yet consumed, is sent to native verification again
     * on each call. With no client it only logs.
     */
    private void queryPurchases()
    {
        if (mBillingClient == null)
        {
            Log.d(TAG, "mBillingClient is null");
            return;
        }

        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list) {
                if (list != null) {
                    for (Purchase purchase : list) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
    }

    /**
     * A null result, a failure code or a null list each publish eventStorePackageDetailsFetched as
     * false. Otherwise each SKU is cached and its price and currency are pushed to native code on
     * this callback's thread. For example, 990000 micros becomes "0.99". It then publishes true
     * and queries owned purchases. Ids the store did not return stay uncached, so startPurchase
     * returns false for them.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<SkuDetails> skuDetailsList)
    {
        if (billingResult == null)
        {
            Log.d(TAG, "onSkuDetailsResponse: billingResult is null");
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }
        else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }

        if (skuDetailsList == null)
        {
            Log.d(TAG, "onSkuDetailsResponse: skuDetailsList is null");
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }

        if (mSkuDetailsMap == null)
        {
            // The first list's size is only a capacity hint; later responses add to the same map.
            mSkuDetailsMap = new HashMap<>(skuDetailsList.size());
        }

        for (final SkuDetails skuDetails : skuDetailsList)
        {
            mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
            final Amount amount = getAmountFromSKUDetails(skuDetails);

            nativeUpdatePackageDetails(skuDetails.getSku(), "price_amount", Double.toString(amount.getPrice()));
            nativeUpdatePackageDetails(skuDetails.getSku(), "price_currency_code", amount.getCurrencyCode());

        }
        AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", true);

        final Runnable runnable = () -> getInstance().queryPurchases();

        // The flag is false, so once connected the purchase query runs on this callback's thread
        // rather than being posted to the UI thread.
        getInstance().service(runnable, false);
    }

    /**
     * Same handling as onSkuDetailsResponse, but the native price updates are posted to the GL
     * thread. A product with no one-time offer pushes "0.0" and an empty currency code.
     */
    @Override
    public void onProductDetailsResponse(@NonNull final BillingResult billingResult, @Nullable final List<ProductDetails> productDetailsList)
    {
        if (billingResult == null)
        {
            Log.d(TAG, "onProductDetailsResponse: billingResult is null");
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }
        else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }

        if (productDetailsList == null)
        {
            Log.d(TAG, "productDetailsList is null");
            AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", false);
            return;
        }

        if (mProductDetailsMap == null)
        {
            mProductDetailsMap = new HashMap<>(productDetailsList.size());
        }

        for (final ProductDetails productDetails : productDetailsList)
        {
            // Caching happens here, before the GL-thread post, so startPurchase can find the
            // product as soon as this callback returns.
            mProductDetailsMap.put(productDetails.getProductId(), productDetails);
            NorvanexEngine.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Amount amount = getAmountFromProductDetails(productDetails);

                    nativeUpdatePackageDetails(productDetails.getProductId(), "price_amount", Double.toString(amount.getPrice()));
                    nativeUpdatePackageDetails(productDetails.getProductId(), "price_currency_code", amount.getCurrencyCode());
                }
            });

        }
        AppActivity.publishBoolEvent("eventStorePackageDetailsFetched", true);
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                getInstance().queryPurchases();
            }
        };
        getInstance().service(runnable, false);
    }

    /**
     * Logs purchase_consumed to Facebook and Firebase, only for a successful consume whose token
     * was recorded by consumeAsync or consumeAsyncNew. The entry is removed first, so a repeated
     * response for the same token logs nothing. When the product's details are no longer cached,
     * it returns without logging.
     */
    @Override
    public void onConsumeResponse(@NonNull final BillingResult billingResult, final String purchaseToken)
    {

        if (billingResult == null)
        {
            Log.d(TAG, "billingResult is null");
            return;
        }

        else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        else if (purchaseToken == null || purchaseToken.isEmpty())
        {
            return;
        }

        final Purchase purchase = mTokenToPurchaseMap.get(purchaseToken);

        if (purchase == null)
        {
            return;
        }

        mTokenToPurchaseMap.remove(purchaseToken);

        double currencyAmount;
        Bundle params = new Bundle(5);
        // The product id, time and order id are taken from the stored Purchase, not from the
        // response.
        params.putCharSequence("product_id", purchase.getProducts().get(0));
        params.putCharSequence("purchase_time", String.valueOf(purchase.getPurchaseTime()));
        params.putCharSequence("order_id", purchase.getOrderId());

        if (getInstance().isProductDetailsFeatureSupported())
        {

            ProductDetails productDetails = getProductDetails(purchase.getProducts().get(0));

            if (productDetails == null)
            {
                Log.d(TAG, "onConsumeResponse: productDetails is null");
                return;
            }
            Amount amount = getAmountFromProductDetails(productDetails);
            currencyAmount = BigDecimal.valueOf(amount.getPrice()).doubleValue();
            // Currency.getInstance throws IllegalArgumentException for any code that is not a
            // known ISO 4217 code, so the cached details must carry one.
            params.putCharSequence("currency", Currency.getInstance(amount.getCurrencyCode()).getCurrencyCode());
            params.putDouble("revenue", currencyAmount);
        }
        else
        {

            final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails == null)
            {
                Log.d(TAG, "onConsumeResponse: skuDetails is null");
                return;
            }
            final Amount dataAmount = getAmountFromSKUDetails(skuDetails);
            currencyAmount = BigDecimal.valueOf(dataAmount.getPrice()).doubleValue();

            params.putCharSequence("currency", Currency.getInstance(dataAmount.getCurrencyCode()).getCurrencyCode());
            params.putDouble("revenue", currencyAmount);
        }

        FacebookInterface.logFbEvent("purchase_consumed", currencyAmount, params);
        FirebaseInterface.logFrEvent("purchase_consumed", params);

    }

    /**
     * With no client, the request is dropped and no eventStorePackageDetailsFetched event is
     * published.
     */
    private void queryProductDetailsAsync(final String[] productIds)
    {
        final QueryProductDetailsParams queryProductDetailsParams = getInstance().buildQueryProductDetailsParams(productIds);
        final BillingClient billingClient = getInstance().mBillingClient;

        if (billingClient != null)
        {
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        }
    }

    /**
     * With no client, the request is dropped and no eventStorePackageDetailsFetched event is
     * published.
     */
    private void querySkuDetailsAsync(final String[] productIds)
    {
        final SkuDetailsParams skuDetailsParams = getInstance().buildSkuDetailsParams(productIds);
        final BillingClient billingClient = getInstance().mBillingClient;

        if (billingClient != null)
        {
            billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    /**
     * Tags each report with the emulator flag. Any exception from Crashlytics is ignored, so
     * reporting cannot interrupt a billing callback.
     */
    private void logToCrashlytics(final Exception exception)
    {
        try
        {
            FirebaseCrashlytics.getInstance().setCustomKey("isLikelyEmulator", isLikelyEmulator);
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Asks the current client each time it is called, so the answer is false until a client
     * exists. Callers that run before and after connecting can therefore choose different API
     * paths.
     */
    private boolean isProductDetailsFeatureSupported()
    {
        if (mBillingClient == null)
        {
            return false;
        }
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "isProductDetailsFeatureSupported true");
            return true;
        }

        return false;
    }

    /**
     * Returns null both before any SKU response and for ids the store did not return.
     */
    private SkuDetails getSkuDetails(final String productId)
    {
        if (mSkuDetailsMap == null)
        {
            return null;
        }
        else
        {
            return mSkuDetailsMap.get(productId);
        }
    }

    /**
     * Returns null both before any product response and for ids the store did not return.
     */
    private ProductDetails getProductDetails(final String productId)
    {
        if(mProductDetailsMap == null)
        {
            return null;
        }
        else
        {
            return mProductDetailsMap.get(productId);
        }
    }

    /**
     * Converts the one-time offer's micros to units: 1990000 micros gives 1.99. A product with no
     * one-time offer gives a price of 0 and an empty currency code.
     */
    private Amount getAmountFromProductDetails(final ProductDetails productDetails)
    {
        if(productDetails.getOneTimePurchaseOfferDetails() == null)
        {
            return new Amount(0, "");
        }
        return new Amount((double) productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000, productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
    }

    /**
     * Converts micros to units the same way: 990000 micros gives 0.99.
     */
    private Amount getAmountFromSKUDetails(final SkuDetails skuDetails)
    {
        return new Amount((double) skuDetails.getPriceAmountMicros() / 1000000, skuDetails.getPriceCurrencyCode());
    }

    /**
     * Native callback that receives one price field per call, with the key "price_amount" or
     * "price_currency_code" and the value as a string.
     */
    private native void nativeUpdatePackageDetails(final String productId, final String key, final String value);

    /**
     * Native verification entry point. It receives the purchase's raw JSON and signature together
     * with the price and currency taken from the local cache.
     */
    private native void nativeVerifyPurchase(final String productId, final String orderId, final String signature, final String purchaseToken, final String originalJsonData, final String currencyCode, final double price);
}
