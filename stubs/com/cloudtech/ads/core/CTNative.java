package com.cloudtech.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Cloudtech SDK's native ad view; a failed load hands one with its error. */
public class CTNative extends FrameLayout {
    private final String errorsMsg;

    public CTNative(Context context, String errorsMsg) {
        super(context);
        this.errorsMsg = errorsMsg;
    }

    public String getErrorsMsg() { return errorsMsg; }
}
