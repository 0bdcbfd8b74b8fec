package com.android.billingclient.api;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public class ProductDetails {
    private final PlayStore.Product mProduct;

    ProductDetails(PlayStore.Product product) {
        mProduct = product;
    }

    public String getProductId() {
        return mProduct.id;
    }

    public String getTitle() {
        return mProduct.title;
    }

    public String getDescription() {
        return mProduct.description;
    }

    /**
     * Always INAPP here, and the one-time offer details are never null, because PlayStore products
     * carry no type.
     */
    public String getProductType() {
        return BillingClient.ProductType.INAPP;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails(mProduct);
    }

    public static class OneTimePurchaseOfferDetails {
        private final PlayStore.Product mProduct;

        OneTimePurchaseOfferDetails(PlayStore.Product product) {
            mProduct = product;
        }

        public long getPriceAmountMicros() {
            return mProduct.priceMicros;
        }

        public String getPriceCurrencyCode() {
            return mProduct.currencyCode;
        }
    }
}
