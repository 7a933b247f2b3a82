/*
 * Wraps the system clock and date formatting in two static calls.
 */
package com.weather.widget.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * the clock and the time format of the weather screen
 */
public final class TimeUtil {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A new SimpleDateFormat is made on every call, in the default locale, because instances of
     * that class are not thread-safe.
     */
    public static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
