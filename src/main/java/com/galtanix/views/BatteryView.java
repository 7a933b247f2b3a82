/*
 * Draws a battery outline and a fill whose height follows setScale, beneath the ImageView's own
 * image, so the charging mark appears on top. A looping alpha animation pulses the whole view
 * between full and half opacity. resume starts or continues it, pause freezes it, and release
 * stops it and restores full opacity.
 */
package com.galtanix.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.charginscreen.R;

/**
 * A battery filled from the bottom by setScale, with the charging mark as its image; it pulses
 * while charging.
 */
public class BatteryView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ObjectAnimator pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.5f);
    private float scale;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        // A 2 dp stroke, which onDraw also uses as the outline's inset and the gap around the
        // fill.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        pulse.setDuration(1000);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
    }

    public final void setScale(float scale) {
        // Clamped to 0..1, so 1.3 fills completely and -0.2 leaves the battery empty.
        this.scale = Math.max(0f, Math.min(1f, scale));
        invalidate();
    }

    /** Style 2 draws the battery in the charging colour. */
    public final void setState(int style) {
        paint.setColor(style == 2 ? 0xFF4CD964 : Color.WHITE);
        invalidate();
    }

    public final void showIcon() {
        setImageResource(R.drawable.charging_mark);
    }

    public final void hideIcon() {
        setImageDrawable(null);
    }

    public final void pause() {
        pulse.pause();
    }

    public final void resume() {
        if (pulse.isStarted()) {
            pulse.resume();
        } else {
            pulse.start();
        }
    }

    public final void release() {
        pulse.cancel();
        setAlpha(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), s = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(s, s, w - s, h - s, paint);
        paint.setStyle(Paint.Style.FILL);
        // The fill's top is 2s + (h - 4s)(1 - scale). With h = 104, s = 2 and scale 0.25, the fill
        // runs from 4 + 96 * 0.75 = 76 down to 100.
        canvas.drawRect(2 * s, 2 * s + (h - 4 * s) * (1 - scale), w - 2 * s, h - 2 * s, paint);
        // Drawn last, so the image lies over the battery shapes.
        super.onDraw(canvas);
    }
}
