/*
 * Forwards every Batmobi callback to the wrapped listener, which must be non-null, and adds
 * drawer-specific work. A loaded BatNativeAd is stored in the manager's drawerAd before
 * forwarding, so later getDrawerAd(false) calls return it. refresh carries getDrawerAd's force
 * flag, and only forced loads log their outcome to analytics as "succ" or "fail" under one event
 * name.
 */
package com.galtanix.model;

import com.batmobi.AdError;
import com.batmobi.BatNativeAd;
import com.batmobi.IAdListener;
import com.galtanix.util.AnalyticsHelper;

final class NativeAdLoadListener implements IAdListener {

    final BatAdManager manager;
    final IAdListener listener;
    final boolean refresh;

    NativeAdLoadListener(BatAdManager manager, IAdListener listener, boolean refresh) {
        this.manager = manager;
        this.listener = listener;
        this.refresh = refresh;
    }

    @Override
    public final void onAdShowed() {
        listener.onAdShowed();
    }

    @Override
    public final void onAdLoadFinish(Object adObj) {
        if (adObj instanceof BatNativeAd) {
            manager.drawerAd = (BatNativeAd) adObj;
        }
        listener.onAdLoadFinish(adObj);
        if (refresh) {
            AnalyticsHelper.logEvent(manager.appContext, "ad_bat_sdk_request_para", "succ");
        }
    }

    @Override
    public final void onAdError(AdError error) {
        listener.onAdError(error);

        if (refresh) {
            AnalyticsHelper.logEvent(manager.appContext, "ad_bat_sdk_request_para", "fail");
        }
    }

    @Override
    public final void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public final void onAdClicked() {
        listener.onAdClicked();
    }

}
