package com.singular.sdk;

/** Stand-in for the Singular SDK (its service can't be had): one ad revenue record. */
public class SingularAdData {
    public final String adPlatform;
    public final String currency;
    public final double revenue;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }
}
