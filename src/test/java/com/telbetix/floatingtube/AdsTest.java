/*
 * Opens the playlist screen, hands it one item and lays out its list at 480x800. It then checks
 * the list adapter class, the row count and what sits in the ad container.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.awesome.floatingtube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import tube.items.YoutubeItem;

/**
 * Ads: with no "SRK" stored, the playlist screen takes the ad path: its list goes through the ad
 * wrapper and the banner is put in its container, both on stand-ins that show no ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void playlistShowsItsRowsAndAnEmptyBanner() {
        // setup runs the activity through create, start and resume.
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        YoutubeItem item = new YoutubeItem();
        item.itemId = "a";
        item.title = "First";
        ArrayList<YoutubeItem> page = new ArrayList<>();
        page.add(item);
        // Feeds a one-item page through the listener the activity exposes, as if a fetch had
        // finished.
        activity.playlistListener.onItemsFinished(page);
        // Runs the work posted to the main looper, so the adapter has taken in the page before the
        // list is measured.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recycleView);
        // A RecyclerView adds child views only when laid out, so a size must be given before
        // children are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.getAdapter() instanceof com.c.a.a.h);
        // One item gives one row, with no extra child views in the list.
        assertEquals(1, list.getChildCount());

        ViewGroup adParent = activity.findViewById(R.id.adParent);
        assertEquals(1, adParent.getChildCount());
        // The container's only child is a plain view, not a group, which the test name calls an
        // empty banner.
        assertFalse(adParent.getChildAt(0) instanceof ViewGroup);
    }
}
