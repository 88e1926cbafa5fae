/*
 * Every overload ends in showTextWithDuration, which builds and shows one toast. The resource
 * forms resolve the string first, so an unknown id throws before anything is shown.
 */
package com.telbetix.floatingtube.zi.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts. A duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public class MessageHelper {

    public static void showToast(Context context, int resId) {
        showToast(context, Toast.LENGTH_SHORT, resId);
    }

    public static void showToast(Context context, int duration, int resId) {
        showTextWithDuration(context, duration, context.getString(resId));
    }

    public static void showToastWithDuration(Context context, int duration, int resId) {
        showToast(context, duration, resId);
    }

    public static void showTextWithDuration(Context context, int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }
}
