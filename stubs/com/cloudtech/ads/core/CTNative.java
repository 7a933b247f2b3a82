package com.cloudtech.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Cloudtech SDK's native ad view; a failed load hands one. */
public class CTNative extends FrameLayout {
    public CTNative(Context context) {
        super(context);
    }
}
