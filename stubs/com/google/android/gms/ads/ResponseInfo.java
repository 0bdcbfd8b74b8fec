package com.google.android.gms.ads;

import java.util.UUID;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class ResponseInfo {
    private final String mResponseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo mAdapterResponseInfo = new AdapterResponseInfo();

    ResponseInfo() {
    }

    public String getResponseId() {
        return mResponseId;
    }

    /**
     * Fixed here; the SDK names the adapter class that loaded the ad.
     */
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return mAdapterResponseInfo;
    }

    @Override
    public String toString() {
        return "{responseId: " + mResponseId + "}";
    }
}
