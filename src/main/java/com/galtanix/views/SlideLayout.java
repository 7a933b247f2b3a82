/*
 * Lets a horizontal drag move the whole layout with the finger, while children keep taps and
 * vertical gestures. onInterceptTouchEvent records where a gesture starts and claims it once it
 * moves sideways past the touch slop and more than it moves vertically. onTouchEvent then sets
 * translationX, and on release either animates off screen and calls slideListener or animates back
 * to 0.
 */
package com.galtanix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Follows a horizontal drag. Released past a third of its width it slides away and calls
 * slideListener; short of that it springs back.
 */
public class SlideLayout extends FrameLayout {
    public interface SlideListener {
        void onSwipeUnlock();
    }

    /**
     * Set from outside. If it is null, the slide-away animation ends with no callback.
     */
    public SlideListener slideListener;

    private final int touchSlop;
    private float downX;
    private float downY;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used because the layout's own translation shifts
            // view-relative coordinates during the drag.
            downX = e.getRawX();
            downY = e.getRawY();
            return false;
        }
        // A child keeps taps and vertical scrolls; a horizontal drag is taken over
        float dx = Math.abs(e.getRawX() - downX);
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && dx > touchSlop && dx > Math.abs(e.getRawY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float dx = e.getRawX() - downX;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
                // Example: on a 1080 px wide layout, a release at dx = -400 passes 360 and slides
                // to -1080; a release at dx = 300 falls through to the spring-back.
                if (Math.abs(dx) > getWidth() / 3f) {
                    animate().translationX(Math.signum(dx) * getWidth()).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (slideListener != null) slideListener.onSwipeUnlock();
                        }
                    });
                    break;
                }
                // short of the threshold: springs back
            case MotionEvent.ACTION_CANCEL:
                animate().translationX(0);
                break;
        }
        return true;
    }
}
