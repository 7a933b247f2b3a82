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
 * the main thread, up to its count of the ads put in with putAds; b() how many, c() the next one.
 */
public class m {
    private static final Map<String, List<j>> ADS = new HashMap<>();

    private final String placementId;
    private final int count;
    private final List<j> ads = new ArrayList<>();
    private int next;

    /** Replaces the ads that a placement serves (none: it answers "no fill"). */
    public static void putAds(String placementId, j... ads) {
        ADS.put(placementId, new ArrayList<>(Arrays.asList(ads)));
    }

    public m(String placementId, int count) {
        this.placementId = placementId;
        this.count = count;
    }

    public String getPlacementId() { return placementId; }

    public void load(final Runnable done) {
        final List<j> held = ADS.containsKey(placementId) ? new ArrayList<>(ADS.get(placementId)) : new ArrayList<j>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (j ad : held.subList(0, Math.min(count, held.size()))) {
                    ad.loaded = true;
                    ads.add(ad);
                }
                done.run();
            }
        });
    }

    public int b() { return ads.size(); }

    public j c() {
        return ads.isEmpty() ? null : ads.get(next++ % ads.size());
    }
}
