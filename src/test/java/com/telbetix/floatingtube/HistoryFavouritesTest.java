/*
 * Fills the HistoryStore and FavouriteStore singletons with ids, some the test server knows and
 * some it does not. It then opens HistoryActivity and LikedActivity and checks both the videos
 * details requests and the rows shown. requestedIds reads the id parameter of the latest details
 * request, which is how the tests check that ids are sent fifty a request. Row helpers scroll a
 * position into view and idle before reading it. Actions run through the toolbar via clickMenuItem
 * and through each row's popup via clickMenu.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HistoryStore;
import com.zalmevik.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * History and favourites screens on the stand-in server: details of the stored ids, fifty ids a
 * request, clear, remove, share and play all.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFavouritesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The ids of the latest details request. */
    private List<String> requestedIds() {
        // The request is matched by its path prefix, and its comma-separated id parameter is split
        // into a list.
        return Arrays.asList(Uri.parse(TestApp.server().lastRequest("/youtube/v3/videos?")).getQueryParameter("id").split(","));
    }

    /** The row at the adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // A holder exists only for laid-out positions, so the row is scrolled into view and the
        // looper idled before the lookup; otherwise the holder is null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static String title(RecyclerView list, int position) {
        return text(list, position, R.id.title);
    }

    /** The activity started last; it must be of the class. */
    static Intent started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text of the share chooser started last. */
    static String sharedText() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started activity is the chooser, which wraps the actual share intent in
        // EXTRA_INTENT.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void historyListsTheStoredVideosNewestFirstAndClears() {
        HistoryStore history = HistoryStore.getInstance(app);
        // 47 unknown ids plus the three pushed last make fifty; the last pushed is newest, so the
        // list starts with the comedy video. Only three rows appear because the unknown ids return
        // no details.
        for (int i = 0; i < 47; i++) history.push("gone" + i);
        for (String id : new String[]{"vidMorning1", "vidGoal0004", "vidComedy08"}) history.push(id);
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.listHistory);
        TestApp.waitFor(() -> list.getChildCount() == 3);

        // All fifty ids go out in a single request.
        assertEquals(50, requestedIds().size());
        assertEquals("Comedy Sketch", title(list, 0));
        assertEquals("Goal of the Week", title(list, 1));
        // The length cell shows the video's duration as clock text.
        assertEquals("00:15", text(list, 1, R.id.live_txt));

        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
        // Clearing empties both the shown list and the store.
        assertEquals(0, history.size());
    }

    /** The row's menu (a support PopupMenu, shown in a popup window): clicks the item with the id. */
    private void clickMenu(RecyclerView list, int position, int id) {
        row(list, position).findViewById(R.id.ic_action_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's content is a ListView whose adapter items are MenuItems, so the loop clicks
        // the entry whose item id matches.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) menu.performItemClick(null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesPageByFiftyRemoveShareAndPlayAll() {
        FavouriteStore favourites = FavouriteStore.getInstance(app);
        // Twelve known ids, then 38 unknown, fill the first fifty; the weather video and one more
        // unknown id are the 51st and 52nd.
        for (String id : new String[]{"vidMorning1", "vidEvening2", "vidPiano003", "vidGoal0004", "vidTennis05", "vidSpeed006",
                "vidPuzzle07", "vidComedy08", "vidMagic009", "vidNews0010", "vidLive0012", "vidBlocked3"}) favourites.add(id);
        for (int i = 0; i < 38; i++) favourites.add("gone" + i);
        favourites.add("vidWeather1");
        favourites.add("gone38");
        LikedActivity activity = Robolectric.buildActivity(LikedActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(50, requestedIds().size());
        assertEquals("Morning Song", title(list, 0));

        clickMenu(list, 0, R.id.share);
        assertEquals("https://www.youtube.com/watch?v=vidMorning1", sharedText());

        // Removing a shown favourite: the next page still starts right after the first fifty.
        clickMenu(list, 0, R.id.remove);
        // 52 stored minus the removed favourite leaves 51.
        assertEquals(51, favourites.count());
        assertEquals("Evening Song", title(list, 0));
        final List<Integer> loadingRows = new ArrayList<>();
        // Records the view type at the start of each inserted range, which catches the loading row
        // inserted before the next page.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                loadingRows.add(list.getAdapter().getItemViewType(start));
            }
        });
        list.scrollToPosition(10);
        TestApp.idle();
        // The second request asks only for the 51st and 52nd ids; a request shifted back by the
        // removal would include the fiftieth id again.
        assertEquals(Arrays.asList("vidWeather1", "gone38"), requestedIds());
        // Eleven rows remain from the first page after the removal, so the weather video lands at
        // position 11.
        assertEquals("Weather Today", title(list, 11));
        // View type 3 is the loading row, the same value HomeListsTest names TYPE_LOADING.
        assertEquals(3, (int) loadingRows.get(0));

        shadowOf(activity).clickMenuItem(R.id.action_play_all);
        assertTrue(started(VideoActivity.class).getBooleanExtra("EXTRA_PLAY_FAVOURITE", false));
    }
}
