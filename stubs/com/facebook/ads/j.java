package com.facebook.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's native ad, as a caller put it into m: d() loaded (once an m has
 * served it), g() title, i() body, j() call to action, e()/f() icon and cover, a(View, List) the
 * views whose clicks open the ad's link.
 */
public class j {
    private final String title, body, callToAction, link;
    private final Image icon, cover;
    boolean loaded;

    public j(String title, String body, String callToAction, String iconUrl, String coverUrl, String link) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = new Image(iconUrl);
        this.cover = new Image(coverUrl);
        this.link = link;
    }

    public boolean d() { return loaded; }
    public String g() { return title; }
    public String i() { return body; }
    public String j() { return callToAction; }
    public Image e() { return icon; }
    public Image f() { return cover; }

    public void a(View view, List<View> clickableViews) {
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

    /** An ad image; a() is its address. */
    public static class Image {
        private final String url;

        Image(String url) { this.url = url; }

        public String a() { return url; }
    }
}
