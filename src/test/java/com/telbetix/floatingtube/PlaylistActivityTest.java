/*
 * Opens PlaylistActivity for one playlist at five items a page and checks that the whole playlist
 * of seven loads over two requests. It also checks that play all starts VideoActivity with the
 * playlist itself as the item. The page size is static, so the @After method resets it.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
    @After
    public void restorePageSize() {
        // Resets the static page size to the 50 the other tests expect.
        YoutubeQueries.defaultMaxResults = "50";
    }

    @Test
    public void listsThePlaylistPageByPageAndPlaysAll() {
        YoutubeQueries.defaultMaxResults = "5";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistActivity.class)
                .putExtra("EXTRA_PLAYLIST_ID", "PLalphaHits");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        TestApp.idle();

        RecyclerView list = activity.findViewById(R.id.recycleView);
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Piano Night"), TestApp.titles(list).subList(0, 3));
        // Seven items at five a page: the first page leaves room on the screen, so the next one is
        // asked for with the token the server sent.
        assertEquals(7, list.getAdapter().getItemCount());
        // Matches the exact URL: the second request asks for the same playlist at five a page,
        // with the token P5 from the first answer.
        assertNotNull(TestApp.server().lastRequest("/youtube/v3/playlistItems?part=snippet&playlistId=PLalphaHits&maxResults=5&key=YOUR_API_KEY&pageToken=P5"));

        // clickMenuItem calls the activity's options-item handling directly, with no menu shown.
        shadowOf(activity).clickMenuItem(R.id.action_play_all);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        YoutubeItem item = play.getParcelableExtra("KEY_SINGLE_VIDEO");
        assertEquals("PLalphaHits", item.itemId);
        assertEquals(2, item.type);
    }
}
