/*
 * Holds a process-wide LruCache capped at 60 entries, keyed by string, together with one instance
 * that is built eagerly in a static block.
 */
package com.telbetix.floatingtube.utils;

import android.support.v4.util.LruCache;

public final class AppCache
{
    private static final LruCache<String, Object> cache;
    private static final AppCache INSTANCE;
    private final String tag = AppCache.class.getSimpleName();

    static
    {
        cache = new LruCache<>(60);
        INSTANCE = new AppCache();
    }

    private AppCache()
    {
    }

    public static AppCache getInstance()
    {
        return INSTANCE;
    }

}
