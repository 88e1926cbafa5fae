/*
 * Records favourites as keys with empty values in a ProviderPreferences store at the favourites
 * provider URI. Both add overloads write only a key: one takes a raw string and the other takes an
 * item's id. remove deletes by item id, and getCursor exposes the stored rows.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.awesome.floatingtube.R;

import tube.items.YoutubeItem;

public class FavouriteStore {
    private static FavouriteStore instance;
    com.google.gson.Gson gson;
    com.telbetix.floatingtube.storage.provider.ProviderPreferences preferences;

    /**
     * Built lazily on first use, so the context of the first call is the one kept.
     */
    public static FavouriteStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FavouriteStore(context);
        }

        return instance;
    }

    public FavouriteStore(Context context)
    {
        preferences = new com.telbetix.floatingtube.storage.provider.ProviderPreferences(context, Uri.parse("content://"+context.getString(R.string.provider_favourite)+"/preferences"));
        gson = new com.google.gson.Gson();
    }

    /**
     * Stores the given string itself as the key, in the same key space as item ids.
     */
    public void add(String imageUrl)
    {
        preferences.put(imageUrl, "");
    }

    public void add(YoutubeItem item)
    {
        preferences.put(item.itemId, "");
    }

    public int count() {
        return preferences.size();
    }

    public void remove(YoutubeItem item)
    {
        preferences.remove(item.itemId);
    }
    public Cursor getCursor()
    {
        return preferences.getCursor();
    }
}
