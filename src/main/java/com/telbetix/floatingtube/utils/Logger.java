/*
 * One static switch gates every call. It starts true, so messages logged before init are written
 * whatever the build.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug logging. Logs only when the app is debuggable, which init reads at start.
 */
public class Logger {
    private static final String TAG = "FloatingTube";
    private static boolean enabled = true;

    public static void init(Context context) {
        enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message) {
        logWithTag(TAG, message);
    }

    public static void logWithTag(String tag, String message) {
        // String.valueOf turns a null message into "null", because Log.d does not accept a null
        // message.
        if (enabled) Log.d(tag, String.valueOf(message));
    }
}
