// Stand-in for Google Mobile Ads (not served): a rewarded ad fills only when a test asks; it grants one reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
