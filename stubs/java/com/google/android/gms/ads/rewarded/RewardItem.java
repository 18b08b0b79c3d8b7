// Stand-in for Google Mobile Ads (not served): ads never load, so no reward is ever earned.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
