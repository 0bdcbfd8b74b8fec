package com.android.billingclient.api;

import java.util.List;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
