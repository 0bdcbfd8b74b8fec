package com.applovin.mediation;

/** Plain stand-in for AppLovin MAX (an ad service, not rebuilt). */
public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");

    private MaxAdFormat(String label) {
    }
}
