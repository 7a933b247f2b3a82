/*
 * A step label with three looks: activated with white text, inactive with faint text, and a
 * blinking alpha loop begun by start. Every setActive call, the constructor's included, cancels
 * the blink and resets opacity, so start must follow setActive for the step to blink.
 */
package com.galtanix.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One charging step: solid white once done (active), faint until reached, blinking while running.
 */
public class ChargingStepView extends TextView {
    private final ObjectAnimator blink = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);

    public ChargingStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        blink.setDuration(800);
        blink.setRepeatCount(ValueAnimator.INFINITE);
        blink.setRepeatMode(ValueAnimator.REVERSE);
        setActive(false);
    }

    public final void setActive(boolean active) {
        setActivated(active);
        setTextColor(active ? Color.WHITE : 0x50FFFFFF);
        stop();
    }

    public final void start() {
        // The guard keeps a second start from restarting the loop at full opacity.
        if (!blink.isStarted()) blink.start();
    }

    public final void stop() {
        blink.cancel();
        setAlpha(1f);
    }

    public final void pause() {
        blink.pause();
    }

    public final void resume() {
        blink.resume();
    }
}
