package com.galtanix.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.cloudtech.ads.core.CTNative;
import com.cloudtech.ads.core.CTService;
import com.cloudtech.ads.core.MultiAdsEventListener;
import com.facebook.ads.j;
import com.facebook.ads.m;
import com.galtanix.ads.AdPreloader;
import com.lib.facebookad.FacebookAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YeahAdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CTAdvanceNative[] speed = ads(3), recent = ads(5), continuous = ads(1);
    private YeahAdManager manager;

    private CTAdvanceNative[] ads(int n) {
        CTAdvanceNative[] ads = new CTAdvanceNative[n];
        for (int i = 0; i < n; i++) ads[i] = new CTAdvanceNative(context, "ad" + i, "desc", "icon", "image", "Get");
        return ads;
    }

    @Before
    public void setUp() throws Exception {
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
        assertSame(recent[3], manager.getRecentAds().get(3));

        // round robin over the two speed ads
        assertSame(speed[0], manager.nextSpeedAd());
        assertSame(speed[1], manager.nextSpeedAd());
        assertSame(speed[0], manager.nextSpeedAd());

        // filled and fresh: not asked again (a new answer would restart the rotation)
        manager.loadAds();
        idle();
        assertSame(speed[1], manager.nextSpeedAd());

        // after 30 minutes: asked again
        manager.lastSpeedLoad -= 30 * 60 * 1000 + 1;
        manager.loadAds();
        idle();
        assertSame(speed[0], manager.nextSpeedAd());
    }

    @Test
    public void loadAdsAsksAgainWhenASlotIsEmpty() {
        CTService.putAds("speed");
        manager.init("speed", "", null);
        idle();
        assertFalse(manager.hasSpeedAds());
        assertNull(manager.nextSpeedAd());
        assertTrue(manager.continuousAds.isEmpty());
        assertTrue(manager.getRecentAds().isEmpty());

        CTService.putAds("speed", speed);
        manager.loadAds();
        idle();
        assertTrue(manager.hasSpeedAds());
    }

    @Test
    public void sdkOffAsksNothing() {
        context.getSharedPreferences(context.getPackageName() + ".chargingVersion", 0).edit().putBoolean("show_yeah_sdk", false).commit();
        manager.init("speed", "continuous", "recent");
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(manager.nextSpeedAd());
        assertNull(manager.getRecentAds());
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
        m.putAds("fb", new j("Title", "Body", "Install", "icon", "cover", "http://127.0.0.1/ad"));
        manager.init("speed", "continuous", "recent");
        idle();

        click(manager.nextSpeedAd());
        assertEquals(1, clicked.size());
        assertSame(speed[0], clicked.get(0));
        assertNull(FacebookAdManager.getInstance(context).getCachedAdContainer());

        click(manager.getRecentAds().get(1));
        assertSame(recent[1], recentClicked.get(0));
        assertEquals(1, FacebookAdManager.getInstance(context).getCachedAdContainer().b());

        FacebookAdManager.setAdUnit("fb2");
        m.putAds("fb2", new j("T", "B", "Go", "icon", "cover", "http://127.0.0.1/a"), new j("T2", "B", "Go", "icon", "cover", "http://127.0.0.1/b"));
        click(manager.continuousAds.get(0));
        assertEquals(2, FacebookAdManager.getInstance(context).getCachedAdContainer().b());
        assertEquals(1, clicked.size());
        assertEquals(1, recentClicked.size());
    }

    private void click(CTAdvanceNative ad) {
        View area = new View(context);
        ad.registeADClickArea(area);
        area.performClick();
        idle();
    }
}
