/*
 * Tests MobiOfferService against a local OfferServer that reports country "IN" and serves two
 * offers. setUp points the static serverUrl at it and tearDown stops it. preloadOffers returns a
 * future that each test waits on for at most 5 seconds. Loaded offers and the country are kept in
 * shared preferences and read back by loadPreloadedOffers and getCountry. Clicks build a tracking
 * link, open it as a view intent and are reported back to the server.
 */
package com.galtanix.model;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.offer.server.OfferServer;

import org.json.JSONException;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MobiOfferServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private OfferServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The first offer's creative is empty and the
        // second offer's is not, which the image checks rely on.
        server = new OfferServer(0, "IN")
                .addOffer("game1", "Game", "com.game", "A game", "http://127.0.0.1/g.png", "", 6)
                .addOffer("app2", "App", "com.app", "An app", "http://127.0.0.1/a.png", "http://127.0.0.1/c.png", 0);
        MobiOfferService.serverUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void offersArePreloadedAndReadBack() throws Exception {
        // Before any preload, nothing is saved: the list is empty and the country is "".
        assertTrue(MobiOfferService.loadPreloadedOffers(context).isEmpty());
        assertEquals("", MobiOfferService.getCountry(context));

        MobiOfferService.preloadOffers(context).get(5, SECONDS);
        ArrayList<AdItem> offers = MobiOfferService.loadPreloadedOffers(context);
        assertEquals(2, offers.size());
        AdItem game = offers.get(0);
        assertEquals("game1", game.category);
        assertEquals("Game", game.name);
        assertEquals("com.game", game.packageName);
        // An empty creative gives "" as imageUrl rather than falling back to the icon URL.
        assertEquals("", game.imageUrl);
        assertEquals(6, game.adType);
        assertEquals("http://127.0.0.1/c.png", offers.get(1).imageUrl);
        assertEquals("IN", MobiOfferService.getCountry(context));

        // a failed preload keeps the last offers; unreadable saved offers throw
        MobiOfferService.serverUrl = server.url() + "/gone";
        MobiOfferService.preloadOffers(context).get(5, SECONDS);
        assertEquals(2, MobiOfferService.loadPreloadedOffers(context).size());
        // "[{}]" is an array holding an object with no offer fields, so reading it throws
        // JSONException instead of skipping the entry.
        context.getSharedPreferences(context.getPackageName() + ".offers", Context.MODE_PRIVATE).edit().putString("offers", "[{}]").commit();
        assertThrows(JSONException.class, () -> MobiOfferService.loadPreloadedOffers(context));
    }

    @Test
    public void aClickOpensTheOfferLinkAndIsReported() throws Exception {
        MobiOfferService.preloadOffers(context).get(5, SECONDS);
        AdItem game = MobiOfferService.loadPreloadedOffers(context).get(0);
        String pid = "y" + MobiOfferService.pidClickSuffix;

        // The link is the server URL plus "/track?" with the offer category and pid as query
        // parameters, and opening it starts an ACTION_VIEW activity that the shadow records.
        MobiOfferService.openOfferUrl(context, MobiOfferService.buildTrackLink(context, game.category, pid));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith(server.url() + "/track?"));
        assertEquals("game1", opened.getData().getQueryParameter("offer"));
        assertEquals(pid, opened.getData().getQueryParameter("pid"));

        MobiOfferService.reportClickState(game, context, pid);
        // The server queues each click as "category pid", which is polled for up to 5 seconds.
        assertEquals("game1 " + pid, server.clicks.poll(5, SECONDS));
    }
}
