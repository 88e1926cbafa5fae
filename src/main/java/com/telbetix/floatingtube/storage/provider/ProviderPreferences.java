/*
 * Maps each operation onto PreferencesProvider through a ContentResolver aimed at one Uri: puts
 * become inserts, removals become deletes, and reads become queries over the key and value
 * columns. Every read opens its own cursor and closes it before returning, except getCursor, which
 * hands the cursor to the caller. Order comes from the provider's _id, so oldest-first reads
 * follow insertion order and getAll reverses it. Nothing is cached, so each call sees the
 * provider's current rows.
 */
package com.telbetix.floatingtube.storage.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key-value entries of one store, kept by PreferencesProvider under the Uri's authority. Putting a
 * key that is already there changes its value and keeps its place in the insertion order.
 */
public class ProviderPreferences {
    /**
     * The column order fixes the indexes read below: the key is at 0 and the value at 1.
     */
    private static final String[] COLUMNS = {PreferencesProvider.COLUMN_KEY, PreferencesProvider.COLUMN_VALUE};
    private static final String KEY_SELECTION = PreferencesProvider.COLUMN_KEY + " = ?";
    private static final String OLDEST_FIRST = PreferencesProvider.COLUMN_ID + " ASC";
    private static final String NEWEST_FIRST = PreferencesProvider.COLUMN_ID + " DESC";

    private final ContentResolver resolver;
    private final Uri uri;

    public ProviderPreferences(Context context, Uri uri) {
        // Uses the application context's resolver when there is one, so a passed-in activity is
        // not held through it.
        this.resolver = context.getApplicationContext() != null
                ? context.getApplicationContext().getContentResolver() : context.getContentResolver();
        this.uri = uri;
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(PreferencesProvider.COLUMN_KEY, key);
        values.put(PreferencesProvider.COLUMN_VALUE, value);
        resolver.insert(uri, values);
    }

    /**
     * A byte array is stored as a blob, and getAll tells it apart from text by the column type.
     */
    public void put(String key, byte[] value) {
        ContentValues values = new ContentValues();
        values.put(PreferencesProvider.COLUMN_KEY, key);
        values.put(PreferencesProvider.COLUMN_VALUE, value);
        resolver.insert(uri, values);
    }

    public boolean contains(String key) {
        Cursor cursor = resolver.query(uri, COLUMNS, KEY_SELECTION, new String[]{key}, null);
        if (cursor == null) return false;
        try {
            // True when this store has a row with the key. The provider's unique constraint allows
            // at most one such row.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public void remove(String key) {
        resolver.delete(uri, KEY_SELECTION, new String[]{key});
    }

    public int size() {
        Cursor cursor = getCursor();
        if (cursor == null) return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Removes the entry inserted first. */
    public void removeOldest() {
        Cursor cursor = getCursor();
        if (cursor == null) return;
        try {
            // An empty store leaves moveToFirst false, so nothing is removed. Otherwise the key of
            // the row with the lowest _id is removed.
            if (cursor.moveToFirst()) remove(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    public void clear() {
        // A null selection still deletes only this store's rows, because the provider always adds
        // the store test.
        resolver.delete(uri, null, null);
    }

    /**
     * All entries, the newest first. Values are Strings or byte arrays as they were put. Null when
     * the provider cannot be reached.
     */
    public Map<String, ?> getAll() {
        Cursor cursor = resolver.query(uri, COLUMNS, null, null, NEWEST_FIRST);
        if (cursor == null) return null;
        // The LinkedHashMap keeps the cursor's newest-first order for callers that iterate.
        Map<String, Object> entries = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                entries.put(cursor.getString(0),
                        cursor.getType(1) == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(1) : cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Key in column 0, value in column 1, in insertion order (the oldest first). The caller closes
     * it.
     */
    public Cursor getCursor() {
        return resolver.query(uri, COLUMNS, null, null, OLDEST_FIRST);
    }

    /** Position of the key in getCursor's order, or defaultValue when it is not stored. */
    public int indexOf(String key, int defaultValue) {
        Cursor cursor = getCursor();
        if (cursor == null) return defaultValue;
        try {
            while (cursor.moveToNext()) {
                // Positions count from 0 in oldest-first order. For example, after putting a, b
                // and c in that order, indexOf("c", -1) gives 2.
                if (key.equals(cursor.getString(0))) return cursor.getPosition();
            }
        } finally {
            cursor.close();
        }
        return defaultValue;
    }
}
