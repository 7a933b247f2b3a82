/*
 * Robolectric tests of BatAdManager against a fake BatmobiLib that serves the ads registered for
 * each placement id. setUp clears the manager's static instance by reflection and registers two
 * ads on "drawer" and one on "desktop". Because desktop holds one ad and drawer two, a count of 2
 * shows which placement a load used. Loads are delivered only when the main looper is idled, so
 * each test checks state before and after idle(). A false "use_bat_sdk" flag in the
 * ".chargingVersion" preferences turns the whole manager off.
 */
package com.galtanix.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.batmobi.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatAdManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * game carries a 320x200 creative and tool carries none, so the converted tool item has no
     * image URL.
     */
    private final Ad game = new Ad("11", "Game", "com.game", "icon1", "A game", 2).addCreative(Ad.AD_CREATIVE_SIZE_320X200, "img1");
    private final Ad tool = new Ad("12", "Tool", "com.tool", "icon2", "A tool", 1);
    /**
     * Records each listener callback in arrival order, either the loaded object or the error
     * message, so tests read results by index.
     */
    private final List<Object> heard = new ArrayList<>();
    private final IAdListener listener = new IAdListener() {
        public void onAdShowed() { }
        public void onAdLoadFinish(Object adObj) { heard.add(adObj); }
        public void onAdError(AdError error) { heard.add(error.getMsg()); }
        public void onAdClosed() { }
        public void onAdClicked() { }
    };

    @Before
    public void setUp() throws Exception {
        // The static instance is cleared so getInstance after init builds a new manager instead of
        // returning one left over from an earlier test.
        Field f = BatAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        BatmobiLib.putAds("drawer", game, tool);
        BatmobiLib.putAds("desktop", tool);
    }

    /**
     * DEFAULT means init left BatMobiBroadcastReceiver untouched, and DISABLED means init switched
     * it off.
     */
    private int receiverState() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BatMobiBroadcastReceiver.class));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initOnLoadsAndCachesEachSlot() {
        BatAdManager.init(context, "key", "desktop", "drawer", "recent");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
        BatAdManager manager = BatAdManager.getInstance(context);

        // A forced call with nothing cached only starts the load and returns null, and the
        // unforced call after idling returns the cached two-ad result.
        assertNull(manager.getDrawerAd(true));
        idle();
        assertEquals(2, manager.getDrawerAd(false).getAds().size());

        // after init, desktop and recent loads use the drawer placement
        manager.loadDesktopAd(context, listener, false);
        idle();
        BatNativeAd desktop = manager.getDesktopAd();
        // Two ads, not the one registered on "desktop", shows that the desktop slot was filled
        // from the drawer placement.
        assertEquals(2, desktop.getAds().size());
        assertSame(desktop, heard.get(0));
        // An unforced load with a desktop ad already cached posts no work, so the looper stays
        // idle.
        manager.loadDesktopAd(context, listener, false);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        assertNull(manager.getRecentAd());
        manager.loadRecentAd();
        idle();
        assertEquals(2, manager.getRecentAd().getAds().size());

        // Emptying the drawer placement makes the forced reload fail with "no fill", which goes to
        // onAdError and leaves the earlier desktop ad cached.
        BatmobiLib.putAds("drawer");
        manager.loadDesktopAd(context, listener, true);
        idle();
        assertEquals("no fill", heard.get(1));
        assertSame(desktop, manager.getDesktopAd());
    }

    @Test
    public void initOffLoadsNothingAndDisablesTheReceiver() {
        // The flag must be written before init, because init reads it to decide whether to disable
        // the receiver.
        context.getSharedPreferences(context.getPackageName() + ".chargingVersion", Context.MODE_PRIVATE).edit().putBoolean("use_bat_sdk", false).commit();
        BatAdManager.init(context, "key", "desktop", "drawer", "recent");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        BatAdManager manager = BatAdManager.getInstance(context);
        assertNull(manager.getDrawerAd(true));
        manager.loadDesktopAd(context, listener, true);
        manager.loadRecentAd();
        BatAdManager.loadAd(context, "drawer", listener);
        assertFalse(BatAdManager.containsPackage(context, "com.game"));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // None of the entry points posted a task or called the listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void convertAdsFillsTheListInPlace() {
        BatAdManager.init(context, "key", "desktop", "drawer", "recent");
        BatAdManager.getInstance(context).getDrawerAd(true);
        idle();
        // The list starts with one placeholder, so a size of 2 afterwards shows that convertAds
        // clears it and refills the same list it returns.
        ArrayList<AdItem> items = new ArrayList<>();
        items.add(new AdItem());
        assertSame(items, BatAdManager.convertAds(BatAdManager.getInstance(context).getDrawerAd(false), items));
        assertEquals(2, items.size());
        AdItem first = items.get(0);
        assertEquals("Game", first.name);
        // The string id "11" comes out as the int campaignId 11.
        assertEquals(11, first.campaignId);
        assertEquals("img1", first.imageUrl);
        assertEquals("bat", first.source);
        assertSame(game, first.batAd);
        assertNull(items.get(1).imageUrl);

        // A null ad leaves the list empty instead of failing.
        assertTrue(BatAdManager.convertAds(null, items).isEmpty());
    }

    @Test
    public void containsPackageLooksInTheCachedDrawerAd() {
        BatAdManager.init(context, "key", "desktop", "drawer", "recent");
        // Before the drawer load completes nothing is cached, so even a package among the ads
        // reads as absent.
        assertFalse(BatAdManager.containsPackage(context, "com.tool"));
        idle();
        assertTrue(BatAdManager.containsPackage(context, "com.tool"));
        assertFalse(BatAdManager.containsPackage(context, "com.other"));
    }
}
