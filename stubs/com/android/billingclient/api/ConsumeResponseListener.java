package com.android.billingclient.api;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
