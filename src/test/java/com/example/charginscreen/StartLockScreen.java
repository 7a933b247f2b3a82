/*
 * Runs the charging lock screen end to end under Robolectric and prints its visible texts. start()
 * turns the setting on, puts one ad under each ad unit, and sets a sticky battery state. It then
 * sends the power-connected broadcast and idles the main looper so a receiver can start an
 * activity. Robolectric does not launch that activity, so the test builds it from the started
 * intent and advances time so its frames and delayed posts run. print() then walks the window's
 * view tree depth first.
 */
package com.example.charginscreen;

import static android.os.BatteryManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.batmobi.Ad;
import com.batmobi.BatmobiLib;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.galtanix.components.LockScreenActivity;
import com.galtanix.model.LockScreenPrefs;
import com.galtanix.views.ChargingStepView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Starts the app as a user meets it: the lock screen turned on in the settings, a Facebook and a Bat
 * ad waiting in the stand-ins, the phone plugged in at 62 %. Prints what the lock screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLockScreen {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // With a 16 ms delay on frame callbacks, the idleFor steps below advance animations frame
        // by frame instead of all at once.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        LockScreenPrefs.setLockScreenEnabled(app, true);
        NativeAdsManager.putAds("charging_fb", new NativeAd("Weather Pro", "Ten-day forecasts, radar and storm alerts", "Install",
                "http://127.0.0.1/wp.png", "http://127.0.0.1/wp-cover.png", "http://127.0.0.1/weather-pro"));
        BatmobiLib.putAds("charging_bat", new Ad("1", "Photo Frames", "com.photo.frames",
                "http://127.0.0.1/pf.png", "Frames and filters for your photos", 1));

        // Sent as sticky before the power broadcast, so whatever reads the battery afterwards
        // finds 62 out of 100, charging on AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 62)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, BATTERY_STATUS_CHARGING).putExtra(EXTRA_PLUGGED, BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // This is the intent a receiver started during the idle above. setup() runs the activity
        // through create, start and resume.
        Intent opened = shadowOf(app).getNextStartedActivity();
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, opened).setup().get();
        // Ten steps of 100 ms let one second of frames and delayed work run.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Power connected at 62 %: " + opened.getComponent().getClassName() + " opens and shows:");
        print(lock.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returning here means an invisible view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // A ChargingStepView label is printed with its activated state, which marks the step
            // as done.
            String step = view instanceof ChargingStepView ? (view.isActivated() ? "  [step done]" : "  [step]") : "";
            System.out.println("  " + ((TextView) view).getText() + step);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
