/*
 * Refreshes the ad stock as a lazily made singleton that holds the application context, so no
 * activity is kept alive. refresh is the single path: it stops when the stored ad switch is on,
 * picks a Facebook ad unit if none is set, then starts a Facebook preload and an offer preload.
 * Both click callbacks only call it.
 */
package com.galtanix.ads;

import android.content.Context;
import android.text.TextUtils;

import com.galtanix.model.MobiOfferService;
import com.lib.ch.ChargingVersionService;
import com.lib.facebookad.FacebookAdManager;

/**
 * Preloads the lock screen's ads: the Facebook ads and the offers. A shown ad that was clicked or
 * dismissed is used up, so the next ones are loaded. cycleIndex is the lock screen's place in its
 * ad cycle.
 */
public class AdPreloader {
    public static int cycleIndex = 0;

    private static AdPreloader instance;
    private final Context context;

    private AdPreloader(Context context) {
        this.context = context;
    }

    public static AdPreloader getInstance(Context context) {
        if (instance == null) {
            instance = new AdPreloader(context.getApplicationContext());
        }
        return instance;
    }

    /** The app's ad switch: ads are on until "ad_disabled" is set. */
    public static boolean isAdDisabled(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".ads", Context.MODE_PRIVATE).getBoolean("ad_disabled", false);
    }

    public final void refresh() {
        if (isAdDisabled(context)) {
            return;
        }
        // With no unit set yet, the one that the lock screen will ask for, by its own rule.
        if (TextUtils.isEmpty(FacebookAdManager.getAdUnit())) {
            String unit = ChargingVersionService.getFacebookAdUnit(context);
            // A stored unit of "0" selects the charging placement: with untouched preferences
            // getFacebookAdUnit answers "0", so the unit becomes getChargingFBPid's default
            // "charging_fb".
            FacebookAdManager.setAdUnit(TextUtils.equals(unit, "0") ? ChargingVersionService.getChargingFBPid(context) : unit);
        }
        // Both calls return at once: the Facebook load is skipped while one of the same unit runs,
        // and the offer load is queued on MobiOfferService's single worker thread.
        FacebookAdManager.getInstance(context).preload();
        MobiOfferService.preloadOffers(context);
    }

    public final void onAdClicked() {
        refresh();
    }

    public final void onAdInteraction() {
        refresh();
    }
}
