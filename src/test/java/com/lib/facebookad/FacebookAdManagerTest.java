/*
 * Tests FacebookAdManager, which loads native ads for the static ad unit through a fake
 * NativeAdsManager. When a load finishes it announces this with a package-scoped broadcast. setUp
 * clears the singleton by reflection so every test starts with no container. The load completes
 * only when the main looper is idled.
 */
package com.lib.facebookad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.ads.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Field f = FacebookAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void aLoadFillsTheUnitsContainerAndIsBroadcast() {
        NativeAd first = new NativeAd("One", "Body", "Install", "icon", "cover", "http://127.0.0.1/1");
        NativeAd second = new NativeAd("Two", "Body", "Install", "icon", "cover", "http://127.0.0.1/2");
        NativeAdsManager.putAds("fb", first, second);
        FacebookAdManager.setAdUnit("fb");
        FacebookAdManager manager = FacebookAdManager.getInstance(context);
        assertNull(manager.getAdContainer());
        // Both calls return null while loading, and the single broadcast afterwards shows that the
        // second call started no extra load.
        assertNull(manager.getAdContainer());
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(context.getPackageName() + ".UPDATE_FACEBOOK_AD.ACTION", sent.get(0).getAction());
        NativeAdsManager container = manager.getAdContainer();
        assertSame(container, manager.getCachedAdContainer());
        assertEquals(2, container.getUniqueNativeAdCount());
        // The container hands its ads out in the order they were registered, each already loaded.
        assertSame(first, container.nextNativeAd());
        assertTrue(first.isAdLoaded());
        assertSame(second, container.nextNativeAd());

        // another unit: nothing until it loads; a load without fill is sent too and keeps nothing
        FacebookAdManager.setAdUnit("other");
        // After the unit changes, the container loaded for "fb" is not returned.
        assertNull(manager.getAdContainer());
        shadowOf(Looper.getMainLooper()).idle();
        // The load for "other" finds no ads but still sends a broadcast, and it leaves no cached
        // container.
        assertEquals(2, shadowOf(context).getBroadcastIntents().size());
        assertNull(manager.getCachedAdContainer());
    }
}
