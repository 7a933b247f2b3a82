/*
 * Handles the continuous placement request from YeahAdManager.loadAds. On success it replaces
 * continuousAds with the new batch (or empties it when the list is null), resets continuousCursor
 * to 0 and stamps lastContinuousLoad for the 30-minute check. Clicks are logged under the same
 * "boost" value as speed clicks and reported to AdPreloader, with no listener forwarding. Failures
 * are logged.
 */
package com.galtanix.model;

import com.galtanix.ads.AdPreloader;
import com.galtanix.util.AnalyticsHelper;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.MultiAdsEventListener;

import java.util.List;

final class SecondaryAdsListener extends MultiAdsEventListener {

    final YeahAdManager manager;

    SecondaryAdsListener(YeahAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
        super.onMultiNativeAdsSuccessful(ads);
        manager.continuousAds.clear();
        if (ads != null) {
            manager.continuousAds.addAll(ads);
        }
        manager.continuousCursor = 0;
        manager.lastContinuousLoad = System.currentTimeMillis();
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_request_para", "succ");
    }

    @Override
    public final void onAdviewClicked(CTNative ctn) {
        super.onAdviewClicked(ctn);
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_click_para", "boost");

        AdPreloader.getInstance(manager.context).onAdClicked();
    }

    @Override
    public final void onAdviewGotAdFail(CTNative ctn) {
        super.onAdviewGotAdFail(ctn);
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_request_para", "fail");
    }

}
