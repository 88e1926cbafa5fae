/*
 * Records the ids of related items in a ProviderPreferences store at the related provider URI,
 * keeping at most 30. contains lets callers check whether an id is already recorded.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.net.Uri;

import com.awesome.floatingtube.R;

import tube.items.YoutubeItem;

public class RelatedStore
{
    private static RelatedStore instance;
    com.telbetix.floatingtube.storage.provider.ProviderPreferences preferences;

    com.google.gson.Gson gson;

    public static RelatedStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new RelatedStore(context);
        }

        return instance;
    }

    public RelatedStore(Context context)
    {
        preferences = new com.telbetix.floatingtube.storage.provider.ProviderPreferences(context, Uri.parse("content://" + context.getString(R.string.provider_related) + "/preferences"));
        gson = new com.google.gson.Gson();
    }

    public boolean contains(String key)
    {
        return preferences.contains(key);
    }

    public void add(YoutubeItem youtubeItem)
    {
        // Removing an existing key before putting it means a repeated id is stored again instead
        // of being kept where it was.
        String key = youtubeItem.itemId;

        if(preferences.contains(key)) preferences.remove(key);
        preferences.put(key, "");

        // keep at most 30 entries
        if (preferences.size() > 30) preferences.removeOldest();
    }

    public void clear()
    {
        preferences.clear();
    }
}
