/*
 * Writes one info line under the ErrorReporter tag; the context argument is unused.
 */
package com.stats.report;

import android.content.Context;
import android.util.Log;

/** Stand-in for the stats report service: logs the event and value it is given. */
public class ErrorReporter {
    public static void report(Context context, String event, String value) {
        Log.i("ErrorReporter", event + " " + value);
    }
}
