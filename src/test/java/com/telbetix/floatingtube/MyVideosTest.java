/*
 * Tests the "my videos" tab of MainActivity. It covers the two newest history entries, the
 * favourites row at the top of the playlists list, and sign-in through AccountManager, after which
 * the user's playlists load page by page from the server. signedOut runs both before and after
 * each test to reset the page size, the intro flag and the AccountStore singleton, because all
 * three outlive a single test. The sign-in path runs through the account picker's result, the
 * token lookup, and a paged request whose next page loads when the list scrolls.
 */
package com.telbetix.floatingtube;

import static com.telbetix.floatingtube.HistoryFavouritesTest.row;
import static com.telbetix.floatingtube.HistoryFavouritesTest.started;
import static com.telbetix.floatingtube.HistoryFavouritesTest.text;
import static com.telbetix.floatingtube.HistoryFavouritesTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.account.AccountStore;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HistoryStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tube.model.YoutubeQueries;

/**
 * The "my videos" tab of the home screen: latest history, the favourites row, and sign-in through
 * Android's AccountManager, then the user's playlists from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void signedOut() {
        // 50 is the value the other tests restore, so every test here starts from the same page
        // size.
        YoutubeQueries.defaultMaxResults = "50";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        AccountStore.getInstance().setAccount(null);
        AccountStore.getInstance().setAuthToken(null);
    }

    @Test
    public void myVideosShowsHistoryFavouritesAndSignsIn() {
        // Pushed oldest first, so the tab's two rows are vidComedy08 and then vidGoal0004, and
        // vidMorning1 is left out.
        for (String id : new String[]{"vidMorning1", "vidGoal0004", "vidComedy08"}) HistoryStore.getInstance(app).push(id);
        for (String id : new String[]{"vidPiano003", "vidNews0010"}) FavouriteStore.getInstance(app).add(id);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.menu_myvideo);
        TestApp.idle();
        RecyclerView history = activity.findViewById(R.id.listHistory);
        RecyclerView playlists = activity.findViewById(R.id.listPlaylist);
        // Only the two latest history entries are shown, which is why btn_more is expected to be
        // visible to reach the rest.
        TestApp.waitFor(() -> history.getChildCount() == 2);
        assertEquals("Comedy Sketch", title(history, 0));
        // On these rows live_txt holds the duration text.
        assertEquals("00:25", text(history, 0, R.id.live_txt));
        assertEquals("Goal of the Week", title(history, 1));

        View more = activity.findViewById(R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        started(HistoryActivity.class);

        // The first playlist row stands for the favourites and counts the two added above.
        assertEquals("2", text(playlists, 0, R.id.number_of_videos));
        row(playlists, 0).performClick();
        started(LikedActivity.class);

        // The sign-in row: the account picker answers with an account whose token AccountManager has.
        Account account = new Account("viewer@example.com", BaseActivity.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, BaseActivity.TOKEN_SCOPE, "token-1");
        // One playlist a page, with the region preference off.
        YoutubeQueries.defaultMaxResults = "1";
        // The second row is the sign-in row; tapping it starts the account picker for a result.
        row(playlists, 1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the picker as the system would, with the chosen account's name and type.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // The user scrolls the list: the next page comes in place of its loading row.
        TestApp.waitFor(() -> TestApp.server().lastRequest("/youtube/v3/playlists?") != null);
        TestApp.idle();
        // Scrolling brings the loading row into view, which asks for the next page.
        playlists.scrollBy(0, 100);
        TestApp.idle();
        // The second request carries pageToken P1, taken from the first answer.
        assertEquals("P1", Uri.parse(TestApp.server().lastRequest("/youtube/v3/playlists?")).getQueryParameter("pageToken"));
        // The sign-in row is gone: row 0 stays the favourites row, and rows 1 and 2 hold one
        // playlist from each page.
        assertEquals(3, playlists.getAdapter().getItemCount());
        assertEquals(account, AccountStore.getInstance().getAccount());
        assertEquals("token-1", AccountStore.getInstance().getAuthToken());
        Uri request = Uri.parse(TestApp.server().lastRequest("/youtube/v3/playlists?"));
        // mine=true together with the access token asks for the signed-in user's own playlists.
        assertEquals("true", request.getQueryParameter("mine"));
        assertEquals("token-1", request.getQueryParameter("access_token"));
        assertEquals("My Road Trip", title(playlists, 1));
        // The count is joined with the localised videos string, so this holds in any language.
        assertEquals("3 " + activity.getString(R.string.videos), text(playlists, 1, R.id.number_of_videos_2));
        assertEquals("Watch Later Picks", title(playlists, 2));
    }
}
