/*
 * Data holder for one ad row. BatAdManager's converters fill it with adType 1 and keep the Batmobi
 * Ad object in batAd.
 */
package com.galtanix.model;

import com.batmobi.Ad;
import com.facebook.ads.NativeAd;

public class AdItem {
    public String packageName;
    public String iconUrl;
    public String name;
    public String category;
    public String rating;
    public String actionText;
    public String description;
    public int campaignId = -1;
    public int adType = 0;
    public double price;
    public int appType = 0;
    public String label = "";
    public String subtitle;
    public String imageUrl;
    public NativeAd facebookAd;
    public Ad batAd;

    public String source = "k_yeah";

    /**
     * Two items are equal when adType matches and either this item's non-null name equals the
     * other's name or its non-null packageName equals the other's packageName. A null name on this
     * side falls through to the package check.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AdItem) {
            if (name != null && name.equals(((AdItem) o).name) && adType == ((AdItem) o).adType) {
                return true;
            }
            if (packageName != null && packageName.equals(((AdItem) o).packageName) && adType == ((AdItem) o).adType) {
                return true;
            }
        }
        return false;
    }
}
