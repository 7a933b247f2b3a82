/*
 * Checks the rules behind the weather screen first, then two of its failure paths under
 * Robolectric. The parser cases set the static WeatherParser.serviceUrl first, because buildQuery
 * starts every URL with it. The screen cases build a Screen, launch it, click and await a
 * condition. This class has no @After, so each screen case stops s.server itself.
 */
package com.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.weather.service.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

/** The rules and error paths under the weather screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.Wallpaper.class)
public class WeatherRulesTest {

    @Test
    public void queriesUseTheServiceSettingAndParsingRejectsOtherShapes() throws Exception {
        WeatherParser.serviceUrl = "http://localhost:1";
        BDLocation here = new BDLocation();
        here.setLatitude(1.5);
        here.setLongitude(-2);
        // The longitude -2 comes back as -2.0, the way Java prints a double.
        assertEquals("http://localhost:1/places?lat=1.5&lon=-2.0", WeatherParser.buildQuery(here));
        // City names are percent-encoded as UTF-8, with the space as %20 rather than a +.
        assertEquals("http://localhost:1/places?q=S%C3%A3o%20Paulo", WeatherParser.buildQuery("São Paulo"));
        // Each answer must throw XmlPullParserException, and fail(answer) names the one that got
        // through.
        for (String answer : new String[]{"<forecast/>", "<places><day/></places>", "Not XML"}) {
            try {
                WeatherParser.parseWeatherList(answer);
                fail(answer);
            } catch (XmlPullParserException expected) {
            }
        }
        try {
            WeatherParser.parseForecast("<forecast><tide/></forecast>");
            fail();
        } catch (XmlPullParserException expected) {
        }
        try {
            // An empty places element gives IndexOutOfBoundsException, not a parse error.
            WeatherParser.parseWeather("<places/>");
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void celsiusIsTruncatedTowardZero() {
        // (75−32)×5/9 is 23.9 and (0−32)×5/9 is −17.8, so 23 and −17 (not −18) show the fraction
        // is cut off toward zero rather than rounded or floored.
        assertEquals("23", WidgetWeatherActivity.toCelsius("75"));
        assertEquals("-17", WidgetWeatherActivity.toCelsius("0"));
        assertEquals("0", WidgetWeatherActivity.toCelsius("32"));
    }

    @Test
    public void withoutLocationTheScreenAsksForACityAndThePanelSaysSo() throws Exception {
        Screen s = new Screen().allowLocation();
        LocationManager locations = (LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        s.launch().await(5, () -> s.shown(R.id.T) && !s.shown(R.id.R));
        s.click(R.id.b);
        s.click(R.id.F);
        assertEquals("Auto get location failed, please add city manually\n", ShadowToast.getTextOfLatestToast());
        s.server.stop();
    }

    @Test
    public void aFailedSearchToastsItsError() throws Exception {
        Screen s = new Screen();
        // Stopping the server before launch makes the search hit a closed port, and that refusal
        // becomes the toast's text.
        s.server.stop();
        s.launch().click(R.id.b);
        s.click(R.id.G);
        ((EditText) s.view(R.id.M)).setText("Paris");
        s.await(5, () -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }
}
