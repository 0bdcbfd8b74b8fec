package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;

import java.util.UUID;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt): one filled ad. */
public class MaxAd {
    private final String mAdUnitId;
    private final String mCreativeId = UUID.randomUUID().toString();

    public MaxAd(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return mAdUnitId;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    /**
     * One fixed value for every ad, not each impression's revenue.
     */
    public double getRevenue() {
        return AppLovinSdk.PAID_REVENUE;
    }
}
