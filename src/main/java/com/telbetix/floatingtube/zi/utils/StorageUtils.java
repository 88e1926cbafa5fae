/*
 * Read-only mounts, removed media and every state other than MEDIA_MOUNTED give false.
 */
package com.telbetix.floatingtube.zi.utils;

import android.os.Environment;

/**
 * State of the shared external storage.
 */
public class StorageUtils {

    /** True when external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
