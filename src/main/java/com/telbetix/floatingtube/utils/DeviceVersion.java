/*
 * Each helper compares Build.VERSION.SDK_INT with a version code. It takes the newer call where
 * the device has it and the older call otherwise.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;

/**
 * What the running Android version offers, and the calls that differ between versions.
 */
public class DeviceVersion {

    /** True where the image loader can show the cover art (Android 4.0 and later). */
    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** Shared element transitions came with Android 5.0. */
    public static boolean supportsTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static Drawable getDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Context.getDrawable exists only from API 21 on, so older devices go through
            // Resources.
            return context.getDrawable(resId);
        }
        return context.getResources().getDrawable(resId);
    }

    /** Size of the default display in pixels. */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize reports the area available to apps, which can leave out system decorations such
        // as the navigation bar.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
