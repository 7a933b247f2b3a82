/*
 * Drives the weather screen end to end under Robolectric. Each test gets a fresh Screen and sets
 * up the SIM country, location and network through Android shadows. It then launches, clicks and
 * awaits what is shown, and checks texts and the number of requests s.server has counted. Anything
 * kept across activities lives in the widget_weather_preference SharedPreferences, which tests
 * edit directly and then relaunch to see the effect. WeatherParser.serviceUrl is static, so a test
 * that points it elsewhere saves it first and puts it back before going on.
 */
package com.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weather.service.WeatherServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The weather screen, used from the launcher against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.Wallpaper.class)
public class WeatherScreenTest {
    private final Screen s;

    public WeatherScreenTest() throws Exception {
        s = new Screen();
    }

    @After
    public void stop() {
        s.server.stop();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests' edits only take effect because this is the same file
        // the screen reads.
        return s.app.getSharedPreferences("widget_weather_preference", 0);
    }

    private void relaunch() throws Exception {
        // Pausing, stopping and destroying before launching again means the next launch sees only
        // what was saved, such as the cache time stamp and the unit.
        s.controller.pause().stop().destroy();
        s.launch();
    }

    private void sim(String country) {
        // The SIM country decides the unit when no unit preference is saved: us gives °F, gb and
        // fr give °C, as the unit test shows.
        shadowOf((TelephonyManager) s.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /** opened in London with a British SIM (°C) */
    private void openLondon() throws Exception {
        sim("gb");
        s.allowLocation().locate(51.5, -0.12);
        s.launch().awaitForecast("London");
    }

    private List<String> results() {
        ListAdapter adapter = ((ListView) s.view(R.id.L)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built with no convert view and no parent and read as TextViews, so this
            // helper works only while each row is a plain TextView.
            rows.add(((TextView) adapter.getView(i, null, null)).getText().toString());
        }
        return rows;
    }

    private void type(String text) throws Exception {
        ((EditText) s.view(R.id.M)).setText(text);
        // setText replaces the whole text; results are read only after R.id.J is no longer shown.
        s.await(5, () -> !s.shown(R.id.J));
    }

    @Test
    public void firstOpenLocatesAndShowsTheForecastThenUsesTheCacheForThreeHours() throws Exception {
        openLondon();
        // A first open costs two requests; the count is checked after each relaunch to tell
        // whether the cache was used.
        assertEquals(2, s.server.requests());
        assertEquals("15°C Cloudy weather_cloud", s.text(R.id.o) + " " + s.text(R.id.q) + " " + s.icon((ImageView) s.view(R.id.k)));
        assertEquals("weather_cloud | weather_rain | weather_rain | weather_cloud | weather_cloud", s.row(R.id.t));
        assertEquals("4:51 am | 9:14 pm | Windy W | 12° | 9000 m | 77%", s.row(R.id.u));
        assertEquals("8 lines, labels 17°C 15°C 14°C 16°C 18°C 10°C 9°C 8°C 10°C 11°C", s.chart());
        assertTrue(s.text(R.id.p).startsWith(" Updated in "));
        assertEquals(5, s.row(R.id.v).split(" \\| ").length);

        // A relaunch while the cache is fresh sends nothing, so the count stays at 2.
        relaunch();
        s.awaitForecast("London");
        assertEquals(2, s.server.requests());

        // Moving the saved time_stamp three hours back makes the next launch send a third request,
        // so an age of three hours (plus the moments until the relaunch) already counts as stale.
        prefs().edit().putLong("time_stamp", System.currentTimeMillis() - 3 * 3600 * 1000).commit();
        relaunch();
        s.await(5, () -> s.server.requests() == 3);
        s.awaitForecast("London");

        s.click(R.id.s);
        s.await(5, () -> s.server.requests() == 4 && s.shown(R.id.w));
    }

    @Test
    public void citySearchListsMatchesShowsNoMatchAndUnreadableAnswersAndOpensTheTappedCity() throws Exception {
        openLondon();
        s.click(R.id.b);
        s.click(R.id.G);
        // A single letter sends no request: the count stays at the two from opening and the list
        // stays empty.
        type("P");
        assertEquals(2, s.server.requests());
        assertTrue(results().isEmpty());
        type("Pa");
        assertEquals("[Paris,FR]", results().toString());
        // A query with no match gives one row whose text starts with the no-match message.
        type("Ma");
        assertEquals(1, results().size());
        assertTrue(results().get(0).startsWith("No city was found."));
        // setText leaves just "b", a single letter like "P" above, yet the IME search action that
        // follows searches it and the list shows both matches.
        type("b");
        ((EditText) s.view(R.id.M)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        s.await(5, () -> !s.shown(R.id.J));
        assertEquals("[Berlin,DE, Beijing,CN]", results().toString());

        // serviceUrl is static, so it is saved here and put back before the next search.
        String service = WeatherParser.serviceUrl;
        WeatherParser.serviceUrl = Screen.serve("Sorry, no weather today");
        type("Lon");
        String error = null;
        try {
            // Parsing the same unreadable text directly gives the error that the single result row
            // must start with.
            WeatherParser.parseCities("Sorry, no weather today");
        } catch (Exception e) {
            error = e.getMessage();
        }
        // the message names the parser's reader, which differs between the two parses
        assertEquals(1, results().size());
        assertTrue(results().get(0).startsWith(error.substring(0, error.indexOf('@'))));

        WeatherParser.serviceUrl = service;
        type("Syd");
        ListView list = (ListView) s.view(R.id.L);
        // The row is built with the ListView as parent, and performClick on it reaches only a
        // listener set on the row itself. After the tap, R.id.y and R.id.x are both hidden.
        list.getAdapter().getView(0, null, list).performClick();
        assertFalse(s.shown(R.id.y) || s.shown(R.id.x));
        s.awaitForecast("Sydney");
    }

    @Test
    public void unitToggleRedrawsOnCloseAndIsKeptOtherwiseTheSimDecides() throws Exception {
        sim("us");
        s.allowLocation().locate(40.7, -74.0);
        s.launch().awaitForecast("New York");
        assertEquals("75°F", s.text(R.id.o));
        s.click(R.id.b);
        // Clicking R.id.N alone does not redraw: the temperature stays 75°F until R.id.C is
        // clicked.
        s.click(R.id.N);
        assertEquals("75°F", s.text(R.id.o));
        s.click(R.id.C);
        // 75°F becomes 23°C, the value toCelsius gives by cutting off 23.9.
        s.await(5, () -> s.text(R.id.o).equals("23°C"));
        assertTrue(s.chart().endsWith("17°C 17°C 15°C 15°C 16°C"));
        assertEquals("5:42 am | 8:21 pm | Breeze SW | 25° | 16000 m | 48%", s.row(R.id.u));

        relaunch();
        s.awaitForecast("New York");
        // After a relaunch the unit is still °C, read back from the saved unit preference.
        assertEquals("23°C", s.text(R.id.o));

        // With the unit key removed the SIM decides: us gives °F, and fr, after a second removal,
        // gives °C.
        prefs().edit().remove("unit").commit();
        relaunch();
        s.awaitForecast("New York");
        assertEquals("75°F", s.text(R.id.o));
        sim("fr");
        prefs().edit().remove("unit").commit();
        relaunch();
        s.awaitForecast("New York");
        assertEquals("23°C", s.text(R.id.o));
    }

    @Test
    public void autoLocateAsksForPermissionsThenLocatesOrTimesOut() throws Exception {
        s.launch().click(R.id.b);
        s.click(R.id.F);
        // Screen.allowLocation has not been called yet, so the click only requests permission,
        // with request code 123.
        assertEquals(123, shadowOf(s.activity).getLastRequestedPermission().requestCode);

        s.allowLocation().locate(-33.9, 151.2);
        s.click(R.id.F);
        s.awaitForecast("Sydney");
        assertFalse(s.shown(R.id.x));

        LocationManager locations = (LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known location of every provider leaves nothing to locate with, so
        // this attempt must time out.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, null);
        }
        s.click(R.id.b);
        s.click(R.id.F);
        assertTrue(s.view(R.id.D).getAnimation() != null);
        // The wait is longer than elsewhere because the toast appears only after the locating
        // attempt gives up.
        s.await(12, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Can not auto get location, please click \"Change location\" to set",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineAndFailedOrSlowLookupsShowTheirViewsAndRecover() throws Exception {
        sim("gb");
        s.allowLocation().locate(51.5, -0.12);
        ConnectivityManager network = (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launch shows R.id.A and not R.id.w.
        shadowOf(network).setActiveNetworkInfo(null);
        s.launch();
        assertTrue(s.shown(R.id.A) && !s.shown(R.id.w));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and the TYPE_WIFI entry are set before the CONNECTIVITY_ACTION
        // broadcast. The screen then loads the forecast without being launched again.
        shadowOf(network).setActiveNetworkInfo(wifi);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        s.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        s.awaitForecast("London");
        assertFalse(s.shown(R.id.A));

        // Clearing preferences drops the cached forecast, so the relaunch has to ask the service.
        prefs().edit().clear().commit();
        String service = WeatherParser.serviceUrl;
        // The socket listens but never calls accept. Connections wait in its backlog of 5 and get
        // no reply, so the lookup stalls until the screen gives up and shows R.id.B.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            WeatherParser.serviceUrl = "http://127.0.0.1:" + silent.getLocalPort();
            relaunch();
            s.await(20, () -> s.shown(R.id.B));
        }
        // Port 0 takes any free port; stopping the server at once leaves an address that refuses
        // connections.
        WeatherServer down = new WeatherServer(0);
        down.stop();
        WeatherParser.serviceUrl = down.address();
        // Each click on R.id.B is made with a different failing serviceUrl, first refused and then
        // unreadable, and each ends on R.id.B again. The restored URL then brings London back.
        s.click(R.id.B);
        s.await(20, () -> s.shown(R.id.B));
        WeatherParser.serviceUrl = Screen.serve("Sorry, no weather today");
        s.click(R.id.B);
        s.await(20, () -> s.shown(R.id.B));
        WeatherParser.serviceUrl = service;
        s.click(R.id.B);
        s.awaitForecast("London");

        // a failed forecast request shows the error view too, and is not sent again
        WeatherParser.serviceUrl = down.address();
        s.click(R.id.s);
        s.await(20, () -> s.shown(R.id.B));
    }

    @Test
    public void backClosesSearchThenPanelThenScreenAndListenersHearNull() throws Exception {
        openLondon();
        final List<Object> heard = new ArrayList<>();
        WidgetWeatherActivity.WeatherListener listener = heard::add;
        // The listener is added statically after the forecast was shown. By the end it has heard
        // exactly one call, with null.
        WidgetWeatherActivity.addListener(listener);
        s.click(R.id.b);
        s.click(R.id.G);
        back();
        assertTrue(!s.shown(R.id.y) && s.shown(R.id.x));
        back();
        assertFalse(s.shown(R.id.x) || s.activity.isFinishing());
        back();
        assertTrue(s.activity.isFinishing());
        // The check of what the listener heard comes only after the activity is destroyed.
        s.controller.pause().stop().destroy();
        assertEquals("[null]", heard.toString());
    }

    private void back() {
        // A back press is sent as a down and then an up event, the full pair a real key press
        // gives.
        s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
