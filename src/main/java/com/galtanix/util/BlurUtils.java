/*
 * Blurs a bitmap into a new ARGB_8888 bitmap with a separable box blur: one horizontal pass, then
 * one vertical pass over its result. Each pass averages, per channel, the pixels from -RADIUS to
 * +RADIUS along its axis, seven in all.
 */
package com.galtanix.util;

import android.graphics.Bitmap;

/**
 * A box blur: each pixel becomes the mean of its neighbours, first along rows, then columns.
 */
public final class BlurUtils {
    private static final int RADIUS = 3;

    public static Bitmap blur(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = pass(pass(pixels, w, h, 1, 0), w, h, 0, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static int[] pass(int[] src, int w, int h, int dx, int dy) {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = -RADIUS; k <= RADIUS; k++) {
                    int sx = x + k * dx, sy = y + k * dy;
                    // Neighbours past the edge are skipped and n counts only the pixels used, so a
                    // corner pixel averages 4 samples per pass instead of 7 and is not darkened.
                    if (sx < 0 || sy < 0 || sx >= w || sy >= h) continue;
                    int c = src[sy * w + sx];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Integer division truncates every channel, alpha included; for example, samples
                // summing to 1000 over 7 give 142.
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
