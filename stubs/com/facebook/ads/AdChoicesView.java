package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/** Stand-in for the Facebook SDK's small ad-choices mark shown beside an ad; expanded, it says so in words. */
public class AdChoicesView extends TextView {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setText(expandable ? "Ad choices" : "i");
    }
}
