/*
 * Animates twelve translucent circles rising at random speeds. A TimeAnimator moves each one up by
 * its speed times the frame's elapsed time and then redraws. onDraw both paints and recycles: a
 * bubble fully above the top edge, or never set up, gets a new size, column, speed and start below
 * the bottom edge. fadeIn and fadeOut change only alpha; resume and pause control the motion.
 */
package com.galtanix.views;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Bubbles rising from the bottom edge while it runs.
 */
public class BubblesView extends View {
    private static final int COUNT = 12;
    private final float[] xs = new float[COUNT];
    private final float[] ys = new float[COUNT];
    private final float[] radii = new float[COUNT];
    private final float[] speeds = new float[COUNT];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final TimeAnimator animator = new TimeAnimator();

    public BubblesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x40FFFFFF);
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                for (int i = 0; i < COUNT; i++) {
                    // Speeds are in pixels per second, so 60 px/s over a 16 ms frame moves a
                    // bubble 0.96 px.
                    ys[i] -= speeds[i] * deltaTime / 1000f;
                }
                invalidate();
            }
        });
    }

    public final void fadeIn() {
        animate().alpha(1f);
    }

    public final void fadeOut() {
        animate().alpha(0f);
    }

    public final void pause() {
        animator.pause();
    }

    public final void resume() {
        if (animator.isStarted()) {
            animator.resume();
        } else {
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < COUNT; i++) {
            // a bubble that has left the top (or never started) rises again from below
            if (ys[i] + radii[i] <= 0) {
                // The radius is 4 to 15 dp and the speed 30 to 89 dp per second, since nextInt's
                // bound is exclusive.
                radii[i] = (4 + random.nextInt(12)) * density;
                xs[i] = random.nextFloat() * getWidth();
                // Starting up to one extra view height below the bottom staggers the bubbles, so
                // they do not rise as one row.
                ys[i] = getHeight() + radii[i] + random.nextFloat() * getHeight();
                speeds[i] = (30 + random.nextInt(60)) * density;
            }
            canvas.drawCircle(xs[i], ys[i], radii[i], paint);
        }
    }
}
