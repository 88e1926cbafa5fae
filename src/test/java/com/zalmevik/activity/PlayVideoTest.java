/*
 * Drives the video player screen end to end under Robolectric. Each test builds a real
 * PlayerService and binds it to the application, so the binding VideoActivity makes reaches that
 * same instance. The test opens the screen with an intent carrying an item or a direct URL, then
 * waits until the service reports playing. Assertions read the service's state (URI, position,
 * duration, repeat, shuffle), the screen's views, and the shadows of toasts, dialogs,
 * notifications and broadcasts. Playback time moves only when a test idles the main looper for a
 * stated time, so positions stay fixed between those calls.
 */
package com.zalmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.MainActivity;
import com.telbetix.floatingtube.TestApp;
import com.telbetix.floatingtube.utils.HistoryStore;

import io.vov.vitamio.player.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import tube.items.YoutubeItem;

/**
 * Playing a video: a list row opens the player screen, the extractor reads the stand-in server's
 * watch page, PlayerService plays its WAV stream on the ExoPlayer stand-in, and the controls, the
 * notification and the errors act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    /**
     * The application every test uses for intents, preferences, system services and the shadows
     * that record what was started or sent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test; the screen drives this instance through its binder while the
     * asserts inspect it directly.
     */
    private PlayerService player;

    @Before
    public void bindThePlayer() {
        // Committed synchronously before any screen is built, so the value is already stored when
        // activities read their preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_SHOW_INTRO", true).commit();
        // Only create() runs, so the service is never started by the framework; tests that need a
        // command call onStartCommand themselves.
        player = Robolectric.buildService(PlayerService.class).create().get();
        // Robolectric hands this binder to any bindService call for that component; without it the
        // activity would not connect to this instance, and isPlaying would never turn true.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
    }

    private VideoActivity open(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the screen is fully up before the wait.
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // Returning only once the service plays lets callers assert on a loaded stream right away.
        TestApp.waitFor(() -> player.isPlaying());
        return screen;
    }

    private VideoActivity openPlaylist() {
        YoutubeItem playlist = new YoutubeItem();
        playlist.itemId = "PLalphaHits";
        // Type 2 makes the item a playlist here; this playlist starts with Morning Song and then
        // Evening Song.
        playlist.type = 2;
        return open(new Intent(app, VideoActivity.class).putExtra("KEY_SINGLE_VIDEO", playlist));
    }

    private static String text(VideoActivity screen, int id) {
        // The view with that id must be a TextView, or the cast throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(VideoActivity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets posted work run, so service and view state are settled
        // before the caller asserts.
        TestApp.idle();
    }

    /** The system's surface, with a real Surface (Robolectric's holder has none). */
    private static SurfaceHolder surfaceOf(VideoView view) {
        // Kept so every call except getSurface still reaches Robolectric's holder, including
        // callbacks and size queries.
        SurfaceHolder fake = view.getHolder();
        // A Surface backed by a new SurfaceTexture, which the later isValid checks can observe
        // being released.
        Surface surface = new Surface(new SurfaceTexture(false));
        // A dynamic proxy answers getSurface with the real surface and forwards every other method
        // to the fake holder by reflection.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
    }

    @Test
    public void aListRowPlaysItsVideoToTheEnd() {
        // The main screen is built fully, then idled so its pager fragments load the chart list
        // before a row is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and
        // position 0 is the first page.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        RecyclerView chart = home.getChildFragmentManager().findFragmentByTag("TAG_TOP_CHART").getView().findViewById(R.id.recycleView);
        // The click records the started intent on the shadow instead of launching it, so the test
        // builds the player screen from that intent itself.
        chart.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());

        // Only create() runs at first, so the loading indicator and the cover art can be checked
        // before the screen resumes.
        ActivityController<VideoActivity> created = Robolectric.buildActivity(VideoActivity.class, started).create();
        VideoActivity screen = created.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_loading).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.coverArtView).getVisibility());
        // null means no saved state, as on a fresh launch.
        created.start().postCreate(null).resume().visible();
        // The surface the system creates goes to the player.
        VideoView video = screen.findViewById(R.id.video);
        // The same proxy is reused for the later surfaceDestroyed calls, so isValid is read on the
        // very surface the player was given.
        SurfaceHolder holder = surfaceOf(video);
        // Each callback registered on Robolectric's holder gets surfaceCreated with the proxy, as
        // the system would call it once the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TestApp.waitFor(() -> player.isPlaying());

        // The page's first stream plays: 8 s long, as the WAV header says.
        assertNotNull(TestApp.server().lastRequest("/watch?v=vidMorning1"));
        // The URI ends with the path of the first stream listed on the watch page.
        assertTrue(player.getUriString().endsWith("/stream/vidMorning1/22.wav"));
        // Reported in milliseconds: 8000 ms is the 8 s length from the stream's header.
        assertEquals(8000, player.getDuration());
        assertEquals("Morning Song", text(screen, R.id.video_title));
        assertEquals("Alpha Studio", text(screen, R.id.author));
        // The count and the views string resource are joined by one space.
        assertEquals("91000 " + screen.getString(R.string.views), text(screen, R.id.number_of_views));
        assertEquals(View.GONE, screen.findViewById(R.id.video_loading).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.coverArtView).getVisibility());
        // The played id is the first of the history's latest keys.
        assertEquals("vidMorning1", HistoryStore.getInstance(app).getLatestKeys().get(0));
        // The foreground notification carries the video title as its EXTRA_TITLE.
        assertEquals("Morning Song", shadowOf(player).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Played by the clock to the end (with no related video to follow), the controls come up.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUTO_PLAY_RELATED", false).commit();
        // 8 s of clock is exactly the 8000 ms length. With auto play of related videos turned off
        // just before, nothing follows, so the player stops with its position at the end.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
        assertEquals(8000, player.getPosition());
        // At the end the media controller is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mediacontroller).getVisibility());

        // Leaving the surface keeps nothing of it.
        assertTrue(holder.getSurface().isValid());
        // The destroy callbacks get the same proxy holder that surfaceCreated gave the player.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertFalse(holder.getSurface().isValid());
    }

    @Test
    public void theControlsDriveThePlayer() {
        VideoActivity screen = openPlaylist();
        // A playlist opens on its first video.
        assertEquals("Morning Song", text(screen, R.id.video_title));

        // Pause and resume.
        click(screen, R.id.mediacontroller_play_pause);
        assertFalse(player.isPlaying());
        // Taken while paused; a further second of clock must leave the position unchanged.
        long paused = player.getPosition();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(paused, player.getPosition());
        click(screen, R.id.mediacontroller_play_pause);
        assertTrue(player.isPlaying());

        // The seek bar, in thousandths of the 8 s: half way is 4 s.
        SeekBar bar = screen.findViewById(R.id.mediacontroller_seekbar);
        // The listener is fetched from the shadow so start and stop tracking can be called around
        // the change, as a user's drag would.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(500);
        // The seek is applied when tracking stops: 500 of 1000 on the 8000 ms stream gives 4000
        // ms.
        seek.onStopTrackingTouch(bar);
        assertEquals(4000, player.getPosition());

        // The resolution list: the second stream of the page, from where it was.
        TextView resolution = screen.findViewById(R.id.mediacontroller_resolution);
        // The label names the stream now playing, the first on the page.
        assertEquals("720p", resolution.getText().toString());
        resolution.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second stream in the list.
        shadowOf(list).clickOnItem(1);
        // Switching streams reloads, so the wait covers both the new URI and playback restarting.
        TestApp.waitFor(() -> player.isPlaying() && player.getUriString().endsWith("/18.wav"));
        assertEquals("360p", resolution.getText().toString());
        // Playback resumes from the 4000 ms reached before the switch; the 6000 ms bound allows
        // for clock that runs while the new stream loads.
        assertTrue(player.getPosition() >= 4000 && player.getPosition() < 6000);

        // In a queue repeat goes from off to one; shuffle toggles.
        click(screen, R.id.repeat_option);
        // A single click from the initial mode gives mode 1.
        assertEquals(1, player.getRepeatMode());
        click(screen, R.id.random_btn);
        assertTrue(player.isShuffle());
        click(screen, R.id.random_btn);
        assertFalse(player.isShuffle());

        // Next and previous walk the playlist.
        click(screen, R.id.next_btn);
        // Next loads another stream, so playing must restart before the title is read.
        TestApp.waitFor(() -> player.isPlaying());
        assertEquals("Evening Song", text(screen, R.id.video_title));
        // Evening Song's stream is 12 s long.
        assertEquals(12000, player.getDuration());
        click(screen, R.id.prev_btn);
        TestApp.waitFor(() -> player.isPlaying());
        assertEquals("Morning Song", text(screen, R.id.video_title));

        // Full screen hides the lists; scale mode 2 stretches the video over its frame.
        click(screen, R.id.mediacontroller_fullscreen);
        // Entering full screen hides the pager holding the lists and asks for landscape.
        assertEquals(View.GONE, screen.findViewById(R.id.viewpager).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        click(screen, R.id.mediacontroller_fullscreen);
        // A second click shows the pager again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewpager).getVisibility());
        // After this click the video's layout params equal the root's measured width and height.
        click(screen, R.id.mediacontroller_scale);
        View root = screen.findViewById(R.id.video_root);
        assertEquals(root.getWidth(), screen.findViewById(R.id.video).getLayoutParams().width);
        assertEquals(root.getHeight(), screen.findViewById(R.id.video).getLayoutParams().height);
        // The video's frame keeps its padding clear.
        View video = screen.findViewById(R.id.video);
        // Read before the padding change, so the assert below measures only the shift.
        int left = video.getLeft();
        ((View) video.getParent()).setPadding(10, 0, 0, 0);
        // Idling runs the layout pass the padding change asked for.
        ShadowLooper.idleMainLooper();
        // A left padding of 10 on the parent moves the video right by exactly 10.
        assertEquals(left + 10, video.getLeft());

        // Floating without the overlay permission asks for it and pauses.
        ShadowSettings.setCanDrawOverlays(false);
        // With overlay drawing denied, the floating button pauses playback and shows a dialog.
        click(screen, R.id.mediacontroller_floating);
        assertFalse(player.isPlaying());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Back, still without it, leaves for the last screen shown (none here: the main one).
        click(screen, R.id.mediacontroller_back);
        // Back finishes the screen and starts MainActivity, since no earlier screen was recorded
        // to return to.
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScreenshotSavesTheFrameOfThePlayingStream() throws Exception {
        VideoActivity screen = openPlaylist();
        // Storage is mounted, so the first failure comes from the missing frame, not from storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pausing fixes the position, so the frame registered below matches the position the
        // screenshot asks for.
        click(screen, R.id.mediacontroller_play_pause);
        click(screen, R.id.mediacontroller_screenshot);
        // No frame is registered yet for this stream, so the capture fails with the failure toast.
        assertEquals(screen.getString(R.string.video_screenshot_failed), ShadowToast.getTextOfLatestToast());

        // The decoder has a frame of this stream at the paused position.
        ShadowMediaMetadataRetriever.addFrame(player.getUriString(), new HashMap<>(), player.getPosition() * 1000,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // The frame above is keyed by the stream URI and the time in microseconds: a paused
        // position of 3000 ms is 3000 × 1000 = 3,000,000 µs.
        click(screen, R.id.mediacontroller_screenshot);
        // Saved images go to a "Player" folder under the public Pictures directory; exactly one
        // file must exist.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Player").listFiles();
        assertEquals(1, saved.length);
        // The file name is fourteen digits and a .jpg extension.
        assertTrue(saved[0].getName().matches("\\d{14}\\.jpg"));
        assertEquals(screen.getString(R.string.video_screenshot_save_in, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the frame was encoded as JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The last broadcast the app sent carries the saved file's Uri as its data.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void errorsShowTheirMessage() {
        YoutubeItem blocked = new YoutubeItem();
        blocked.itemId = "vidBlocked3";
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("KEY_SINGLE_VIDEO", blocked)).setup().get();
        String reason = "The uploader has not made this video available in your country.";
        // The page's reason is shown as a toast; the wait lasts until it appears.
        TestApp.waitFor(() -> reason.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.video_loading).getVisibility());
        assertFalse(player.isPlaying());

        // Reset so the wait below sees only a toast raised after this point.
        ShadowToast.reset();
        Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("KEY_DIRECT_URL", TestApp.server().url() + "/stream/vidBlocked3/22.wav")).setup();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.video_cannot_play), ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying());
    }

    /** Sends the intent of a notification action to the service, as the system would. */
    private void tap(Notification notification, String title) {
        // Finds the action by its shown title and sends its saved intent straight to
        // onStartCommand with a start id of 1.
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                player.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
                TestApp.idle();
                return;
            }
        }
        // Fails with the title that was missing.
        throw new AssertionError("no " + title + " action");
    }

    @Test
    public void theNotificationActionsDriveThePlayer() {
        VideoActivity screen = openPlaylist();
        // The notification shown while playing carries the Pause action.
        Notification playing = shadowOf(player).getLastForegroundNotification();
        tap(playing, "Pause");
        assertFalse(player.isPlaying());
        // The notification's pause counts as a pause by the user.
        assertTrue(player.isPausedByUser());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // After the pause, the current notification is read from the manager under id 1 instead of
        // the last foreground one.
        tap(notifications.getNotification(1), "Play");
        assertTrue(player.isPlaying());

        tap(shadowOf(player).getLastForegroundNotification(), "Next");
        // Next loads a new stream, so the title is read only once it plays.
        TestApp.waitFor(() -> player.isPlaying());
        assertEquals("Evening Song", text(screen, R.id.video_title));
        tap(shadowOf(player).getLastForegroundNotification(), "Prev");
        TestApp.waitFor(() -> player.isPlaying());
        assertEquals("Morning Song", text(screen, R.id.video_title));

        // Losing the audio focus pauses through the service's own intent.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The focus loss makes the service start itself; that recorded start intent is delivered
        // here, as the system would, with start id 2.
        player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(player.isPlaying());

        // Tapping the notification opens the player; cancel removes it.
        Notification shown = notifications.getNotification(1);
        // The content intent starts the player screen marked as coming from floating.
        player.onStartCommand(shadowOf(shown.contentIntent).getSavedIntent(), 0, 3);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("KEY_IS_FROM_FLOATING", false));
        // The delete intent's command removes every notification the manager holds.
        player.onStartCommand(shadowOf(shown.deleteIntent).getSavedIntent(), 0, 4);
        assertEquals(0, notifications.size());
    }
}
