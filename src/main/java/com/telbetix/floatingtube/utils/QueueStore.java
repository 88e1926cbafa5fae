/*
 * Persists queued items in a ProviderPreferences store at the queue provider URI, keyed by itemId,
 * with the serialized item as the value. getItem and removeAt open a fresh cursor, so positions
 * follow that cursor's row order. indexOf asks the store for a key's position.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.utils.parcel.ItemSerializer;

import tube.items.YoutubeItem;

public class QueueStore
{
    private static QueueStore instance;
    com.telbetix.floatingtube.storage.provider.ProviderPreferences preferences;

    public static QueueStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new QueueStore(context);
        }

        return instance;
    }

    public QueueStore(Context context)
    {
        preferences = new com.telbetix.floatingtube.storage.provider.ProviderPreferences(context, Uri.parse("content://"+context.getString(R.string.provider_queue)+"/preferences"));
    }

    public void add(YoutubeItem item)
    {
        String key = item.itemId;
        preferences.put(key, ItemSerializer.serialize(item));
    }

    public int count() {
        return preferences.size();
    }

    /**
     * Reads column 1 of the row at the position as a blob and deserializes it. It returns null
     * when the position is out of range and closes the cursor on every call.
     */
    public YoutubeItem getItem(int position)
    {
        Cursor cursor = preferences.getCursor();
        YoutubeItem item = null;

        if(cursor.moveToPosition(position)) {
            item = ItemSerializer.deserialize(cursor.getBlob(1), YoutubeItem.CREATOR);
        }
        cursor.close();

        return item;
    }

    /**
     * Looks the item up by position and removes it by id, so an out-of-range position changes
     * nothing.
     */
    public void removeAt(int position)
    {
        YoutubeItem item = getItem(position);
        if(item != null)
        {
            preferences.remove(item.itemId);
        }
    }

    public void clear() {
        preferences.clear();
    }

    public Cursor getCursor()
    {
        return preferences.getCursor();
    }

    public int indexOf(String videoId) {
        // Returns -1 when the id is not in the queue.
        return preferences.indexOf(videoId, -1);
    }
}
