package com.google.android.gms.ads;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class AdapterResponseInfo {
    AdapterResponseInfo() {
    }

    /**
     * Fixed values here; the SDK reports the serving source.
     */
    public String getAdSourceName() {
        return "AdMob Network";
    }

    public String getAdSourceId() {
        return "5450213213286189855";
    }

    public String getAdSourceInstanceName() {
        return "AdMob (default)";
    }

    public String getAdSourceInstanceId() {
        return "0";
    }
}
