/*
 * Exercises the local stores (favourites, history, queue, related and liked) through the content
 * provider that the manifest registers. Each test works through new store objects on the shared
 * application context. The tests pin the stores' rules: a duplicate id counts once, history keeps
 * fifty entries newest first, and related keeps thirty. They also check that a re-added queue item
 * replaces the old one in its place and that a favourite does not show up in the queue or related
 * store.
 */
package com.telbetix.floatingtube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import tube.items.YoutubeItem;

/**
 * The stores through their real content provider, registered from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static YoutubeItem item(String id) {
        // Each item has only an id and a title; the title shows which copy of an id a store kept.
        YoutubeItem item = new YoutubeItem();
        item.itemId = id;
        item.title = "Title " + id;
        return item;
    }

    @Test
    public void favouritesAreAddedListedInOrderAndRemoved() {
        FavouriteStore favourites = new FavouriteStore(context);
        favourites.add(item("a"));
        favourites.add(item("b"));
        // A second add of id a leaves the count at two.
        favourites.add(item("a"));
        assertEquals(2, favourites.count());

        favourites.remove(item("a"));
        Cursor cursor = favourites.getCursor();
        assertTrue(cursor.moveToFirst());
        // Column 0 of the favourites cursor is the item id.
        assertEquals("b", cursor.getString(0));
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void historyKeepsTheLatestFiftyNewestFirst() {
        HistoryStore history = new HistoryStore(context);
        // Pushes v0 to v54; past fifty the oldest go, so v0 to v4 are dropped and v5 to v54 stay.
        for (int i = 0; i < 55; i++) history.push("v" + i);
        assertEquals(50, history.size());
        assertFalse(history.getKeys().contains("v4"));
        // getLatestKeys gives the two newest entries, newest first.
        assertEquals(Arrays.asList("v54", "v53"), history.getLatestKeys());

        // Watching an older video again makes it the newest.
        history.push("v10");
        // Pushing an id that is already there moves it to the front instead of adding it, so the
        // size stays fifty.
        assertEquals(50, history.size());
        assertEquals(Arrays.asList("v10", "v54"), history.getLatestKeys());

        history.clear();
        assertTrue(history.getLatestKeys().isEmpty());
    }

    @Test
    public void queueReadsRemovesAndFindsItemsByPosition() {
        QueueStore queue = new QueueStore(context);
        queue.add(item("a"));
        queue.add(item("b"));
        queue.add(item("c"));
        assertEquals("Title b", queue.getItem(1).title);
        // Index 3 is one past the last item; getItem returns null there instead of throwing.
        assertNull(queue.getItem(3));

        // Details loaded later replace an item in its place.
        YoutubeItem detailed = item("a");
        detailed.title = "Detailed";
        queue.add(detailed);
        // The detailed a stays at index 0, where a was first added.
        assertEquals(0, queue.indexOf("a"));
        assertEquals("Detailed", queue.getItem(0).title);

        queue.removeAt(1);
        assertEquals(2, queue.count());
        // After index 1 is removed, c moves up from 2 to 1.
        assertEquals(1, queue.indexOf("c"));
        assertEquals(-1, queue.indexOf("b"));
    }

    @Test
    public void itemsGoInExtrasAndAreOneByTheirId() {
        Bundle extras = new Bundle();
        // Puts thirty-two items in one Bundle and checks that the parcelled items carry no file
        // descriptors.
        for (int i = 0; i < 32; i++) extras.putParcelable("item" + i, item("v" + i));
        assertFalse(extras.hasFileDescriptors());
        // Two separate objects made from the same id count once in a HashSet, so they are equal
        // and hash alike.
        assertEquals(1, new HashSet<>(Arrays.asList(item("a"), item("a"))).size());
    }

    @Test
    public void relatedKeepsTheLatestThirty() {
        RelatedStore related = new RelatedStore(context);
        // Fills the cap exactly with r0 to r29.
        for (int i = 0; i < 30; i++) related.add(item("r" + i));
        // Adding r0 again makes it the newest, so r1 is the oldest when the cap is passed.
        related.add(item("r0"));
        // This thirty-first id passes the cap and evicts r1, the oldest once r0 has moved up.
        related.add(item("r30"));
        assertTrue(related.contains("r0"));
        assertFalse(related.contains("r1"));
        assertTrue(related.contains("r30"));
    }

    @Test
    public void storesKeepTheirEntriesApart() {
        // Only the favourites store is written, so any sharing of entries with the other two
        // stores would show up here.
        new FavouriteStore(context).add(item("x"));
        assertEquals(0, new QueueStore(context).count());
        assertFalse(new RelatedStore(context).contains("x"));
    }

    @Test
    public void likedIdsAreKeptOnceAndCleared() {
        LikedStore liked = new LikedStore(context);
        liked.add(item("a"));
        liked.add(item("b"));
        liked.add(item("a"));
        // The repeated a is kept once.
        assertEquals(2, liked.getKeys().size());
        assertTrue(liked.getKeys().containsAll(Arrays.asList("a", "b")));

        liked.clear();
        assertTrue(liked.getKeys().isEmpty());
    }
}
