/*
 * Tests YeahAdManager's three slots (speed, continuous and recent) filled from a fake CTService.
 * Clicks on the slots' ads are passed to listeners and, for some slots, start a Facebook ad
 * preload. setUp clears the YeahAdManager, AdPreloader and FacebookAdManager singletons by
 * reflection and registers 3, 1 and 5 ads under the slot ids. It then takes a fresh manager. Loads
 * arrive on the main looper, so the tests idle it before reading the slots. A false
 * "show_yeah_sdk" flag in the ".chargingVersion" preferences stops all loading.
 */
package com.galtanix.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.cloudtech.ads.core.*;
import com.facebook.ads.*;
import com.galtanix.ads.AdPreloader;
import com.lib.facebookad.FacebookAdManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YeahAdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each slot gets a different count, so the sizes asserted later show the manager's caps: speed
     * keeps 2 of 3, recent keeps 4 of 5 and continuous keeps its single ad.
     */
    private final CTAdvanceNative[] speed = ads(3), recent = ads(5), continuous = ads(1);
    private YeahAdManager manager;

    private CTAdvanceNative[] ads(int n) {
        CTAdvanceNative[] ads = new CTAdvanceNative[n];
        // The ads are titled ad0 to ad(n-1) and otherwise identical.
        for (int i = 0; i < n; i++) ads[i] = new CTAdvanceNative(context, "ad" + i, "desc", "icon", "image", "Get");
        return ads;
    }

    @Before
    public void setUp() throws Exception {
        // All three singletons are reset so no cached ads, listeners or preload state carry over
        // between tests.
        for (Class<?> c : new Class<?>[]{YeahAdManager.class, AdPreloader.class, FacebookAdManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        CTService.putAds("speed", speed);
        CTService.putAds("continuous", continuous);
        CTService.putAds("recent", recent);
        manager = YeahAdManager.getInstance(context);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initLoadsEachSlotOnce() {
        manager.init("speed", "continuous", "recent");
        idle();
        assertEquals(2, manager.speedAds.size());
        assertEquals(1, manager.continuousAds.size());
        assertEquals(4, manager.getRecentAds().size());

        // round robin over the two speed ads
        assertSame(speed[0], manager.nextSpeedAd());
        assertSame(speed[1], manager.nextSpeedAd());
        assertSame(speed[0], manager.nextSpeedAd());

        // fresh and filled: not asked again (an answer restarts the rotation)
        manager.loadAds();
        idle();
        // No request was made, so the rotation carries on from where it stopped and yields
        // speed[1].
        assertSame(speed[1], manager.nextSpeedAd());

        // after 30 minutes: asked again
        manager.lastSpeedLoad -= 30 * 60 * 1000 + 1;
        manager.loadAds();
        idle();
        assertSame(speed[0], manager.nextSpeedAd());
    }

    @Test
    public void loadAdsSkipsSdkOffAndEmptyIdsAndRetriesEmptySlots() {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("show_yeah_sdk", false).commit();
        manager.init("speed", "continuous", "recent");
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // With the flag off, nothing was loaded: the speed ad is null and the recent list is null,
        // not empty.
        assertNull(manager.nextSpeedAd());
        assertNull(manager.getRecentAds());

        prefs.edit().clear().commit();
        CTService.putAds("speed");
        // The speed id now has no ads, and the empty continuous id and null recent id are skipped,
        // so all three lists stay empty but not null.
        manager.init("speed", "", null);
        idle();
        assertEquals(0, manager.speedAds.size() + manager.continuousAds.size() + manager.recentAds.size());
        // An empty slot is requested again on the next loadAds without waiting out the 30 minutes.
        CTService.putAds("speed", speed);
        manager.loadAds();
        idle();
        assertTrue(manager.hasSpeedAds());
    }

    @Test
    public void clicksReachTheListenersAndThePreloader() {
        final List<CTNative> clicked = new ArrayList<>(), recentClicked = new ArrayList<>();
        manager.setClickListener(new MultiAdsEventListener() {
            @Override
            public void onAdviewClicked(CTNative ctn) { clicked.add(ctn); }
        });
        manager.setRecentClickListener(new MultiAdsEventListener() {
            @Override
            public void onAdviewClicked(CTNative ctn) { recentClicked.add(ctn); }
        });
        FacebookAdManager.setAdUnit("fb");
        NativeAd ad = new NativeAd("Title", "Body", "Install", "icon", "cover", "http://127.0.0.1/ad");
        // Unit "fb" holds one ad, so a container of 1 after a click shows that the click started a
        // preload.
        NativeAdsManager.putAds("fb", ad);
        manager.init("speed", "continuous", "recent");
        idle();

        click(manager.nextSpeedAd());
        assertEquals(List.of(speed[0]), clicked);
        // A speed click reaches the main listener but starts no Facebook preload.
        assertNull(FacebookAdManager.getInstance(context).getCachedAdContainer());

        click(manager.getRecentAds().get(1));
        assertEquals(List.of(recent[1]), recentClicked);
        // A recent click goes to the recent listener and preloads unit "fb".
        assertEquals(1, FacebookAdManager.getInstance(context).getCachedAdContainer().getUniqueNativeAdCount());

        FacebookAdManager.setAdUnit("fb2");
        NativeAdsManager.putAds("fb2", ad, ad);
        click(manager.continuousAds.get(0));
        // A continuous click also preloads, now from "fb2" with two ads. The total of two listener
        // calls shows that it reached neither listener.
        assertEquals(2, FacebookAdManager.getInstance(context).getCachedAdContainer().getUniqueNativeAdCount());
        assertEquals(2, clicked.size() + recentClicked.size());
    }

    /**
     * Registers a fresh view as the ad's click area, clicks it and idles the looper so work posted
     * by the click runs.
     */
    private void click(CTAdvanceNative ad) {
        View area = new View(context);
        ad.registeADClickArea(area);
        area.performClick();
        idle();
    }
}
