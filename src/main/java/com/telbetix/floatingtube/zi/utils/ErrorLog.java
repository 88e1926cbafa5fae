/*
 * log writes at info level and error at error level, both going straight to android.util.Log.
 */
package com.telbetix.floatingtube.zi.utils;

import android.util.Log;

/**
 * Logs player lifecycle notes and errors under one tag.
 */
public class ErrorLog {
    private static final String TAG = "Player";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
