package com.cloudtech.ads.core;

import java.util.List;

/** Stand-in for the Cloudtech SDK's listener of a multi-ad load; subclasses override what they need. */
public class MultiAdsEventListener {
    public void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
    }

    public void onAdviewGotAdFail(CTNative ctn) {
    }

    public void onAdviewClicked(CTNative ctn) {
    }
}
