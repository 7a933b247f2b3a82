/*
 * Shows the weather screen: it restores the last location and forecast from shared preferences,
 * decides whether to reuse them or fetch again, and renders a parsed forecast into the
 * temperature, icon, day, chart and detail views. Fresh data arrives through WeatherTask requests
 * keyed by request code (101 location lookup, 102 forecast, 104 city search) in onTaskResult, then
 * goes through ForecastTask or the main-thread handler (105 render, 404 error view). Both render
 * paths read the shared unit, prefs, prefsEditor and currentWeather fields, which refreshWeather
 * sets up, so it must run before anything renders. The inner CityPanel handles city search,
 * auto-locate with a ten-second timer and the Celsius check box, and hands its choice back through
 * currentWeather and fetchWeather.
 */
package com.weather.widget;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.galtanix.views.LockScreenView;
import com.weather.widget.util.TimeUtil;
import com.galtanix.util.BlurUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity itself is the callback for its own location lookups and for requests 101 and 102;
 * CityPanel implements the same two interfaces separately for the requests it starts.
 */
public class WidgetWeatherActivity extends Activity
        implements WeatherTask.WeatherTaskListener, LocationHelper.LocationCallback {

    /**
     * the static array to maintain all listeners
     */
    public static ArrayList<WeakReference<WeatherListener>> listeners = new ArrayList<WeakReference<WeatherListener>>();
    /**
     * the local data storage
     */
    private SharedPreferences prefs;
    /**
     * the tool to store data in disk
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * the root layout
     */
    private LinearLayout rootLayout;
    /**
     * the city panel
     */
    private CityPanel cityPanel;
    /**
     * the refresh icon
     */
    private View refreshIcon;
    /**
     * the refresh button
     */
    private RelativeLayout refreshLayout;
    /**
     * the status text shown when the location can't be determined
     */
    private TextView statusText;
    /**
     * the TextView that shows the city name
     */
    private TextView localityText;
    /**
     * the scroll view holding the weather content
     */
    private ScrollView contentScroll;
    /**
     * shows the last update time
     */
    private TextView updatedText;
    /**
     * the TextView of the current temperature
     */
    private TextView temperatureText;
    /**
     * the TextView for today's weather condition
     */
    private TextView conditionText;
    /**
     * the today's weather icon
     */
    private ImageView weatherIcon;
    /**
     * the labels of the forecast days
     */
    private LinearLayout forecastDayLabels;
    /**
     * the icons of the forecast days
     */
    private LinearLayout forecastDayIcons;
    /**
     * this layout contains 6 TextViews: sunrise, sunset, condition and wind direction,
     * temperature, visibility and humidity.
     */
    private LinearLayout detailLabels;
    /**
     * the chart of the forecast high and low temperatures
     */
    private LineChartView chart;
    /**
     * the progress bar shows on transition between two layouts
     */
    private ProgressBar progressBar;
    /**
     * the layout that displays when network is poor
     */
    private FrameLayout noNetworkView;
    /**
     * the temperature unit, "C" or "F"
     */
    private String unit = null;

    /**
     * The layout that displays when receive response from server is slow
     */
    private LinearLayout errorView;

    /**
     * the animation class that take care loading progress bar
     */
    private ScaleAnimation loadingAnimation = null;

    /**
     * the implementation of BroadcastReceiver that take care of network state
     */
    private ConnectivityReceiver networkReceiver = null;

    /**
     * the click animation
     */
    private Animation clickAnimation;
    /**
     * opens the city panel
     */
    private View cityButton;
    /**
     * closes the activity
     */
    private View backButton;

    /**
     * record last current location address
     */
    public BDLocation lastLocation;

    /**
     * updates the UI with a parsed forecast (105) and shows the error view on timeout (404)
     */
    public Handler handler;

    /**
     * current weather info
     */
    private WeatherParser.WeatherInfo currentWeather;

    /**
     * WeatherTask used to access weather
     */
    private WeatherTask weatherTask;

    /**
     * Obtained through LocationHelper.getInstance each time a screen-level lookup starts; the
     * activity is set as its callback just after start().
     */
    public LocationHelper locationHelper;

    /**
     * Order matters here: views and cityPanel are found first, then handler is created, then
     * refreshWeather runs, which may post to handler from a worker thread and which loads the
     * prefs that the footer text further down reads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup layout
        setContentView(R.layout.f);
        // change status bar color to transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status and navigation bars let the layout draw behind the system bars on
            // KITKAT and later.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }

        // initialize views
        rootLayout = (LinearLayout) findViewById(R.id.z);
        errorView = (LinearLayout) findViewById(R.id.B);
        noNetworkView = (FrameLayout) findViewById(R.id.A);
        contentScroll = (ScrollView) findViewById(R.id.w);
        progressBar = (ProgressBar) findViewById(R.id.R);
        cityButton = findViewById(R.id.b);
        refreshLayout = (RelativeLayout) findViewById(R.id.s);
        refreshIcon = findViewById(R.id.c);
        localityText = ((TextView) findViewById(R.id.n));
        weatherIcon = ((ImageView) findViewById(R.id.k));
        temperatureText = (TextView) findViewById(R.id.o);

        conditionText = (TextView) findViewById(R.id.q);
        forecastDayLabels = (LinearLayout) findViewById(R.id.v);
        forecastDayIcons = (LinearLayout) findViewById(R.id.t);
        detailLabels = ((LinearLayout) findViewById(R.id.u));
        updatedText = (TextView) findViewById(R.id.p);
        backButton = findViewById(R.id.a);
        chart = (LineChartView) findViewById(R.id.j);
        statusText = (TextView) findViewById(R.id.T);
        // CityPanel finds its views through the activity, so it can only be built after
        // setContentView.
        cityPanel = new CityPanel(this);
        // Created on the main thread, so messages are handled on the main looper. Worker threads
        // post 105 with a parsed Forecast. 404 is posted when a lookup times out or fails, or a
        // forecast request fails.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                // what selects the action: 105 renders the Forecast in msg.obj, 404 swaps the
                // content for errorView, and any other code is ignored.
                switch (msg.what) {
                    case 105:
                        // The instanceof test also rejects null, so a forecast that failed to
                        // parse is dropped here without touching the UI. These rendering steps
                        // repeat ForecastTask.onPostExecute one for one, so a change to one
                        // belongs in the other.
                        if (msg.obj != null && msg.obj instanceof Forecast) {
                            Forecast forecast = (Forecast) msg.obj;
                            // Read when the message is handled, not when it was posted, so the
                            // WeatherInfo updated below is whatever currentWeather holds at that
                            // moment.
                            WeatherParser.WeatherInfo weatherInfo = currentWeather;
                            // The stored update time is kept rather than replaced by now, because
                            // every 105 message carries a forecast parsed from the cached copy.
                            long timeStamp = loadTimestamp(prefs);
                            // With no current location there is nothing to attach the temperature
                            // and icon to, so the message is dropped.
                            if (forecast == null || weatherInfo == null) {
                                break;
                            }
                            StringBuilder builder = new StringBuilder();
                            String temperature = null;

                            // Reset temperature unit(from preference)
                            if (unit.equals("C")) {
                                if (forecast.getCurrent().temperature == null) {
                                    // A missing current temperature ends the render early, leaving
                                    // every view as it was.
                                    return;
                                }
                                // Feed temperatures are converted only in Celsius mode, e.g. "75"
                                // becomes "23".
                                temperature = toCelsius(forecast.getCurrent().temperature);
                                builder.append(temperature);
                                builder.append("°C");

                                // Used to update unit in line chart
                                chart.setUnit("°C");

                                // Used to update CheckBox
                                cityPanel.setUnitChecked(true);
                            } else {
                                // Fahrenheit mode shows the feed value unchanged, e.g. "75"
                                // becomes "75°F".
                                temperature = forecast.getCurrent().temperature;
                                builder.append(temperature);
                                builder.append("°F");
                                chart.setUnit("°F");
                                // setChecked also fires CityPanel.onCheckedChanged when the box
                                // state changes, which stages the same unit again.
                                cityPanel.setUnitChecked(false);
                            }

                            // Update current temperature
                            temperatureText.setText(builder.toString());
                            conditionText.setText(forecast.getCurrent().description);
                            // icons and iconsS8 are parallel tables indexed by the feed's icon
                            // code; one index picks both the shown icon and the s8 icon saved
                            // below.
                            int[] icons = Forecast.getIcons();
                            int[] iconsS8 = Forecast.getIconsS8();
                            // max is 48,
                            int index = Integer.parseInt(forecast.getCurrent().iconCode);
                            // Codes above 48 are capped, so e.g. a code of 60 shows icon 48.
                            index = Math.min(48, index);
                            weatherIcon.setImageResource(icons[index]);
                            // The chart always gets five highs and five lows; slots the loop does
                            // not reach stay 0.
                            int[] highTemperatures = new int[5];
                            int[] lowTemperatures = new int[5];
                            // Update weekday forecast
                            for (int i = 0; i < forecastDayLabels.getChildCount()
                                    && i < forecast.getDays().size(); i++) {
                                // The loop covers the smaller of the label count and the day
                                // count, e.g. 5 labels and 10 days fill 5 slots.
                                Forecast.ForecastDay day = forecast.getDays().get(i);
                                TextView dayLabel = (TextView) forecastDayLabels.getChildAt(i);
                                dayLabel.setText(day.label);
                                ImageView dailyIcon = (ImageView) forecastDayIcons.getChildAt(i);
                                int iconIndex = Integer.parseInt(day.iconCode);
                                // Daily codes are capped at icons.length - 1 instead of 48, so any
                                // code past the table's end shows its last icon.
                                if (iconIndex > 0) {
                                    iconIndex = iconIndex >= icons.length ? icons.length - 1
                                            : iconIndex;
                                }
                                dailyIcon.setImageResource(icons[iconIndex]);
                                // A day without a high or low ends the whole render here, so the
                                // chart, detail rows, timestamp and saved info are not updated.
                                if (day.high == null || day.low == null)
                                    return;
                                String high = day.high;
                                String low = day.low;
                                // Same unit test as the current temperature so the chart matches
                                // the header, e.g. highs and lows of 75 and 60 become 23 and 15 in
                                // Celsius mode.
                                if (unit.equals("C")) {
                                    high = toCelsius(day.high);
                                    low = toCelsius(day.low);
                                }
                                highTemperatures[i] = Integer.parseInt(high);
                                lowTemperatures[i] = Integer.parseInt(low);
                            }

                            // Update chart using new temperature
                            chart.setData(highTemperatures, lowTemperatures);

                            // Update detail layout
                            TextView sunrise = (TextView) detailLabels.getChildAt(0);
                            // detailLabels children are read by position, so the layout must keep
                            // six TextViews in this order: sunrise, sunset, condition with wind,
                            // feels-like, visibility, humidity.
                            TextView sunset = (TextView) detailLabels.getChildAt(1);
                            TextView windDirection = (TextView) detailLabels.getChildAt(2);
                            TextView feelsLike = (TextView) detailLabels.getChildAt(3);
                            TextView visibility = (TextView) detailLabels.getChildAt(4);
                            TextView humidity = (TextView) detailLabels.getChildAt(5);
                            sunrise.setText(forecast.getAstronomy().sunrise);
                            sunset.setText(forecast.getAstronomy().sunset);
                            // Condition text and wind direction share one row, joined by a single
                            // space.
                            windDirection.setText(forecast.getCondition().text
                                    + " " + forecast.getWind().direction);
                            // The feels-like row uses the condition temperature, converted the
                            // same way, and ends with a bare degree sign and no unit letter.
                            feelsLike.setText((unit.equals("C") ? toCelsius(forecast.getCondition().temperature)
                                    : forecast.getCondition().temperature) + "°");
                            // Visibility and humidity are shown as delivered, with only " m" and
                            // "%" appended.
                            visibility.setText(forecast.getAtmosphere().visibility + " m");
                            humidity.setText(forecast.getAtmosphere().humidity + "%");
                            // Update footer's label
                            if (timeStamp == 0) {
                                // A missing stored time falls back to now so the footer and the
                                // saved time get a real value; saveTimestamp skips 0 anyway.
                                timeStamp = TimeUtil.now();
                            }
                            updatedText.setText(" Updated in "
                                    + TimeUtil.format("HH:mm a", timeStamp));
                            saveTimestamp(timeStamp, prefsEditor);
                            // Update location's temperature & label
                            weatherInfo.setTemperature(builder.toString());
                            weatherInfo.setIcon(icons[index]);
                            weatherInfo.setS8Icon(iconsS8[index]);
                            localityText.setText(weatherInfo.getLocality());
                            cityPanel.setLocalityText(weatherInfo.getLocality());
                            saveWeatherInfo(weatherInfo, prefsEditor);
                            // Once data is shown, the loading animation, progress bar, no-network
                            // and error views are cleared and the content and refresh button are
                            // revealed.
                            if (loadingAnimation != null)
                                loadingAnimation.cancel();
                            progressBar.setVisibility(View.GONE);
                            if (noNetworkView.getVisibility() == View.VISIBLE)
                                noNetworkView.setVisibility(View.GONE);
                            if (errorView.getVisibility() == View.VISIBLE)
                                errorView.setVisibility(View.GONE);
                            contentScroll.setVisibility(View.VISIBLE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 404:
                        // 404 only swaps visibility; the retry happens in errorView's click
                        // listener.
                        contentScroll.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };

        // Must come after handler exists, because its worker thread posts 105 to it, and before
        // the footer text below, because it loads prefs.
        refreshWeather();

        // init animations
        clickAnimation = AnimationUtils.loadAnimation(this, R.anim.a);
        // The glass layer gets a shrunken, darkened and blurred copy of the home-screen wallpaper
        // as its background.
        final View glassLayer = findViewById(R.id.r);

        Context context = getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displayMetrics);
        Drawable wallpaperDrawable = null;
        // Any exception from getDrawable is swallowed; the drawable stays null and the whole blur
        // block is skipped.
        try {
            wallpaperDrawable = wallpaperManager.getDrawable();
        } catch (Exception ignored) {
        }

        // check drawable to avoid NPE
        if (wallpaperDrawable != null) {
            Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
            try {
                // Drawing at one eighth size, e.g. 1080x1920 down to 135x240, gives the blur far
                // fewer pixels to process.
                float scale = 1.0f / 8.0f;
                Bitmap scaledBitmap = Bitmap.createBitmap((int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(scaledBitmap);
                // translate runs before scale, so the layer's offset is scaled by the same factor
                // and the drawn part lines up with where the layer sits.
                c.translate(-glassLayer.getLeft() * scale, -glassLayer.getTop() * scale);
                c.scale(scale, scale);
                Paint paint = new Paint();
                // FILTER_BITMAP_FLAG smooths the down-scaled pixels instead of sampling single
                // source pixels.
                paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(bitmap, 0, 0, paint);
                // 0x33000000 is black at alpha 0x33, about 20%, laid over the image before the
                // blur to darken it.
                c.drawColor(0x33000000);
                Bitmap blurBitmap = BlurUtils.blur(scaledBitmap);
                // setBackground exists from JELLY_BEAN; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    glassLayer.setBackground(new BitmapDrawable(context.getResources(),
                            blurBitmap));
                } else {
                    glassLayer.setBackgroundDrawable(new BitmapDrawable(context.getResources(),
                            blurBitmap));
                }
            } catch (Exception e) {
                // above code may throw RuntimeException
                glassLayer.setBackgroundDrawable(wallpaperDrawable);
                // setBackgroundColor replaces the drawable set on the line before, so after a
                // failure the layer ends up opaque black.
                glassLayer.setBackgroundColor(Color.parseColor("#ff000000"));
            }
            try {
                // Drops the wallpaper manager's cached copy once it has been used; any exception
                // is ignored.
                wallpaperManager.forgetLoadedWallpaper();
            } catch (Exception ignored) {
            }
        }

        refreshLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // With a known location the forecast is fetched directly; otherwise a full
                // location lookup starts and continues in onLocationReceived.
                if (currentWeather != null) {
                    fetchWeather(currentWeather, WidgetWeatherActivity.this);
                } else {
                    showLoading();
                    locationHelper = LocationHelper.getInstance(WidgetWeatherActivity.this);
                    locationHelper.start();
                    locationHelper.setCallback(WidgetWeatherActivity.this);
                }
                // The icon animation is cleared in onTaskResult when a forecast (102) arrives.
                if (refreshIcon != null) {
                    refreshIcon.startAnimation(clickAnimation);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                finish();
            }
        });
        cityButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                cityPanel.show();
            }
        });
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                errorView.setVisibility(View.INVISIBLE);
                // Retry repeats only the location-based lookup; without a saved location the error
                // view just disappears and nothing is requested.
                if (lastLocation != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    String query = WeatherParser.buildQuery(lastLocation);
                    fetchWeatherWithTimeout(WidgetWeatherActivity.this, query);
                }

            }
        });
        // Shows the stored update time at once; a later render overwrites it.
        updatedText.setText(" Updated in "
                + TimeUtil.format("HH:mm a", loadTimestamp(prefs)));
        // Unregistered in onDestroy, which pairs with this registration.
        networkReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

    }

    /**
     * pull data from local disk
     */
    private void refreshWeather() {
        // Sets prefs, prefsEditor, unit and currentWeather, which both render paths read, then
        // picks one path: no network shows noNetworkView, no stored time starts a location lookup,
        // data older than two hours refetches the forecast, otherwise the cached forecast is
        // parsed and rendered. It runs again on each connectivity change, building a new editor
        // each time.
        prefs = getSharedPreferences(
                "widget_weather_preference",
                MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // An empty or missing value means no unit was chosen yet.
        unit = prefs.getString("unit", "");
        if (TextUtils.isEmpty(unit)) {
            // If the country code is "us", use Fahrenheit, else use Celsius by default.
            String countryCode = LockScreenView.getSimCountryCode(this.getApplicationContext());
            if (TextUtils.equals(countryCode, "us")) {
                unit = "F";
            } else {
                unit = "C";
            }
            // The default is only staged in the editor; it reaches disk with a later commit on
            // this same editor, such as in saveTimestamp or saveWeatherInfo.
            prefsEditor.putString("unit", unit);
        }

        // Reads weather info from preferences. Note: this method may return null when
        // woeid, icon or s8Icon is absent.
        currentWeather = loadWeatherInfo(prefs);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which takes the no-network
        // branch.
        if (networkInfo != null && networkInfo.isAvailable()) {
            final long now = TimeUtil.now();
            long lastTimestamp = prefs.getLong("time_stamp", 0);
            // No stored time means nothing has been rendered before, so the location must be found
            // first.
            if (lastTimestamp == 0) {
                showLoading();
                locationHelper = LocationHelper.getInstance(this);
                locationHelper.start();
                locationHelper.setCallback(this);
            } else {
                final long diff = now - lastTimestamp;
                // Integer division floors the age to whole hours, so 2h59m counts as 2 and reuses
                // the cache; only 3 or more full hours refetch.
                long hours = diff / 1000 / 60 / 60;
                if (hours > 2) {
                    showLoading();
                    // Refetch uses the stored location; if loadWeatherInfo returned null,
                    // fetchWeather sends no request and the loading state stays.
                    fetchWeather(currentWeather, WidgetWeatherActivity.this);
                } else {
                    // Parses the cached forecast off the main thread and hands it to handler as
                    // message 105; exceptions are only printed, leaving the screen as it is.
                    new Thread(
                            // parse in sub-thread to avoid block
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Forecast forecast = WeatherParser
                                                .parseForecast(loadForecast(prefs));
                                        Message message = Message.obtain();
                                        message.what = 105;
                                        message.obj = forecast;
                                        handler.sendMessage(message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                }
            }
        } else {
            // Offline: content and progress are hidden and noNetworkView shown until
            // ConnectivityReceiver sees a connection and calls this method again.
            contentScroll.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            noNetworkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // update UI in case of changing unit(celsius <--> Fahrenheit).
        if (currentWeather != null) {
            // Renders the stored text with the stored time instead of fetching; currentWeather is
            // required because the render writes into it, and a text that fails to parse ends in
            // errorView through 404.
            new ForecastTask(currentWeather, loadTimestamp(prefs)).execute(loadForecast(prefs));
        }
    }

    /**
     * Hides status, content and refresh button and shows the progress bar growing from its centre,
     * scale 0 to 1 over 700 ms; the render paths and onLocationFailed cancel the animation.
     */
    public final void showLoading()
    {
        statusText.setVisibility(View.INVISIBLE);
        contentScroll.setVisibility(View.INVISIBLE);
        refreshLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadingAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(700);
        progressBar.setAnimation(loadingAnimation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost open layer first, search before the city panel, and returning
        // true consumes the key; only when neither is open does the default handling run.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // close an open panel first
                if (cityPanel.isSearchShown()) {
                    cityPanel.hideSearch();
                } else if (cityPanel.isShown()) {
                    cityPanel.hide();
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * @param fahrenheit old unit
     * @return the converted result, round to 0
     */
    public static String toCelsius(String fahrenheit) {
        // The int cast truncates toward zero: 75 gives 43 / 1.8 = 23.9, shown as 23, and 20 gives
        // -6.67, shown as -6. A non-numeric input throws NumberFormatException.
        return String.valueOf((int) ((Integer.parseInt(fahrenheit) - 32) / 1.8));
    }

    @Override
    public final void onTaskResult(String value, int requestCode) {
        // Results of this activity's own requests: 101 resolves a location query to a city, 102 is
        // a forecast response; other codes are ignored.
        switch (requestCode) {
            case 101:
                try {
                    // Only the first match is used. An empty list or a parse error shows errorView.
                    currentWeather = WeatherParser.parseWeatherList(value).get(0);
                    // The match becomes currentWeather before the forecast request so the later
                    // render writes into it.
                    fetchWeather(currentWeather, this);
                } catch (Exception e) {
                    Log.e("", e.toString());
                    handler.sendEmptyMessage(404);
                }
                break;
            case 102:
                // Stops the spin started by the refresh button click.
                if (refreshIcon != null) {
                    refreshIcon.clearAnimation();
                }
                // The raw response is saved before rendering so onResume and later launches can
                // redraw it without a request; the time passed is now because the data is fresh.
                saveForecast(value, prefsEditor);
                new ForecastTask(currentWeather, TimeUtil.now()).execute(value);
                break;
        }
    }

    @Override
    public final void onTaskError(Exception e) {
        // Any error on a request with this activity as listener shows errorView.
        handler.sendEmptyMessage(404);
    }

    /**
     * Starts a forecast request (102) for the given location and listener; the parameter shadows
     * the field. Only one such request is tracked: a new one cancels the last, interrupting it
     * only if it was not already cancelled. A null location hides the no-network and error views
     * and requests nothing.
     */
    private void fetchWeather(WeatherParser.WeatherInfo currentWeather, WeatherTask.WeatherTaskListener listener) {
        if (noNetworkView.getVisibility() == View.VISIBLE)
            noNetworkView.setVisibility(View.GONE);
        if (errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);
        if (currentWeather != null) {
            String query = WeatherParser.buildQuery(currentWeather);

            if (weatherTask != null) {
                weatherTask.cancel(!weatherTask.isCancelled());
            }
            weatherTask = new WeatherTask();
            weatherTask.setListener(listener);
            weatherTask.setRequestCode(102);
            weatherTask.execute(query);
        }
    }

    /**
     * Each put is committed on its own, so six synchronous writes run, each also writing anything
     * staged earlier such as the unit; a null info or editor writes nothing.
     */
    public static void saveWeatherInfo(WeatherParser.WeatherInfo weatherInfo, SharedPreferences.Editor prefsEditor) {
        if (prefsEditor == null || weatherInfo == null)
            return;
        prefsEditor.putString("locality", weatherInfo.getLocality()).commit();
        prefsEditor.putString("woeid", weatherInfo.getWoeid()).commit();
        prefsEditor.putString("country", weatherInfo.getCountry()).commit();
        prefsEditor.putInt("icon", weatherInfo.getIcon()).commit();
        prefsEditor.putString("temperature", weatherInfo.getTemperature()).commit();
        prefsEditor.putInt("s8Icon", weatherInfo.getS8Icon()).commit();
    }

    /**
     * Returns null unless woeid is set and both icon ids are non-zero, since 0 is what a missing
     * int reads back as; locality, country and temperature may still be null.
     */
    public static WeatherParser.WeatherInfo loadWeatherInfo(SharedPreferences prefs) {
        WeatherParser.WeatherInfo weatherInfo = null;
        if (prefs.getString("woeid", null) != null)
            if (prefs.getInt("icon", 0) != 0)
                if (prefs.getInt("s8Icon", 0) != 0) {
                    weatherInfo = new WeatherParser.WeatherInfo();
                    weatherInfo.setLocality(prefs.getString("locality", null));
                    weatherInfo.setWoeid(prefs.getString("woeid", null));
                    weatherInfo.setCountry(prefs.getString("country", null));
                    weatherInfo.setIcon(prefs.getInt("icon", 0));
                    weatherInfo.setTemperature(prefs.getString("temperature", null));
                    weatherInfo.setS8Icon(prefs.getInt("s8Icon", 0));
                }
        return weatherInfo;
    }

    public static void saveForecast(String forecast, SharedPreferences.Editor prefsEditor) {
        if (prefsEditor == null || forecast == null)
            return;
        // commit also writes anything staged earlier on the same editor.
        prefsEditor.putString("last_weather_forecast", forecast).commit();
    }

    public static String loadForecast(SharedPreferences prefs) {
        // null when nothing was ever saved; callers pass the value straight to
        // WeatherParser.parseForecast.
        return prefs.getString("last_weather_forecast", null);
    }

    public static void saveTimestamp(long timestamp, SharedPreferences.Editor prefsEditor) {
        // 0 is ignored so the not-yet-updated value is never stored.
        if (prefsEditor == null || timestamp == 0)
            return;
        prefsEditor.putLong("time_stamp", timestamp).commit();
    }

    public static long loadTimestamp(SharedPreferences prefs) {
        // Same key that refreshWeather reads directly; 0 means no render has stored a time yet.
        return prefs.getLong("time_stamp", 0);
    }

    @SuppressWarnings("unused")
    public static SharedPreferences getPreferences(Context context)
    {
        // Same file and mode as refreshWeather.
        return context.getSharedPreferences("widget_weather_preference", Context.MODE_PRIVATE);
    }

    @Override
    protected void onDestroy() {
        // Each listener still reachable is told onWeatherChanged(null); cleared references are
        // skipped and the list itself is left unchanged.
        if (listeners != null && listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                WeakReference<WeatherListener> reference = listeners.get(i);
                if (reference != null && reference.get() != null) {
                    reference.get().onWeatherChanged(null);
                }
            }
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        super.onDestroy();
    }

    /**
     * open the activity
     *
     * @param context
     */
    public static void launch(Context context)
    {
        // FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a context that is not an
        // activity.
        Intent intent = new Intent(context, WidgetWeatherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * registers a listener that is notified when the activity is destroyed
     *
     * @param l
     */
    public static void addListener(WeatherListener l)
    {
        // Only a weak reference is kept, so the caller must hold its own strong reference for the
        // callback to arrive.
        listeners.add(new WeakReference<WeatherListener>(l));
    }

    @Override
    public final void onLocationReceived(BDLocation location) {
        // Called for lookups started by this activity, on first launch or refresh; the location is
        // kept so errorView can retry the same query.
        String query = WeatherParser.buildQuery(location);
        lastLocation = location;
        fetchWeatherWithTimeout(this, query);
    }

    @Override
    public final void onLocationFailed() {
        // With the panel built, the failure shows statusText and stops loading on the UI thread;
        // runOnUiThread runs at once when already on it.
        if (cityPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingAnimation != null)
                        loadingAnimation.cancel();
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            Toast.makeText(this, "Please set the city manually", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * looks up the weather info for the query and shows the error view when no result
     * arrives within 15 seconds.
     *
     * @param listener the listener of the lookup
     * @param query   to weather web service to query weather info
     */
    private void fetchWeatherWithTimeout(WidgetWeatherActivity listener, String query) {
        // Request 101 resolves the location query to a city, and its result arrives in
        // onTaskResult.
        final WeatherTask task = new WeatherTask();
        task.setListener(listener);
        task.setRequestCode(101);
        task.execute(query);
        // start a thread to cancel AsyncTask after 15 seconds
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get blocks this helper thread, not the UI, for at most 15000 ms. A timeout,
                    // a cancellation, an interruption or an exception inside the task all land in
                    // the catch, which cancels the task and posts 404.
                    task.get(15000, TimeUnit.MILLISECONDS);

                } catch (Exception e) {
                    task.cancel(true);
                    Message message = Message.obtain();
                    message.what = 404;
                    handler.sendMessage(message);
                }
            }
        }).start();

    }

    /**
     * Registered through addListener; onDestroy is the only place in this class that calls it.
     */
    public interface WeatherListener {
        /**
         * called to notify about the weather info; receives null when the activity is destroyed
         *
         * @param weatherInfo the weather info
         */
        public void onWeatherChanged(WeatherParser.WeatherInfo weatherInfo);
    }

    /**
     * The network monitor
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * A connectivity broadcast with mobile or Wi-Fi connected reruns refreshWeather, which may
         * start a fresh lookup or fetch; other states leave the screen unchanged, and any
         * exception is printed and ignored.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(
                        ConnectivityManager.CONNECTIVITY_ACTION)) {

                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(
                            ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // devices without mobile or wifi return null for that type
                    if (networkInfo != null
                            && ((mobileNetworkInfo != null && mobileNetworkInfo.isConnected())
                            || (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()))) {
                        // INVISIBLE keeps the view's space; refreshWeather then decides what is
                        // shown.
                        noNetworkView.setVisibility(View.INVISIBLE);
                        refreshWeather();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * the city panel, shown when the city button is clicked.
     *
     * @see #searchCity(String)
     */
    final class CityPanel implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
            TextView.OnEditorActionListener, WeatherTask.WeatherTaskListener , LocationHelper.LocationCallback
    {
        /**
         * indicates whether shows temperature unit with Celsius or not
         */
        private boolean unitCelsius = true;
        /**
         * the context
         */
        private Context context;
        /**
         * the whole body of the panel
         */
        private LinearLayout panelLayout;
        private LinearLayout searchLayout;
        /**
         * the back image to dismiss search panel
         */
        private View searchCloseButton;
        /**
         * the back image to dismiss the city panel
         */
        private View closeButton;
        /**
         * layouts / buttons below the panel header
         */
        private ListView resultList;
        private ResultAdapter resultAdapter;
        private LinearLayout autoLocateButton;
        private LinearLayout searchButton;
        private View locateIcon;
        private Timer locationTimer;
        Handler timeoutHandler;
        private TextView localityText;
        private CheckBox celsiusCheck;
        private EditText searchInput;
        private View clearButton;
        private WeatherTask searchTask;
        private List<WeatherParser.WeatherInfo> searchResults;
        private LocationHelper locationHelper;
        private ProgressBar searchProgress;

        /**
         * Needs the activity's content view, since the panel and search layouts and the locate
         * views are found through the activity. The panel registers itself as the listener for
         * clicks, the check box, the search field's editor action and its text changes.
         */
        public CityPanel(Context context) {
            this.context = context;
            panelLayout = (LinearLayout) findViewById(R.id.x);
            closeButton = panelLayout.findViewById(R.id.C);
            closeButton.setOnClickListener(this);
            celsiusCheck = ((CheckBox) panelLayout.findViewById(R.id.N));
            celsiusCheck.setOnCheckedChangeListener(this);
            localityText = (TextView) panelLayout.findViewById(R.id.E);
            searchButton = (LinearLayout) panelLayout.findViewById(R.id.G);
            searchButton.setOnClickListener(this);
            searchLayout = ((LinearLayout) findViewById(R.id.y));
            searchCloseButton = searchLayout.findViewById(R.id.H);
            searchCloseButton.setOnClickListener(this);
            searchInput = ((EditText) searchLayout.findViewById(R.id.M));
            searchInput.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    "fonts/HelveticaNeueLTPro-Th.otf"));
            searchInput.setOnEditorActionListener(this);
            searchInput.addTextChangedListener(this);
            clearButton = searchLayout.findViewById(R.id.I);
            clearButton.setOnClickListener(this);
            resultList = ((ListView) searchLayout.findViewById(R.id.L));
            // The adapter creates searchResults if still null, so clearSearch has a list from the
            // start.
            resultAdapter = new ResultAdapter();
            resultList.setAdapter(resultAdapter);
            autoLocateButton = (LinearLayout) findViewById(R.id.F);
            autoLocateButton.setOnClickListener(this);
            locateIcon = findViewById(R.id.D);
            // Bound to the main looper so the message from CityPanelTimerTask, sent on the Timer's
            // thread, is handled where Toast and view calls are allowed; any message what counts
            // as a timeout.
            timeoutHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public final void handleMessage(Message message) {
                    cancelLocationTimer();
                    Toast.makeText(WidgetWeatherActivity.this,
                            "Can not auto get location, please click \"Change location\" to set",
                            Toast.LENGTH_LONG).show();
                }
            };

        }

        public final void setUnitChecked(boolean check) {
            // Fires onCheckedChanged when the state changes, which stages the unit as well.
            celsiusCheck.setChecked(check);
        }

        /**
         * cancels the location timer and stops the locate animation
         */
        private void cancelLocationTimer() {
            // Timer.cancel discards the pending timeout; a cancelled Timer can't schedule again,
            // so onClick builds a new one for each lookup.
            if (locationTimer != null)
                locationTimer.cancel();
            if (locateIcon != null)
                locateIcon.clearAnimation();
        }

        /**
         * @return the generic Context
         */
        public final Context getContext()
        {
            return context;
        }

        public final void setLocalityText(String text) {
            localityText.setText(text);
        }

        /**
         * shows the city panel
         */
        public final void show() {
            panelLayout.setVisibility(View.VISIBLE);
            // Records the unit at opening so hide can tell whether the check box changed it.
            unitCelsius = unit.equals("C");
            celsiusCheck.setChecked(unitCelsius);
        }

        /**
         * dismisses the city panel
         */
        public final void hide() {
            // Closing re-renders only when the box differs from its state at opening and a
            // location is stored; the cached forecast is reparsed off the UI thread and sent to
            // handler as 105, which reads the unit already changed by onCheckedChanged.
            panelLayout.setVisibility(View.GONE);
            cancelLocationTimer();
            if (unitCelsius != celsiusCheck.isChecked()
                    && prefs != null
                    && currentWeather != null) {
                new Thread(
                        // parse in sub-thread to avoid block
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Forecast forecast = WeatherParser
                                            .parseForecast(loadForecast(prefs));
                                    Message message = Message.obtain();
                                    message.what = 105;
                                    message.obj = forecast;
                                    handler.sendMessage(message);
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

            }
        }

        /**
         * @return true if shown, otherwise false
         */
        public final boolean isShown()
        {
            return panelLayout.getVisibility() == View.VISIBLE;
        }

        /**
         * shows the search progress, looked up lazily
         */
        private void showSearchProgress() {
            // lazy initialization
            if (searchProgress == null) {
                // Found through the activity the first time it is needed; hideSearchProgress does
                // nothing before that.
                searchProgress = (ProgressBar) findViewById(R.id.J);
            }
            searchProgress.setVisibility(View.VISIBLE);
        }

        /**
         * dismisses progress bars
         */
        private void hideSearchProgress() {
            if (searchProgress != null)
                searchProgress.setVisibility(View.GONE);
        }

        /**
         * hides the search layout
         */
        public final void hideSearch() {
            // Also cancels the search, empties the results and hides the keyboard using the search
            // layout's window token.
            searchLayout.setVisibility(View.GONE);
            hideSearchProgress();
            if (searchTask != null)
                searchTask.cancel(!searchTask.isCancelled());
            clearSearch();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            searchLayout.getWindowToken(), 0);
        }

        /**
         * @return true if shown, otherwise false
         */
        public final boolean isSearchShown()
        {
            return searchLayout.getVisibility() == View.VISIBLE;
        }

        /**
         * clears the search input and results and cancels a running search
         */
        private void clearSearch() {
            // setText(null) fires onTextChanged with length 0, which starts no search.
            searchInput.setText(null);
            // Clears the list in place; the adapter reads the same field, so the notify below
            // redraws it empty.
            searchResults.clear();
            resultAdapter.notifyDataSetChanged();
            if (searchTask != null)
                searchTask.cancel(!searchTask.isCancelled());
            hideSearchProgress();
        }

        @Override
        public final void onClick(View view) {
            int id = view.getId();
            if (id == R.id.C) {
                hide();
            } else if (id == R.id.G) {
                // Opening search stops any auto-locate in progress so its timeout can't fire while
                // the user types.
                searchLayout.setVisibility(View.VISIBLE);
                cancelLocationTimer();
            } else if (id == R.id.H) {
                hideSearch();
            } else if (id == R.id.I) {
                clearSearch();
            } else if (id == R.id.K) {
                // Row tags are the WeatherInfo set in ResultAdapter.getView. It becomes
                // currentWeather before hide so a unit re-render writes into the new city, then
                // loading shows and its forecast is requested.
                currentWeather = (WeatherParser.WeatherInfo) view.getTag();
                setLocalityText(currentWeather.getLocality());
                hideSearch();
                hide();
                showLoading();
                fetchWeather(currentWeather, WidgetWeatherActivity.this);
            } else if (id == R.id.F) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API level M both location permissions must be granted at run time; if
                    // either is missing they are requested and this tap ends, so locating starts
                    // only on a tap with both granted.
                    boolean fineLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!(fineLocationGranted && coarseLocationGranted)) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
                        return;
                    }
                }
                // The locate icon spins until a fix, a failure or the timer stops it.
                Animation rotateAnimation = AnimationUtils.loadAnimation(context,
                        R.anim.b);
                locateIcon.startAnimation(rotateAnimation);
                // The panel, not the activity, becomes the callback, so the fix arrives in
                // CityPanel.onLocationReceived.
                locationHelper = LocationHelper.getInstance(context);
                locationHelper.start();
                locationHelper.setCallback(this);
                // Any earlier timer is cancelled, and a new one gives the lookup 10000 ms before
                // CityPanelTimerTask posts the timeout.
                if (locationTimer != null)
                    locationTimer.cancel();
                locationTimer = new Timer();
                locationTimer.schedule(new CityPanelTimerTask(this), 10000);
            }

        }

        @Override
        public final boolean onEditorAction(TextView textView, int actionId,
                                            KeyEvent keyEvent) {
            switch (actionId) {
                // The search key runs the query at once, even if typing already started one;
                // returning false reports the action as not consumed.
                case android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH:
                    showSearchProgress();
                    searchCity(WeatherParser.buildQuery(textView.getText()
                            .toString()));
                    return false;
            }
            return false;
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start,
                                            int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before,
                                        int count) {
            // Searches start at two characters and repeat on every change, each new one cancelling
            // the last, e.g. typing "Par" sends "Pa" and then "Par".
            if (charSequence.length() > 1) {
                showSearchProgress();
                searchCity(WeatherParser.buildQuery(charSequence.toString()));
            }
        }

        @Override
        public final void afterTextChanged(Editable editable) {
        }

        /**
         * @param query to weather website to search weather info
         * @see #onTaskResult(String, int)
         */
        private void searchCity(String query) {
            // Request 104 with the panel as listener; the old task is interrupted only if it was
            // not already cancelled.
            if (searchTask != null) {
                searchTask.cancel(!searchTask.isCancelled());
            }
            searchTask = new WeatherTask();
            searchTask.setListener(this);
            searchTask.setRequestCode(104);
            searchTask.execute(query);
        }

        @Override
        public final void onTaskResult(String value, int requestCode) {
            // 104 fills the result list; 101 is the panel's own location-to-city lookup.
            switch (requestCode) {
                case 104:
                    try {
                        // The parsed list replaces searchResults; the adapter reads the field on
                        // each call, so the new list shows after the notify below.
                        searchResults = WeatherParser.parseCities(value);
                        Log.e("weather", searchResults.toString());
                    } catch (Exception e) {
                        // no results
                        searchResults = new ArrayList<WeatherParser.WeatherInfo>(1);
                        WeatherParser.WeatherInfo info = new WeatherParser.WeatherInfo();
                        info.setLocality(e.getMessage());
                        searchResults.add(info);
                        Log.e("weather", e.getMessage() + ">>>>>");
                    }
                    hideSearchProgress();
                    resultAdapter.notifyDataSetChanged();
                    break;
                case 101:
                    // we got the location
                    try {
                        locateIcon.clearAnimation();
                        // Uses parseWeather for a single result, while the activity's 101 handling
                        // takes the first of a list; a failure shows errorView through 404.
                        currentWeather = WeatherParser.parseWeather(value);
                        fetchWeather(currentWeather, WidgetWeatherActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(404);
                    }
                    break;
            }
        }

        @Override
        public final void onTaskError(Exception e) {
            // Errors from either panel request hide the search progress and toast the exception
            // message.
            hideSearchProgress();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public final void onLocationReceived(BDLocation location) {
            // The timer is stopped at once in the callback, before the UI work is queued; purge
            // removes the cancelled task from the timer's queue.
            if (locationTimer != null) {
                locationTimer.cancel();
                locationTimer.purge();
            }
            // Closes search and the panel and shows loading on the UI thread; hide may also start
            // a unit re-render of the cached forecast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelLocationTimer();
                    if (cityPanel.isSearchShown()) {
                        cityPanel.hideSearch();
                    }
                    if (cityPanel.isShown()) {
                        cityPanel.hide();
                    }
                    showLoading();
                }
            });
            // The result returns to this panel's onTaskResult as 101, without the 15-second guard
            // that fetchWeatherWithTimeout adds for the activity's lookups.
            String query = WeatherParser.buildQuery(location);
            WeatherTask task = new WeatherTask();
            task.setListener(this);
            task.setRequestCode(101);
            task.execute(query);
        }

        @Override
        public final void onLocationFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the spin and timer and asks the user to choose a city by hand.
                    cancelLocationTimer();
                    Toast.makeText(WidgetWeatherActivity.this,
                            "Auto get location failed, please add city manually\n", Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton,
                                           boolean checked) {

            // Only the in-memory unit and the editor change here; the value reaches disk with the
            // next commit on prefsEditor, and the screen redraws in hide or onResume.
            if (checked) {
                prefsEditor.putString("unit", "C");
                unit = "C";
            } else {
                prefsEditor.putString("unit", "F");
                unit = "F";
            }
        }

        /**
         * Note:存储结果适配器
         */
        private final class ResultAdapter extends BaseAdapter {

            public ResultAdapter() {
                // Creates the shared list if still null so getCount and clearSearch have a list
                // from the start.
                if (searchResults == null) {
                    searchResults = new ArrayList<WeatherParser.WeatherInfo>(1);
                }
            }

            @Override
            public final int getCount() {
                return searchResults.size();
            }

            @Override
            public final Object getItem(int position) {
                return searchResults.get(position);
            }

            @Override
            public final long getItemId(int position) {
                return position;
            }

            @Override
            public final View getView(int position, View convertView,
                                      ViewGroup parent) {
                // Rows are inflated once and then reused; each bind resets text, tag and listener,
                // so a recycled row does not keep another city's tag.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.e, parent, false);
                WeatherParser.WeatherInfo info = searchResults.get(position);
                TextView localityText = (TextView) convertView
                        .findViewById(R.id.K);
                // Shown as locality and country joined by a comma; the tag carries the WeatherInfo
                // that onClick reads for id K.
                localityText.setText(info.getLocality() + ","
                        + info.getCountry());
                localityText.setTag(info);
                localityText.setOnClickListener(CityPanel.this);
                return convertView;
            }

        }

    }

    /**
     * parses the stored forecast in the background and updates the UI with it.
     */
    final class ForecastTask extends AsyncTask<String, Object, Forecast> {
        /**
         * @param location the location of to be displayed weather
         * @param timeStamp the latest update time
         */
        public ForecastTask(WeatherParser.WeatherInfo location, long timeStamp) {
            // location is the WeatherInfo the render writes into and saves; timeStamp is what the
            // footer shows and stores, with 0 meaning use now.
            this.location = location;
            this.timestamp = timeStamp;
        }

        /**
         * 当前位置
         */
        private WeatherParser.WeatherInfo location;

        /**
         * 更新时间
         */
        private long timestamp;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Forecast doInBackground(String... params) {
            // Parsing runs on the task's worker thread; only onPostExecute touches views.
            return parseForecast(params);
        }

        @Override
        protected final void onPostExecute(Forecast forecast) {
            // Same rendering steps as handler case 105, so a change to one belongs in the other; a
            // null location returns without any UI change.
            WeatherParser.WeatherInfo weatherInfo = location;
            long timeStamp = timestamp;
            // null comes from a parse error in parseForecast; it shows errorView.
            if (forecast == null || weatherInfo == null) {
                if (forecast == null)
                    handler.sendEmptyMessage(404);
                return;
            }
            StringBuilder builder = new StringBuilder();
            String temperature = null;

            // Reset temperature unit(from preference)
            if (unit.equals("C")) {
                // A missing current temperature stops before any view changes.
                if (forecast.getCurrent().temperature == null) {
                    return;
                }
                temperature = toCelsius(forecast.getCurrent().temperature);
                builder.append(temperature);
                builder.append("°C");

                // Used to update unit in line chart
                chart.setUnit("°C");

                // Used to update CheckBox
                cityPanel.setUnitChecked(true);
            } else {
                temperature = forecast.getCurrent().temperature;
                builder.append(temperature);
                builder.append("°F");
                chart.setUnit("°F");
                cityPanel.setUnitChecked(false);
            }

            // Update current temperature
            temperatureText.setText(builder.toString());
            conditionText.setText(forecast.getCurrent().description);
            int[] icons = Forecast.getIcons();
            int[] iconsS8 = Forecast.getIconsS8();
            // max is 48,
            int index = Integer.parseInt(forecast.getCurrent().iconCode);
            // Capped at 48 as in the handler, e.g. code 60 shows icon 48, and the same index picks
            // the s8 icon saved below.
            index = Math.min(48, index);
            weatherIcon.setImageResource(icons[index]);
            int[] highTemperatures = new int[5];
            int[] lowTemperatures = new int[5];
            // Update weekday forecast
            for (int i = 0; i < forecastDayLabels.getChildCount()
                    && i < forecast.getDays().size(); i++) {
                // A day without a high or low returns here, skipping the chart, detail rows,
                // timestamp and saving.
                Forecast.ForecastDay day = forecast.getDays().get(i);
                TextView dayLabel = (TextView) forecastDayLabels.getChildAt(i);
                dayLabel.setText(day.label);
                ImageView dailyIcon = (ImageView) forecastDayIcons.getChildAt(i);
                int iconIndex = Integer.parseInt(day.iconCode);
                if (iconIndex > 0) {
                    iconIndex = iconIndex >= icons.length ? icons.length - 1
                            : iconIndex;
                }
                dailyIcon.setImageResource(icons[iconIndex]);
                if (day.high == null || day.low == null)
                    return;
                String high = day.high;
                String low = day.low;
                if (unit.equals("C")) {
                    high = toCelsius(day.high);
                    low = toCelsius(day.low);
                }
                // In Celsius mode the values are already converted, e.g. 60 becomes 15, before
                // being parsed to int for the chart.
                highTemperatures[i] = Integer.parseInt(high);
                lowTemperatures[i] = Integer.parseInt(low);
            }

            // Update chart using new temperature
            chart.setData(highTemperatures, lowTemperatures);

            // Update detail layout
            TextView sunrise = (TextView) detailLabels.getChildAt(0);
            // Read by position, in the same six-view order as the handler uses.
            TextView sunset = (TextView) detailLabels.getChildAt(1);
            TextView windDirection = (TextView) detailLabels.getChildAt(2);
            TextView feelsLike = (TextView) detailLabels.getChildAt(3);
            TextView visibility = (TextView) detailLabels.getChildAt(4);
            TextView humidity = (TextView) detailLabels.getChildAt(5);
            sunrise.setText(forecast.getAstronomy().sunrise);
            sunset.setText(forecast.getAstronomy().sunset);
            windDirection.setText(forecast.getCondition().text
                    + " " + forecast.getWind().direction);
            feelsLike.setText((unit.equals("C") ? toCelsius(forecast.getCondition().temperature)
                    : forecast.getCondition().temperature) + "°");
            visibility.setText(forecast.getAtmosphere().visibility + " m");
            humidity.setText(forecast.getAtmosphere().humidity + "%");
            // Update footer's label
            if (timeStamp == 0) {
                // 0 reaches here only from onResume with no stored time; the two constructor calls
                // pass either the stored time or now.
                timeStamp = TimeUtil.now();
            }
            updatedText.setText(" Updated in "
                    + TimeUtil.format("HH:mm a", timeStamp));

            // Storing the time after every render keeps the two-hour check in refreshWeather
            // measured from the last fetch, since cached renders pass the old time back.
            saveTimestamp(timeStamp, prefsEditor);

            // Update location's temperature & label
            weatherInfo.setTemperature(builder.toString());
            // The updated WeatherInfo is persisted so the next launch can rebuild currentWeather
            // through loadWeatherInfo, which needs both icon ids non-zero.
            weatherInfo.setIcon(icons[index]);
            weatherInfo.setS8Icon(iconsS8[index]);
            localityText.setText(weatherInfo.getLocality());
            cityPanel.setLocalityText(weatherInfo.getLocality());
            saveWeatherInfo(weatherInfo, prefsEditor);
            if (loadingAnimation != null)
                loadingAnimation.cancel();
            // GONE removes the progress bar from the layout while content and the refresh button
            // become visible.
            progressBar.setVisibility(View.GONE);
            if (noNetworkView.getVisibility() == View.VISIBLE)
                noNetworkView.setVisibility(View.GONE);
            if (errorView.getVisibility() == View.VISIBLE)
                errorView.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);

        }

        /**
         * 返回异步数据
         * @param params
         * @return
         */
        private Forecast parseForecast(String... params) {
            // Only XmlPullParserException and IOException become null; other runtime exceptions
            // from the parser pass out of doInBackground.
            Forecast forecast = null;
            try {
                forecast = WeatherParser.parseForecast(params[0]);
            } catch (XmlPullParserException | IOException ignored) {
            }
            return forecast;
        }


    }
}
