/*
 * Starts MainActivity with the intro marked as seen and reads lists out of nested fragments. Pager
 * pages are found by their FragmentPagerAdapter tag, and the home page's own lists by tag in its
 * child fragment manager. Some tests shrink the static defaultMaxResults to force paging, and
 * restorePageSize sets it back to 50. The checks cover top-chart paging with a loading row, the
 * music list, four category tabs, duration text from parseDuration and the regionCode parameter.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import tube.model.YoutubeQueries;

/** The home's top chart and music list and the category tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    /**
     * View type of the row shown while the next page loads.
     */
    private static final int TYPE_LOADING = 3;

    @Before
    public void skipIntro() {
        // commit writes synchronously, so the flag is stored before the activity reads it; with it
        // set, MainActivity does not open the intro.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
    }

    @After
    public void restorePageSize() {
        YoutubeQueries.defaultMaxResults = "50";
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the list requests and their responses finish before any list is read.
        TestApp.idle();
        return activity;
    }

    private static Fragment tab(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycleView);
    }

    private static RecyclerView homeList(MainActivity activity, String tag) {
        return list(tab(activity, 0).getChildFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void topChartPagesWithALoadingRow() {
        YoutubeQueries.defaultMaxResults = "5";
        MainActivity activity = start();
        RecyclerView chart = homeList(activity, "TAG_TOP_CHART");
        assertEquals(Arrays.asList("Morning Song", "Goal of the Week", "Comedy Sketch"), TestApp.titles(chart).subList(0, 3));
        assertEquals("00:08", ((TextView) chart.getChildAt(0).findViewById(R.id.live_txt)).getText().toString());
        int shown = chart.getAdapter().getItemCount();
        // With a page size of five, the first load shows more than one page but fewer than the
        // twelve chart items.
        assertTrue(shown > 5 && shown < 12);

        // Scrolling to the end asks for the next page: a loading row shows until it arrives.
        chart.scrollBy(0, 10000);
        // The loading row is appended at position shown as soon as the scroll asks for more,
        // before any response arrives.
        assertEquals(shown + 1, chart.getAdapter().getItemCount());
        assertEquals(TYPE_LOADING, chart.getAdapter().getItemViewType(shown));
        TestApp.idle();
        // After the response, all twelve rows are videos and the loading row is gone.
        assertEquals(12, chart.getAdapter().getItemCount());
        assertFalse(chart.getAdapter().getItemViewType(11) == TYPE_LOADING);
        // With the region preference off, the chart request carries no regionCode.
        assertFalse(TestApp.server().lastRequest("/youtube/v3/videos?part=snippet%2CcontentDetails&chart=mostPopular").contains("regionCode"));
    }

    @Test
    public void musicAndCategoryTabsListTheirOwnCategory() {
        MainActivity activity = start();
        BottomNavigationView navigation = tab(activity, 0).getView().findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.menu_music);
        TestApp.idle();
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Piano Night"), TestApp.titles(homeList(activity, "TAG_MUSIC")));

        List<List<String>> categories = Arrays.asList(
                Arrays.asList("Goal of the Week", "Tennis Rally"),
                Arrays.asList("Speedrun Level One", "Puzzle Quest Review"),
                Arrays.asList("Comedy Sketch", "Magic Trick Explained"),
                Arrays.asList("Evening News", "Weather Today", "Live Studio"));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Pages 1 to 4 are the category tabs; each is selected and idled so its request completes
        // before its titles are read.
        for (int position = 1; position <= 4; position++) {
            pager.setCurrentItem(position);
            TestApp.idle();
            assertEquals(categories.get(position - 1), TestApp.titles(list(tab(activity, position))));
        }
        RecyclerView news = list(tab(activity, 4));
        // The third news item shows LIVE in the field that otherwise holds its length.
        assertEquals("LIVE", ((TextView) news.getChildAt(2).findViewById(R.id.live_txt)).getText().toString());

        // Back home: the page the pager detached is built again with its list.
        pager.setCurrentItem(0);
        TestApp.idle();
        assertEquals("Morning Song", TestApp.titles(homeList(activity, "TAG_TOP_CHART")).get(0));
    }

    @Test
    public void lengthsReadAsClockTextWithTwoDigitMinutesAndSeconds() {
        String[][] cases = {{"PT8S", "00:08"}, {"PT4M5S", "4:05"}, {"PT1M", "1:00"}, {"PT1H", "1:00:00"},
                {"PT1H2M3S", "1:02:03"}, {"PT2H3S", "2:00:03"}};
        // Under an hour the minutes are unpadded, as in 4:05, except that zero minutes become 00,
        // as in 00:08; with hours, minutes and seconds both take two digits, so PT1H2M3S reads
        // 1:02:03.
        for (String[] c : cases) assertEquals(c[0], c[1], YoutubeQueries.parseDuration(c[0]));
    }

    @Test
    public void regionPreferenceAddsTheRegionCode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_enable_region", true).putString("pref_youtube_region", "GB").commit();
        MainActivity activity = start();
        assertEquals("Morning Song", TestApp.titles(homeList(activity, "TAG_TOP_CHART")).get(0));
        // The stored region GB is sent lower-cased, as regionCode=gb.
        assertNotNull(TestApp.server().lastRequest(
                "/youtube/v3/videos?part=snippet%2CcontentDetails&chart=mostPopular&maxResults=50&key=YOUR_API_KEY&regionCode=gb"));
    }
}
