/*
 * Keeps the lock-screen switch in a private preference file named after the package plus
 * ".lockScreen", off by default. Saving writes synchronously with commit and then always calls
 * ChargingVersionService.setChargingShowCtrl with false.
 */
package com.galtanix.model;

import android.content.Context;

import com.lib.ch.ChargingVersionService;

public final class LockScreenPrefs {
    public static boolean isLockScreenEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".lockScreen", Context.MODE_PRIVATE).getBoolean("is_enable_lock_screen", false);
    }

    public static void setLockScreenEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(context.getPackageName() + ".lockScreen", Context.MODE_PRIVATE).edit().putBoolean("is_enable_lock_screen", enabled).commit();
        ChargingVersionService.setChargingShowCtrl(context, false);
    }
}
