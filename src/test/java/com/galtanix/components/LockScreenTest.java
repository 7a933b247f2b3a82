/*
 * Drives LockScreenActivity along the app's own path: a sticky battery broadcast, then
 * ACTION_POWER_CONNECTED, then the activity the receiver started, which the test builds from that
 * intent. setUp resets the two ad singletons, empties both ad units, fixes AdPreloader.cycleIndex
 * and turns the lock screen on. Each test then sets the style or ad it needs before calling
 * powerConnected. Time moves only through frames(), which steps the main looper in 100 ms slices,
 * so animations and delayed posts finish in order before each assert.
 */
package com.galtanix.components;

import static android.os.BatteryManager.*;
import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.batmobi.Ad;
import com.batmobi.BatmobiLib;
import com.example.charginscreen.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.galtanix.ads.AdPreloader;
import com.galtanix.model.LockScreenPrefs;
import com.galtanix.model.MobiOfferService;
import com.galtanix.views.*;
import com.lib.facebookad.FacebookAdManager;
import com.offer.server.OfferServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.lang.reflect.Field;
import java.time.Duration;

/** The lock screen as the power-connected broadcast opens it: its texts, steps, styles, ads, popup and swipe. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        // A 16 ms frame delay turns frame callbacks into timed work that frames() can advance.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        // Nulling the private instance fields makes getInstance build new singletons with this
        // test's settings, so no ad cached by an earlier test appears.
        for (Class<?> c : new Class<?>[]{AdPreloader.class, FacebookAdManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // An empty ad unit and empty putAds lists mean no ad is available until a test adds one.
        FacebookAdManager.setAdUnit("");
        NativeAdsManager.putAds("charging_fb");
        BatmobiLib.putAds("charging_bat");
        // Each ad test overrides this: 1 with a Bat ad, 2 with an offer, and 5 with a Facebook ad.
        AdPreloader.cycleIndex = 3;
        LockScreenPrefs.setLockScreenEnabled(app, true);
    }

    private static void frames(int ms) {
        // Steps in 100 ms slices and rounds up. For example, frames(500) runs five steps and
        // frames(150) runs two.
        for (int t = 0; t < ms; t += 100) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void battery(int level, int status, int plugged) {
        // The sticky intent is what a receiver or a later reader of the battery state sees. The
        // 500 ms of frames let the views animate to the new level before the asserts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PLUGGED, plugged));
        frames(500);
    }

    private boolean powerConnected() {
        // At 45 % the steps test finds no step done, so this default opens the screen from the
        // start of the charge.
        return powerConnected(45);
    }

    /**
     * Returns false when the power broadcast started no activity, which is how a disabled lock
     * screen shows. Otherwise it replaces activity with a newly built one.
     */
    private boolean powerConnected(int level) {
        battery(level, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(getMainLooper()).idle();
        // Each call takes the next started intent off the queue, so several launches in one test
        // each see their own intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return false;
        activity = Robolectric.buildActivity(LockScreenActivity.class, next).setup().get();
        frames(500);
        return true;
    }

    private String text(int id) {
        // Throws a NullPointerException if the id is not in the activity's views, and a
        // ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void style(int style) {
        // Written synchronously with commit before powerConnected, so the next activity sees the
        // style when it is created.
        app.getSharedPreferences(app.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE).edit().putInt("charging_style", style).commit();
    }

    private TouchGateAdapter.Holder holder() {
        return ((TouchGateAdapter) ((RecyclerView) activity.findViewById(R.id.p)).getAdapter()).getHolder();
    }

    /** done steps (#), the rest (-), then the connectors: white (=) or faint (~) */
    private String steps() {
        // For example, two steps done, the third pending and both connectors white give ##-==.
        TouchGateAdapter.Holder h = holder();
        String s = "";
        for (View v : new View[]{h.firstItem, h.secondItem, h.thirdItem}) s += v.isActivated() ? "#" : "-";
        for (View v : new View[]{h.firstBackground, h.secondBackground})
            s += ((ColorDrawable) v.getBackground()).getColor() == Color.WHITE ? "=" : "~";
        return s;
    }

    @Test
    public void powerConnectedShowsLevelStepsTimeAndDate() {
        // the state that the screen opens in: Speed done, Continuous running
        assertTrue(powerConnected(85));
        assertEquals("85%", text(R.id.w));
        assertEquals("#--=~", steps());
        assertTrue(holder().secondItem.getAlpha() < 1);
        // Accepts both H:MM and HH:MM, so the check holds for 12-hour and 24-hour clocks.
        assertTrue(text(R.id.v).matches("\\d{1,2}:\\d\\d"));
        assertFalse(text(R.id.B).isEmpty());

        // The steps are recomputed from every broadcast and can go backwards. Going 85, then 45,
        // then 85 turns the first step off and back on.
        battery(45, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertEquals("45%", text(R.id.w));
        assertEquals("---~~", steps());
        assertTrue(holder().firstItem.getAlpha() < 1);
        assertEquals(1f, holder().secondItem.getAlpha(), 0);
        battery(85, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertEquals("#--=~", steps());
        // At 100 % while still charging, only the first two steps are done. The third waits for
        // BATTERY_STATUS_FULL.
        battery(100, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertEquals("##-==", steps());
        View bubbles = activity.findViewById(R.id.s);
        assertEquals(1f, bubbles.getAlpha(), 0);
        // Unplugging leaves the steps unchanged and only sets the bubbles' alpha to 0, and they
        // stay at 0 when the status becomes full.
        battery(100, BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("##-==", steps());
        assertEquals(0f, bubbles.getAlpha(), 0);
        battery(100, BATTERY_STATUS_FULL, BATTERY_PLUGGED_AC);
        assertEquals("###==", steps());
        assertEquals(0f, bubbles.getAlpha(), 0);

        ((TextView) activity.findViewById(R.id.v)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        frames(100);
        assertTrue(text(R.id.v).matches("\\d{1,2}:\\d\\d"));
    }

    /** Robolectric keeps a set wallpaper but its getDrawable answers null: hand the bitmap back. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Only the system wallpaper is read, and a new drawable is made on every call.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(bitmap);
        }
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void chargingStyles() throws Exception {
        View background = null;
        // Each pass writes the style and then builds a new activity, so every style is read fresh.
        // No wallpaper is set yet, so styles 0 and 1 must show the same bubbles and background
        // color.
        for (int style = 0; style < 3; style++) {
            style(style);
            assertTrue(powerConnected());
            background = activity.findViewById(R.id.c);
            View bubbles = activity.findViewById(R.id.s);
            BatteryView battery = (BatteryView) activity.findViewById(R.id.q);
            // style 1 without a wallpaper falls back to style 0
            assertEquals(style == 2 ? View.GONE : View.VISIBLE, bubbles.getVisibility());
            // Comparing booleans checks both directions: style 2 gives the battery view a
            // drawable, and the other styles give it none.
            assertEquals(style == 2, battery.getDrawable() != null);
            if (style < 2) assertEquals(app.getColor(R.color.a), ((ColorDrawable) background.getBackground()).getColor());
        }
        style(1);
        // A blank 640 x 960 bitmap is enough, because the next asserts check only the background's
        // drawable type and that the bubbles are hidden.
        WallpaperManager.getInstance(app).setBitmap(Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888));
        assertTrue(powerConnected());
        assertTrue(activity.findViewById(R.id.c).getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.s).getVisibility());
    }

    @Test
    public void notEnabledOpensNothing() {
        // With the setting off, the receiver must start nothing, so powerConnected returns false.
        LockScreenPrefs.setLockScreenEnabled(app, false);
        assertFalse(powerConnected());
    }

    @Test
    public void popupTurnsTheLockScreenOff() {
        assertTrue(powerConnected());
        // The click must open a popup window. Otherwise getLatestPopupWindow gives null and the
        // next line throws.
        activity.findViewById(R.id.x).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        assertFalse(LockScreenPrefs.isLockScreenEnabled(app));
        // The next power broadcast opens nothing, which shows the setting is read again on every
        // broadcast.
        assertFalse(powerConnected());
    }

    private View adView() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.p);
        // The ad is the list's second child and exists only when the adapter holds more than one
        // item, so null means no ad was added.
        return list.getAdapter().getItemCount() > 1 ? list.getChildAt(1) : null;
    }

    @Test
    public void facebookAdFromTheCacheOrFilledByTheLoadBroadcast() throws Exception {
        // a fresh start: the preloader loads the unit that the lock screen will ask for
        NativeAdsManager.putAds("charging_fb", new NativeAd("Title", "Body", "Install", "http://127.0.0.1/i.png", "http://127.0.0.1/c.png", "http://127.0.0.1/ad"));
        // Set after putAds and before the power broadcast, so both are in place when the preloader
        // and the screen start.
        AdPreloader.cycleIndex = 5;
        assertTrue(powerConnected());
        assertTrue(adView() instanceof FacebookAdRecommendView);
        assertEquals("Title", text(R.id.ad_title));

        // no cache: the empty view is added at once and filled when the manager's load is broadcast
        setUp();
        NativeAdsManager.putAds("charging_fb", new NativeAd("Later", "Body", "Install", "http://127.0.0.1/i.png", "http://127.0.0.1/c.png", "http://127.0.0.1/ad"));
        // With facebook_ad_cache off, this launch takes the no-cache path. The title Later tells
        // its ad apart from the first half's Title.
        app.getSharedPreferences(app.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE).edit().putBoolean("facebook_ad_cache", false).commit();
        AdPreloader.cycleIndex = 5;
        assertTrue(powerConnected());
        // Reading Later after powerConnected's 500 ms of frames shows the broadcast filled the
        // view that was added empty.
        assertEquals("Later", text(R.id.ad_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void batAdIsBoundAndItsClickIsHeard() {
        BatmobiLib.putAds("charging_bat", new Ad("7", "Bat app", "com.bat", "http://127.0.0.1/i.png", "Bat text", 1));
        AdPreloader.cycleIndex = 1;
        assertTrue(powerConnected());
        assertEquals("Bat app", text(R.id.ad_title));
        assertEquals("Bat text", text(R.id.ad_desc));
        adView().performClick();
        // ShadowLog captures the Analytics log tag, and the click's parameter text must name
        // charging.
        assertTrue(ShadowLog.getLogsForTag("Analytics").toString().contains("ad_bat_sdk_click_para=charging"));
    }

    @Test
    public void offerCompactOrLargeAndItsClickOpensTheLinkAndIsReported() throws Exception {
        // Two passes with their own server each. An offer without an image must give the compact
        // MobiAdRecommendView, and one with an image must give another view.
        for (String image : new String[]{"", "http://127.0.0.1/c.png"}) {
            OfferServer server = new OfferServer(0, "US").addOffer("app2", "App", "com.app", "An app", "http://127.0.0.1/a.png", image, 0);
            MobiOfferService.serverUrl = server.url();
            // Blocks for up to 5 s until the offers are stored, so the screen finds them as soon
            // as it opens.
            MobiOfferService.preloadOffers(app).get(5, SECONDS);
            AdPreloader.cycleIndex = 2;
            assertTrue(powerConnected());
            View ad = adView();
            assertEquals(image.isEmpty(), ad instanceof MobiAdRecommendView);
            assertEquals("App", ((TextView) ad.findViewById(R.id.ad_title)).getText().toString());
            ad.performClick();
            // The click must open the server's s4 address with the offer id and the m_charging
            // placement. The server must also record that same pair, and poll waits up to 5 s for
            // the report.
            assertEquals(server.url() + "/s4?offer=app2&pid=m_charging", shadowOf(app).getNextStartedActivity().getDataString());
            assertEquals("app2 m_charging", server.clicks.poll(5, SECONDS));
            // Stopped inside the loop because every pass starts its own server.
            server.stop();
        }
    }

    @Test
    public void adSwitchAndTheBatCountryRule() {
        // With ad_disabled set, even an available Bat ad leaves the list without an ad item.
        app.getSharedPreferences(app.getPackageName() + ".ads", Context.MODE_PRIVATE).edit().putBoolean("ad_disabled", true).commit();
        BatmobiLib.putAds("charging_bat", new Ad("7", "Bat app", "com.bat", "", "", 1));
        AdPreloader.cycleIndex = 1;
        assertTrue(powerConnected());
        assertNull(adView());

        // the SIM's country (no offer country stored); a listed one gets the ad one time in kk_bat_ad_times
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("br");
        // One editor is reused, and each commit writes every change made on it so far.
        SharedPreferences.Editor prefs = app.getSharedPreferences(app.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE).edit();
        // The asserts trace three cases. A list without the SIM's country allows the ad. IN_BR
        // blocks it while kk_bat_ad_times is 0 and allows it at 1. The lowercase br from the SIM
        // must therefore match BR, so case is ignored.
        prefs.putString("kk_bat_adv_country", "IN").commit();
        assertTrue(LockScreenView.shouldShowBatAd(app));
        prefs.putString("kk_bat_adv_country", "IN_BR").putInt("kk_bat_ad_times", 0).commit();
        assertFalse(LockScreenView.shouldShowBatAd(app));
        prefs.putInt("kk_bat_ad_times", 1).commit();
        assertTrue(LockScreenView.shouldShowBatAd(app));
    }

    private void drag(float toX) {
        View slide = activity.findViewById(R.id.c).getRootView();
        long t = SystemClock.uptimeMillis();
        // For toX = 300 the x positions are 10, 155, 300 and 300: down, a move halfway, a move to
        // the end, then up.
        float[] xs = {10, 10 + (toX - 10) / 2, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The events are 10 ms apart at height 400 and go to the root view so the whole window
        // sees the drag. The second of frames afterwards lets any animation finish before the
        // asserts.
        for (int i = 0; i < 4; i++) slide.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 400, 0));
        frames(1000);
    }

    @Test
    public void fullSwipeUnlocksAndCloses() {
        assertTrue(powerConnected());
        SlideLayout slide = (SlideLayout) activity.findViewById(R.id.c).getParent();
        // A drag to 60 falls short of unlocking: the layout springs back to 0 and the activity
        // keeps running. Dragging to 300 slides it by its full width and finishes the activity.
        drag(60);
        assertEquals(0f, slide.getTranslationX(), 0);
        assertFalse(activity.isFinishing());
        drag(300);
        assertEquals(slide.getWidth(), slide.getTranslationX(), 0);
        assertTrue(activity.isFinishing());
    }
}
