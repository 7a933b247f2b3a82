package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's manager of several native ads of one placement: load() takes, on
 * the main thread, up to its count of the ads put in with putAds.
 */
public class NativeAdsManager {
    private static final Map<String, List<NativeAd>> ADS = new HashMap<>();

    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;

    /** Replaces the ads that a placement serves (none: it answers "no fill"). */
    public static void putAds(String placementId, NativeAd... ads) {
        ADS.put(placementId, new ArrayList<>(Arrays.asList(ads)));
    }

    public NativeAdsManager(String placementId, int count) {
        this.placementId = placementId;
        this.count = count;
    }

    public String getPlacementId() { return placementId; }

    /**
     * Ads come only from putAds, never from Facebook's network. done also runs when nothing was
     * served, where the SDK reports an error to its listener instead.
     */
    public void load(final Runnable done) {
        final List<NativeAd> held = ADS.containsKey(placementId) ? new ArrayList<>(ADS.get(placementId)) : new ArrayList<NativeAd>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (NativeAd ad : held.subList(0, Math.min(count, held.size()))) {
                    ad.loaded = true;
                    ads.add(ad);
                }
                done.run();
            }
        });
    }

    public int getUniqueNativeAdCount() { return ads.size(); }

    public NativeAd nextNativeAd() {
        return ads.isEmpty() ? null : ads.get(next++ % ads.size());
    }
}
