/*
 * Handles the recent placement request from YeahAdManager.loadAds. On success it clears and
 * refills recentAds in place, so a list already returned by getRecentAds sees the new ads, and it
 * stamps lastRecentLoad; there is no cursor to reset. Failures are logged. A click is logged as
 * "recent", reported to AdPreloader and passed to recentClickListener when one is set.
 */
package com.galtanix.model;

import com.galtanix.ads.AdPreloader;
import com.galtanix.util.AnalyticsHelper;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.MultiAdsEventListener;

import java.util.List;

final class RecentAdsListener extends MultiAdsEventListener {
    final YeahAdManager manager;

    RecentAdsListener(YeahAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
        super.onMultiNativeAdsSuccessful(ads);
        manager.recentAds.clear();
        if (ads != null) {
            manager.recentAds.addAll(ads);
        }
        manager.lastRecentLoad = System.currentTimeMillis();
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_request_para", "succ");
    }

    @Override
    public final void onAdviewGotAdFail(CTNative ctn) {
        super.onAdviewGotAdFail(ctn);
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_request_para", "fail");
    }

    @Override
    public final void onAdviewClicked(CTNative ctn) {
        super.onAdviewClicked(ctn);
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_click_para", "recent");
        AdPreloader.getInstance(manager.context).onAdClicked();
        if (manager.recentClickListener != null) {
            manager.recentClickListener.onAdviewClicked(ctn);
        }
    }
}
