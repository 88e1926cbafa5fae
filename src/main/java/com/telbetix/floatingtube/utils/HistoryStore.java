/*
 * Keeps a capped history of string keys with empty values in a ProviderPreferences store at the
 * history provider URI. add stores a key and drops the oldest entry once there are more than 50.
 * push removes an existing key first, so a repeated item is stored again rather than left in
 * place. getKeys and getLatestKeys both read getAll.
 */
package com.telbetix.floatingtube.utils;

import android.content.Context;
import android.net.Uri;

import com.awesome.floatingtube.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryStore
{
    private static HistoryStore instance;
    com.google.gson.Gson gson;
    com.telbetix.floatingtube.storage.provider.ProviderPreferences preferences;

    /**
     * Built lazily on first use, so the context of the first call is the one kept.
     */
    public static HistoryStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new HistoryStore(context);
        }

        return instance;
    }

    public HistoryStore(Context context)
    {
        preferences = new com.telbetix.floatingtube.storage.provider.ProviderPreferences(context, Uri.parse("content://"+context.getString(R.string.provider_history)+"/preferences"));
        gson = new com.google.gson.Gson();
    }

    public void add(String item)
    {
        // The value is empty; the key itself is the stored history entry.
        preferences.put(item, "");

        // keep at most 50 entries
        if(preferences.size() > 50) preferences.removeOldest();
    }

    public void push(String item)
    {
        if(preferences.contains(item)) preferences.remove(item);
        add(item);
    }

    public void clear()
    {
        preferences.clear();
    }

    /**
     * Returns an empty list when getAll yields null.
     */
    public List<String> getKeys()
    {
        Map<String, ?> allEntries = preferences.getAll();
        List<String> items = new ArrayList<>();

        if(allEntries != null)
            for (Map.Entry<String, ?> entry : allEntries.entrySet())
            {
                items.add(entry.getKey());
            }

        return items;
    }

    public int size()
    {
        return preferences.size();
    }

    /**
     * Returns at most two keys, taken in the map's iteration order. For example, five entries give
     * two keys and one entry gives one.
     */
    public List<String> getLatestKeys()
    {
        Map<String, ?> allEntries = preferences.getAll();
        List<String> items = new ArrayList<>();
        int count = 0;

        if(allEntries != null)
        {
            for (Map.Entry<String, ?> entry : allEntries.entrySet())
            {
                items.add(entry.getKey());
                count++;
                if(count == 2) break;
            }
        }

        return items;
    }

}
