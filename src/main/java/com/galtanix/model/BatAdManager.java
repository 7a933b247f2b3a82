/*
 * Wraps the Batmobi SDK in a lazily created singleton plus static helpers. init asks
 * ChargingVersionService whether the SDK is used, stores the key and placement ids, starts the
 * library and enables or disables its broadcast receiver. Desktop, drawer and recent native ads
 * are requested asynchronously through BatmobiLib.load. Wrapping listeners store each returned
 * BatNativeAd in a field that the matching getter returns, so a getter gives null until its load
 * has finished. convertAds turns a loaded BatNativeAd into AdItem rows.
 */
package com.galtanix.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.batmobi.Ad;
import com.batmobi.AdError;
import com.batmobi.BatAdBuild;
import com.batmobi.BatAdConfig;
import com.batmobi.BatAdType;
import com.batmobi.BatMobiBroadcastReceiver;
import com.batmobi.BatNativeAd;
import com.batmobi.BatmobiLib;
import com.batmobi.IAdListener;
import com.lib.ch.ChargingVersionService;

import java.util.ArrayList;
import java.util.List;

public class BatAdManager {

    /**
     * Created on the first getInstance call; later calls ignore the context they pass.
     */
    private static BatAdManager instance;
    /**
     * Placement requested by loadRecentAd. It stays empty until init runs with the SDK enabled,
     * which sets it to the drawer placement id.
     */
    private static String loadedPlacementId = "";

    /**
     * Last desktop result, written by the loadDesktopAd listener; null until a load succeeds.
     */
    private BatNativeAd desktopAd;
    private BatNativeAd recentAd;
    Context appContext;
    /**
     * Package-private so that NativeAdLoadListener can store the drawer result here.
     */
    BatNativeAd drawerAd;
    private static String appKey = "YOUR_BATMOBI_APP_KEY";
    public static String desktopPlacementId = "YOUR_DESKTOP_PLACEMENT_ID";
    private static String drawerPlacementId = "YOUR_DRAWER_PLACEMENT_ID";
    private static String recentPlacementId = "YOUR_RECENT_PLACEMENT_ID";
    /**
     * Placement requested by loadDesktopAd. Static fields initialize top to bottom, so it starts
     * with recentPlacementId's initial value; init replaces it with the drawer placement id.
     */
    public static String currentPlacementId = recentPlacementId;

    public static String defaultTag = "";
    public static String defaultPlacementId = recentPlacementId;

    /**
     * Stays true until init replaces it with ChargingVersionService.isUseBatSDK. While it is
     * false, loads do nothing and most getters return null.
     */
    private static boolean sdkEnabled = true;

    private BatAdManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static BatAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new BatAdManager(context);
        }
        return instance;
    }

    /**
     * The key and placement ids are overwritten only when the SDK is enabled. Otherwise the
     * initial values stay and BatmobiLib is not initialized.
     */
    public static void init(Context context, String key, String desktopPlacementId, String drawerPlacementId, String recentPlacementId) {
        sdkEnabled = ChargingVersionService.isUseBatSDK(context);
        if (sdkEnabled) {
            BatAdManager.appKey = key;
            BatAdManager.desktopPlacementId = desktopPlacementId;
            BatAdManager.drawerPlacementId = drawerPlacementId;
            BatAdManager.currentPlacementId = drawerPlacementId;
            BatAdManager.loadedPlacementId = drawerPlacementId;

            BatAdManager.recentPlacementId = recentPlacementId;

            BatAdConfig batAdConfig = new BatAdConfig();
            batAdConfig.setAdsNum(50);
            BatmobiLib.init(context, appKey, batAdConfig);
        }

        // Runs whatever sdkEnabled is. DEFAULT restores the receiver's manifest state, DISABLED
        // stops it receiving broadcasts, and DONT_KILL_APP keeps the app alive through the change.
        // Any exception is swallowed, so init still returns normally.
        try {
            ComponentName receiver = new ComponentName(context, BatMobiBroadcastReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(receiver, sdkEnabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {

        }
    }

    //广告预加载
    public static void loadAd(Context context, String placementId, IAdListener listener) {
        // When the SDK is disabled nothing is requested and the listener never gets a callback.
        if (sdkEnabled) {
            BatAdBuild adBuild = new BatAdBuild.Builder(context, placementId, BatAdType.NATIVE.getType(), listener).build();
            BatmobiLib.load(adBuild);
        }
    }

    /**
     * Returns the cached drawer ad unless force is set. Otherwise it starts a load and returns
     * null at once; NativeAdLoadListener later stores the result in drawerAd. Returns null
     * whenever the SDK is disabled.
     */
    public final BatNativeAd getDrawerAd(boolean force) {
        if (sdkEnabled) {
            if (drawerAd != null && !force) {
                return drawerAd;
            }

            // Its callbacks are empty; the load result is handled by NativeAdLoadListener, which
            // forwards to this listener.
            IAdListener listener = new IAdListener() {
                                                  @Override
                                                  public final void onAdShowed() {
                                                  }

                                                  @Override
                                                  public final void onAdLoadFinish(Object adObj) {
                                                  }

                                                  @Override
                                                  public final void onAdError(AdError error) {
                                                  }

                                                  @Override
                                                  public final void onAdClosed() {
                                                  }

                                                  @Override
                                                  public final void onAdClicked() {
                                                  }
                                              };
            if (drawerAd != null && !force) {
                return drawerAd;
            } else {
                BatAdBuild adBuild = new BatAdBuild.Builder(appContext, drawerPlacementId, BatAdType.NATIVE.getType(), new NativeAdLoadListener(this, listener, force)
               ).build();
                BatmobiLib.load(adBuild);
            }
        }
        return null;
    }

    /**
     * Clears and fills the given list, or a new one when it is null, so old rows never survive a
     * conversion. A null batNativeAd yields an empty list. Example: passing a list of 5 old items
     * and an ad holding 3 entries returns that same list with 3 items.
     */
    public static ArrayList<AdItem> convertAds(BatNativeAd batNativeAd, ArrayList<AdItem> ads) {
        if (ads == null) {
            ads = new ArrayList<AdItem>();
        }
        ads.clear();

        if (batNativeAd != null) {
            List<Ad> batAds = batNativeAd.getAds();
            for (int i = 0, size = batAds.size(); i < size; i++) {
                Ad obj = batAds.get(i);
                AdItem item = new AdItem();
                item.adType = 1;
                item.name = obj.getName();
                item.campaignId = Integer.valueOf(obj.getCampId());
                item.packageName = obj.getPackageName();
                item.iconUrl = obj.getIcon();
                item.description = obj.getDescription();

                // imageUrl takes the first 320x200 creative and stays null when there is none.
                List<String> creatives = obj.getCreatives(Ad.AD_CREATIVE_SIZE_320X200);
                if (creatives != null && creatives.size() > 0) {
                    item.imageUrl = creatives.get(0);
                }

                // Fields the Batmobi ad does not supply are set to empty strings rather than left
                // null.
                item.actionText = "";
                item.category = "";
                item.rating = "";

                item.batAd = obj;

                item.source = "bat";
                ads.add(item);
            }
        }
        return ads;
    }

    /**
     * Builds a fresh list holding only ads whose getAppType() is 2. Unlike convertAds it sets no
     * imageUrl and leaves source at AdItem's default.
     */
    @Deprecated
    public static ArrayList<AdItem> convertAppAds(BatNativeAd batNativeAd) {
        ArrayList<AdItem> ads = new ArrayList<AdItem>();

        if (batNativeAd != null) {
            List<Ad> batAds = batNativeAd.getAds();
            for (int i = 0, size = batAds.size(); i < size; i++) {
                Ad obj = batAds.get(i);

                if (obj.getAppType() == 2) {
                    AdItem item = new AdItem();
                    item.adType = 1;
                    item.name = obj.getName();
                    item.campaignId = Integer.valueOf(obj.getCampId());
                    item.packageName = obj.getPackageName();
                    item.iconUrl = obj.getIcon();
                    item.description = obj.getDescription();

                    item.actionText = "";
                    item.category = "";
                    item.rating = "";

                    item.batAd = obj;
                    ads.add(item);
                }
            }
        }
        return ads;
    }

    /**
     * Returns null while the SDK is disabled, even if a desktop ad was cached earlier.
     */
    public final BatNativeAd getDesktopAd() {
        if (sdkEnabled && desktopAd != null) {
            return desktopAd;
        }
        return null;
    }

    /**
     * Requests currentPlacementId only when nothing is cached or force is set; otherwise the
     * listener gets no callback. The listener must be non-null, because every wrapped callback
     * calls it directly.
     */
    public final void loadDesktopAd(Context context, final IAdListener listener, boolean force) {
        if (sdkEnabled) {
            if (desktopAd == null || force) {
                IAdListener iAdListener = new IAdListener() {
                    @Override
                    public final void onAdShowed() {
                        listener.onAdShowed();
                    }

                    @Override
                    public final void onAdLoadFinish(Object adObj) {
                        if (adObj instanceof BatNativeAd) {
                            // The ad is stored before forwarding, so a listener that calls
                            // getDesktopAd inside onAdLoadFinish already sees the new ad.
                            desktopAd = (BatNativeAd) adObj;
                        }
                        listener.onAdLoadFinish(adObj);
                    }

                    @Override
                    public final void onAdError(AdError error) {
                        listener.onAdError(error);
                    }

                    @Override
                    public final void onAdClosed() {
                        listener.onAdClosed();
                    }

                    @Override
                    public final void onAdClicked() {
                        listener.onAdClicked();
                    }
                };

                BatAdBuild adBuild = new BatAdBuild.Builder(context, currentPlacementId, BatAdType.NATIVE.getType(), iAdListener).build();
                BatmobiLib.load(adBuild);
            }
        }
    }

    /**
     * Checks only the cached drawer ad. When none is cached, getDrawerAd starts a load and this
     * returns false.
     */
    public static boolean containsPackage(Context context, String packageName) {
        BatNativeAd drawerAd = getInstance(context).getDrawerAd(false);
        if (drawerAd != null) {
            List<Ad> myAds = drawerAd.getAds();
            for (int i = 0, size = myAds.size(); i < size; i++) {
                Ad ad = myAds.get(i);
                if (TextUtils.equals(ad.getPackageName(), packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does not check sdkEnabled, unlike getDesktopAd; null until loadRecentAd's listener stores a
     * result.
     */
    public final BatNativeAd getRecentAd() {
        if (recentAd != null) {
            return recentAd;
        }
        return null;
    }

    public final void loadRecentAd() {
        loadRecentAd(null);
    }

    /**
     * listener may be null, and each callback checks it before forwarding. The recent result is
     * stored before the listener hears of it.
     */
    private void loadRecentAd(IAdListener listener) {
        if (sdkEnabled) {
            loadAd(appContext, loadedPlacementId, new IAdListener() {
                @Override
                public final void onAdShowed() {
                    if (listener != null) {
                        listener.onAdShowed();
                    }
                }

                @Override
                public final void onAdLoadFinish(Object adObj) {
                    if (adObj instanceof BatNativeAd) {
                        recentAd = (BatNativeAd) adObj;
                    }
                    if (listener != null) {
                        listener.onAdLoadFinish(adObj);
                    }
                }

                @Override
                public final void onAdError(AdError error) {
                    if (listener != null) {
                        listener.onAdError(error);
                    }
                }

                @Override
                public final void onAdClosed() {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public final void onAdClicked() {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
            });
        }
    }
}
