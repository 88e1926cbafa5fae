/*
 * Plays video in a draggable window drawn over other apps, while decoding, the queue and playback
 * state live in a bound PlayerService. Each start intent updates the minimize flag and binds; once
 * connected, player callbacks mostly post numbered messages to ServiceHandler, which drives the
 * loading overlay, window scaling and controller setup. FloatingMediaController calls back through
 * the PlaybackControl methods, many of which forward to playerService only while isPlayerReady
 * holds. Window size and position persist in default shared preferences between runs, and screen,
 * headset, battery and configuration broadcasts are registered in onCreate and removed in
 * onDestroy through a single toggle.
 */
package com.zalmevik.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.awesome.floatingtube.R;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.DeviceVersion;
import com.telbetix.floatingtube.zi.utils.ErrorLog;
import com.telbetix.floatingtube.zi.utils.MessageHelper;

import io.vov.vitamio.player.widget.FloatingMediaController;
import io.vov.vitamio.player.widget.OutlineTextView;
import io.vov.vitamio.player.widget.VideoView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Serves both as the controller's playback target and as the video view's surface listener, so
 * surface events and controller requests meet the same bound player.
 */
public class Floating2Service extends Service implements FloatingMediaController.PlaybackControl, VideoView.SurfaceCallback {
    private static final IntentFilter userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
    private static final IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    private static final IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private static final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    static {
        // Adds the screen-off action so the one ScreenReceiver registered with this filter sees
        // both screen transitions.
        screenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    private TextView loadingText;
    private VideoView videoView;
    private View videoRoot;
    private View loadingView;
    private View loadingProgress;
    private View subtitleContainer;
    private ImageView subtitleImage;
    private OutlineTextView subtitleText;
    private ScreenReceiver screenReceiver;
    private HeadsetReceiver headsetReceiver;
    private BatteryReceiver batteryReceiver;
    private Animation loadingAnimation;
    /**
     * Set only at the end of onCreate; isPlayerReady requires it, so no player call is forwarded
     * before the overlay window has been built.
     */
    private boolean created = false;

    /**
     * Decides what toggleReceivers does: false registers everything, true unregisters. onCreate
     * and onDestroy each call the toggle once, so the calls must stay paired.
     */
    private boolean receiversRegistered = false;
    /**
     * Captured when headphones are unplugged, so plugging them back in resumes only if the video
     * was playing at the moment of unplugging.
     */
    private boolean wasPlaying = false;
    private boolean finishing = false;
    /**
     * Passed to VideoView.init in initView; nothing in this class assigns it.
     */
    private boolean textureMode = false;
    /**
     * Non-null only while bound: set in onServiceConnected and cleared on disconnect or when the
     * local close broadcast unbinds.
     */
    private PlayerService playerService;

    WindowManager windowManager;
    /**
     * Time of the last ACTION_DOWN; the touch listener compares against it to tell taps under 200
     * ms from drags.
     */
    long touchDownTime;

    /**
     * Only logs the current orientation; refitting the video on rotation happens in
     * onConfigurationChanged.
     */
    public BroadcastReceiver configurationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("received->" + Intent.ACTION_CONFIGURATION_CHANGED);
            if (Floating2Service.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.log("LANDSCAPE");
            } else {
                Logger.log("PORTRAIT");
            }
        }

    };

    /**
     * Binds to PlayerService on every start whose intent is non-null. START_NOT_STICKY means a
     * killed service is not recreated until something starts it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldBindService = processIntent(intent);
        if (shouldBindService) {
            Intent service = new Intent(this, PlayerService.class);
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    /**
     * Copies queue, repeat and live state from the bound player into the controller and anchors it
     * to the overlay container. Any exception, including one from a null playerService or
     * controller, is caught, so surface and configuration callbacks can call this without their
     * own checks.
     */
    private void setupMediaController() {
        try {
            mediaController.setNexable(playerService.hasNext());
            mediaController.setMultipleVideo(playerService.hasQueueNext());
            mediaController.setVisibility(View.VISIBLE);
            mediaController.updatePrevButton();
            mediaController.updateShuffleButton();
            mediaController.setAnchorView(rootView.findViewById(R.id.overlay_container));
            mediaController.setRepeatState(playerService.getRepeatMode());
            // A URL ending in .m3u8, an HLS playlist, marks the video as live; other URLs leave
            // the flag as it was rather than clearing it.
            if (playUrl != null && playUrl.endsWith(".m3u8")) {
                mediaController.setIsLiveVideo(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Guards unbindService so it is called only while a binding exists, both in onDestroy and in
     * the local close receiver.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        // Minimum window height is 20 millimetres in pixels: applyDimension gives one millimetre,
        // times 20. On a 400 dpi screen that is 400/25.4 ≈ 15.75 px per mm, so about 314 px.
        minVideoHeight = (int) (20 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1,
                getResources().getDisplayMetrics()));
        // The handler is created here on the main thread, so messages posted by player callbacks
        // are handled on that thread.
        serviceHandler = new ServiceHandler(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBroadcastManager.getInstance(Floating2Service.this).sendBroadcast(
                        new Intent("BINDING_SUCCESS"));
                // Once bound, video output is enabled only while the window is not minimized, and
                // player events start flowing to playerListener.
                playerService = ((PlayerService.LocalBinder) service).getService();
                playerService.setVideoEnabled(!minimized);
                playerService.setListener(playerListener);
                serviceBound = true;
                // The surface may exist before or after the binding: if surfaceCreated already
                // fired it is handed over here, otherwise surfaceCreated does it. When minimized
                // the surface is cleared, except while a cast remote display service instance
                // exists.
                if (surfaceReady && !minimized)
                    playerService.setSurface(videoView.getHolder());
                else if (minimized && CastRemoteDisplayLocalService.getInstance() == null)
                    playerService.clearSurface();

                // The URL is read back from the player so setupMediaController can detect live
                // playlists; then whatever the player has loaded resumes.
                playUrl = playerService.getUriString();
                playerService.resumePlayback();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                playerService = null;
                serviceBound = false;
            }
        };
        // TYPE_SYSTEM_ERROR draws above other apps, NOT_FOCUSABLE leaves key input to the app
        // below, and NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        // The MATCH_PARENT size given here is replaced in initView.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGB_565);
        // initView reads layoutParams, mPrefs and windowManager, so they must be set first;
        // created is set last so isPlayerReady stays false during setup.
        initView(R.layout.floating_video);
        toggleReceivers();
        created = true;
    }

    /**
     * INVISIBLE rather than GONE keeps the video view's layout space, so the window content does
     * not reflow when playback stops.
     */
    private void updateVideoVisibility() {
        if (videoView != null) {
            if (isPlaying()) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Undoes onCreate in turn: the toggle unregisters the receivers, the player is destroyed if
     * ready, the binding is dropped, the controller is released and the current window size is
     * saved for the next initView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("FLOATING2SERVICE destroy");
        toggleReceivers();
        // Must run before unbinding, since isPlayerReady and destroyPlayer both need
        // playerService.
        if (isPlayerReady())
            destroyPlayer();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (mediaController != null) {
            mediaController.release();
            mediaController = null;
        }
        SharedPreferences.Editor editor =mPrefs.edit();
        editor.putInt("KEY_LAST_WIDTH", layoutParams.width);
        editor.putInt("KEY_LAST_HEIGHT", layoutParams.height);
        editor.apply();
        // When minimized, processIntent has already removed the view from the window manager, so
        // removal is skipped.
        if (!minimized) {
            try {
                windowManager.removeView(rootView);
            } catch (IllegalArgumentException ex) {
                // the view was never added to the window
            }
            rootView = null;
        }
        // The local receiver is registered in toggleReceivers but unregistered only here, not in
        // the toggle's unregister branch.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    /**
     * The window keeps its pixel size on a configuration change; only the video fit inside it and
     * the controller's anchor and state are refreshed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (isPlayerReady()) {
            updateVideoLayout();
            setupMediaController();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns null, so no client can bind to this service; it is driven by start intents, local
     * broadcasts and its own window.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The controller's stop request does nothing here; pausing goes through pause(), which calls
     * the player's stopPlayback.
     */
    @Override
    public void stopPlayback() {
    }

    /**
     * Last battery reading as text such as "45%", written by BatteryReceiver.
     */
    private String batteryLevelText;

    /**
     * ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once; with
     * wasPlaying still false then, state 1 does nothing and state 0 only reaches pause, which is
     * skipped until the player is ready. Values other than 0 and 1, including -1 when the extra is
     * missing, are ignored.
     */
    public class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        // Read before pausing, because pause makes isPlaying false.
                        wasPlaying = isPlaying();
                        pause();
                        break;
                    case 1:
                        if (wasPlaying) {
                            // Resumes only when the screen is on and the player is idle; see
                            // resumeIfScreenOn.
                            resumeIfScreenOn();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Percentage is level*100/scale in integer arithmetic, e.g. level 37 at scale 50 gives 74. A
     * scale of zero or below leaves 0, and anything over 100 is capped at 100.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int battery = 0;
            int maxBattery = 100;
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            if (scale > 0) {
                battery = level * 100 / scale;
            }
            int percent = battery <= 100 ? battery : maxBattery;
            batteryLevelText = String.valueOf(percent) + "%";
        }
    };

    /**
     * screenOn starts true and is read by resumeIfScreenOn. Screen off pauses playback; screen on
     * only updates the flag and does not resume.
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private boolean screenOn = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                pause();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }
    }

    /**
     * Inflates the layout, caches its views, sizes and places the window from saved preferences or
     * screen-based defaults, then adds it as an overlay. Without overlay permission it shows a
     * toast and stops the service, leaving mediaController null.
     */
    private void initView(int layoutId) {
        rootView = LayoutInflater.from(this).inflate(layoutId, null);
        videoRoot = rootView.findViewById(R.id.video_root);
        videoView = (VideoView) rootView.findViewById(R.id.video);
        videoView.init(this, this, textureMode);

        subtitleContainer = rootView.findViewById(R.id.subtitle_container);
        subtitleText = (OutlineTextView) rootView.findViewById(R.id.subtitle_text);

        subtitleImage = (ImageView) rootView.findViewById(R.id.subtitle_image);

        loadingText = (TextView) rootView.findViewById(R.id.video_loading_text);
        loadingView = rootView.findViewById(R.id.video_loading);
        loadingProgress = loadingView.findViewById(R.id.video_loading_progress);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
        int storedHeight = mPrefs.getInt("KEY_LAST_HEIGHT", -1);
        int storedWidth = mPrefs.getInt("KEY_LAST_WIDTH", -1);
        Point screenSize = DeviceVersion.getScreenSize(this);
        // No saved width means the first run: two thirds of the screen width, capped at 600 px,
        // with a 16:9 height. A 1080 px wide screen gives 720, capped to 600, so height 600*9/16 =
        // 337.
        if (storedWidth == -1) {
            layoutParams.width = screenSize.x * 2 / 3;
            if (layoutParams.width > 600)
                layoutParams.width = 600;
            layoutParams.height = layoutParams.width * 9 / 16;
        } else {
            // A saved height under the minimum is replaced by the minimum with a 16:9 width,
            // ignoring the saved width; with a 314 px minimum that is 314 by 558.
            if (storedHeight < minVideoHeight) {
                layoutParams.height = minVideoHeight;
                layoutParams.width = layoutParams.height * 16 / 9;
            } else {
                layoutParams.width = storedWidth;
                layoutParams.height = storedHeight;
            }
        }
        // -5000 is the default when no position has been saved. The first placement is derived
        // from screen and window size: a 1080x1920 screen with a 600x337 window gives x =
        // 540-300-30 = 210 and y = 960-168-200 = 592.
        int storedX = mPrefs.getInt("KEY_POSITION_X", -5000);
        if (storedX == -5000) {
            layoutParams.x = screenSize.x / 2 - layoutParams.width / 2
                    - 30;
            layoutParams.y = screenSize.y / 2 - layoutParams.height / 2
                    - 200;

        } else {
            layoutParams.x = storedX;
            layoutParams.y = mPrefs.getInt("KEY_POSITION_Y", 0);
        }
        Logger.log("PARAMS " + layoutParams.x + " " + layoutParams.y);
        // The touch listener and controller are set up only when overlays are allowed, since only
        // then is the view added.
        if (VideoActivity.canDrawOverlays(this)) {

            windowManager.addView(rootView, layoutParams);

            rootView.setOnTouchListener(new View.OnTouchListener() {

                private Point screenSize;
                private int startX;
                private int startY;
                private float downRawX;
                private float downRawY;

                // params refers to the same object as layoutParams, so dragging edits the window
                // parameters that scaleWindow and onDestroy later read and save.
                private WindowManager.LayoutParams params = layoutParams;
                private boolean dragged = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Screen size is re-read on every press so the drag limits follow
                            // rotation.
                            screenSize = DeviceVersion.getScreenSize(Floating2Service.this);
                            if (event.getPointerCount() > 1) {
                                return mediaController.handleTouch(event);
                            }
                            params = layoutParams;
                            Logger.log("ACTION_DOWN");
                            touchDownTime = System.currentTimeMillis();
                            dragged = false;
                            // remember the initial position.
                            startX = params.x;
                            startY = params.y;
                            // get the touch location
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            break;

                        case MotionEvent.ACTION_UP:
                            if (event.getPointerCount() > 1) {
                                return mediaController.handleTouch(event);
                            }
                            // Any release within 200 ms of the press counts as a tap, whatever the
                            // finger did, and toggles the controller without saving a position.
                            if (System.currentTimeMillis() - touchDownTime < 200) {
                                // a short tap toggles the controller
                                if (mediaController != null) {
                                    if (mediaController.isShowing()) {
                                        mediaController.hide();
                                    } else {
                                        mediaController.showDefault();
                                    }
                                }
                                break;
                            }
                            // Only a completed drag saves the window position for the next
                            // initView; the two values are written in separate edits.
                            if (dragged) {
                                mPrefs.edit().putInt("KEY_POSITION_X", params.x).apply();
                                mPrefs.edit().putInt("KEY_POSITION_Y", params.y).apply();
                                layoutParams = params;
                                break;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (event.getPointerCount() > 1) {
                                return mediaController != null ? mediaController
                                                .handleTouch(event) : true;
                            }
                            // Moves in the first 200 ms after the press are ignored, so a tap
                            // never shifts the window.
                            if (System.currentTimeMillis() - touchDownTime < 200) {
                                break;
                            }
                            // Before a drag starts, the finger must move at least one pixel on
                            // some axis; once dragged is set, every move repositions the window.
                            if (!dragged
                                    && Math.abs(event.getRawX() - downRawX) < 1
                                    && Math.abs(event.getRawY() - downRawY) < 1) {
                                break;
                            }
                            dragged = true;
                            // calculate the new location,
                            // and make sure it won't go off the screen
                            int tempX = startX
                                    + (int) (event.getRawX() - downRawX);
                            int tempY = startY
                                    + (int) (event.getRawY() - downRawY);
                            Logger.log("tempX " + tempX + " " + tempY);
                            // X is kept between minus half the window width and half the screen
                            // width, Y between minus half the screen height and half the screen
                            // height minus half the window height. On a 1080x1920 screen with a
                            // 600x337 window, x stays in -300..540 and y in -960..792.
                            if (tempX < -params.width / 2) {
                                tempX = -params.width / 2;
                            } else if (tempX > screenSize.x / 2) {
                                tempX = screenSize.x / 2;
                            }

                            if (tempY < -screenSize.y / 2) {
                                tempY = -screenSize.y / 2;
                            } else if (tempY > screenSize.y / 2 - params.height / 2) {
                                tempY = screenSize.y / 2 - params.height / 2;
                            }
                            Logger.log("tempX11111 " + tempX + " " + tempY + " " + screenSize.y + " " + params.height);
                            // update the view's location
                            params.x = tempX;
                            params.y = tempY;
                            // updateViewLayout throws IllegalArgumentException when the view is
                            // not attached, for instance after minimizing removed it; the move is
                            // then dropped.
                            try {
                                windowManager.updateViewLayout(rootView,
                                        params);
                            } catch (IllegalArgumentException ex) {
                            }
                            break;
                    }
                    return true;
                }
            });

            // The controller exists only when the overlay was added, which is why most code that
            // uses it checks for null.
            mediaController = (FloatingMediaController) rootView.findViewById(R.id.mediacontroller);
            mediaController.setMediaPlayer(this);
        } else {
            Toast.makeText(this, "Cannot draw over other app", Toast.LENGTH_LONG).show();
            stopSelf();
        }

    }

    /**
     * Returns true for any non-null intent, so only a null intent skips binding. KEY_MINIMIZE true
     * removes the overlay view but keeps rootView; false only updates the flag and does not add
     * the view back.
     */
    private boolean processIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("KEY_MINIMIZE")) {
                minimized = intent.getBooleanExtra("KEY_MINIMIZE", false);
                try {
                    if (minimized) {
                        // removeView throws when the view is already removed or was never added,
                        // so a repeated minimize is ignored.
                        windowManager.removeView(rootView);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each registration creates new receiver objects. When unregistering, an
     * IllegalArgumentException from any call ends the block, and the flag is cleared either way.
     */
    private void toggleReceivers() {
        if (!receiversRegistered) {
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, screenOnFilter);

            batteryReceiver = new BatteryReceiver();
            registerReceiver(batteryReceiver, batteryFilter);

            headsetReceiver = new HeadsetReceiver();
            registerReceiver(headsetReceiver, headsetFilter);

            registerReceiver(configurationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

            receiversRegistered = true;

            // A BINDING_ACTIVITY broadcast on the local bus closes this window; see localReceiver.
            LocalBroadcastManager.getInstance(Floating2Service.this).registerReceiver(localReceiver,
                    new IntentFilter("BINDING_ACTIVITY"));
        } else {
            try {

                if (screenReceiver != null) {
                    unregisterReceiver(screenReceiver);
                }
                if (headsetReceiver != null) {
                    unregisterReceiver(headsetReceiver);
                }
                if (batteryReceiver != null) {
                    unregisterReceiver(batteryReceiver);
                }
                unregisterReceiver(configurationReceiver);
            } catch (IllegalArgumentException e) {
            }
            receiversRegistered = false;
        }

    }

    /**
     * Unbinds and releases the controller before stopSelf, so onDestroy finds serviceBound false
     * and mediaController null and skips both. playerService is cleared here because an explicit
     * unbind is not followed by onServiceDisconnected; with it null, onDestroy does not destroy
     * the player either.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
                playerService = null;
            }
            if (mediaController != null) {
                mediaController.release();
                mediaController = null;
            }
            stopSelf();
        }
    };

    // Shows text (what == 0) or bitmap (what == 1) subtitles
    private Handler subtitleHandler = new Handler() {
        // These fields persist across messages: mode records which subtitle view is visible, and
        // width, height and bitmap let one bitmap be reused while the subtitle size stays the
        // same.
        Bundle data;
        String text;
        byte[] pixels;
        int width = 0;
        int height = 0;
        Bitmap bitmap = null;
        int mode = 0;

        @Override
        public void handleMessage(Message msg) {
            data = msg.getData();
            switch (msg.what) {
                case 0:
                    // Views are swapped only when the subtitle kind changes, not on every message.
                    if (mode != 0) {
                        subtitleImage.setVisibility(View.GONE);
                        subtitleText.setVisibility(View.VISIBLE);
                        mode = 0;
                    }
                    text = data.getString("sub_text");
                    // A missing text clears the subtitle instead of leaving the previous line on
                    // screen.
                    subtitleText.setText(text == null ? "" : text.trim());
                    break;
                case 1:
                    if (mode != 1) {
                        subtitleText.setVisibility(View.GONE);
                        subtitleImage.setVisibility(View.VISIBLE);
                        mode = 1;
                    }
                    pixels = data.getByteArray("sub_pixels");
                    // A new ARGB_8888 bitmap is made only when none exists or the size changed.
                    // copyPixelsFromBuffer needs width*height*4 bytes, e.g. 288000 bytes for a
                    // 720x100 subtitle.
                    if (bitmap == null || width != data.getInt("sub_width") || height != data.getInt("sub_height")) {
                        width = data.getInt("sub_width");
                        height = data.getInt("sub_height");
                        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    if (pixels != null) {
                        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
                    }
                    subtitleImage.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cancels any queued buffering poll (message 12) first, then shows a toast only for
     * RESULT_ERROR_OTHER; other codes are ignored.
     */
    private void handlePlayerError(int errorCode) {
        serviceHandler.removeMessages(12);
        switch (errorCode) {
            case VideoActivity.RESULT_ERROR_OTHER:
                MessageHelper.showToast(this, Toast.LENGTH_LONG, R.string.video_cannot_play);
                break;
            default:
                break;
        }
    }

    private void handleError(int errorCode) {
        handlePlayerError(errorCode);
    }

    /**
     * Asks the player to tear itself down; the binding remains until it is dropped in onDestroy.
     */
    private void destroyPlayer() {
        if (playerService != null)
            playerService.destroyPlayer();
    }

    /**
     * Resumes only if the player is ready, the screen is on, and it is neither buffering nor
     * already playing. screenReceiver is read without a null check; isPlayerReady needs created,
     * which onCreate sets only after toggleReceivers has made the receiver.
     */
    protected void resumeIfScreenOn() {
        if (isPlayerReady() && screenReceiver.screenOn && !playerService.isPlayerBuffering() && !playerService.isPlaying())
            playerService.resumePlayback();
    }

    /**
     * Gates many PlaybackControl calls: onCreate must have finished, a player must be bound, and
     * that player must report itself ready.
     */
    private boolean isPlayerReady() {
        return created && playerService != null && playerService.isPlayerReady();
    }

    private ServiceHandler serviceHandler;
    SharedPreferences mPrefs;
    WindowManager.LayoutParams layoutParams;

    /**
     * Runs player events on the main thread. The weak reference decides only whether a message is
     * handled; the cases use the enclosing service's fields directly.
     */
    private class ServiceHandler extends Handler {

        WeakReference<Context> contextRef;

        public ServiceHandler(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 1: {
                        // opening started
                        loadingText.setText(R.string.video_layout_loading);
                        setLoadingVisibility(View.VISIBLE);
                        break;
                    }
                    case 2: {
                        // opened successfully
                        Logger.log("OPEN_SUCCESS");
                        // Ready: scale 1.0 keeps the current height and sets the width from the
                        // video's aspect ratio. Then the loader hides, the renderer is disabled
                        // while minimized, and the controller is set up only when the window is
                        // shown.
                        scaleWindow(1.0F);
                        setLoadingVisibility(View.GONE);
                        playerService.setVideoRendererDisabled(minimized);
                        if (!minimized) {
                            setupMediaController();
                        }
                        break;
                    }
                    case 3: {
                        handleError(VideoActivity.RESULT_ERROR_OTHER);
                        break;
                    }
                    case 4: {
                        // recreates the video surface
                        if (videoView != null) {
                            videoView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Starts the buffering poll: the loader shows, and message 12 checks progress
                    // again after one second.
                    case 11: {
                        setLoadingVisibility(View.VISIBLE);
                        serviceHandler.sendEmptyMessageDelayed(12, 1000);
                        break;
                    }
                    case 12: {
                        // buffering progress update
                        if (playerService.getBufferedPercent() >= 100) {
                            setLoadingVisibility(View.GONE);
                            // Undoes the poll's own pause below.
                            resumeIfScreenOn();
                        } else {
                            loadingText.setText(getString(R.string.video_layout_buffering_progress,
                                    playerService.getBufferedPercent()));
                            serviceHandler.sendEmptyMessageDelayed(12, 1000);
                            pause();
                        }
                        break;
                    }
                    // Ends buffering by hiding the loader and cancelling any queued poll, so the
                    // paused-while-buffering loop stops.
                    case 13: {
                        setLoadingVisibility(View.GONE);
                        serviceHandler.removeMessages(12);
                        break;
                    }
                    case 21: {
                        // Messages 21 and 22 bracket player release: 21 shows a closing notice and
                        // 22 stops the service.
                        loadingText.setText(R.string.closing_file);
                        setLoadingVisibility(View.VISIBLE);
                        break;
                    }
                    case 22: {
                        finishing = true;
                        stopSelf();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

    private FloatingMediaController mediaController;
    private Object lock = new Object();
    private boolean surfaceReady = false;

    /**
     * Callbacks from PlayerService. Most post a message number to serviceHandler so view work
     * happens on the main thread; a few update the controller or views directly.
     */
    private PlayerService.PlayerCallback playerListener = new PlayerService.PlayerCallback() {

        @Override
        public void onQueueUpdated() {

        }

        @Override
        public void onQueueChanged() {
            if (mediaController != null) {
                mediaController.setNexable(playerService.hasNext());
                mediaController.setMultipleVideo(playerService.hasQueueNext());
            }
        }

        @Override
        public void onPlaybackReset() {
            Logger.log("onOpenStart");
            serviceHandler.sendEmptyMessage(1);
        }

        @Override
        public void onReady() {
            Logger.log("onOpenStart 1111111111");
            serviceHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCompleted() {
            if (mediaController != null) {
                mediaController.showWithTimeout(-1);
            }
        }

        @Override
        public void onPaused() {
            if (mediaController != null) {
                mediaController.showWithTimeout(-1);
            }
        }

        @Override
        public void onPlayerReleasing() {
            serviceHandler.sendEmptyMessage(21);

        }

        @Override
        public void onCanceled() {
            stopSelf();
        }

        @Override
        public void onPlayerReleased() {
            serviceHandler.sendEmptyMessage(22);
        }

        @Override
        public void onLoadingStateChanged(boolean isLoading) {

        }

        @Override
        public void onBuffering() {
            setLoadingVisibility(View.VISIBLE);
        }

        // Any player message counts as a playback error; the text itself is not shown.
        @Override
        public void onMessage(String text) {
            serviceHandler.sendEmptyMessage(3);
        }

        @Override
        public void onTracksUpdated() {

        }

        @Override
        public void onDetailsUpdated() {

        }

        @Override
        public void onWindowChanged(boolean hasWindow) {
            if (mediaController != null) {
                mediaController.setLived(hasWindow);
            }
        }

        @Override
        public void onSeekToStart() {
            if (mediaController != null) {
                mediaController.setIsLiveVideo(false);
            }
        }

        // A size change only refits the video inside the current window; the window itself is
        // rescaled when the player reports ready.
        @Override
        public void onVideoSizeChanged(int width, int height) {
            if (videoView != null) {
                Logger.log("VIDEO SIZE CHANGED");
                updateVideoLayout();
            }
        }

        @Override
        public void onFirstFrame() {

        }

    };

    /**
     * The spinner animation restarts each time the loader is shown; hiding does not clear it. Does
     * nothing until initView has found both views.
     */
    private void setLoadingVisibility(int visibility) {
        if (loadingView != null && loadingProgress != null) {
            if (visibility == View.VISIBLE)
                loadingProgress.startAnimation(loadingAnimation);
            loadingView.setVisibility(visibility);
        }
    }

    /**
     * Static, but onCreate replaces this 150 with 20 mm in pixels before initView reads it.
     */
    private static int minVideoHeight = 150;
    View rootView;

    /**
     * Fits the video to the window's current width and height using the player's aspect ratio, so
     * playerService must be bound when this runs.
     */
    private void updateVideoLayout() {
        videoView.setForceVideoLayout(layoutParams.width, layoutParams.height, playerService.getAspectRatio());
        Logger.log("setVideoLayout " + videoView.getWidth() + "  " + videoView.getHeight());
        Logger.log("mVideoView " + videoView.getTop() + " " + videoView.getBottom());
    }

    // Buffer percentage
    @Override
    public int getBufferPercentage() {
        // Reports 0 until the player is ready, as do the position and duration getters below; the
        // percentage is truncated to an int.
        return isPlayerReady() ? (int) playerService.getBufferedPercent()
                : 0;
    }

    // Current position
    @Override
    public long getCurrentPosition() {
        return isPlayerReady() ? playerService.getPosition() : 0;
    }

    // Duration
    @Override
    public long getDuration() {
        return isPlayerReady() ? playerService.getDuration() : 0;
    }

    // Whether the player is playing
    @Override
    public boolean isPlaying() {
        return isPlayerReady() ? playerService.isPlaying() : false;
    }

    // Pause
    @Override
    public void pause() {
        // Pausing maps to the player's stopPlayback, whereas this service's own stopPlayback
        // override does nothing.
        if (isPlayerReady())
            playerService.stopPlayback();
    }

    private String playUrl;
    boolean minimized = false;

    // Hides the controller and reloads playback
    @Override
    public void setLiveVideo(boolean isLiveVideo) {
        // Hides the controller and reloads the current item through reloadOnError with the given
        // live flag; mediaController must be non-null here.
        mediaController.setVisibility(View.INVISIBLE);
        if (isPlayerReady()) {
            playerService.reloadOnError(isLiveVideo);
        }
    }

    // Close
    @Override
    public void closeMedia() {
        // stopSelf leads to onDestroy, which unregisters receivers, destroys the player, unbinds
        // and saves the window size.
        stopSelf();
    }

    // Seek
    @Override
    public void seekTo(long pos) {
        if (isPlayerReady())
            playerService.seekTo(pos);
    }

    // Resume
    @Override
    public void resume() {
        // Re-applies the renderer state after resuming, so video stays off while minimized; the
        // video view is then shown or hidden to match isPlaying.
        if (isPlayerReady()) {
            playerService.resumePlayback();
            playerService.setVideoRendererDisabled(minimized);
        }
        updateVideoVisibility();
    }

    public enum PlaybackState {
        PLAYING, PAUSED
    }

    // Previous item
    @Override
    public void playPrevious() {
        if (playerService != null)
            playerService.playPrevious();
    }

    // Next item
    @Override
    public void playNext() {
        if (playerService != null)
            playerService.playNext();
    }

    // Scales the floating window, keeping the video aspect ratio
    @Override
    public float scaleWindow(float scale) {
        // The current height as a multiple of the video height, plus scale-1, gives the new
        // factor. With window height 360, video height 720 and scale 1.1, the factor is 0.5+0.1 =
        // 0.6, so height 432 and, at aspect 2.0, width 864. The height is then raised to the
        // minimum, and each side capped to the screen, recomputing the other from the aspect
        // ratio; the unclamped factor is returned.
        Logger.log("SCALE " + scale);
        int videoHeight = playerService.getVideoHeight();
        float heightFactor = (float) layoutParams.height / videoHeight + (scale - 1);
        layoutParams.height = (int) (videoHeight * heightFactor);
        if (layoutParams.height < minVideoHeight)
            layoutParams.height = minVideoHeight;
        layoutParams.width = (int) ((layoutParams.height) * playerService.getAspectRatio());
        Point screenSize = DeviceVersion.getScreenSize(this);
        if (layoutParams.height > screenSize.y) {
            layoutParams.height = screenSize.y;
            layoutParams.width = (int) (layoutParams.height * playerService.getAspectRatio());
        }
        if (layoutParams.width > screenSize.x) {
            layoutParams.width = screenSize.x;
            layoutParams.height = (int) (layoutParams.width / playerService.getAspectRatio());
        }

        // When minimized or without a view, the new size is only kept in layoutParams, which
        // onDestroy saves.
        if (!minimized && rootView != null) {
            windowManager.updateViewLayout(rootView, layoutParams);
            updateVideoLayout();
        }
        return heightFactor;
    }

    // Opens the full screen player
    @Override
    public void openFullScreen() {
        // Pauses, then opens VideoActivity with KEY_IS_FROM_FLOATING; FLAG_ACTIVITY_NEW_TASK is
        // required to start an activity from a service context. The floating window stays open.
        if (isPlayerReady())
            pause();
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("KEY_IS_FROM_FLOATING", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Repeat mode
    @Override
    public void setRepeatMode(int mode) {
        if (playerService != null)
            playerService.setRepeatMode(mode);
    }

    @Override
    public void onLiveTextClick() {
        if (playerService != null)
            playerService.markNeedsSeek();
    }

    // Whether there is a previous item
    @Override
    public boolean hasPrevious() {
        // Reports no previous item while unbound, and otherwise whenever the player is not at the
        // head of its queue.
        return playerService != null && !playerService.isFirstInQueue();
    }

    // Shuffle state
    @Override
    public boolean isShuffleEnabled() {
        return playerService != null ? playerService.isShuffle() : false;
    }

    // Toggles shuffle
    @Override
    public void toggleShuffle() {
        if (playerService != null)
            playerService.setShuffle(!playerService.isShuffle());
    }

    // Video mode
    @Override
    public void setVideoMode(int mode) {
        // Stores the mode and refits the video; playerService must be bound here, since
        // updateVideoLayout reads its aspect ratio.
        videoMode = mode;
        updateVideoLayout();
        Logger.log("TOGGLE VIDEO MODE");
    }
    private int videoMode = 1;

    // Surface created
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Marks the surface ready so onServiceConnected can attach it if the binding comes later;
        // while minimized the surface is not handed to the player.
        ErrorLog.log("onSurfaceCreated");
        this.surfaceReady = true;
        if (playerService != null && !minimized) {
            playerService.setSurface(holder);
        }
    }

    // Surface changed
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Changes before binding are ignored; after binding they refresh the controller's state
        // and anchor.
        if (playerService != null) {
            Logger.log("SURFACE CHANGED");
            setupMediaController();
        }
    }

    // Surface destroyed
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Before the surface goes away, a playing player is paused and its state set to 1, and
        // then its surface is cleared. If the player then reports itself resumable, playback
        // continues.
        ErrorLog.log("onSurfaceDestroyed");
        if (playerService != null && playerService.isPlayerReady()) {
            if (playerService.isPlaying()) {
                playerService.stopPlayback();
                playerService.setPlaybackState(1);
            }
            playerService.clearSurface();
            if (playerService.isResumable()) {
                playerService.resumePlayback();
            }
        }
    }
}
