package com.applovin.sdk;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
