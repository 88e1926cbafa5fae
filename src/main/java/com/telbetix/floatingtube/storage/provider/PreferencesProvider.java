/*
 * Every read and write is limited to the rows whose store column equals the request Uri's
 * authority. where() puts that store test first in the selection and args() puts the authority
 * first in the arguments, so the two must always be used together to keep the placeholders lined
 * up. Writes that change rows notify observers of the request Uri. query registers its cursor on
 * that same Uri, so open cursors hear of the changes. The helper is created in onCreate, and the
 * database is opened on first use.
 */
package com.telbetix.floatingtube.storage.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps the entries of every ProviderPreferences in one SQLite table. The authority of the Uri
 * names the store a row belongs to, and the autoincrement id keeps the insertion order.
 */
public class PreferencesProvider extends ContentProvider {
    static final String COLUMN_ID = "_id";
    static final String COLUMN_KEY = "key";
    static final String COLUMN_VALUE = "value";
    private static final String COLUMN_STORE = "store";
    private static final String TABLE = "preferences";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With no sort order, rows come back by _id. That is insertion order, because an
        // autoincrement id never goes back to a lower value.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(selection),
                args(uri, selectionArgs), null, null, sortOrder != null ? sortOrder : COLUMN_ID);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A key already stored keeps its row, and so its place in the order; only its value changes.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The key becomes the argument after the authority. For example, store "s" and key "k"
        // give the selection "store = ? AND (key = ?)" with the arguments ["s", "k"].
        String[] keyArgs = args(uri, new String[]{values.getAsString(COLUMN_KEY)});
        // Updating first keeps the row's _id, so its place in the order. The values also carry the
        // key, which is rewritten unchanged. Only when this store has no row with the key is a new
        // row inserted, with the store column taken from the authority.
        if (db.update(TABLE, values, where(COLUMN_KEY + " = ?"), keyArgs) == 0) {
            ContentValues row = new ContentValues(values);
            row.put(COLUMN_STORE, uri.getAuthority());
            db.insert(TABLE, null, row);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns the request Uri itself, not a Uri of the row.
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(selection), args(uri, selectionArgs));
        // Observers are notified only when at least one row changed.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(selection), args(uri, selectionArgs));
        // A delete that matches nothing sends no notification.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Limits a selection to the rows of one store; args() puts the store's authority first. */
    private static String where(String selection) {
        return TextUtils.isEmpty(selection) ? COLUMN_STORE + " = ?" : COLUMN_STORE + " = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // A null argument array counts as empty, which leaves only the authority.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getAuthority();
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "preferences.db", null, 1);
        }

        /**
         * UNIQUE on store and key lets each store hold a key once, while different stores can use
         * the same key.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The value has no declared type, so strings stay text and byte arrays stay blobs.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_STORE + " TEXT NOT NULL, " + COLUMN_KEY + " TEXT NOT NULL, " + COLUMN_VALUE + " BLOB, "
                    + "UNIQUE (" + COLUMN_STORE + ", " + COLUMN_KEY + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
