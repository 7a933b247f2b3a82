/*
 * Robolectric tests of FacebookAdRecommendView, inflated from R.layout.b, and of FBTextView and
 * CustomRecycleView. Facebook ads come from a fake NativeAdsManager whose load finishes on the
 * main looper. CloudTech ads are CTAdvanceNative objects, and offers are AdItem models. The tests
 * check which child views each bind fills, hides or shows, and which clicks or touches are
 * accepted.
 */
package com.galtanix.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.batmobi.Ad;
import com.cloudtech.ads.core.CTAdvanceNative;
import com.example.charginscreen.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.galtanix.model.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad views' binds, FBTextView's click rule and CustomRecycleView's touch gate. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private FacebookAdRecommendView inflate() {
        // Inflating without a parent lets the CloudTech test see which parent the bind attaches
        // the view to.
        return (FacebookAdRecommendView) LayoutInflater.from(app).inflate(R.layout.b, null, false);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Registers one ad under unit "views", which replaces any earlier one, then loads and idles so
     * the load finishes. Each call therefore returns a loaded ad with the given body.
     */
    private static NativeAd loadedAd(String body) {
        NativeAdsManager.putAds("views", new NativeAd("Title", body, "Install", "http://127.0.0.1/i.png", "http://127.0.0.1/c.png", "http://127.0.0.1/ad"));
        NativeAdsManager manager = new NativeAdsManager("views", 1);
        manager.load(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        return manager.nextNativeAd();
    }

    @Test
    public void bindFacebookAdSplitsALongDescriptionAndRegistersClicks() {
        FacebookAdRecommendView view = inflate();
        int children = view.getChildCount();
        view.bindFacebookAd(loadedAd("Short"), app);
        assertEquals("Title", text(view, R.id.ad_title));
        assertEquals("Short", text(view, R.id.ad_desc));
        assertEquals("Install", text(view, R.id.cta_button));
        // Binding adds exactly one child to the view.
        assertEquals(children + 1, view.getChildCount());
        view.findViewById(R.id.ad_title).performClick();
        // The click on the title opens the ad's link as the next started activity.
        assertEquals("http://127.0.0.1/ad", shadowOf(app).getNextStartedActivity().getDataString());

        // wider than the screen less ad_desc_margin: split over the two parts, mid-word if so
        String body = "word\n".repeat(60);
        view = inflate();
        view.bindFacebookAd(loadedAd(body), app);
        assertEquals(View.GONE, view.findViewById(R.id.ad_desc).getVisibility());
        String one = text(view, R.id.desc_part_one);
        assertTrue(one.length() > 0 && one.length() < body.length());
        assertEquals(body.replace('\n', ' '), one + text(view, R.id.desc_part_two));

        // a short one bound after it shows in the single view again
        view.bindFacebookAd(loadedAd("Short"), app);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_desc).getVisibility());
        assertEquals("Short", text(view, R.id.ad_desc));
        assertEquals("", text(view, R.id.desc_part_one) + text(view, R.id.desc_part_two));
    }

    @Test
    public void bindCloudtechAdAndTheAdModels() {
        CTAdvanceNative ct = new CTAdvanceNative(app, "CT title", "CT text", "http://127.0.0.1/i.png", "http://127.0.0.1/c.png", "Open");
        FacebookAdRecommendView view = inflate();
        // The CloudTech bind places the view inside the CTAdvanceNative, so ct becomes its parent,
        // and puts the call to action on cta_button_alt instead of cta_button.
        view.bindCloudtechAd(ct, "speed");
        assertEquals("CT title", text(view, R.id.ad_title));
        assertEquals("CT text", text(view, R.id.ad_desc));
        assertEquals("Open", text(view, R.id.cta_button_alt));
        assertSame(ct, view.getParent());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_container).getVisibility());

        // bindAdModel binds only a Bat ad; renderAdModel binds any
        AdItem item = new AdItem();
        item.name = "Offer";
        item.description = "Offer text";
        view = inflate();
        // Without a batAd, bindAdModel fills nothing and leaves ad_container gone.
        view.bindAdModel(item);
        assertEquals("", text(view, R.id.ad_title));
        assertEquals(View.GONE, view.findViewById(R.id.ad_container).getVisibility());
        view.renderAdModel(item);
        assertEquals("Offer", text(view, R.id.ad_title));
        // With no call-to-action text in the item, renderAdModel uses the ad_cta_text string.
        assertEquals(app.getString(R.string.ad_cta_text), text(view, R.id.cta_button));
        item.batAd = new Ad("7", "Offer", "com.offer", "", "", 1);
        view = inflate();
        view.bindAdModel(item);
        assertEquals("Offer text", text(view, R.id.ad_desc));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ad_container).getVisibility());
    }

    /**
     * Presses at (10, 10), releases at the given point and then clicks, so only the release point
     * decides whether clickListener fires.
     */
    private static void tap(FBTextView view, float upX, float upY) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, upY, 0));
        view.performClick();
    }

    @Test
    public void fbTextViewClicksOnlyWithAnAdAndUnder48Px() {
        FBTextView view = new FBTextView(app);
        int[] clicks = {0};
        view.clickListener = v -> clicks[0]++;
        tap(view, 12, 12);
        // Without an ad set, even a 2-px move does not click.
        assertEquals(0, clicks[0]);
        view.setAd(loadedAd("Body"));
        // A release at (40, 50) is 50 px from the press (30 across, 40 down) and does not click.
        // One at (40, 43) is about 44.6 px away and does.
        tap(view, 40, 50);
        assertEquals(0, clicks[0]);
        tap(view, 40, 43);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void customRecycleViewTakesTouchesOnlyWithAnAd() {
        CustomRecycleView list = new CustomRecycleView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        // With no adapter the list refuses the down event, and an adapter holding no view still
        // does.
        assertFalse(list.onTouchEvent(down));
        TouchGateAdapter adapter = new TouchGateAdapter();
        list.setAdapter(adapter);
        assertFalse(list.onTouchEvent(down));
        adapter.addView(new View(app));
        // Once the adapter holds a view, the same down event is taken.
        assertTrue(list.onTouchEvent(down));
    }
}
