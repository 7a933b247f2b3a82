/*
 * Holds at most one finished NativeAdsManager and one in-flight load for a static ad unit shared
 * by all callers. preload starts a load unless one for the same unit is running. The load callback
 * clears the in-flight slot if it is still its own, keeps the result only if it has ads, and
 * always broadcasts. getCachedAdContainer hands out the stored result only while its placement
 * matches the current unit.
 */
package com.lib.facebookad;

import android.content.Context;
import android.content.Intent;

import com.facebook.ads.NativeAdsManager;
import com.lib.ch.ChargingVersionService;

/**
 * Keeps the loaded Facebook ads manager of the current ad unit. When a load finishes it sends
 * "<package>.UPDATE_FACEBOOK_AD.ACTION" to the app.
 */
public class FacebookAdManager {
    private static final int ADS_PER_LOAD = 5;
    /**
     * Static, so setAdUnit changes the unit for every caller at once. It is empty until set, and
     * AdPreloader fills it when empty.
     */
    private static String adUnit = "";
    private static FacebookAdManager instance;

    private final Context context;
    private NativeAdsManager loaded;
    private NativeAdsManager loading;

    private FacebookAdManager(Context context) {
        this.context = context;
    }

    public static FacebookAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new FacebookAdManager(context.getApplicationContext());
        }
        return instance;
    }

    public static String getAdUnit() {
        return adUnit;
    }

    public static void setAdUnit(String unit) {
        adUnit = unit;
    }

    /** The loaded manager of the current unit, or null. */
    public NativeAdsManager getCachedAdContainer() {
        // A unit change hides the old result without discarding it: callers get null until a load
        // of the new unit returns ads.
        return loaded != null && loaded.getPlacementId().equals(adUnit) ? loaded : null;
    }

    /**
     * Like getCachedAdContainer; without one, or when the app keeps no Facebook ad cache, it
     * starts a load, whose broadcast fills a view that waits for it.
     */
    public NativeAdsManager getAdContainer() {
        NativeAdsManager cached = getCachedAdContainer();
        if (cached == null || !ChargingVersionService.isFacebookAdCache(context)) {
            preload();
        }
        return cached;
    }

    /** Loads the unit's ads, unless a load of that unit is under way. */
    public void preload() {
        // A running load of another unit does not block. The new load replaces it in loading, and
        // the old load's callback then leaves loading untouched.
        if (loading != null && loading.getPlacementId().equals(adUnit)) {
            return;
        }
        final NativeAdsManager next = new NativeAdsManager(adUnit, ADS_PER_LOAD);
        loading = next;
        next.load(new Runnable() {
            @Override
            public void run() {
                if (loading == next) loading = null;
                // An empty load keeps the previous result, so a load that returns no ads does not
                // clear the stored ones.
                if (next.getUniqueNativeAdCount() > 0) loaded = next;
                // setPackage keeps the broadcast inside the app. It is sent even when no ads came
                // back.
                context.sendBroadcast(new Intent(context.getPackageName() + ".UPDATE_FACEBOOK_AD.ACTION")
                        .setPackage(context.getPackageName()));
            }
        });
    }
}
