/*
 * Turns a content or file Uri into a filesystem path. On KitKat and later, a document Uri is
 * handled by its provider authority. External storage ids of the form "volume:path" become paths
 * directly. Download ids become rows of the public downloads URI, and media ids of the form
 * "type:id" select a MediaStore row. Those last two, like any other content Uri, are resolved
 * through getDataColumn's "_data" lookup. A file Uri returns its own path, and anything else
 * returns null.
 */
package com.telbetix.floatingtube.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FilePathUtils
{
    @SuppressLint("NewApi")
    public static String getPath(final Uri uri, final Context context)
    {
        final boolean isKitKat;

        // DocumentsContract needs API 19, so the check runs first and the NewApi warning is
        // suppressed.
        isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        if (isKitKat && DocumentsContract.isDocumentUri(context, uri))
        {
            if (isExternalStorageDocument(uri))
            {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                String fullPath = null;

                // The primary volume is the external storage directory; another volume, such as a
                // card "1A2B-3C4D", is mounted under /storage. An id with no path part returns null.
                if ("primary".equalsIgnoreCase(type) && split.length > 1)
                {
                    // For example, "primary:Movies/clip.mp4" becomes the external storage
                    // directory plus "/Movies/clip.mp4".
                    fullPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                else if (split.length > 1)
                {
                    fullPath = "/storage/" + type + "/" + split[1];
                }

                return fullPath;
            }
            else if (isDownloadsDocument(uri))
            {
                final Uri docUri;

                // A download id that is not numeric makes parseLong throw, and nothing in this
                // method catches it.
                long docId= Long.parseLong(DocumentsContract.getDocumentId(uri));
                Uri contentDownloadFolders= Uri.parse("content://downloads/public_downloads");
                docUri= ContentUris.withAppendedId(contentDownloadFolders, docId);

                return getDataColumn(context, docUri, null, null);
            }
            else if (isMediaDocument(uri))
            {
                final String docId;
                final String[] split;
                final String type;
                Uri contentUri;
                final String selection;
                final String[] selectionArgs;

                docId = DocumentsContract.getDocumentId(uri);
                split = docId.split(":");
                type = split[0];
                // Stays null for any type other than image, video or audio.
                contentUri = null;

                if ("image".equals(type))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // For example, the document id "image:42" selects _id = 42 from the images table.
                selection = "_id=?";
                selectionArgs = new String[]
                        {
                                split[1]
                        };

                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            // A content Uri that is not a document is queried directly for its "_data" column.
            return getDataColumn(context, uri, null, null);
        }
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }

        // Also reached by a document Uri from an authority not checked above, and by schemes such
        // as http.
        return null;
    }

    /**
     * Returns the "_data" value of the first row. It returns null when the cursor is null or empty
     * or when any exception is thrown, and the finally block closes the cursor on every path.
     */
    public static String getDataColumn(final Context context, final Uri uri, final String selection,
                                       final String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column;

        column = "_data";

        final String[] projection =
        {
            column
        };

        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst())
            {
                // Throws when the provider has no such column. The catch below absorbs that, and
                // the method returns null.
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        }
        catch (Exception ex)
        {

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Each of these checks compares the Uri authority with a fixed provider name.
     */
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
