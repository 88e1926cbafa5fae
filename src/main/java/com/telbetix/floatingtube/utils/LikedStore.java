/*
 * Records liked item ids as keys with empty values in private SharedPreferences named
 * "LIKED_PREFERENCE". add and clear apply their edits, which take effect in memory at once and are
 * written to disk in the background. getKeys lists every stored id in the map's order.
 */
package com.telbetix.floatingtube.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tube.items.YoutubeItem;

public class LikedStore
{
    private static LikedStore instance;
    com.google.gson.Gson gson;
    SharedPreferences preferences;

    /**
     * Built lazily on first use, so the context of the first call is the one kept.
     */
    public static LikedStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LikedStore(context);
        }

        return instance;
    }

    public LikedStore(Context context)
    {
        preferences = context.getSharedPreferences("LIKED_PREFERENCE", Activity.MODE_PRIVATE);
        gson = new com.google.gson.Gson();
    }

    public void add(YoutubeItem item)
    {
        String key = item.itemId;
        // Adding the same id again overwrites the same key, so an id is stored at most once.
        preferences.edit().putString(key, "").apply();
    }

    public void clear()
    {
        preferences.edit().clear().apply();
    }

    public List<String> getKeys()
    {
        Map<String, ?> allEntries = preferences.getAll();
        List<String> items = new ArrayList<>();

        for (Map.Entry<String, ?> entry : allEntries.entrySet())
        {
            items.add(entry.getKey());
        }

        return items;
    }
}
