/*
 * A TextView that records where each touch went down and where it came up. In performClick, once
 * an ad is set, a press counts as a click only when the finger moved less than 48 pixels between
 * those points. A longer gesture is rejected before any click handling runs, and a short one first
 * calls the extra listener and then the normal handling.
 */
package com.galtanix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;

public class FBTextView extends TextView {
    /**
     * Public so that the owning layout can assign it directly; it is called only while an ad is
     * set.
     */
    public OnClickListener clickListener;

    private NativeAd ad;

    public FBTextView(Context context) {
        super(context);
    }

    public FBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FBTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * These hold the last ACTION_DOWN and ACTION_UP coordinates in this view's local pixels, and
     * each keeps its old value until the next event of its kind.
     */
    float downX;
    float downY;
    float upX;
    float upY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
        }
        // The coordinates are stored before the super call because the click that View raises on
        // ACTION_UP reads them in performClick.
        return super.onTouchEvent(event);
    }

    public final void setAd(NativeAd ad) {
        this.ad = ad;
    }

    @Override
    public boolean performClick() {
        if (ad != null) {
            // Example: down at (10, 10) and up at (40, 50) gives hypot(30, 40) = 50, which is at
            // least 48, so the press is not a click.
            double distance = Math.hypot(Math.abs(downX - upX), Math.abs(downY - upY));
            // A gesture that moved too far is not treated as a click
            if (distance >= 48) {
                // Returns without calling super, so a listener set on the view itself through
                // setOnClickListener does not run either.
                return false;
            } else {
                if (clickListener != null) clickListener.onClick(this);
            }
        }
        return super.performClick();
    }
}
