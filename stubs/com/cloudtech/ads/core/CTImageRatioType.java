package com.cloudtech.ads.core;

/** Stand-in for the Cloudtech SDK's image ratios. */
public enum CTImageRatioType {
    RATIO_19_TO_10
}
