/*
 * Checks the media route button of VideoActivity and the cast session it drives, with a real
 * PlayerService bound under Robolectric. The first test plays a silent WAV file and waits until
 * the player reports playing. It then adds a cast route to MediaRouter and clicks the route button
 * twice: the first click starts PresentationService and switches the player to casting, and the
 * second ends the session and resumes playback on the phone. The second test makes the player
 * unbindable and checks that route clicks and zoom change nothing. endSession runs after each test
 * so no session outlives its test.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.awesome.floatingtube.R;
import com.cast.PresentationService;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.zalmevik.activity.PlayerService;
import com.zalmevik.activity.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Cast: the player's route button on the device stand-in, casting through PresentationService and
 * back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endSession() {
        // getInstance is static, so a session left running here would make the next test's
        // assertSame or assertNull see the wrong instance.
        CastRemoteDisplayLocalService.stopService();
    }

    /** Twenty seconds of 8 kHz mono 8-bit silence as a WAV file. */
    private File silence() throws Exception {
        // The file goes in the cache directory, the same path whose StatFs figures the first test
        // registers before playing it.
        File file = new File(app.getCacheDir(), "cast.wav");
        java.nio.file.Files.write(file.toPath(), StandInServer.wav(20));
        return file;
    }

    /**
     * Polls up to 200 times, sleeping 10 ms and then running pending main-looper tasks, so a
     * condition gets about two seconds; the last assert fails the test if it never came true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aDeviceShowsTheButtonAndSelectingItCastsUntilUnselected() throws Exception {
        // Registers block counts for the cache directory so that StatFs queries on that path
        // return non-zero figures under Robolectric.
        ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        // Robolectric binds no real services, so the shadow hands this service's binder to any
        // bindService call for PlayerService; the activity then drives the same instance the test
        // asserts on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.onBind(null));
        Intent intent = new Intent(app, VideoActivity.class).putExtra("KEY_DIRECT_URL", Uri.fromFile(silence()).toString());
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        waitFor(player::isPlaying);
        View button = activity.findViewById(R.id.mediacontroller_route);
        View floatingButton = activity.findViewById(R.id.mediacontroller_floating);
        // With no cast route known, the route button stays invisible rather than gone.
        assertEquals(View.INVISIBLE, button.getVisibility());

        Bundle extras = new Bundle();
        new CastDevice("id", "TV").putInBundle(extras);
        // A route in the cast control category carrying a CastDevice in its extras is enough to
        // make the button visible.
        MediaRouter.getInstance(app).addRoute("TV", CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"), extras);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Picking the device starts the cast session's service.
        button.performClick();
        // Started services are queued in order, and others may come before PresentationService;
        // the loop drops them and ends with null if it is never started.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !PresentationService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // Robolectric does not run started services itself, so the test builds PresentationService
        // from the captured intent and idles to let it attach.
        PresentationService session = Robolectric.buildService(PresentationService.class, started).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(session, CastRemoteDisplayLocalService.getInstance());
        assertTrue(player.isCasting());
        // While casting, the floating-window button is hidden; after disconnecting it must be
        // visible again.
        assertEquals(View.GONE, floatingButton.getVisibility());

        // Disconnecting ends the session and playback goes on on the phone.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CastRemoteDisplayLocalService.getInstance());
        assertFalse(player.isCasting());
        assertEquals(View.VISIBLE, floatingButton.getVisibility());
        // Playback on the phone resumes asynchronously, so the test polls rather than checking
        // once.
        waitFor(player::isPlaying);
    }

    @Test
    public void beforeThePlayerBindsARouteAndAZoomLeaveThePlayerAlone() {
        // Declaring PlayerService unbindable makes bindService fail, so the activity never gets a
        // player.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlayerService.class));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("KEY_DIRECT_URL", "http://host/a.mp4")).setup().get();
        Bundle extras = new Bundle();
        new CastDevice("id", "TV").putInBundle(extras);
        MediaRouter.getInstance(app).addRoute("TV", CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"), extras);
        View button = activity.findViewById(R.id.mediacontroller_route);
        // Selecting and then unselecting the route with no bound player must not throw.
        button.performClick();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no player, a zoom request of 1.2 yields exactly 1, meaning the scale is left
        // unchanged.
        assertEquals(1f, activity.adjustScale(1.2f), 0f);
    }
}
