/*
 * Handles the speed placement request started by YeahAdManager.loadAds. On success it replaces
 * speedAds with the new batch (or empties it when the list is null) and rewinds speedCursor, so
 * nextSpeedAd starts from the first new ad. It also stamps lastSpeedLoad for loadAds' 30-minute
 * check. Failures and clicks are logged. A click also records a popup click when popupEnabled is
 * set, then goes to clickListener if one is set.
 */
package com.galtanix.model;

import com.galtanix.util.AnalyticsHelper;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.MultiAdsEventListener;
import com.lib.ch.ChargingVersionService;

import java.util.List;

final class PrimaryAdsListener extends MultiAdsEventListener {

    final YeahAdManager manager;

    PrimaryAdsListener(YeahAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
        super.onMultiNativeAdsSuccessful(ads);
        manager.speedAds.clear();
        if (ads != null) {
            manager.speedAds.addAll(ads);
        }
        manager.speedCursor = 0;
        manager.lastSpeedLoad = System.currentTimeMillis();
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
        AnalyticsHelper.logEvent(manager.context, "ad_yeah_sdk_click_para", "boost");
        if (manager.popupEnabled) {
            ChargingVersionService.savePopupAdClick(manager.context);
        }
        if (manager.clickListener != null) {
            manager.clickListener.onAdviewClicked(ctn);
        }
    }

}
