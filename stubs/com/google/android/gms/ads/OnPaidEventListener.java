package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
