/*
 * Singleton holding one list of CloudTech native ads per placement: speed, continuous and recent.
 * init stores the placement ids and calls loadAds. Three listener classes write the returned ads,
 * cursors and load times back into the package-private fields. Readers take speed ads one at a
 * time through nextSpeedAd and recent ads as a whole list. Both readers return null while
 * ChargingVersionService.isShowYeahSDK is false.
 */
package com.galtanix.model;

import android.content.Context;
import android.text.TextUtils;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTImageRatioType;
import com.cloudtech.ads.core.CTService;
import com.cloudtech.ads.core.MultiAdsEventListener;
import com.crash.report.ErrorReporter;
import com.lib.ch.ChargingVersionService;

import java.util.ArrayList;

public class YeahAdManager {

    private static YeahAdManager instance;
    private String speedPlacementId;
    private String continuousPlacementId;
    private String recentPlacementId;

    Context context;

    long lastSpeedLoad;
    long lastContinuousLoad;
    long lastRecentLoad;

    ArrayList<CTAdvanceNative> speedAds = new ArrayList<>();
    ArrayList<CTAdvanceNative> continuousAds = new ArrayList<>();
    ArrayList<CTAdvanceNative> recentAds = new ArrayList<>();

    int speedCursor;
    int continuousCursor;

    MultiAdsEventListener clickListener;
    MultiAdsEventListener recentClickListener;

    /**
     * When true, PrimaryAdsListener also records speed ad clicks through savePopupAdClick.
     */
    boolean popupEnabled = false;

    private YeahAdManager(Context context) {
        this.context = context;
    }

    public static YeahAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new YeahAdManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Exceptions thrown while starting requests go to ErrorReporter instead of the caller.
     */
    public final void init(String speedPlacementId, String continuousPlacementId, String recentPlacementId) {
        this.speedPlacementId = speedPlacementId;
        this.continuousPlacementId = continuousPlacementId;
        this.recentPlacementId = recentPlacementId;

        try {
            loadAds();
        } catch (Exception e) {
            ErrorReporter.report(context, e);
        }
    }

    /**
     * A placement is requested when its id is non-empty and either its last successful load is
     * over 30 minutes (1,800,000 ms) old or its list is empty. Timestamps start at 0, so the first
     * call requests every configured placement. Failures leave the timestamp unchanged, so an
     * empty list is retried on every call. Speed and continuous requests ask for 2 ads, recent for
     * 4.
     */
    final void loadAds() {
        if (ChargingVersionService.isShowYeahSDK(context)) {
            long now = System.currentTimeMillis();
            if (!TextUtils.isEmpty(speedPlacementId) && (now - lastSpeedLoad > 30 * 60 * 1000 || speedAds.size() <= 0)) {
                CTService.getMultiNativeAds(2, speedPlacementId, context, CTImageRatioType.RATIO_19_TO_10, new PrimaryAdsListener(this));
            }

            if (!TextUtils.isEmpty(continuousPlacementId) && (now - lastContinuousLoad > 30 * 60 * 1000 || continuousAds.size() <= 0)) {
                CTService.getMultiNativeAds(2, continuousPlacementId, context, CTImageRatioType.RATIO_19_TO_10, new SecondaryAdsListener(this));
            }

            if (!TextUtils.isEmpty(recentPlacementId) && (now - lastRecentLoad > 30 * 60 * 1000 || recentAds.size() <= 0)) {
                CTService.getMultiNativeAds(4, recentPlacementId, context, CTImageRatioType.RATIO_19_TO_10, new RecentAdsListener(this));
            }
        }
    }

    public final boolean hasSpeedAds() {
        return speedAds.size() > 0;
    }

    /**
     * Round-robin over speedAds. With two ads and speedCursor 0, calls return ad 0, then ad 1,
     * then wrap back to ad 0. An empty list gives null.
     */
    public final CTAdvanceNative nextSpeedAd() {
        if (!ChargingVersionService.isShowYeahSDK(context)) {
            return null;
        }
        CTAdvanceNative ad = null;
        if (speedCursor >= speedAds.size()) {
            speedCursor = 0;
        }

        if (speedCursor < speedAds.size()) {
            ad = speedAds.get(speedCursor);
            speedCursor++;
        }
        return ad;
    }

    public final void setClickListener(MultiAdsEventListener clickListener) {
        this.clickListener = clickListener;
    }

    public final void setRecentClickListener(MultiAdsEventListener recentClickListener) {
        this.recentClickListener = recentClickListener;
    }

    /**
     * Returns the manager's own list, which RecentAdsListener clears and refills in place.
     */
    public final ArrayList<CTAdvanceNative> getRecentAds() {
        if (!ChargingVersionService.isShowYeahSDK(context)) {
            return null;
        }
        return recentAds;
    }
}
