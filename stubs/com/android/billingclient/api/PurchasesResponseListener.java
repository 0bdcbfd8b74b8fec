package com.android.billingclient.api;

import java.util.List;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
