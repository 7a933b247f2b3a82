/*
 * Wraps one private SharedPreferences file, named after the package, with typed getters for
 * switches, ad placement ids and limits, plus three writers. Every read supplies its default
 * inline, so an untouched file yields the defaults listed above. The two counters increment by
 * reading the stored count and saving it plus one through apply.
 */
package com.lib.ch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored switches and ad ids. Each getter answers the stored value, or a default under
 * which its feature runs: SDKs and ads on, style 0, the charging placements, no country limit.
 */
public final class ChargingVersionService {

    /**
     * Opened on each call; Android caches the instance by name, so repeated calls are cheap.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE);
    }

    public static boolean isUseBatSDK(Context context) {
        return prefs(context).getBoolean("use_bat_sdk", true);
    }

    public static boolean isShowYeahSDK(Context context) {
        return prefs(context).getBoolean("show_yeah_sdk", true);
    }

    public static boolean shouldShowAd(Context context, String key) {
        // The key comes from the caller, and any key never stored answers true.
        return prefs(context).getBoolean(key, true);
    }

    public static boolean shouldChargingShowAd(Context context) {
        return prefs(context).getBoolean("charging_show_ad", true);
    }

    public static int getChargingStyle(Context context) {
        return prefs(context).getInt("charging_style", 0);
    }

    /** "0": no unit of its own, the charging placement (getChargingFBPid) is used. */
    public static String getFacebookAdUnit(Context context) {
        return prefs(context).getString("facebook_ad_unit", "0");
    }

    public static String getChargingFBPid(Context context) {
        return prefs(context).getString("charging_fb_pid", "charging_fb");
    }

    public static boolean isFacebookAdCache(Context context) {
        return prefs(context).getBoolean("facebook_ad_cache", true);
    }

    public static boolean isOnlyShowFBAd(Context context) {
        return prefs(context).getBoolean("only_show_fb_ad", false);
    }

    public static String getChargingBatPid(Context context) {
        return prefs(context).getString("charging_bat_pid", "charging_bat");
    }

    public static boolean isChargingAllowKKAd(Context context) {
        return prefs(context).getBoolean("charging_allow_kk_ad", true);
    }

    /** The "_"-separated countries that get the Bat ad only one time in getKKBatAdtimes. */
    public static String getPrefKkBatAdvCountry(Context context) {
        // Empty by default, so no country is listed.
        return prefs(context).getString("kk_bat_adv_country", "");
    }

    public static int getKKBatAdtimes(Context context) {
        return prefs(context).getInt("kk_bat_ad_times", 1);
    }

    public static void setChargingShowCtrl(Context context, boolean show) {
        // apply updates memory at once and writes to disk in the background.
        prefs(context).edit().putBoolean("charging_show_ctrl", show).apply();
    }

    public static void savePopupAdClick(Context context) {
        SharedPreferences p = prefs(context);
        // Stored 4 becomes 5; with nothing stored it starts from 0 and becomes 1.
        p.edit().putInt("popup_ad_clicks", p.getInt("popup_ad_clicks", 0) + 1).apply();
    }

    /** Counts the lock screens that showed an ad from the Facebook ads manager. */
    public static void chargingUseMulti(Context context) {
        SharedPreferences p = prefs(context);
        p.edit().putInt("charging_use_multi", p.getInt("charging_use_multi", 0) + 1).apply();
    }
}
