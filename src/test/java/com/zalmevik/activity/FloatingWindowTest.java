/*
 * Tests the floating player window run by Floating2Service against a PlayerService that is built
 * in the test and bound for anyone who asks, so the screen, the window and the test all see one
 * player. Most tests start VideoActivity on a generated WAV file and press a button that sends
 * playback to the window. They then create the service from the intent the screen started and work
 * the window's views, its touch listener and its layout params. waitFor moves the main looper in
 * real time for the player's loader thread, while idle moves it in looper time for delayed hides.
 * touch builds multi-pointer events that share the gesture's down time. The window's size and
 * position are read back from SharedPreferences and from a second service instance.
 */
package com.zalmevik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.StandInServer;

import io.vov.vitamio.player.widget.FloatingMediaController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The floating window: back or minimize in the player moves playback into Floating2Service, its
 * controller drives it, and the full player takes it back. The stream is a 20 s WAV in the cache
 * dir, opened as a direct URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerService player;
    private ActivityController<VideoActivity> screen;
    private ServiceController<Floating2Service> window;

    @Before
    public void bindThePlayer() {
        // Gives the cache dir disk figures, so code that sizes itself from StatFs does not see an
        // empty disk.
        ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        // Overlay permission is granted by default; one test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        player = Robolectric.buildService(PlayerService.class).create().get();
        // Every bindService for PlayerService gets this player's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
    }

    /** The player screen playing a 20 s WAV (8 kHz mono 8-bit silence). */
    private VideoActivity playWav() throws Exception {
        File file = new File(app.getCacheDir(), "silence.wav");
        // The file is passed as a file URI in KEY_DIRECT_URL, so playback needs no network.
        java.nio.file.Files.write(file.toPath(), StandInServer.wav(20));
        screen = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("KEY_DIRECT_URL", Uri.fromFile(file).toString())).setup();
        // Playback starts on another thread, so the test waits for it.
        waitFor(() -> player.isPlaying());
        return screen.get();
    }

    /** Idles the main looper until the player stand-in's loader thread has answered. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time, idling the main looper after each
        // sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition still does not hold once the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) {
        // Moves the looper's clock forward by ms, which runs delayed posts such as the
        // controller's auto-hide.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    private Intent startedWindow() {
        Intent started;
        do {
            // Drains the record of started services until a Floating2Service intent appears;
            // returns null if there is none.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !Floating2Service.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    /** Creates the Floating2Service the screen asked for, as the system would. */
    private Floating2Service startWindow() {
        Intent started = startedWindow();
        assertNotNull(started);
        // startCommand with flags 0 and start id 1 delivers the intent to onStartCommand after
        // create, in the system's order.
        window = Robolectric.buildService(Floating2Service.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return window.get();
    }

    private Floating2Service backToWindow() throws Exception {
        // The back button is what sends playback to the window.
        playWav().findViewById(R.id.mediacontroller_back).performClick();
        Floating2Service floating = startWindow();
        waitFor(() -> player.isPlaying());
        return floating;
    }

    /** The floating window's view, once it is added to the window manager. */
    private static View windowView(Floating2Service floating) {
        WindowManager wm = (WindowManager) floating.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Returns null when the service has a rootView that it has not added to the window
        // manager, as after minimize.
        return views.contains(floating.rootView) ? floating.rootView : null;
    }

    /** The down time of the gesture being made: all its events carry it. */
    private long down;

    /** A touch on the window, one x, y pair a finger. */
    private void touch(View root, int action, float... xy) {
        // Each pair in xy makes one pointer, with ids from 0 up; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN sets the down time that the gesture's later events share; moves sent
        // without a down reuse the last one, which the pinch test sets directly.
        if (action == MotionEvent.ACTION_DOWN) down = now;
        // Feeds the event straight to the root's touch listener, skipping view dispatch.
        shadowOf(root).getOnTouchListener().onTouch(root,
                MotionEvent.obtain(down, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void backMovesPlaybackIntoTheFloatingWindow() throws Exception {
        Floating2Service floating = backToWindow();
        // BINDING_SUCCESS: the screen let go of the player and left; closing it keeps playback.
        assertTrue(screen.get().isFinishing());
        // Tearing the screen down leaves the player playing, because the window now holds it.
        screen.pause().stop().destroy();
        assertTrue(player.isPlaying());

        View root = windowView(floating);
        FloatingMediaController controller = root.findViewById(R.id.mediacontroller);
        assertTrue(controller.isShowing());
        // After a second of looper time the controller shows the 20 s file's total time.
        idle(1000);
        assertEquals("00:20", ((TextView) root.findViewById(R.id.mediacontroller_time_total)).getText().toString());
        // While playing, the play/pause button shows the pause icon.
        assertEquals(R.drawable.ic_pause_circle_outline_24dp, shadowOf(((android.widget.ImageButton)
                root.findViewById(R.id.mediacontroller_play_pause)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void minimizeKeepsPlayingWithoutTheWindow() throws Exception {
        playWav().findViewById(R.id.mediacontroller_minimize).performClick();
        Floating2Service floating = startWindow();
        waitFor(() -> player.isPlaying());
        // Minimize starts the service, but no window view is added.
        assertNull(windowView(floating));
    }

    @Test
    public void withoutThePermissionTheFloatingButtonAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        playWav().findViewById(R.id.mediacontroller_floating).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The click has paused playback while the dialog asks for the permission.
        assertFalse(player.isPlaying());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system's overlay permission screen.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                shadowOf(screen.get()).getNextStartedActivity().getAction());
        // Without the permission, no window service was started.
        assertNull(startedWindow());
    }

    @Test
    public void controlsPlayPauseSeekRepeatAndTaps() throws Exception {
        Floating2Service floating = backToWindow();
        View root = windowView(floating);
        FloatingMediaController controller = root.findViewById(R.id.mediacontroller);

        root.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertFalse(player.isPlaying());
        root.findViewById(R.id.mediacontroller_play_pause).performClick();
        waitFor(() -> player.isPlaying());

        SeekBar bar = root.findViewById(R.id.mediacontroller_seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        // Replays the listener calls of a user's drag: start tracking, a progress change from the
        // user, stop tracking.
        seek.onStartTrackingTouch(bar);
        bar.setProgress(500);
        seek.onProgressChanged(bar, 500, true);
        seek.onStopTrackingTouch(bar);
        // Progress 500 must land at 10 s of the 20 s file, within 100 ms, and playback must go on.
        assertEquals(10000, player.getPosition(), 100);
        assertTrue(player.isPlaying());

        // A single video: no next, so repeat goes off, all, off.
        root.findViewById(R.id.repeat_option).performClick();
        assertEquals(2, player.getRepeatMode());
        root.findViewById(R.id.repeat_option).performClick();
        assertEquals(0, player.getRepeatMode());

        // A short tap hides the shown controller and shows it again; it hides itself after 3 s.
        touch(root, MotionEvent.ACTION_DOWN, 50, 50);
        touch(root, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(controller.isShowing());
        touch(root, MotionEvent.ACTION_DOWN, 50, 50);
        touch(root, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(controller.isShowing());
        // 3.5 s of looper time passes the 3 s auto-hide.
        idle(3500);
        assertFalse(controller.isShowing());
    }

    @Test
    public void dragMovesTheWindowAndSavesItsPosition() throws Exception {
        Floating2Service floating = backToWindow();
        View root = windowView(floating);
        WindowManager.LayoutParams params = floating.layoutParams;
        // The start position, to compare with after the drag.
        int x = params.x, y = params.y;
        touch(root, MotionEvent.ACTION_DOWN, 50, 50);
        Thread.sleep(250); // the window takes the clock's time: a touch held under 200 ms is a tap
        // Moving the finger from 50,50 to 80,30 shifts the window by +30 in x and -20 in y.
        touch(root, MotionEvent.ACTION_MOVE, 80, 30);
        touch(root, MotionEvent.ACTION_UP, 80, 30);
        assertEquals(x + 30, params.x);
        assertEquals(y - 20, params.y);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The new position is stored as well as applied to the layout params.
        assertEquals(x + 30, prefs.getInt("KEY_POSITION_X", 0));
        assertEquals(y - 20, prefs.getInt("KEY_POSITION_Y", 0));
    }

    @Test
    public void pinchResizesWithinTheScreenAndTheSizeIsKept() throws Exception {
        Floating2Service floating = backToWindow();
        View root = windowView(floating);
        WindowManager.LayoutParams params = floating.layoutParams;
        android.graphics.Point screenSize = new android.graphics.Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        // The minimum height is 20 mm converted to pixels for this display.
        int minHeight = (int) (20 * android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_MM, 1,
                app.getResources().getDisplayMetrics()));

        // The window gets only the two-finger moves. Spreading them grows it, at the video's 16:9,
        // up to the screen's width.
        touch(root, MotionEvent.ACTION_MOVE, 60, 100, 260, 100);
        // The horizontal span grows from 200 to 300 px, and the next move makes it 400 px
        // vertically; the growth is clamped at the screen width.
        touch(root, MotionEvent.ACTION_MOVE, 10, 100, 310, 100);
        touch(root, MotionEvent.ACTION_MOVE, 160, 50, 160, 450);
        assertEquals(screenSize.x, params.width);
        // The height follows the width at 9/16, within one pixel of rounding.
        assertEquals(screenSize.x * 9 / 16, params.height, 1);
        // A new pinch starts from its own span, not from where the last one ended.
        down = SystemClock.uptimeMillis() + 500;
        // The 300 px span that came before the final growth now only starts the new pinch, so the
        // width stays at the screen width instead of jumping.
        touch(root, MotionEvent.ACTION_MOVE, 10, 100, 310, 100);
        assertEquals(screenSize.x, params.width);
        // Pinching in shrinks it to no less than the minimum height.
        touch(root, MotionEvent.ACTION_MOVE, 70, 100, 250, 100);
        assertEquals(minHeight, params.height);
        // The width then follows the height at 16/9.
        assertEquals(minHeight * 16 / 9, params.width, 1);

        // Closing saves the size; the next window opens with it.
        root.findViewById(R.id.mediacontroller_close).performClick();
        // The close button stops the service from inside.
        assertTrue(shadowOf(floating).isStoppedBySelf());
        window.destroy();
        // Once the service is destroyed, the player is no longer ready.
        assertFalse(player.isPlayerReady());
        // A new service reads the saved size when it is created and needs no start intent.
        Floating2Service next = Robolectric.buildService(Floating2Service.class).create().get();
        assertEquals(params.width, next.layoutParams.width);
        assertEquals(minHeight, next.layoutParams.height);
    }

    private static tube.items.YoutubeItem video(String id) {
        tube.items.YoutubeItem item = new tube.items.YoutubeItem();
        item.itemId = id;
        item.title = "Video " + id;
        item.viewCount = "1";
        return item;
    }

    /** Queue moves need no stream: the queued videos' pages are not served here, so none plays. */
    @Test
    public void nextPreviousAndShuffleStepThroughTheQueue() throws Exception {
        // No page for this video is served, so nothing plays; the test only needs getNowPlaying to
        // be set.
        screen = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)
                .putExtra("KEY_SINGLE_VIDEO", video("a"))).setup();
        waitFor(() -> player.getNowPlaying() != null);
        screen.get().findViewById(R.id.mediacontroller_back).performClick();
        View root = windowView(startWindow());
        // The same broadcast the item menus send adds b to the queue, which gives the window a
        // next video.
        app.sendBroadcast(new Intent("ADD_TO_QUEUE").putExtra("VIDEO_TUBE", video("b")));
        shadowOf(Looper.getMainLooper()).idle();
        // The random and next buttons show once the queue holds a second video.
        assertEquals(View.VISIBLE, root.findViewById(R.id.random_btn).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.next_btn).getVisibility());

        root.findViewById(R.id.next_btn).performClick();
        assertEquals("b", player.getNowPlaying().itemId);
        assertTrue(root.findViewById(R.id.prev_btn).isEnabled());
        root.findViewById(R.id.prev_btn).performClick();
        assertEquals("a", player.getNowPlaying().itemId);
        // Back at the first video, previous is disabled.
        assertFalse(root.findViewById(R.id.prev_btn).isEnabled());

        root.findViewById(R.id.random_btn).performClick();
        assertTrue(player.isShuffle());
        // With a next video, repeat offers repeat-one first.
        root.findViewById(R.id.repeat_option).performClick();
        assertEquals(1, player.getRepeatMode());
    }

    @Test
    public void theFullPlayerTakesPlaybackBack() throws Exception {
        Floating2Service floating = backToWindow();
        windowView(floating).findViewById(R.id.mediacontroller_floating).performClick();
        // Pressing floating in the window hands playback to the full player and pauses it until
        // the screen binds.
        assertFalse(player.isPlaying());
        Intent full = shadowOf(app).getNextStartedActivity();
        // KEY_IS_FROM_FLOATING tells the new screen that it comes from the window.
        assertTrue(full.getBooleanExtra("KEY_IS_FROM_FLOATING", false));

        // BINDING_ACTIVITY: the window lets go and stops itself; the screen plays on.
        Robolectric.buildActivity(VideoActivity.class, full).setup();
        waitFor(() -> player.isPlaying());
        assertTrue(shadowOf(floating).isStoppedBySelf());
        window.destroy();
        assertTrue(player.isPlaying());
        // The window's view has been removed from the window manager.
        assertNull(windowView(floating));
    }
}
