package com.crash.report;

import android.content.Context;
import android.util.Log;

/** Stand-in for the crash report service: logs the exceptions it is given. */
public class ErrorReporter {
    public static void report(Context context, Throwable e) {
        Log.e("ErrorReporter", "reported", e);
    }
}
