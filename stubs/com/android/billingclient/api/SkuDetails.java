package com.android.billingclient.api;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class SkuDetails {
    private final PlayStore.Product mProduct;

    SkuDetails(PlayStore.Product product) {
        mProduct = product;
    }

    public String getSku() {
        return mProduct.id;
    }

    public String getTitle() {
        return mProduct.title;
    }

    public String getDescription() {
        return mProduct.description;
    }

    /**
     * Always INAPP, whatever the product.
     */
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }

    public long getPriceAmountMicros() {
        return mProduct.priceMicros;
    }

    public String getPriceCurrencyCode() {
        return mProduct.currencyCode;
    }
}
