/*
 * Writes each event to the Android info log under the "Analytics" tag, with an optional value
 * appended as event=value.
 */
package com.galtanix.util;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's events. No analytics service is named, so they go to the log.
 */
public final class AnalyticsHelper {
    public static void logEvent(Context context, String event) {
        Log.i("Analytics", event);
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i("Analytics", event + "=" + value);
    }
}
