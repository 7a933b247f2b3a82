package com.facebook.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's native ad, as a caller put it into a NativeAdsManager: loaded
 * once a manager has served it; registerViewForInteraction names the views whose clicks open the
 * ad's link.
 */
public class NativeAd {
    private final String title, body, callToAction, link;
    private final Image icon, cover;
    boolean loaded;

    public NativeAd(String title, String body, String callToAction, String iconUrl, String coverUrl, String link) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = new Image(iconUrl);
        this.cover = new Image(coverUrl);
        this.link = link;
    }

    public boolean isAdLoaded() { return loaded; }
    public String getAdTitle() { return title; }
    public String getAdBody() { return body; }
    public String getAdCallToAction() { return callToAction; }
    public Image getAdIcon() { return icon; }
    public Image getAdCoverImage() { return cover; }

    /**
     * Clicks open the link directly with ACTION_VIEW. The Facebook SDK also records impressions
     * and clicks for the registered views, which this stub never does.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
        view.setOnClickListener(open);
        for (View v : clickableViews) {
            if (v != null) v.setOnClickListener(open);
        }
    }

    /** An ad image, at its address. */
    public static class Image {
        private final String url;

        Image(String url) { this.url = url; }

        public String getUrl() { return url; }
    }
}
