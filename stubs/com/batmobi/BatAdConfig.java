package com.batmobi;

/** Stand-in for the Bat ad SDK's settings: how many ads one load answers at most. */
public class BatAdConfig {
    int adsNum = Integer.MAX_VALUE;

    public void setAdsNum(int adsNum) { this.adsNum = adsNum; }
}
