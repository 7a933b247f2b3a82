package com.batmobi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bat ad SDK: serves, on the main thread, only the ads put in with putAds for a
 * placement; a placement without ads answers "no fill".
 */
public class BatmobiLib {
    private static final Map<String, List<Ad>> ADS = new HashMap<>();
    private static BatAdConfig config = new BatAdConfig();

    /** Replaces the ads that a placement serves (none: it answers "no fill"). */
    public static void putAds(String placementId, Ad... ads) {
        ADS.put(placementId, new ArrayList<>(Arrays.asList(ads)));
    }

    public static void init(Context context, String appKey, BatAdConfig batAdConfig) {
        // The context and app key are ignored; the real SDK uses the key to identify the app.
        config = batAdConfig;
    }

    /**
     * Ads come only from what putAds holds; nothing is fetched from an ad network, unlike the real
     * SDK.
     */
    public static void load(final BatAdBuild build) {
        List<Ad> held = ADS.get(build.placementId);
        final List<Ad> ads = held == null ? new ArrayList<Ad>()
                : new ArrayList<>(held.subList(0, Math.min(held.size(), config.adsNum)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ads.isEmpty()) {
                    build.listener.onAdError(new AdError("no fill"));
                } else {
                    build.listener.onAdLoadFinish(new BatNativeAd(ads, build.listener));
                }
            }
        });
    }
}
