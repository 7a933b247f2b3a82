/*
 * Timer callback for the city panel's location lookup; when it fires it only posts message 1 to
 * the panel's main-looper timeoutHandler, which ends the lookup UI.
 */
package com.weather.widget;

import java.util.TimerTask;

/**
 * tasks executed by the timer
 *
 **/
final class CityPanelTimerTask extends TimerTask {

    CityPanelTimerTask(WidgetWeatherActivity.CityPanel cityPanel) {
        this.cityPanel = cityPanel;
    }

    final WidgetWeatherActivity.CityPanel cityPanel;


    @Override
    public final void run() {
        cityPanel.timeoutHandler.sendEmptyMessage(1);

    }
}
