/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into a percent level, a ChargingState and fresh time and
 * date texts, and pushes all three to every listener in that order. One process-wide instance owns
 * a receiver, registered on the application context between startMonitoring and stopMonitoring.
 * refreshTexts is the second entry point, driven by time ticks, and sends only texts. Listeners
 * sit in a weak set, so none has to be removed.
 */
package com.galtanix.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.galtanix.model.ChargingState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows ACTION_BATTERY_CHANGED and hands every listener the level, the time and date and the
 * state. Listeners are held weakly, so a closed lock screen drops out by itself.
 */
public final class ChargingMonitor {
    private static ChargingMonitor instance;

    /**
     * Both loops iterate over an ArrayList copy, so a listener added or collected during a
     * callback cannot disturb the iteration.
     */
    private final Set<ChargingStateListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<ChargingStateListener, Boolean>());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(context, intent);
        }
    };

    public static synchronized ChargingMonitor getInstance() {
        if (instance == null) {
            instance = new ChargingMonitor();
        }
        return instance;
    }

    public final void addListener(ChargingStateListener listener) {
        listeners.add(listener);
    }

    /**
     * The receiver is registered after the caller's layout pass, so the battery's sticky intent,
     * which a new receiver is handed, finds the caller's views bound.
     */
    public final void startMonitoring(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.getApplicationContext().registerReceiver(receiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        });
    }

    public final void stopMonitoring(Context context) {
        try {
            // The IllegalArgumentException for a receiver that is not registered is swallowed, so
            // stopMonitoring may be called more than once.
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /** Hands the listeners the current time and date (on each time tick). */
    public final void refreshTexts(Context context) {
        CharSequence[] texts = texts(context);
        for (ChargingStateListener listener : new ArrayList<>(listeners)) {
            listener.setTexts(texts);
        }
    }

    private void update(Context context, Intent intent) {
        // A missing scale falls back to 100 and a non-positive one is treated as 100, so the
        // division never divides by zero. Example: level 45 on scale 50 gives 45 * 100 / 50 = 90.
        // Integer division truncates, so 199 of 200 gives 99.
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        ChargingState state;
        // Order decides: unplugged always wins, then the system's full status, then the computed
        // level. Plugged at 85 and not full gives CONTINUOUS; at 100 without full status it gives
        // TRICKLE.
        if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
            state = ChargingState.STOP;
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            state = ChargingState.FULL;
        } else if (level >= 100) {
            state = ChargingState.TRICKLE;
        } else if (level >= 80) {
            state = ChargingState.CONTINUOUS;
        } else {
            state = ChargingState.SPEED;
        }
        CharSequence[] texts = texts(context);
        for (ChargingStateListener listener : new ArrayList<>(listeners)) {
            listener.setBatteryLevel(level);
            listener.setTexts(texts);
            listener.setChargingState(state);
        }
    }

    private static CharSequence[] texts(Context context) {
        long now = System.currentTimeMillis();
        // The 12-hour pattern has no AM/PM marker.
        String time = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm";
        // The skeleton asks for weekday, full month name and day; the locale picks their order and
        // separators.
        String date = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd");
        return new CharSequence[]{DateFormat.format(time, now), DateFormat.format(date, now)};
    }
}
