package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class Purchase {
    private final String mProductId;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final String mPackageName;
    private final long mPurchaseTime;

    Purchase(String productId, String orderId, String purchaseToken, String packageName, long purchaseTime) {
        mProductId = productId;
        mOrderId = orderId;
        mPurchaseToken = purchaseToken;
        mPackageName = packageName;
        mPurchaseTime = purchaseTime;
    }

    public List<String> getSkus() {
        return Collections.singletonList(mProductId);
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    /**
     * Always PURCHASED here, since this store has no pending payments; Google Play can also report
     * PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** No signing key exists here, so a purchase carries no signature. */
    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + mOrderId + "\",\"packageName\":\"" + mPackageName + "\",\"productId\":\""
                + mProductId + "\",\"purchaseTime\":" + mPurchaseTime + ",\"purchaseState\":0,\"purchaseToken\":\""
                + mPurchaseToken + "\"}";
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
