/*
 * ChargingMonitor calls all three methods on each battery update, and setTexts alone on each time
 * tick, passing time then date.
 */
package com.galtanix.monitor;

import com.galtanix.model.ChargingState;

/**
 * Hears the battery level in percent, the time and date texts and the charging state.
 */
public interface ChargingStateListener {
    void setBatteryLevel(int level);

    void setTexts(CharSequence... args);

    void setChargingState(ChargingState chargingState);
}
