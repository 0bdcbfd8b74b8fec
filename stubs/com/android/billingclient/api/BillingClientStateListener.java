package com.android.billingclient.api;

/** Plain stand-in for Google Play Billing (a billing service, not rebuilt); see PlayStore. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    /**
     * This stub never calls this, though Play Billing does when its service drops.
     */
    void onBillingServiceDisconnected();
}
