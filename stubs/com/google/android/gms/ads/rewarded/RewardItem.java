package com.google.android.gms.ads.rewarded;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public class RewardItem {
    RewardItem() {
    }

    public int getAmount() {
        // Fixed here; the SDK gives the ad unit's reward.
        return 1;
    }

    public String getType() {
        return "reward";
    }
}
