/*
 * Immutable record of a purchase and the flags the analytics after it read. Every value is fixed
 * by the single constructor, and the getters return them unchanged, some under other names.
 */
package com.brasavex.models;

import com.android.billingclient.api.Purchase;

/**
 * A purchase being finished, with what the analytics after it need. A test-mode purchase is no
 * success; an acknowledged one is verified.
 */
public class PurchaseInfo {
    private final String productId;
    private final Purchase purchase;
    private final boolean isTestMode;
    private final boolean isPurchaseAcknowledged;
    private final boolean isFacebookEnabled;
    private final boolean isFirstPurchase;
    private final String currencyCode;
    private final double price;
    private final String title;
    private final String description;
    private final String productType;

    /**
     * The arguments are positional with several adjacent booleans, so passing two of them in
     * swapped order still compiles.
     */
    public PurchaseInfo(String productId, Purchase purchase, boolean isTestMode, boolean isPurchaseAcknowledged,
                        boolean isAdjustEnabled, boolean isFacebookEnabled, boolean isFirstPurchase,
                        String currencyCode, double price, String title, String description, String productType) {
        this.productId = productId;
        this.purchase = purchase;
        this.isTestMode = isTestMode;
        this.isPurchaseAcknowledged = isPurchaseAcknowledged;
        this.isFacebookEnabled = isFacebookEnabled;
        this.isFirstPurchase = isFirstPurchase;
        this.currencyCode = currencyCode;
        this.price = price;
        this.title = title;
        this.description = description;
        this.productType = productType;
    }

    /**
     * Returns the product id passed to the constructor.
     */
    public String getPkgId() {
        return productId;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    /**
     * Derived only from the test-mode flag: true means not in test mode, and the Purchase object
     * is not consulted.
     */
    public boolean isSuccess() {
        return !isTestMode;
    }

    /**
     * Mirrors the acknowledged flag given at construction; no check of the Purchase is made here.
     */
    public boolean isVerified() {
        return isPurchaseAcknowledged;
    }

    /**
     * Returns the first-purchase flag.
     */
    public boolean isFirstDevice() {
        return isFirstPurchase;
    }

    /**
     * Returns the Facebook-enabled flag.
     */
    public boolean isTrackFacebook() {
        return isFacebookEnabled;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getProductType() {
        return productType;
    }
}
