package com.cloudtech.ads.core;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Cloudtech SDK's native ad, as a caller put it into CTService: its texts and
 * images, the layout that shows it, and clicks reported to the listener that loaded it.
 */
public class CTAdvanceNative extends CTNative {
    private final String title, desc, iconUrl, imageUrl, buttonStr;
    MultiAdsEventListener listener;

    public CTAdvanceNative(Context context, String title, String desc, String iconUrl, String imageUrl, String buttonStr) {
        super(context);
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.buttonStr = buttonStr;
    }

    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public String getIconUrl() { return iconUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getButtonStr() { return buttonStr; }

    public void addADLayoutToADContainer(ViewGroup layout) {
        removeAllViews();
        addView(layout);
    }

    public void registeADClickArea(View area) {
        area.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdviewClicked(CTAdvanceNative.this);
            }
        });
    }

    public void notifySdkAdShowed() {
        Log.i("CTService", "shown: " + title);
    }
}
