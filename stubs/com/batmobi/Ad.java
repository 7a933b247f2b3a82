/*
 * Holds one ad's fixed details and its creative URLs, grouped by size in the order added; asking
 * for a size never added gives null.
 */
package com.batmobi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Bat ad SDK's ad: one ad as a caller put it into BatmobiLib. */
public class Ad {
    public static final String AD_CREATIVE_SIZE_320X200 = "320x200";

    private final String campId, name, packageName, icon, description;
    private final int appType;
    private final Map<String, List<String>> creatives = new HashMap<>();

    public Ad(String campId, String name, String packageName, String icon, String description, int appType) {
        this.campId = campId;
        this.name = name;
        this.packageName = packageName;
        this.icon = icon;
        this.description = description;
        this.appType = appType;
    }

    public Ad addCreative(String size, String url) {
        if (!creatives.containsKey(size)) creatives.put(size, new ArrayList<String>());
        creatives.get(size).add(url);
        return this;
    }

    public String getCampId() { return campId; }
    public String getName() { return name; }
    public String getPackageName() { return packageName; }
    public String getIcon() { return icon; }
    public String getDescription() { return description; }
    public int getAppType() { return appType; }
    public List<String> getCreatives(String size) { return creatives.get(size); }
}
