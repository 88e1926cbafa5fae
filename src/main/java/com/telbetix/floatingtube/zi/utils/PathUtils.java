/*
 * Takes everything after the last slash, or the whole string when it has no slash, then decodes
 * the percent escapes.
 */
package com.telbetix.floatingtube.zi.utils;

import android.net.Uri;

/**
 * File path helpers.
 */
public class PathUtils {

    /**
     * The last segment of a path or file URI, decoded: "file:///sdcard/My%20Clip.mp4" gives
     * "My Clip.mp4". Null for a null path.
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        return Uri.decode(path.substring(path.lastIndexOf('/') + 1));
    }
}
