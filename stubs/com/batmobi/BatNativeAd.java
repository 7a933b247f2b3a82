package com.batmobi;

import android.view.View;

import java.util.List;

/** Stand-in for the Bat ad SDK's answer to a native load: the ads served and the clicks on their views. */
public class BatNativeAd {
    private final List<Ad> ads;
    private final IAdListener listener;

    BatNativeAd(List<Ad> ads, IAdListener listener) {
        this.ads = ads;
        this.listener = listener;
    }

    public List<Ad> getAds() { return ads; }

    public void registerView(View view, Ad ad) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
    }
}
