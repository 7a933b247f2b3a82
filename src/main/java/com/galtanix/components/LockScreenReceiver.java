/*
 * One BroadcastReceiver with two roles. On power connection, with the lock screen setting on, it
 * warms up the ads and starts LockScreenActivity. On a time tick it pushes fresh time and date
 * texts to ChargingMonitor's listeners. The static registered field keeps the single run-time
 * instance, so register can drop it before installing the next.
 */
package com.galtanix.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtanix.ads.AdPreloader;
import com.galtanix.model.LockScreenPrefs;
import com.galtanix.monitor.ChargingMonitor;

/**
 * Declared in the manifest for ACTION_POWER_CONNECTED: opens the lock screen when it is enabled.
 * Registered at run time (register) for ACTION_TIME_TICK: refreshes the lock screen's time and date.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    private static LockScreenReceiver registered;

    /** Registers one receiver at a time on the application; a new call replaces the last. */
    public static void register(Context context, String action) {
        Context app = context.getApplicationContext();
        if (registered != null) {
            try {
                // A receiver that is no longer registered throws IllegalArgumentException here; it
                // is swallowed, so a repeated register never fails on the old one.
                app.unregisterReceiver(registered);
            } catch (IllegalArgumentException e) {
            }
        }
        registered = new LockScreenReceiver();
        app.registerReceiver(registered, new IntentFilter(action));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            if (LockScreenPrefs.isLockScreenEnabled(context)) {
                // Ads are refreshed first, so their loads are under way while the screen opens.
                // NEW_TASK is required because a receiver's context is not an activity.
                AdPreloader.getInstance(context).refresh();
                context.startActivity(new Intent(context, LockScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (Intent.ACTION_TIME_TICK.equals(action)) {
            ChargingMonitor.getInstance().refreshTexts(context);
        }
    }
}
