/*
 * Exercises the popup menus on list rows: on the "my videos" tab of MainActivity with a token set,
 * and on the queue shown under the player in VideoActivity. clickMenu opens a row's menu and calls
 * the menu's listener directly. Each test then checks the result through the started intents, the
 * broadcasts or the stores. The row, text and intent helpers come from HistoryFavouritesTest.
 * signOut clears the token so that later tests start signed out.
 */
package com.telbetix.floatingtube;

import static com.telbetix.floatingtube.HistoryFavouritesTest.row;
import static com.telbetix.floatingtube.HistoryFavouritesTest.sharedText;
import static com.telbetix.floatingtube.HistoryFavouritesTest.started;
import static com.telbetix.floatingtube.HistoryFavouritesTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupMenu;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.account.AccountStore;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HistoryStore;
import com.telbetix.floatingtube.utils.QueueStore;
import com.zalmevik.activity.PlayerService;
import com.zalmevik.activity.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import tube.items.YoutubeItem;

/** The item menus: history, playlist and favourites rows on "my videos", and the player's queue. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        // AccountStore is a singleton kept for the whole process, so the token set below would
        // otherwise leak into later tests.
        AccountStore.getInstance().setAuthToken(null);
    }

    @Test
    public void itemMenusOnMyVideos() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        // With this token set, the wait below expects three playlist rows.
        AccountStore.getInstance().setAuthToken("token-1");
        // Pushed oldest first, so vidGoal0004 is the newest entry and sits in row 0.
        for (String id : new String[]{"vidMorning1", "vidGoal0004"}) HistoryStore.getInstance(app).push(id);
        FavouriteStore.getInstance(app).add("vidPiano003");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_myvideo);
        TestApp.idle();
        RecyclerView history = activity.findViewById(R.id.listHistory);
        RecyclerView playlists = activity.findViewById(R.id.listPlaylist);
        // Both lists fill from background work; waiting on both keeps the menus from being opened
        // on rows that are not there yet.
        TestApp.waitFor(() -> history.getChildCount() == 2 && playlists.getAdapter().getItemCount() == 3);

        row(history, 0).performClick();
        // A plain tap on the row and its play_all item both start the player with the same single
        // video.
        assertEquals("vidGoal0004", started(VideoActivity.class).<YoutubeItem>getParcelableExtra("KEY_SINGLE_VIDEO").itemId);
        clickMenu(history, 0, R.id.play_all);
        assertEquals("vidGoal0004", started(VideoActivity.class).<YoutubeItem>getParcelableExtra("KEY_SINGLE_VIDEO").itemId);
        clickMenu(history, 0, R.id.share);
        assertEquals("https://www.youtube.com/watch?v=vidGoal0004", sharedText());
        clickMenu(history, 0, R.id.add_to_favourite);
        // The one favourite stored above plus this one makes two.
        assertEquals(2, FavouriteStore.getInstance(app).count());
        clickMenu(history, 0, R.id.add_to_current_queue);
        // Adding to the queue goes out as a broadcast, not a started activity, so the last
        // recorded broadcast is read.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent added = broadcasts.get(broadcasts.size() - 1);
        assertEquals("ADD_TO_QUEUE", added.getAction());
        assertEquals("vidGoal0004", added.<YoutubeItem>getParcelableExtra("VIDEO_TUBE").itemId);

        clickMenu(playlists, 1, R.id.share);
        assertEquals("https://www.youtube.com/playlist?list=PLmyRoadTrip", sharedText());
        // play_all on the first playlist row plays the favourites, marked by EXTRA_PLAY_FAVOURITE,
        // instead of passing a single video.
        clickMenu(playlists, 0, R.id.play_all);
        assertTrue(started(VideoActivity.class).getBooleanExtra("EXTRA_PLAY_FAVOURITE", false));
    }

    /** A tall screen shows the whole queue below the player. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void queueMenuSharesAndRemoves() {
        // Three favourites; playing the favourites fills the queue, so the queue list gets three
        // rows.
        for (String id : new String[]{"vidMorning1", "vidEvening2", "vidPiano003"}) FavouriteStore.getInstance(app).add(id);
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        // Every bind to PlayerService now gets this service's binder, so the activity and the test
        // share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("EXTRA_PLAY_FAVOURITE", true)).setup().get();
        TestApp.idle();
        RecyclerView queue = activity.findViewById(R.id.recycleView);
        // Needs all three rows laid out as children, which the h1000dp screen of the config
        // allows.
        TestApp.waitFor(() -> queue.getChildCount() == 3);
        assertEquals("Evening Song", title(queue, 1));

        clickMenu(queue, 1, R.id.share);
        assertEquals("https://www.youtube.com/watch?v=vidEvening2", sharedText());
        // Removing the third row must bring both the stored queue and the adapter down to two.
        clickMenu(queue, 2, R.id.remove_from_current_queue);
        // Idles so the removal's follow-up work on the main looper has run before the counts are
        // read.
        TestApp.idle();
        assertEquals(2, QueueStore.getInstance(app).count());
        assertEquals(2, queue.getAdapter().getItemCount());
    }

    /** Opens the row's menu and clicks the item with the id through the menu's listener. */
    static void clickMenu(RecyclerView list, int position, int id) {
        // ic_action_menu is the overflow button inside each row's layout.
        row(list, position).findViewById(R.id.ic_action_menu).performClick();
        // getLatestPopupMenu returns the menu shown last, which is the one the click above opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener directly skips showing and tapping the popup; an id not in the menu
        // gives findItem null, and the listener receives null.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }
}
