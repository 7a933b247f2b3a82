/*
 * Tests AdPreloader's refresh and its ad switch, using a local OfferServer with one offer and one
 * native ad under the unit fb. setUp clears the instance fields of both singletons by reflection
 * so each test builds them fresh, and points MobiOfferService at the server. tearDown stops the
 * server after every test.
 */
package com.galtanix.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.ads.*;
import com.galtanix.model.MobiOfferService;
import com.lib.facebookad.FacebookAdManager;
import com.offer.server.OfferServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdPreloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private OfferServer server;

    @Before
    public void setUp() throws Exception {
        // Nulling the private static instance fields stops state from an earlier test carrying
        // over. Each class must keep a field named exactly instance.
        for (Class<?> c : new Class<?>[]{AdPreloader.class, FacebookAdManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new OfferServer(0, "US").addOffer("app2", "App", "com.app", "An app", "http://127.0.0.1/a.png", "", 0);
        MobiOfferService.serverUrl = server.url();
        FacebookAdManager.setAdUnit("fb");
        NativeAdsManager.putAds("fb", new NativeAd("Title", "Body", "Install", "icon", "cover", "http://127.0.0.1/ad"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshPreloadsFacebookAdsAndOffers() throws Exception {
        AdPreloader.getInstance(context).refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FacebookAdManager.getInstance(context).getCachedAdContainer().getUniqueNativeAdCount());
        // Offers arrive off the main thread, so this polls up to 100 times at 50 ms, about 5 s,
        // before the assert.
        for (int i = 0; i < 100 && MobiOfferService.loadPreloadedOffers(context).isEmpty(); i++) Thread.sleep(50);
        assertEquals("App", MobiOfferService.loadPreloadedOffers(context).get(0).name);
    }

    @Test
    public void disabledAdsPreloadNothing() {
        // commit writes synchronously, so the flag is stored before isAdDisabled reads it.
        context.getSharedPreferences(context.getPackageName() + ".ads", Context.MODE_PRIVATE).edit().putBoolean("ad_disabled", true).commit();
        assertTrue(AdPreloader.isAdDisabled(context));
        AdPreloader.getInstance(context).onAdClicked();
        AdPreloader.getInstance(context).onAdInteraction();
        // An idle looper shows that neither call posted any work while ads are switched off.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(FacebookAdManager.getInstance(context).getAdContainer());
    }
}
