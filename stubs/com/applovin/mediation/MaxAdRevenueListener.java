package com.applovin.mediation;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
