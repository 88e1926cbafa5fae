/*
 * Opens ChannelActivity for one channel against the test server with a page size of three. It
 * scrolls the uploads tab until all its pages have loaded, then checks the last request, the item
 * count and the first titles. Finally it checks the playlists tab and its video counts. Pages are
 * found under the tag FragmentPagerAdapter gives its fragments, built from the pager id and the
 * position.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tube.model.YoutubeQueries;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    /**
     * Only works for a page the pager has already created; otherwise findFragmentByTag returns
     * null and getView throws.
     */
    private static RecyclerView page(ChannelActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position)
                .getView().findViewById(R.id.recycleView);
    }

    @After
    public void restorePageSize() {
        // defaultMaxResults is a static field, so the small page size set here would leak into
        // later tests without this reset.
        YoutubeQueries.defaultMaxResults = "50";
    }

    @Test
    public void showsTheUploadsAndThePlaylistsTabsPageByPage() {
        // Three items a page, with the region preference off.
        YoutubeQueries.defaultMaxResults = "3";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("channelId", "UCalphaStudio");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        TestApp.idle();

        // First tab: the channel's uploads playlist, found through the channel's contentDetails.
        RecyclerView uploads = page(activity, 0);
        // Each 10000-pixel scroll reaches the end of what is loaded and asks for the next page,
        // and the idle lets that response arrive; with three items a page, the seven uploads take
        // three pages (3 + 3 + 1).
        for (int i = 0; i < 3; i++) {
            uploads.scrollBy(0, 10000);
            TestApp.idle();
        }
        uploads.scrollToPosition(0);
        // Runs main-looper tasks due within the next 100 ms so the jump back to the top is laid
        // out before titles are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertNotNull(TestApp.server().lastRequest("/youtube/v3/playlistItems?part=snippet&playlistId=UUalphaStudio&maxResults=3&key=YOUR_API_KEY&pageToken=P6"));
        assertEquals(7, uploads.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Morning Song", "Evening Song"), TestApp.titles(uploads).subList(0, 2));

        // Second tab: the channel's playlists with their item counts.
        RecyclerView playlists = page(activity, 1);
        assertEquals(Arrays.asList("Alpha Hits", "Alpha Games"), TestApp.titles(playlists));
        // The first playlist row shows its item count as text, here seven videos.
        assertEquals("7 videos", ((TextView) playlists.getChildAt(0).findViewById(R.id.number_of_videos_2)).getText().toString());
    }
}
