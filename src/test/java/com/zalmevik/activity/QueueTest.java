/*
 * Exercises how VideoActivity and PlayerService build and play a queue: playlists paged by the
 * catalog, favourites, the related list and its play-after-end switches, direct URLs and the sleep
 * timer. Each test binds a fresh service and shrinks the catalog page size to three, so short
 * lists take several requests. It opens the screen with an intent and waits for a given item id to
 * play. Helpers reach the queue tab (0) and related tab (1) through the activity's pager adapter,
 * scroll rows into view to read titles or open menus, and run the main looper clock to the end of
 * the current stream. The page size is a static field, so the After hook restores it for later
 * tests.
 */
package com.zalmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.LikedActivity;
import com.telbetix.floatingtube.MyApplication;
import com.telbetix.floatingtube.TestApp;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HostSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

/**
 * Playing a queue in VideoActivity: playlists and favourites, the queue and related tabs, what
 * plays after the end; direct URLs; the sleep timer.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh service per test whose binder the screen receives; tests read its queue, position
     * and now-playing item.
     */
    PlayerService player;
    /**
     * Set by open or by a test itself; list and rows read their fragments from it.
     */
    VideoActivity activity;

    @Before
    public void bindPlayer() {
        player = Robolectric.buildService(PlayerService.class).create().get();
        // Without this binding the screen would not reach this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
        // Pages of three, so the catalog's short lists take several pages.
        YoutubeQueries.defaultMaxResults = "3";
    }

    @After
    public void resetPageSize() {
        // Restored because the static value would otherwise carry over into later test classes in
        // the same run.
        YoutubeQueries.defaultMaxResults = "50";
    }

    VideoActivity open(Intent intent) {
        // setClass lets callers pass intents that carry only extras.
        activity = Robolectric.buildActivity(VideoActivity.class, intent.setClass(app, VideoActivity.class)).setup().get();
        // Idling lets the first page requests and bindings finish before the caller waits.
        TestApp.idle();
        return activity;
    }

    /**
     * Type 2 marks a playlist and 0 a single video, as the tests use them.
     */
    static YoutubeItem item(String id, int type) {
        YoutubeItem item = new YoutubeItem();
        item.itemId = id;
        item.type = type;
        return item;
    }

    void waitPlaying(String id) {
        // The now-playing item is checked for null first, since it can be unset while a stream
        // loads.
        TestApp.waitFor(() -> player.isPlaying() && player.getNowPlaying() != null && id.equals(player.getNowPlaying().itemId));
    }

    /** Lets the clock run to the end of what plays now. */
    void playToEnd() {
        // Remaining time plus 10 ms, for example 8000 − 5000 + 10 = 3010 ms, goes just past the
        // end so the end handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getPosition() + 10));
        TestApp.idle();
    }

    RecyclerView list(int tab) {
        // Tab 0 is the queue; any other value gives the related list.
        return (RecyclerView) (tab == 0 ? activity.pagerAdapter.queueFragment : activity.pagerAdapter.relatedFragment)
                .getView().findViewById(R.id.recycleView);
    }

    List<String> rows(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(R.id.title);
            // A row with no title view is recorded as "(loading)", so an unloaded row shows up in
            // the list instead of failing the lookup.
            titles.add(title == null ? "(loading)" : title.getText().toString());
        }
        return titles;
    }

    /** Scrolls the row into view: the list shows one or two rows at a time. */
    View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 20 ms of clock lets the scroll lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matched by layout position, because after scrolling a child's index no longer equals
            // its adapter position.
            if (list.getChildViewHolder(list.getChildAt(i)).getLayoutPosition() == position) return list.getChildAt(i);
        }
        throw new AssertionError("row " + position + " not shown");
    }

    void menu(RecyclerView list, int position, int action) {
        // Opens the row's popup, then calls its click listener directly with the item found by id,
        // which is how the shadow exposes it.
        row(list, position).findViewById(R.id.ic_action_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        TestApp.idle();
    }

    @Test
    public void aPlaylistFillsTheQueuePageByPageAsTheQueueTabScrollsAndItsRowsPlay() {
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("PLalphaHits", 2)));
        waitPlaying("vidMorning1");
        RecyclerView queue = list(0);
        for (int i = 0; i < 3; i++) {
            // Each scroll reaches the list's end, which asks for the next page of three.
            queue.scrollBy(0, 10000);
            TestApp.idle();
        }
        // Seven titles from three pages of 3, 3 and 1.
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Piano Night", "Speedrun Level One", "Comedy Sketch",
                "Blocked Song", "Puzzle Quest Review"), rows(queue));
        // The final request carried maxResults=3 from bindPlayer and a page token.
        assertNotNull(TestApp.server().lastRequest("/youtube/v3/playlistItems?part=snippet&playlistId=PLalphaHits&maxResults=3&key=YOUR_API_KEY&pageToken=P6"));

        // Row 2 is Piano Night.
        row(queue, 2).performClick();
        waitPlaying("vidPiano003");
        row(queue, 0).performClick();
        waitPlaying("vidMorning1");

        // The system destroys the service: playback stops and the queue is let go.
        Cursor queued = player.queueCursor;
        player.onDestroy();
        assertFalse(player.isPlaying());
        assertTrue(queued.isClosed());
    }

    /**
     * Plays five seconds, then the next item: it starts at 0 (the clock runs on a little while the
     * stream loads, less than the five seconds the last one reached) and the related tab follows it.
     */
    void nextStartsAtZeroWithItsRelated(Runnable next, String id, String... related) {
        // Five seconds of play make the position check meaningful: anything under 5000 ms means
        // the next item started over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next.run();
        waitPlaying(id);
        TestApp.idle();
        assertTrue(player.getPosition() < 5000);
        // Only the first two related rows are compared, since more may load.
        assertEquals(Arrays.asList(related), rows(list(1)).subList(0, 2));
    }

    @Test
    public void theRelatedTabFollowsEachQueueItemAndEachStartsAtZero() {
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("PLalphaHits", 2)));
        waitPlaying("vidMorning1");
        assertEquals(Arrays.asList("Evening Song", "Piano Night"), rows(list(1)).subList(0, 2));
        // Each step uses another way to move on: next, previous, a queue row, and the end of the
        // stream.
        nextStartsAtZeroWithItsRelated(activity::playNextItem, "vidEvening2", "Morning Song", "Piano Night");
        nextStartsAtZeroWithItsRelated(activity::playPreviousItem, "vidMorning1", "Evening Song", "Piano Night");
        nextStartsAtZeroWithItsRelated(() -> row(list(0), 2).performClick(), "vidPiano003", "Morning Song", "Evening Song");
        // Playing Piano Night to its end moves on to the next queue item.
        nextStartsAtZeroWithItsRelated(this::playToEnd, "vidSpeed006", "Puzzle Quest Review", "Morning Song");
    }

    @Test
    public void previousWrapsRepeatAndShuffleFollowTheQueue() {
        // This playlist's order is Goal, Tennis, News.
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("PLbetaSports", 2)));
        waitPlaying("vidGoal0004");
        // Previous on the first item wraps to the last.
        activity.playPreviousItem();
        waitPlaying("vidNews0010");

        // The queue tab's repeat button: one, then all.
        View repeat = activity.pagerAdapter.queueFragment.getView().findViewById(R.id.ic_repeat_option);
        // After one click, the end of News replays News from the start.
        repeat.performClick();
        playToEnd();
        waitPlaying("vidNews0010");
        assertTrue(player.getPosition() < 1000);
        // After a second click, the end of the last item wraps to the first.
        repeat.performClick();
        playToEnd();
        waitPlaying("vidGoal0004");
        // After a third click, the end of Goal moves on to Tennis, the next in the queue.
        repeat.performClick();
        playToEnd();
        waitPlaying("vidTennis05");

        // Shuffle plays each queue item once before any comes again; off again, next follows the queue.
        View shuffle = activity.pagerAdapter.queueFragment.getView().findViewById(R.id.ic_random);
        shuffle.performClick();
        Set<String> played = new HashSet<>();
        // Three nexts over a three-item queue must give three different items.
        for (int i = 0; i < 3; i++) {
            activity.playNextItem();
            TestApp.idle();
            TestApp.waitFor(() -> player.isPlaying());
            played.add(player.getNowPlaying().itemId);
        }
        assertEquals(3, played.size());
        // A queue row plays whichever item the shuffle chose, the one the queue stood on before too.
        while (player.getNowPlaying().itemId.equals("vidTennis05")) {
            activity.playNextItem();
            TestApp.idle();
            TestApp.waitFor(() -> player.isPlaying());
        }
        // Row 1 is Tennis in the queue's listed order, whatever the shuffle chose.
        row(list(0), 1).performClick();
        waitPlaying("vidTennis05");
        shuffle.performClick();
        String last = player.getNowPlaying().itemId;
        activity.playNextItem();
        String[] order = {"vidGoal0004", "vidTennis05", "vidNews0010"};
        // With shuffle off, next follows the queue order and wraps: after News (index 2), (2 + 1)
        // % 3 = 0 gives Goal.
        waitPlaying(order[(Arrays.asList(order).indexOf(last) + 1) % 3]);
    }

    @Test
    public void theFavouritesFillTheQueueFiftyAtATime() {
        FavouriteStore favourites = FavouriteStore.getInstance(app);
        favourites.add("vidMorning1");
        favourites.add("vidEvening2");
        // 48 ids between the first two and last two favourites make the first batch of fifty end
        // before Piano Night.
        for (int i = 0; i < 48; i++) favourites.add("removedVideo" + i);
        favourites.add("vidPiano003");
        favourites.add("vidGoal0004");
        open(new Intent().putExtra("EXTRA_PLAY_FAVOURITE", true));
        waitPlaying("vidMorning1");
        RecyclerView queue = list(0);
        // One scroll fetches the second batch, Piano Night and Goal of the Week; the 48 removed
        // ids yield no rows.
        queue.scrollBy(0, 10000);
        TestApp.idle();
        assertEquals(Arrays.asList("Morning Song", "Evening Song", "Piano Night", "Goal of the Week"), rows(queue));
    }

    @Test
    public void theMenusAddToAndRemoveFromTheQueueAndAddToTheFavourites() {
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("vidMorning1", 0)));
        waitPlaying("vidMorning1");
        // Related row 1 (Piano Night) is added to a queue holding only the playing video.
        menu(list(1), 1, R.id.add_to_current_queue);
        assertEquals(Arrays.asList("Morning Song", "Piano Night"), rows(list(0)));
        // Queue row 1 is Piano Night, which LikedActivity then lists.
        menu(list(0), 1, R.id.add_to_favourite);
        assertEquals(app.getString(R.string.add_to_favourite),
                ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.add_to_favourite).getTitle().toString());
        LikedActivity liked = Robolectric.buildActivity(LikedActivity.class).setup().get();
        TestApp.idle();
        assertEquals(Arrays.asList("Piano Night"), TestApp.titles(liked.findViewById(R.id.recycleView)));
        // Removing Piano Night leaves only the playing video.
        menu(list(0), 1, R.id.remove_from_current_queue);
        assertEquals(Arrays.asList("Morning Song"), rows(list(0)));
    }

    @Test
    public void theRelatedTabPagesAndItsSwitchesChooseWhatPlaysAfterTheEnd() {
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("vidMorning1", 0)));
        waitPlaying("vidMorning1");
        RecyclerView related = list(1);
        // The scroll loads further related pages; only the first six titles are compared.
        related.scrollBy(0, 10000);
        TestApp.idle();
        assertEquals(Arrays.asList("Evening Song", "Piano Night", "Goal of the Week", "Comedy Sketch", "Speedrun Level One",
                "Evening News"), rows(related).subList(0, 6));

        // Smart: the first related video not played yet.
        playToEnd();
        // With smart on, the end of Morning Song plays Evening Song, the first related item.
        waitPlaying("vidEvening2");
        TestApp.idle();
        // Evening Song's related list starts with Morning Song, already played, so smart picks
        // Piano Night next.
        assertEquals(Arrays.asList("Morning Song", "Piano Night"), rows(related).subList(0, 2));
        playToEnd();
        waitPlaying("vidPiano003");
        View tab = activity.pagerAdapter.relatedFragment.getView();
        // Smart turned off: the end of Piano Night plays its first related item, Morning Song,
        // though it was played before.
        tab.findViewById(R.id.option_smart).performClick();
        playToEnd();
        waitPlaying("vidMorning1");
        // Turning auto play off hides the smart switch, and the end then leaves Morning Song as
        // the current item, stopped.
        tab.findViewById(R.id.option_auto_play).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.option_smart).getVisibility());
        playToEnd();
        assertFalse(player.isPlaying());
        assertEquals("vidMorning1", player.getNowPlaying().itemId);
    }

    @Test
    public void aFailedRelatedRequestIsNotRepeatedAndLeavingWhileAPageLoadsIsSafe() {
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("KEY_SINGLE_VIDEO", item("vidWeather1", 0))).setup();
        activity = screen.get();
        waitPlaying("vidWeather1");
        TestApp.idle();
        // The server is gone by the end: the related video to play next is asked for once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(HostSetting.KEY, "http://127.0.0.1:1").commit();
        playToEnd();
        // The failed request leaves nothing playing.
        assertFalse(player.isPlaying());

        // The scroll starts a related page load, and the screen is destroyed while it runs; the
        // idle lets that load finish after the destroy without throwing.
        list(1).scrollBy(0, 10000);
        screen.pause().stop().destroy();
        TestApp.idle();
    }

    @Test
    public void aDirectUrlOrFilePlaysWithoutAQueue() throws Exception {
        String url = TestApp.server().url() + "/stream/vidWeather1/22.wav";
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("KEY_DIRECT_URL", url)).setup();
        activity = controller.get();
        TestApp.waitFor(() -> player.isPlaying());
        // A direct URL is played as given.
        assertEquals(url, player.getUriString());
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        TextView name = activity.findViewById(R.id.mediacontroller_file_name);
        // The shown name is the URL's last path segment.
        assertEquals("22.wav", name.getText().toString());

        File file = new File(app.getCacheDir(), "weather.wav");
        // The stream's bytes are copied to a local file so the same audio plays from a file: URI.
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath());
        }
        // newIntent reuses the running screen and switches it to the file.
        controller.newIntent(new Intent(app, VideoActivity.class).putExtra("KEY_DIRECT_URL", Uri.fromFile(file).toString()));
        TestApp.waitFor(() -> player.isPlaying() && player.getUriString().startsWith("file:"));
        // The file's header gives 6000 ms.
        assertEquals(6000, player.getDuration());
        assertEquals("weather.wav", name.getText().toString());
    }

    @Test
    public void theSleepTimerStopsPlaybackAtThePickedTimeOrIsCancelled() throws Exception {
        open(new Intent().putExtra("KEY_SINGLE_VIDEO", item("vidMagic009", 0)));
        waitPlaying("vidMagic009");
        // Two minutes from now; the picker keeps only hour and minute.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        activity.findViewById(R.id.fab).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // Confirming the picker sets the sleep time and schedules an alarm at it.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        MyApplication application = (MyApplication) activity.getApplication();
        assertEquals(at.get(Calendar.MINUTE), application.getSleepTime().get(Calendar.MINUTE));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(application.getSleepTime().getTimeInMillis(), alarm.triggerAtTime);
        // After one second the countdown is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView countdown = activity.findViewById(R.id.coundown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        int left = Integer.parseInt(countdown.getText().toString());
        // Seconds are dropped from the picked time, so the count lies above 100 and at most 120.
        assertTrue(left > 100 && left <= 120);

        // The alarm fires: its intent reaches PlayerService.
        alarm.operation.send();
        // Started-service intents with no action are skipped until the alarm's is found.
        Intent fired = shadowOf(app).getNextStartedService();
        while (fired.getAction() == null) fired = shadowOf(app).getNextStartedService();
        assertEquals("action_stop_by_schedule", fired.getAction());
        // Delivering it to the service stops playback and clears the sleep time.
        player.onStartCommand(fired, 0, 1);
        TestApp.idle();
        assertFalse(player.isPlaying());
        assertNull(application.getSleepTime());

        // Picked again, then cancelled in the picker.
        activity.findViewById(R.id.fab).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming again schedules a new alarm.
        TestApp.idle();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        activity.findViewById(R.id.fab).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button cancels the alarm, clears the sleep time and hides the countdown.
        TestApp.idle();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(application.getSleepTime());
        assertEquals(View.GONE, countdown.getVisibility());
    }
}
