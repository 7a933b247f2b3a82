/*
 * An ImageView that can hold a native ad through a weak reference and passes clicks to an extra
 * listener once an ad has been set.
 */
package com.galtanix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;

public class FBImageView extends ImageView {
    /**
     * Weak, so this view does not keep the ad alive; performClick checks only that a reference was
     * set, not whether the ad is still reachable.
     */
    private WeakReference<NativeAd> adRef;
    private View.OnClickListener clickListener;

    public FBImageView(Context context) {
        super(context);
    }

    public FBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void setAd(NativeAd ad) {
        adRef = new WeakReference<>(ad);
    }

    public final void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean performClick() {
        if (adRef != null) {
            // The extra listener runs before the normal click handling, and the result of that
            // handling is returned.
            if (clickListener != null) clickListener.onClick(this);
        }
        return super.performClick();
    }
}
