/*
 * Draws two polylines across the view's width, the highs and then the lows, on one shared vertical
 * scale so the two lines can be compared. setData and setUnit only store their input and
 * invalidate. onDraw finds the lowest and highest value across both arrays, and drawLine then
 * places one labelled point per value in equal-width columns. Each array is laid out on its own,
 * so the two need not have the same length.
 */
package com.weather.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The chart of the forecast days: the high temperatures as one line, the lows as another, each
 * point labelled with its temperature and unit.
 */
public class LineChartView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String unit = "";
    private int[] highs = new int[0];
    private int[] lows = new int[0];

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setStrokeWidth(2 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public void setData(int[] highs, int[] lows) {
        this.highs = highs;
        this.lows = lows;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When both arrays are empty these sentinels stay unchanged, but drawLine's loop then
        // draws nothing.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int[] values : new int[][]{highs, lows}) {
            for (int value : values) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        float textSize = paint.getTextSize();
        // room for a label above the highest point and below the lowest
        float scale = (getHeight() - 4 * textSize) / Math.max(1, max - min);
        // drawText places text by its baseline. So the high labels sit half a text height above
        // their points, and the low labels sit one and a half text heights below theirs.
        drawLine(canvas, highs, Color.rgb(255, 167, 38), -textSize / 2, min, scale);
        drawLine(canvas, lows, Color.rgb(79, 195, 247), textSize * 3 / 2, min, scale);
    }

    private void drawLine(Canvas canvas, int[] values, int color, float labelOffset, int min,
                          float scale) {
        paint.setColor(color);
        // Each value gets a column of equal width with its point in the middle. For example, 5
        // values on a 500 px view give x = 50, 150, 250, 350, 450.
        float step = getWidth() / (float) values.length;
        float lastX = 0;
        float lastY = 0;
        for (int i = 0; i < values.length; i++) {
            float x = step * (i + 0.5f);
            // The lowest value sits two text heights above the bottom edge, inside the reserve
            // that onDraw subtracted, and each degree above it rises by scale pixels.
            float y = getHeight() - 2 * paint.getTextSize() - (values[i] - min) * scale;
            if (i > 0) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            canvas.drawCircle(x, y, paint.getStrokeWidth() * 2, paint);
            // One paint draws the line, the dot and the label, so the color set above applies to
            // all three.
            canvas.drawText(values[i] + unit, x, y + labelOffset, paint);
            lastX = x;
            lastY = y;
        }
    }
}
