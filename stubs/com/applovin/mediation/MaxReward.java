package com.applovin.mediation;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public class MaxReward {
    public MaxReward() {
    }
}
