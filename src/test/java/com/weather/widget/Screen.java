/*
 * Test helper that starts a local WeatherServer, sets up the device's location permissions and
 * position, launches the app's launcher activity and reads the screen back as text. The
 * constructor points WeatherParser at the server, so it must run before launch. The view readers
 * use the launched activity, so they need launch first. Work on the main looper runs only when it
 * is idled, which await and click do. describe, row, icon and chart turn views into plain strings
 * that tests can compare.
 */
package com.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weather.service.WeatherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** Test helper: the weather stand-in service, the device's settings and the launched screen. */
public final class Screen {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server is started in the constructor and is not stopped by this class.
     */
    public final WeatherServer server;
    /**
     * Both stay null until launch.
     */
    public ActivityController<? extends Activity> controller;
    public Activity activity;

    /** starts the stand-in service and points the app at it */
    public Screen() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new WeatherServer(0);
        WeatherParser.serviceUrl = server.address();
    }

    /** a server that answers every query with the body; returns its address */
    public static String serve(String body) throws Exception {
        // Listens on loopback with a port the system chooses. The server is never stopped, and
        // each request gets the same fixed 200 response.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent is the UTF-8 byte count, which differs from the character count once
            // the body has non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Screen allowLocation() {
        // Grants both fine and coarse location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** the device finds itself at these coordinates */
    public void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** opens the app as its launcher does */
    @SuppressWarnings("unchecked")
    public Screen launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is loaded from the launch intent's component name. setup() then takes
        // it through create, start and resume.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        return this;
    }

    /** runs the main looper until the condition holds, failing after the given seconds */
    public void await(double seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, and fractions are allowed: 0.5 gives 500 ms.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            // Idling before each check lets posted UI updates run first. The deadline is tested
            // only after a failed check, so one last check always happens, and the sleep lets
            // background loads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** waits until the screen shows the forecast of the named place */
    public void awaitForecast(String place) throws Exception {
        // The forecast counts as shown when R.id.n holds the place name, R.id.w is visible and
        // R.id.p is not empty.
        await(10, () -> place.equals(text(R.id.n)) && shown(R.id.w) && text(R.id.p).length() > 0);
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    public void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the texts (or icon names) of a group's children, joined by " | " */
    public String row(int id) {
        StringBuilder row = new StringBuilder();
        ViewGroup group = (ViewGroup) view(id);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Children must be TextViews or ImageViews, because anything else fails the ImageView
            // cast.
            row.append(i > 0 ? " | " : "").append(child instanceof TextView ? ((TextView) child).getText()
                    : icon((ImageView) child));
        }
        return row.toString();
    }

    public String icon(ImageView view) {
        // Names the resource the drawable was created from, so an icon can be compared by its
        // entry name.
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        return app.getResources().getResourceEntryName(id);
    }

    /** what the chart draws: its line segments and labels */
    public String chart() {
        // Draws the chart into a 400x200 bitmap and reads the shadow canvas's history. The result
        // is the number of lines drawn plus the drawn texts in order, joined by spaces.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view(R.id.j).draw(canvas);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            labels.append(i > 0 ? " " : "").append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return shadowOf(canvas).getLinePaintHistoryCount() + " lines, labels " + labels;
    }

    /** what the screen shows, one line per part */
    public String describe() {
        // The lines are: the place, the two texts with the icon name from R.id.k, the three rows
        // v, t and u, and finally R.id.p.
        return text(R.id.n) + "\n" + text(R.id.o) + " " + text(R.id.q) + " " + icon((ImageView) view(R.id.k))
                + "\n" + row(R.id.v) + "\n" + row(R.id.t) + "\n" + row(R.id.u) + "\n" + text(R.id.p);
    }

    /** the device's wallpaper, used as @Config shadow: Robolectric's own needs a class SDK 35 lacks */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        @Implementation
        protected Drawable getDrawable() {
            // Always returns a 64x128 bitmap filled with one solid color.
            Bitmap bitmap = Bitmap.createBitmap(64, 128, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 90, 160));
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }
}
