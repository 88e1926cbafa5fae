/*
 * Drives the launcher's search box and the search results screen in Robolectric against the server
 * from TestApp.server(), then checks the requests that server recorded and the text the views
 * show. The first test clears the stored language and runs the application's onCreate again, types
 * into the box, reads the suggestion cursor and picks one entry, which must start
 * SearchResultsActivity. The other two tests build SearchResultsActivity straight from an
 * ACTION_SEARCH intent made by query. TestApp.idle and TestApp.waitFor pump the main looper while
 * background work finishes. The page size in YoutubeQueries.defaultMaxResults is static, so
 * restorePageSize puts it back after each test.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.utils.suggest.PageFetcher;
import com.zalmevik.activity.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

/** The search box of the launcher with its suggestions, and the search results screen. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the value in place before that test
     * changed it.
     */
    private final String pageSize = YoutubeQueries.defaultMaxResults;

    @After
    public void restorePageSize() {
        // defaultMaxResults is static and shared by every test in the process; without this, the
        // "2" set below would carry into later tests and change how many rows each request asks
        // for.
        YoutubeQueries.defaultMaxResults = pageSize;
    }

    @Test
    public void suggestionsWhileTypingAndTheChosenOneSearched() {
        // A first launch: no language stored yet and no fetcher handed in by an earlier one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("pref_language").commit();
        org.c.a.a.b_2.a((PageFetcher) null);
        // Runs the application setup again with no language stored; the assertion below checks
        // that it writes "en" into pref_language.
        app.onCreate();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_language", null));
        // Set before the activity is built, as in the other home-screen tests.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the tasks started during setup finish before anything is typed.
        TestApp.idle();

        // false sets the text without submitting it, so only the suggestion path runs.
        main.searchView.setQuery("Even", false);
        // Suggestions arrive from a background task, so waitFor keeps idling the main looper until
        // the adapter holds a cursor.
        TestApp.waitFor(() -> main.suggestionAdapter.getCursor() != null);
        Cursor cursor = main.suggestionAdapter.getCursor();
        List<String> shown = new ArrayList<>();
        while (cursor.moveToNext()) shown.add(cursor.getString(1));
        assertEquals(Arrays.asList("evening song", "evening news"), shown);
        // The language stored by onCreate reaches the suggestion request as its hl parameter.
        assertTrue(TestApp.server().lastRequest("/complete/search").contains("hl=en"));

        AutoCompleteTextView box = (AutoCompleteTextView) main.searchView.findViewById(R.id.search_src_text);
        // Calls the box's listener directly with position 1, the second suggestion, so the search
        // must be for "evening news"; the null views mean the listener has to work from the
        // position alone.
        box.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // getNextStartedActivity takes the oldest started-activity intent the application has
        // recorded and not yet handed out.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("evening news", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void mixedResultsPagedAndEachRowOpensItsScreen() {
        // Two results a page, so the five results take three requests.
        YoutubeQueries.defaultMaxResults = "2";
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, query("al")).setup().get();
        RecyclerView list = (RecyclerView) results.findViewById(R.id.recycleView);
        // The user scrolls to the bottom until the last page has come.
        TestApp.waitFor(() -> {
            // Each round scrolls to the current last row, which is what makes the list ask for its
            // next page; the loop ends once a request carries pageToken P4.
            scrollTo(list, list.getAdapter().getItemCount() - 1);
            return TestApp.server().lastRequest("/youtube/v3/search").contains("pageToken=P4");
        });
        // The P4 request has gone out, but its answer may still be in flight; idle waits for that
        // task and its onPostExecute.
        TestApp.idle();
        assertEquals(5, list.getAdapter().getItemCount());
        scrollTo(list, 0);
        // Compares the text of every view on the screen, as AppStartTest.dump writes it, so any
        // change to the text of the channel or playlist rows shows up here.
        assertEquals("  al\n  Alpha Studio\n  7 videos\n  12000 subscribers\n  7\n  Alpha Hits\n  Alpha Studio\n  7 videos\n"
                + "  2\n  Alpha Games\n  Alpha Studio\n  2 videos\n", text(results.getWindow().getDecorView()));
        scrollTo(list, 4);
        // The fifth row is a video row, showing its duration, title and channel.
        assertEquals("  00:09\n  Tennis Rally\n  Beta News\n", text(list.findViewHolderForAdapterPosition(4).itemView));

        // Each kind of row opens a different screen and passes a different extra, so all three
        // kinds are clicked.
        Intent player = open(list, 4);
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("vidTennis05", ((YoutubeItem) player.getParcelableExtra("KEY_SINGLE_VIDEO")).itemId);
        scrollTo(list, 0);
        Intent channel = open(list, 0);
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("UCalphaStudio", channel.getStringExtra("channelId"));
        Intent playlist = open(list, 1);
        assertEquals(PlaylistActivity.class.getName(), playlist.getComponent().getClassName());
        assertEquals("PLalphaHits", playlist.getStringExtra("EXTRA_PLAYLIST_ID"));
    }

    @Test
    public void noResultShowsAsEmptyAndTheRegionIsSent() {
        // With the region switch on, the stored region goes into the search request; the assertion
        // below expects it in lower case.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_region", true)
                .putString("pref_youtube_region", "DE").commit();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, query("nothing like it")).setup().get();
        TestApp.idle();
        // An empty answer must show the empty text and hide the loading view.
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.loading).getVisibility());
        assertTrue(TestApp.server().lastRequest("/youtube/v3/search").contains("regionCode=de"));
    }

    private static Intent query(String text) {
        // Carries the same action and extra that a search from the launcher box uses to start
        // SearchResultsActivity.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
    }

    /** Scrolls the row into view and lets the next frame lay it out. */
    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; 100 ms of main-looper time lets that layout
        // run, so the row's view holder exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Intent open(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // scroll to the position first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Reuses AppStartTest's view-text dump, so both tests compare text in one format.
        AppStartTest.dump(view, out);
        return out.toString();
    }
}
