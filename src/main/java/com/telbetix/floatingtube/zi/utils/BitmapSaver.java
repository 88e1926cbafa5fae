/*
 * Opens the path for writing, replacing any file already there, and compresses into it at quality
 * 90. try-with-resources closes the stream on every path.
 */
package com.telbetix.floatingtube.zi.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to files.
 */
public class BitmapSaver {

    /** Saves the bitmap as a JPEG at path. False when the file cannot be written. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
