package com.batmobi;

/** Stand-in for the Bat ad SDK's listener of one load. */
public interface IAdListener {
    void onAdShowed();

    void onAdLoadFinish(Object adObj);

    void onAdError(AdError error);

    void onAdClosed();

    void onAdClicked();
}
