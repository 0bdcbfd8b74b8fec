package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Plain stand-in for Google Mobile Ads (an ad service, not rebuilt). */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
