/*
 * Builds a charging lock screen: a full-screen view showing the battery level, a staged charging
 * progress list and one ad card inside a RecyclerView. The first constructor inflates the layout,
 * wires the slide-unlock listener and a settings button, registers with ChargingMonitor for level
 * and state callbacks, and picks a background style. resume() posts adRunnable, which steps
 * through ad sources using the shared AdPreloader.cycleIndex and stops after the first source that
 * reports success; release() and onDetachedFromWindow() cancel it. Bat SDK results arrive later
 * through the IAdListener callbacks, and Facebook ad refreshes arrive through a broadcast scoped
 * to the package name.
 */
package com.galtanix.views;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.stats.report.ErrorReporter;
import com.batmobi.Ad;
import com.batmobi.AdError;
import com.batmobi.BatAdBuild;
import com.batmobi.BatAdType;
import com.batmobi.BatNativeAd;
import com.batmobi.BatmobiLib;
import com.batmobi.IAdListener;
import com.galtanix.monitor.ChargingMonitor;
import com.galtanix.monitor.ChargingStateListener;
import com.galtanix.ads.AdPreloader;
import com.galtanix.components.LockScreenReceiver;
import com.galtanix.model.AdItem;
import com.galtanix.model.BatAdManager;
import com.galtanix.model.ChargingState;
import com.galtanix.model.LockScreenPrefs;
import com.galtanix.model.MobiOfferService;
import com.galtanix.util.AnalyticsHelper;
import com.galtanix.util.BlurUtils;
import com.example.charginscreen.R;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lib.ch.ChargingVersionService;
import com.lib.facebookad.FacebookAdManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;

/**
 * A full-screen FrameLayout that is its own listener for its button clicks, the Bat SDK ad
 * callbacks, ChargingMonitor updates and SlideLayout unlock events. All setup happens in the
 * single-argument constructor.
 */
@SuppressWarnings("WeakerAccess")
public class LockScreenView extends FrameLayout implements View.OnClickListener, IAdListener, ChargingStateListener, SlideLayout.SlideListener {
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * adRunnable runs on that thread. resume() posts it, and release() and onDetachedFromWindow()
     * remove it.
     */
    private Handler handler = new Handler();
    /**
     * Assigned only by the single-argument constructor, which is why release() checks it for null.
     */
    private Runnable adRunnable;
    private TextView titleView;
    private TextView subtitleView;
    private TextView percentText;
    private View backgroundView;
    private BatteryView batteryView;
    private BubblesView bubblesView;
    private RecyclerView recyclerView;
    /**
     * Created eagerly, but its holder can be null until the list binds, so every use of
     * getHolder() items is guarded.
     */
    private TouchGateAdapter adapter = new TouchGateAdapter();
    /**
     * Starts null, so the first setChargingState call with any state passes the change test.
     */
    private ChargingState chargingState = null;

    /**
     * The last native ad from the Bat SDK. onAdLoadFinish reuses it when the callback object is of
     * another type, and needs it for registerView.
     */
    private BatNativeAd batNativeAd;
    /**
     * The current Facebook-style card. Every path that inflates a card overwrites it, and the
     * broadcast receiver renders into whichever card is current.
     */
    private FacebookAdRecommendView facebookAdView;
    private View rootView;

    /**
     * Registered in resume() only when charging ads are allowed, and unregistered in
     * onDetachedFromWindow().
     */
    private BroadcastReceiver receiver;

    /**
     * The programmatic constructor does all of the setup: layout, listeners, the receiver, the ad
     * runnable and the background style.
     */
    public LockScreenView(Context context) {
        super(context);
        if (rootView == null){
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with attachToRoot false and added with addView further down, once the
            // remaining lookups are done.
            rootView = inflater.inflate(R.layout.d, this, false);
            SlideLayout sl = (SlideLayout) rootView;
            // The inflated root is cast to SlideLayout, so the layout's root must be one. Unlock
            // gestures then reach onSwipeUnlock.
            sl.slideListener = this;
            this.context = getContext();
            titleView = (TextView) rootView.findViewById(R.id.v);
            subtitleView = (TextView) rootView.findViewById(R.id.B);
            backgroundView = rootView.findViewById(R.id.c);

            // onClick compares a view's id against this same id to decide whether to open the
            // disable popup.
            ImageButton btn = (ImageButton) rootView.findViewById(R.id.x);
            btn.setOnClickListener(this);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.p);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            adapter.notifyDataSetChanged();

            // Handles the UPDATE_FACEBOOK_AD action registered in resume(). It takes the next ad
            // from the cached container and renders it into the current facebookAdView. This fills
            // in the empty card that adRunnable adds when no Facebook unit is configured and
            // caching is off.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    FacebookAdManager fbAdManager = FacebookAdManager.getInstance(context);
                    NativeAdsManager adContainer = fbAdManager.getCachedAdContainer();
                    // Rendering happens only when an ad view exists and the cached container
                    // reports a positive getUniqueNativeAdCount(). Otherwise the broadcast is ignored.
                    if (facebookAdView != null && adContainer != null && adContainer.getUniqueNativeAdCount() > 0) {
                        NativeAd ad = adContainer.nextNativeAd();
                        facebookAdView.renderFacebookAd(ad,context);
                        if (adapter != null) {
                            try {
                                // Exceptions from the list refresh are swallowed so a failed
                                // rebind does not escape onReceive.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e1) {
                            }
                        }
                    }

                }
            };
            // Runs once per resume(). It tries up to five sources in rotation and adds at most one
            // card to the adapter synchronously; a Bat request only fills its card later.
            adRunnable = new Runnable() {
                @Override
                public void run() {
                    // Both the global ad switch and the ChargingVersionService check must allow
                    // ads, otherwise nothing happens.
                    if (!AdPreloader.isAdDisabled(context) && ChargingVersionService.shouldShowAd(context, "ad_charging_afthour_0100")
                            ) {
                        boolean shown = false;

                        // A zero index is reseeded to 0 or 1, so the rotation begins at the
                        // Facebook slot or the Bat slot. Any nonzero value carries over between
                        // runs through the static field.
                        if(AdPreloader.cycleIndex == 0) AdPreloader.cycleIndex = new Random().nextInt(2);
                        String adUnit = FacebookAdManager.getAdUnit();
                        // An unset or "0" ad unit is resolved from configuration. If the Facebook
                        // unit setting is "0", the charging Facebook pid is used instead; the unit
                        // is then read back for the slot check below.
                        if(TextUtils.isEmpty(adUnit) || TextUtils.equals(adUnit , "0")) {
                            if (TextUtils.equals(ChargingVersionService.getFacebookAdUnit(context), "0"))
                            {
                                FacebookAdManager.setAdUnit(ChargingVersionService.getChargingFBPid(context));
                            }
                            else {
                                FacebookAdManager.setAdUnit(ChargingVersionService.getFacebookAdUnit(context));
                            }

                            adUnit = FacebookAdManager.getAdUnit();
                        }

                        // When set, the first branch runs on the first pass and the loop ends
                        // after it, so no other source is tried.
                        boolean onlyfacebook = ChargingVersionService.isOnlyShowFBAd(context);
                        // each pass tries the ad source picked by cycleIndex % 5
                        for (int i = 0; i < 5 && !shown ; i++, AdPreloader.cycleIndex++) {
                            // Outside only-Facebook mode, the Facebook slot also needs a resolved
                            // ad unit other than "0".
                            if (onlyfacebook || (AdPreloader.cycleIndex%5 == 0 && !TextUtils.equals(adUnit , "0"))) {
                                // With the unit setting at "0" and caching off, the card is added
                                // with no ad rendered and getAdContainer() is called. shown is
                                // still set true, and content comes later through the broadcast
                                // receiver.
                                if (TextUtils.equals(ChargingVersionService.getFacebookAdUnit(context) , "0") &&
                                        !ChargingVersionService.isFacebookAdCache(context))
                                {
                                    FacebookAdManager fbAdManager = FacebookAdManager.getInstance(context);
                                    fbAdManager.getAdContainer();
                                    facebookAdView = (FacebookAdRecommendView) LayoutInflater.from(context)
                                            .inflate(R.layout.b, LockScreenView.this, false);

                                    facebookAdView.setPadding((int) getResources().getDimension(R.dimen.b), 0, (int) getResources().getDimension(R.dimen.b), 0);
                                    facebookAdView.resetContainerMargins();
                                    facebookAdView.updateButtonVisibility(-1);
                                    AnalyticsHelper.logEvent(context, "fbad_charging_action_para" , "show_1");
                                    adapter.addView(facebookAdView);
                                    adapter.notifyDataSetChanged();
                                    shown = true;
                                } else {
                                    FacebookAdManager fbAdManager = FacebookAdManager.getInstance(context);
                                    // Otherwise an ad is taken synchronously. A null container
                                    // logs show_0, and a null ad leaves shown false, so the loop
                                    // moves to the next slot.
                                    NativeAdsManager adContainer = fbAdManager.getAdContainer();

                                    if (adContainer != null) {
                                        ChargingVersionService.chargingUseMulti(context);
                                        NativeAd ad = adContainer.nextNativeAd();
                                        if(ad != null) {
                                            AnalyticsHelper.logEvent(context, "charging_locker_ad_show_para" , "ad_show");
                                            facebookAdView = (FacebookAdRecommendView) LayoutInflater.from(context)
                                                    .inflate(R.layout.b, LockScreenView.this, false);
                                            facebookAdView.renderFacebookAd(ad,context);
                                            facebookAdView.setPadding((int) getResources().getDimension(R.dimen.b), 0, (int) getResources().getDimension(R.dimen.b), 0);
                                            facebookAdView.resetContainerMargins();
                                            facebookAdView.updateButtonVisibility(-1);
                                            AnalyticsHelper.logEvent(context, "fbad_charging_action_para" , "show_1");
                                            adapter.addView(facebookAdView);
                                            adapter.notifyDataSetChanged();
                                            shown = true;
                                        }
                                    }
                                    else
                                    {
                                        AnalyticsHelper.logEvent(context, "charging_locker_ad_show_para" , "show_0");
                                        AnalyticsHelper.logEvent(context, "fbad_charging_action_para" , "show_0");
                                    }
                                }

                                // Reports has or no once per Facebook-slot pass, so a run can
                                // report "no" and still show an ad from a later slot.
                                if(shown) {
                                    ErrorReporter.report(context,"fbcharging_show_has_or_no_fbad_para " , "has");
                                    AnalyticsHelper.logEvent(context, "ad_fb_show_para" , "charging");
                                }else {
                                    ErrorReporter.report(context,"fbcharging_show_has_or_no_fbad_para " , "no");
                                }
                                // Setting i to 4 lets the loop's i++ make it 5, which ends the
                                // loop after this pass.
                                if(onlyfacebook) i=4;

                            } else
                            if((AdPreloader.cycleIndex%5 == 1) && shouldShowBatAd(context)){
                                shown = tryBatAd();

                            } else if ((AdPreloader.cycleIndex%5 == 2) && shouldShowBatAd(context)
                                    ) {
                                shown = tryKkOffer();
                                if(shown){

                                    AnalyticsHelper.logEvent(context, "ad_yeah_api_refresh_para" , "charging");
                                }

                            } else if (AdPreloader.cycleIndex%5 == 3) {
                                shown = false;

                            } else if (AdPreloader.cycleIndex%5 == 4) {
                                shown = false;
                            }

                        }
                    }

                }

            };
            batteryView = (BatteryView) rootView.findViewById(R.id.q);
            // Looked up through sl, which is the same object as rootView.
            percentText = (TextView) sl.findViewById(R.id.w);
            bubblesView = (BubblesView) rootView.findViewById(R.id.s);
            // Only registers the listener here; monitoring itself starts in onAttachedToWindow and
            // stops on detach.
            ChargingMonitor.getInstance().addListener(this);

            addView(rootView);


            final Context appContext = getContext();
            // Style 0 uses a flat color with bubbles, style 1 a blurred wallpaper, and style 2 the
            // battery icon without bubbles. Any other value leaves the inflated defaults.
            int chargingStyle = ChargingVersionService.getChargingStyle(appContext);
            switch (chargingStyle){
                case 0:{
                    bubblesView.setVisibility(VISIBLE);
                    backgroundView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.a));
                }break;
                case 1:{
                    bubblesView.setVisibility(GONE);
                    boolean workedBackground = false;
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
                    if(wallpaperManager != null) {
                        try {
                            // A wallpaper that is not a BitmapDrawable throws ClassCastException
                            // here. The catch below leaves workedBackground false, so the style-0
                            // look is used.
                            BitmapDrawable b = (BitmapDrawable) wallpaperManager.getDrawable();
                            if (b != null && b.getBitmap() != null) {

                                Bitmap bm = b.getBitmap();

                                DisplayMetrics d = appContext.getResources().getDisplayMetrics();

                                // Crops from the top-left to the larger of the view size and the
                                // screen size, capped by the bitmap size. Example: a 1080x1920
                                // screen and a 2160x1920 wallpaper give a 1080x1920 crop.
                                bm = Bitmap.createBitmap(bm, 0, 0,
                                        Math.min(Math.max(getWidth(), d.widthPixels), bm.getWidth()),
                                        Math.min(Math.max(getHeight(), d.heightPixels), bm.getHeight()));

                                // draw the wallpaper at 1/16 size before blurring it
                                Bitmap small = Bitmap.createBitmap((int) (bm.getWidth() / 16f),
                                        (int) (bm.getHeight() / 16f), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(small);
                                // The translate is applied before the scale, so the background's
                                // offset is given in already-downscaled pixels.
                                canvas.translate(-backgroundView.getLeft() / 16f, -backgroundView.getTop() / 16f);
                                canvas.scale(1 / 16f, 1 / 16f);
                                Paint paint = new Paint();
                                // Bitmap filtering smooths the 16x downscale before the blur.
                                paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                                canvas.drawBitmap(bm, 0, 0, paint);
                                // Blurring the small bitmap is cheap, and the resulting drawable
                                // is stretched back over the background view.
                                bm = BlurUtils.blur(small);
                                // setBackground exists from API 16; older releases use the
                                // deprecated setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    backgroundView.setBackground(new BitmapDrawable(bm));
                                } else {
                                    backgroundView.setBackgroundDrawable(new BitmapDrawable(bm));
                                }
                                workedBackground = true;
                            }
                        } catch (Exception ex) {
                            ;
                        }
                    }
                    // Any failure, or a missing wallpaper, falls back to exactly the style-0
                    // appearance.
                    if(!workedBackground) {
                        backgroundView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.a));
                        bubblesView.setVisibility(VISIBLE);
                    }
                }break;
                case 2:{
                    bubblesView.setVisibility(GONE);
                    // Passes the style value itself (2) into setState before the icon is shown.
                    batteryView.setState(chargingStyle);
                    batteryView.release();
                    batteryView.showIcon();
                }break;
            }
        }
        // Renders the whole lock screen through a hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE,null);
    }

    /**
     * The XML constructor does none of the setup: rootView, the child views, adRunnable, receiver
     * and context all stay null.
     */
    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Assigned only by the single-argument constructor; most methods read it instead of
     * getContext().
     */
    Context context;
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Clears the background after XML inflation.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching registers the time-tick action, starts charging monitoring, and hides the
        // system bars through setFullscreen(false).
        LockScreenReceiver.register(this.context, Intent.ACTION_TIME_TICK);
        ChargingMonitor.getInstance().startMonitoring(this.context);
        setFullscreen(false);
    }
    /**
     * Tracks resume()/release(), not window attachment. setChargingState reads it to decide
     * whether the three items resume or pause.
     */
    boolean attached;
    /**
     * Stops pending ad work and pauses every animation, including the three progress items once
     * the list holder exists.
     */
    public final void release() {
        if(adRunnable != null){
            handler.removeCallbacks(adRunnable);
        }
        if(bubblesView != null){
            bubblesView.pause();
        }
        if(batteryView != null) batteryView.pause();

        if(adapter != null && adapter.getHolder() != null) {

            adapter.getHolder().firstItem.pause();
            adapter.getHolder().secondItem.pause();
            adapter.getHolder().thirdItem.pause();
        }
        attached = false;
    }

    /**
     * Ad work is scheduled only when the charging ad check passes; animations resume either way.
     */
    public final void resume() {
        if(ChargingVersionService.shouldChargingShowAd(getContext())) {
            // Removing before posting leaves at most one pending run, even when resume() is called
            // repeatedly. The run fires after 200 ms.
            handler.removeCallbacks(adRunnable);
            handler.postDelayed(adRunnable, 200);

            try {
                // The action is prefixed with the package name, so only broadcasts naming this
                // package match. Registration errors are ignored.
                context.registerReceiver(receiver, new IntentFilter(context.getPackageName() + ".UPDATE_FACEBOOK_AD.ACTION"));
            }
            catch (Exception e){};
        }
        if(bubblesView != null){
            bubblesView.resume();
        }

        if(batteryView != null) batteryView.resume();

        attached = true;
        if(adapter != null && adapter.getHolder() != null) {
            adapter.getHolder().firstItem.resume();
            adapter.getHolder().secondItem.resume();
            adapter.getHolder().thirdItem.resume();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the attach work, cancels pending ad runs and clears the system UI flags.
        super.onDetachedFromWindow();
        ChargingMonitor.getInstance().stopMonitoring(this.context);
        handler.removeCallbacks(adRunnable);
        setFullscreen(true);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, for example when resume() skipped registration. The catch ignores it.
            context.unregisterReceiver(receiver);
        }
        catch (Exception e){};
    }

    @Override
    public final void setBatteryLevel(int level) {
        // Level is a percentage. Example: 57 gives a scale of 0.57 and the text "57%".
        batteryView.setScale(level / 100f);
        String percent = level + "%";
        percentText.setText(percent);
    }

    @Override
    public final void setTexts(CharSequence... args) {
        // Expects at least two arguments: the first goes to the title view, the second to the
        // subtitle view.
        titleView.setText(args[0]);
        subtitleView.setText(args[1]);
    }

    @Override
    public final void setChargingState(ChargingState chargingState) {
        // Repeats of the same state are ignored. When the holder is still null, the new state is
        // recorded but not shown, so a later repeat of it will not update the items.
        if (this.chargingState != chargingState) {
            this.chargingState = chargingState;
            if (this.adapter.getHolder() != null) {
                bubblesView.fadeIn();
                final int chargingStyle = ChargingVersionService.getChargingStyle(context);
                if (chargingStyle == 2) {
                    batteryView.showIcon();
                }
                // The stages fill in order. SPEED animates item one. CONTINUOUS marks one done and
                // animates two. TRICKLE marks two done and animates three. FULL marks all done and
                // fades the bubbles out. STOP stops all three items.
                switch (chargingState) {
                    case SPEED: {
                        this.adapter.getHolder().firstItem.setActive(false);
                        this.adapter.getHolder().firstItem.start();
                        this.adapter.getHolder().firstBackground.setBackgroundColor(0x50FFFFFF);

                        this.adapter.getHolder().secondItem.setActive(false);
                        this.adapter.getHolder().secondBackground.setBackgroundColor(0x50FFFFFF);

                        this.adapter.getHolder().thirdItem.setActive(false);
                    }
                    break;
                    case CONTINUOUS: {
                        this.adapter.getHolder().firstItem.setActive(true);
                        this.adapter.getHolder().firstBackground.setBackgroundColor(Color.WHITE);

                        this.adapter.getHolder().secondItem.setActive(false);
                        this.adapter.getHolder().secondItem.start();
                        this.adapter.getHolder().secondBackground.setBackgroundColor(0x50FFFFFF);

                        this.adapter.getHolder().thirdItem.setActive(false);
                    }
                    break;
                    case TRICKLE: {
                        this.adapter.getHolder().firstItem.setActive(true);
                        this.adapter.getHolder().firstBackground.setBackgroundColor(Color.WHITE);

                        this.adapter.getHolder().secondItem.setActive(true);
                        this.adapter.getHolder().secondBackground.setBackgroundColor(Color.WHITE);

                        this.adapter.getHolder().thirdItem.setActive(false);
                        this.adapter.getHolder().thirdItem.start();
                    }
                    break;
                    case FULL: {
                        this.adapter.getHolder().firstItem.setActive(true);
                        this.adapter.getHolder().firstBackground.setBackgroundColor(Color.WHITE);

                        this.adapter.getHolder().secondItem.setActive(true);
                        this.adapter.getHolder().secondBackground.setBackgroundColor(Color.WHITE);

                        this.adapter.getHolder().thirdItem.setActive(true);
                        bubblesView.fadeOut();
                        batteryView.hideIcon();
                    }
                    break;
                    case STOP: {
                        this.adapter.getHolder().firstItem.stop();
                        this.adapter.getHolder().secondItem.stop();
                        this.adapter.getHolder().thirdItem.stop();
                        bubblesView.fadeOut();
                        batteryView.hideIcon();
                    }
                    break;
                }

                // Because start() may have begun an animation, the items are then resumed or
                // paused to match attached. Errors from this are swallowed.
                try {
                    if (attached){
                        this.adapter.getHolder().firstItem.resume();
                        this.adapter.getHolder().secondItem.resume();
                        this.adapter.getHolder().thirdItem.resume();
                    }
                    else{
                        this.adapter.getHolder().firstItem.pause();
                        this.adapter.getHolder().secondItem.pause();
                        this.adapter.getHolder().thirdItem.pause();
                    }
                } catch (Exception e) {
                }
                ;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the settings button is handled; other clicks fall through.
        if(v.getId() == R.id.x) {
            final View contentView = LayoutInflater.from(context).inflate(R.layout.g, this, false);
            // Measuring with UNSPECIFIED gives the content's natural size, which becomes the
            // popup's fixed size.
            contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            final PopupWindow window = new PopupWindow(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
            window.setContentView(contentView);
            window.setOutsideTouchable(true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Places the popup one button-width to the left of the button's left edge and one
            // button-height down from the window's top.
            window.showAtLocation(v, Gravity.TOP | Gravity.LEFT, v.getLeft() - v.getMeasuredWidth(), v.getMeasuredHeight());
            contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        window.dismiss();
                        // Tapping the popup turns the lock screen preference off, logs it, and
                        // notifies and refreshes AdPreloader. Any exception is swallowed.
                        LockScreenPrefs.setLockScreenEnabled(context, false);
                        AnalyticsHelper.logEvent(context, "ad_charging_disable_para" , "top-right");
                        AdPreloader.getInstance(getContext()).onAdInteraction();
                        AdPreloader.getInstance(context).refresh();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public final void onSwipeUnlock() {
        AnalyticsHelper.logEvent(context, "charging_locker_swipe_unlock");
        AdPreloader.getInstance(getContext()).onAdInteraction();
        setFullscreen(true);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void setFullscreen(boolean activate) {
        int flag = 0;
        if (!activate) {
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiVisibility(flag);
        }
    }

    /**
     * Returns true as soon as a Bat native request is sent, not when an ad arrives. It needs a pid
     * that is neither empty nor "0" and the SDK-use setting on.
     */
    public final boolean tryBatAd() {
        boolean shown = false;
        String batPid = ChargingVersionService.getChargingBatPid(context);
        if (!TextUtils.equals(batPid , "0") && !TextUtils.isEmpty(batPid) && ChargingVersionService.isUseBatSDK(context)
                ) {
            // Passing this as the listener routes the result to onAdLoadFinish or onAdError.
            BatAdBuild builder = new BatAdBuild.Builder(getContext(), batPid, BatAdType.NATIVE.getType(), this)
                    .setCreatives(Ad.AD_CREATIVE_SIZE_320X200)
                    .build();

            BatmobiLib.load(builder);
            shown = true;
        }
        return shown;
    }

    /**
     * Shows one randomly chosen preloaded offer. It returns false when offers are disallowed, when
     * none are preloaded, or when parsing fails.
     */
    public final boolean tryKkOffer() {
        if (!ChargingVersionService.isChargingAllowKKAd(context)) {
            return false;
        }

        ArrayList<AdItem> loaded = new ArrayList<>();
        try {
            // A JSONException leaves the empty list, which leads to the false return below.
            loaded = MobiOfferService.loadPreloadedOffers(getContext());
        } catch (JSONException e) {

        }
        if (loaded.size() > 0) {
            // A uniform pick among the loaded offers; with three offers, each has a one in three
            // chance.
            int random = new Random().nextInt(loaded.size());
            AdItem ad = loaded.get(random);
            // Offers without an image use the plain card; offers with an image use the
            // Facebook-style card in ad-model mode.
            if (TextUtils.isEmpty(ad.imageUrl)) {
                MobiAdRecommendView normalAdView = (MobiAdRecommendView) LayoutInflater.from(context)
                        .inflate(R.layout.c, this, false);
                adapter.addView(normalAdView);
                adapter.notifyDataSetChanged();

                normalAdView.bind(ad);
                normalAdView.setTag(ad);
                // The offer is read back from the view's tag, so each card carries its own AdItem.
                normalAdView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AdItem a = (AdItem) view.getTag();
                        AdPreloader.getInstance(getContext()).onAdInteraction();
                        setFullscreen(true);
                        String category = a.category;
                        String pidClickApi = null;
                        String url = null;
                        // The click pid and link depend on adType. Type 6 uses "y" plus the suffix
                        // with a tracking link. Type 8 uses "8" plus the suffix, and its link
                        // builder gets the bare suffix. Any other type uses "m" plus the suffix
                        // with an S4 link.
                        if (a.adType == 6) {
                            pidClickApi = "y" + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildTrackLink(context, a.category, pidClickApi);
                        } else if (a.adType == 8) {
                            pidClickApi = a.adType + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildPidGaidLink(context, a.category, MobiOfferService.pidClickSuffix);
                        } else {
                            pidClickApi = "m" + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildS4Link(context, category, pidClickApi);
                        }

                        // The link is opened first, then the click is reported with the same pid
                        // that was used to build it.
                        MobiOfferService.openOfferUrl(getContext(), url);
                        MobiOfferService.reportClickState(a, getContext(), pidClickApi);
                        AnalyticsHelper.logEvent(getContext(), "kkoffer_action_para", "click_open");
                        AnalyticsHelper.logEvent(getContext(), "ad_yeah_api_click_para", "charging");
                    }
                });
            } else {
                facebookAdView = (FacebookAdRecommendView) LayoutInflater.from(context)
                        .inflate(R.layout.b, this, false);

                facebookAdView.renderAdModel(ad);
                adapter.addView(facebookAdView);
                facebookAdView.resetContainerMargins();
                facebookAdView.showSecondaryButton();
                adapter.notifyDataSetChanged();
                facebookAdView.setTag(ad);
                // Same click flow as the plain card above, so the pid and link mapping must be
                // kept identical in both listeners.
                facebookAdView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AdItem a = (AdItem) view.getTag();
                        AdPreloader.getInstance(getContext()).onAdInteraction();
                        setFullscreen(true);

                        String category = a.category;
                        String pidClickApi = null;
                        String url = null;
                        if (a.adType == 6) {
                            pidClickApi = "y" + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildTrackLink(context, a.category, pidClickApi);
                        } else if (a.adType == 8) {
                            pidClickApi = a.adType + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildPidGaidLink(context, a.category, MobiOfferService.pidClickSuffix);
                        } else {
                            pidClickApi = "m" + MobiOfferService.pidClickSuffix;
                            url = MobiOfferService.buildS4Link(context, category, pidClickApi);
                        }

                        MobiOfferService.openOfferUrl(getContext(), url);
                        MobiOfferService.reportClickState(a, getContext(), pidClickApi);
                        AnalyticsHelper.logEvent(getContext(), "kkoffer_action_para" , "click_open");
                        AnalyticsHelper.logEvent(getContext(), "ad_yeah_api_click_para" , "charging");
                    }
                });

            }


            // Logged once per shown offer, whichever card type was used.
            AnalyticsHelper.logEvent(context, "kkoffer_show");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAdLoadFinish(Object o) {
        if (o instanceof BatNativeAd) {
            batNativeAd = (BatNativeAd) o;
        }

        ArrayList<AdItem> items = new ArrayList<>();
        // Converts the native ad into AdItem entries; an empty result adds no card and logs
        // nothing.
        BatAdManager.convertAds(batNativeAd, items);
        if (items.size() > 0) {
            AnalyticsHelper.logEvent(context, "ad_bat_sdk_request_para" , "succ");
            int random = new Random().nextInt(items.size());
            AdItem ad = items.get(random);
                facebookAdView = (FacebookAdRecommendView) LayoutInflater.from(context)
                        .inflate(R.layout.b, this, false);

                facebookAdView.bindAdModel(ad);
                adapter.addView(facebookAdView);
                facebookAdView.resetContainerMargins();
                facebookAdView.showSecondaryButton();
                adapter.notifyDataSetChanged();
                facebookAdView.setTag(ad);
                // Hands the card and the chosen ad to the SDK, which reports taps through
                // onAdClicked.
                batNativeAd.registerView(facebookAdView, ad.batAd);

        }
    }

    @Override
    public void onAdError(AdError adError) {
        // Only logs the failure. The rotation already ended when the request was sent, so no other
        // source is tried until the next resume().
        AnalyticsHelper.logEvent(getContext(), "ad_bat_sdk_request_para" , "fail");
    }

    @Override
    public void onAdClicked() {
        // A Bat ad tap counts as an interaction for AdPreloader, just as offer taps do.
        AdPreloader.getInstance(getContext()).onAdInteraction();
        AnalyticsHelper.logEvent(getContext(), "ad_bat_sdk_click_para" , "charging");
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdShowed() {
    }

    /**
     * Returns true for any country not in the configured list split on "_". A listed country gets
     * true only on a one-in-times random draw. Any failure while reading the country or the list
     * gives true.
     */
    public static boolean shouldShowBatAd(Context context){
        boolean result = false;
        try {
            String cc = MobiOfferService.getCountry(context);
            if (TextUtils.isEmpty(cc)) {
                // getSimCountryCode returns lowercase codes, so the code is uppercased before
                // being compared with the list entries.
                cc = getSimCountryCode(context);
                cc = cc.toUpperCase();
            }
            String countries = ChargingVersionService.getPrefKkBatAdvCountry(context);
            String[] list = countries.split("_");
            if (list.length > 0) {
                result = true;
                for (String s : list) {
                    if (TextUtils.equals(cc, s)) {
                        result = false;
                        break;
                    }
                }
                if(!result){
                    // a listed country gets the ad only by a random draw
                    Random r = new Random();
                    try {

                        // Example: times 4 means nextInt(4) returns 0 with a one in four chance. A
                        // times of zero or less makes nextInt throw, and the catch returns false.
                        int times = ChargingVersionService.getKKBatAdtimes(context);
                        int v = r.nextInt(times);
                        if (v == 0)
                            return true;
                    } catch (Exception e) {
                        return result;
                    }
                }
                return result;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Prefers the SIM's country ISO code, then the default locale's country in lowercase. The last
     * guard gives callers a non-null string for toUpperCase.
     */
    public static String getSimCountryCode(Context context) {
        String simCountryCode = null;
        Locale locale = Locale.getDefault();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any Throwable, such as a missing telephony service, is printed and the locale
            // fallback is used instead.
            simCountryCode = telephonyManager.getSimCountryIso();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(simCountryCode)) {
            simCountryCode = locale.getCountry();
            simCountryCode = simCountryCode.toLowerCase();
        }
        if (simCountryCode == null) {
            simCountryCode = "error";
        }

        return simCountryCode;
    }
}
