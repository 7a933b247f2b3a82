/*
 * Opens the weather screen once, with location allowed and set to 48.85, 2.34. It waits until the
 * Paris forecast is shown, prints the screen's description and chart, and then stops the server
 * that Screen started.
 */
package com.example.charginscreen;

import com.weather.widget.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the weather screen opened from the launcher in Paris, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.Wallpaper.class)
public class StartWeather {
    @Test
    public void start() throws Exception {
        Screen screen = new Screen().allowLocation();
        screen.locate(48.85, 2.34);
        screen.launch().awaitForecast("Paris");
        System.out.println("Weather screen\n" + screen.describe() + "\nchart: " + screen.chart());
        screen.server.stop();
    }
}
