package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    private static RecyclerView page(ChannelActivity activity, int position) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + position)
                .getView().findViewById(R.id.recycleView);
    }

    @Test
    public void showsTheUploadsAndThePlaylistsTabs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra("channelId", "UCalphaStudio");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        TestApp.idle();

        // First tab: the channel's uploads playlist, found through the channel's contentDetails.
        RecyclerView uploads = page(activity, 0);
        assertEquals(7, uploads.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Morning Song", "Evening Song"), TestApp.titles(uploads).subList(0, 2));

        // Second tab: the channel's playlists with their item counts.
        RecyclerView playlists = page(activity, 1);
        assertEquals(Arrays.asList("Alpha Hits", "Alpha Games"), TestApp.titles(playlists));
        assertEquals("7 videos", ((TextView) playlists.getChildAt(0).findViewById(R.id.number_of_videos_2)).getText().toString());
    }
}
