package com.cloudtech.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Cloudtech SDK: serves, on the main thread, only the ads put in with putAds for a
 * slot; a slot without ads answers "no fill".
 */
public class CTService {
    private static final Map<String, List<CTAdvanceNative>> ADS = new HashMap<>();

    /** Replaces the ads that a slot serves (none: it answers "no fill"). */
    public static void putAds(String slotId, CTAdvanceNative... ads) {
        ADS.put(slotId, new ArrayList<>(Arrays.asList(ads)));
    }

    /**
     * Ads come only from what putAds holds, unlike the real SDK, which fetches them from its ad
     * network; the ratio argument is ignored.
     */
    public static void getMultiNativeAds(int count, String slotId, final Context context, CTImageRatioType ratio,
                                         final MultiAdsEventListener listener) {
        List<CTAdvanceNative> held = ADS.get(slotId);
        final List<CTAdvanceNative> ads = held == null ? new ArrayList<CTAdvanceNative>()
                : new ArrayList<>(held.subList(0, Math.min(count, held.size())));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ads.isEmpty()) {
                    listener.onAdviewGotAdFail(new CTNative(context));
                    return;
                }
                for (CTAdvanceNative ad : ads) ad.listener = listener;
                listener.onMultiNativeAdsSuccessful(ads);
            }
        });
    }
}
