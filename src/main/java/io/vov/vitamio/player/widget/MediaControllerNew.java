/*
 * Inflates its layout into itself and binds each button to a call on the PlaybackControl given to
 * setMediaPlayer. Every timed action runs on one handler; message 3 clears the zoom label a second
 * after the last pinch step. show and hide own the showing flag and start or stop the progress
 * loop, and a seek-bar drag pauses that loop until release. Taps from a PlayerGestureDetector
 * toggle visibility, and a pinch switches to custom scaling. The screen calls setAnchorView once a
 * stream opens and disableControls after an error.
 */
package io.vov.vitamio.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.obrora.MySpinner;
import com.telbetix.floatingtube.core.util.TimeFormatter;
import com.telbetix.floatingtube.utils.DeviceVersion;
import com.telbetix.floatingtube.utils.Logger;
import com.zalmevik.activity.VideoActivity;

import io.vov.vitamio.player.gesture.PlayerGestureDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Full-screen player controls over the video, the sibling of FloatingMediaController. A tap on the
 * video shows or hides them and a pinch zooms the video. Message 1 hides the controls and 2
 * refreshes the progress once a second while they are shown.
 */
public class MediaControllerNew extends FrameLayout {

    /**
     * Indexed by scaleMode, so the order must follow the VideoView layout constants, from original
     * through custom.
     */
    private static final int[] SCALE_NAMES = {R.string.controller_scale_original,
            R.string.controller_scale_fit, R.string.controller_scale_stretch,
            R.string.controller_scale_zoom, R.string.controller_scale_custom};

    /**
     * Lets show and hide animate and start or stop the progress loop only on a real change of
     * state.
     */
    private boolean showing;
    /**
     * True while the seek-bar thumb is held. During that time updateProgress and the progress loop
     * stand still.
     */
    private boolean dragging;
    /**
     * The state last sent through setFullscreen. The button flips it, and the label follows.
     */
    private boolean fullscreen;
    private boolean liveVideo;
    private boolean allowBackground;
    /**
     * Both the value passed to setScaleMode and the index into SCALE_NAMES, so the two always stay
     * in step.
     */
    private int scaleMode = VideoView.VIDEO_LAYOUT_SCALE;
    /**
     * The length in milliseconds last read by updateProgress. The seek listener converts thumb
     * positions with it, and it is 0 until the first refresh.
     */
    private long duration;

    private View mediaControllerView;
    private View topBar;
    private View controlsView;
    private TextView fileNameText;
    private TextView batteryText;
    private TextView zoomText;
    private TextView liveText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private MySpinner resolutionSpinner;
    private Button scaleButton;
    private Button screenshotButton;
    private Button floatingButton;
    private Button minimizeButton;
    private Button fullscreenButton;
    private MediaRouteButton mediaRouteButton;

    /**
     * Set through setMediaPlayer. The button listeners call it without a null check, so it must be
     * set before the controls are used.
     */
    private PlaybackControl playerControl;
    private Handler handler;
    private PlayerGestureDetector gestureDetector;
    private Animation slideInTopAnim;
    private Animation slideInBottomAnim;

    /**
     * Holds the keys in the same order as the names given to the spinner, so a picked position
     * maps back to its key.
     */
    private final List<String> resolutionKeys = new ArrayList<>();

    public MediaControllerNew(Context context) {
        super(context);
        init();
    }

    public MediaControllerNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Built before anything else, because every show, hide and zoom path posts to it.
        handler = new ControllerHandler(this);
        slideInTopAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        slideInBottomAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);

        gestureDetector = new PlayerGestureDetector(getContext());
        // Pinch is on, so two-finger gestures reach onAdjust and zoom the video.
        gestureDetector.setGestureListener(gestureListener, true);

        // Clearing before inflating leaves the inflated layout as this view's only content.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.media_controller_new, this);
        bindViews();
    }

    private void bindViews() {
        mediaControllerView = findViewById(R.id.mediacontroller);
        topBar = findViewById(R.id.info_panel);
        controlsView = findViewById(R.id.mediacontroller_controls);
        fileNameText = (TextView) findViewById(R.id.mediacontroller_file_name);
        batteryText = (TextView) findViewById(R.id.mediacontroller_battery);
        zoomText = (TextView) findViewById(R.id.mediacontroller_zoom);
        currentTimeText = (TextView) findViewById(R.id.mediacontroller_time_current);
        totalTimeText = (TextView) findViewById(R.id.mediacontroller_time_total);
        mediaRouteButton = (MediaRouteButton) findViewById(R.id.mediacontroller_route);

        liveText = (TextView) findViewById(R.id.live_txt);
        liveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the live edge.
                playerControl.requestSeek();
            }
        });

        seekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        // The bar works in thousandths, the buffer in percent * 10.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        playPauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });

        nextButton = (ImageButton) findViewById(R.id.next_btn);
        // The drawable goes through DeviceVersion so devices before API 21 can load it.
        nextButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_next_24dp));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player chooses what plays next. The controls learn the new state only
                // through the setters.
                playerControl.playNextItem();
            }
        });

        prevButton = (ImageButton) findViewById(R.id.prev_btn);
        prevButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_previous_normal_24dp));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.playPreviousItem();
            }
        });

        repeatButton = (ImageButton) findViewById(R.id.repeat_option);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player decides the next state, which depends on whether a queue plays.
                playerControl.cycleRepeatMode();
                setRepeatState(playerControl.getRepeatState());
            }
        });

        shuffleButton = (ImageButton) findViewById(R.id.random_btn);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.toggleRandom();
                // The icon follows the state read back from the player after the toggle, not a
                // local flag.
                setRandom(playerControl.isRandom());
            }
        });

        resolutionSpinner = (MySpinner) findViewById(R.id.mediacontroller_resolution);
        resolutionSpinner.setItemSelectedListener(new MySpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The spinner position indexes resolutionKeys, which setListResolution fills in
                // the same order as the names.
                playerControl.setResolution(position, resolutionKeys.get(position));
            }

            @Override
            public void onCancel() {
                // Cancelling the list restarts the three-second hide timer.
                show(3000);
            }
        });

        scaleButton = (Button) findViewById(R.id.mediacontroller_scale);
        // Shows the label of the starting mode before any player is attached.
        scaleButton.setText(SCALE_NAMES[scaleMode]);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles original, fit, stretch and zoom. A pinch-zoomed video goes back to
                // original.
                scaleMode = (scaleMode + 1) % VideoView.VIDEO_LAYOUT_CUSTOM;
                playerControl.setScaleMode(scaleMode);
                scaleButton.setText(SCALE_NAMES[scaleMode]);
                // Every control tap restarts the three-second timer, so the controls stay up while
                // in use.
                show(3000);
            }
        });

        screenshotButton = (Button) findViewById(R.id.mediacontroller_screenshot);
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.takeScreenshot();
            }
        });

        floatingButton = (Button) findViewById(R.id.mediacontroller_floating);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.openFloatingWindow();
            }
        });

        minimizeButton = (Button) findViewById(R.id.mediacontroller_minimize);
        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.minimize();
            }
        });

        fullscreenButton = (Button) findViewById(R.id.mediacontroller_fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullscreen = !fullscreen;
                playerControl.setFullscreen(fullscreen);
                // The label names what the next tap will do.
                fullscreenButton.setText(fullscreen ? R.string.controller_exit_fullscreen : R.string.controller_fullscreen);
                show(3000);
            }
        });

        findViewById(R.id.mediacontroller_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControl.goBack();
            }
        });
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Progress refreshes stop while the thumb is held, so they do not move it back.
            dragging = true;
            // One hour keeps the controls up for the whole drag. onStopTrackingTouch puts back
            // three seconds.
            show(3600000);
            handler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                // During a drag only the label follows the thumb, and the player seeks on release.
                // For example, progress 500 of a 90000 ms video shows 00:45.
                currentTimeText.setText(TimeFormatter.format(duration * progress / 1000L));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Progress 250 of a 200000 ms video seeks to 50000.
            playerControl.seekTo(duration * bar.getProgress() / 1000L);
            dragging = false;
            show(3000);
            // show() starts the loop only when the controls were hidden, so the loop stopped at
            // the start of the drag is restarted here, one second later.
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    };

    private final PlayerGestureDetector.GestureListener gestureListener = new PlayerGestureDetector.GestureListener() {
        @Override
        public void onGestureStart() {
        }

        @Override
        public void onGestureEnd() {
        }

        @Override
        public void onHorizontalScroll(float deltaX) {
        }

        @Override
        public void onVerticalScroll(float deltaY) {
        }

        @Override
        public void onSingleTap() {
            // A tap toggles the controls. Showing them starts a three-second hide.
            if (showing) {
                hide();
            } else {
                show(3000);
            }
        }

        @Override
        public void onDoubleTap() {
        }

        @Override
        public void onAdjust(float delta, int action) {
            // Only pinch steps count, and none before a player is attached.
            if (action != PlayerGestureDetector.ADJUST_SCALE || playerControl == null) {
                return;
            }
            // The first pinch step leaves the fixed modes; the video keeps its current height.
            if (scaleMode != VideoView.VIDEO_LAYOUT_CUSTOM) {
                scaleMode = VideoView.VIDEO_LAYOUT_CUSTOM;
                playerControl.setScaleMode(scaleMode);
                scaleButton.setText(SCALE_NAMES[scaleMode]);
            }
            // adjustScale returns the resulting ratio. For example, 1.25 is shown as 125%.
            float ratio = playerControl.adjustScale(delta);
            zoomText.setText(Math.round(ratio * 100) + "%");
            zoomText.setVisibility(View.VISIBLE);
            // Each step pushes back the label's hide, so the label disappears one second after the
            // last pinch step.
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 1000);
        }

        @Override
        public void onLongPress() {
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector gets every touch first. Because it claims each down event, the base
        // view sees only the events it leaves unclaimed.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setMediaPlayer(PlaybackControl player) {
        playerControl = player;
        // Brings the play/pause icon in line with the new player at once.
        updatePausePlay();
    }

    /**
     * The background button hands playback to a minimized floating player.
     */
    public void setAllowBackground(boolean allow) {
        allowBackground = allow;
        // GONE rather than INVISIBLE, so the button takes no room when the option is off.
        minimizeButton.setVisibility(allowBackground ? View.VISIBLE : View.GONE);
    }

    public MediaRouteButton getMediaRoutBtn() {
        // Gives out the route button from the inflated layout so the caller can set it up.
        return mediaRouteButton;
    }

    public void setFileName(String name) {
        fileNameText.setText(name);
    }

    public void setBatteryLevel(String level) {
        batteryText.setText(level);
    }

    /**
     * Casting leaves no local picture, so the screenshot, scale and floating buttons go away.
     */
    public void setPlaybackLocation(VideoActivity.PlaybackLocation location) {
        // Any location other than REMOTE counts as local playback.
        int visibility = location == VideoActivity.PlaybackLocation.REMOTE ? View.GONE : View.VISIBLE;
        screenshotButton.setVisibility(visibility);
        scaleButton.setVisibility(visibility);
        floatingButton.setVisibility(visibility);
    }

    /**
     * Previous and shuffle only mean something with a queue. Next stays, since related videos can
     * follow a single one.
     */
    public void setMultipleVideo(boolean multiple) {
        int visibility = multiple ? View.VISIBLE : View.GONE;
        prevButton.setVisibility(visibility);
        shuffleButton.setVisibility(visibility);
    }

    /**
     * 0 means no repeat, 1 repeats the current item, 2 repeats all.
     */
    public void setRepeatState(int state) {
        // Any value other than 1 or 2 shows the no-repeat icon.
        if (state == 1) {
            repeatButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_repeat_one_floating));
        } else if (state == 2) {
            repeatButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_repeat_floating));
        } else {
            repeatButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_repeat_none_floating));
        }
    }

    public void setRandom(boolean random) {
        shuffleButton.setImageDrawable(DeviceVersion.getDrawable(getContext(),
                random ? R.drawable.ic_shuffle_selected_32dp : R.drawable.ic_shuffle_white_32dp));
    }

    /**
     * Keys go to the player on a pick, names are shown. The list is hidden while there is none.
     */
    public void setListResolution(Map<String, String> resolutions, int selected) {
        // Both lists are rebuilt from scratch, so no entries from an earlier video remain. Spinner
        // order is the map's iteration order, which a LinkedHashMap keeps as the caller built it.
        resolutionKeys.clear();
        List<String> names = new ArrayList<>();
        if (resolutions != null) {
            for (Map.Entry<String, String> entry : resolutions.entrySet()) {
                resolutionKeys.add(entry.getKey());
                names.add(entry.getValue());
            }
        }
        // A null or empty map hides the spinner.
        if (names.isEmpty()) {
            resolutionSpinner.setVisibility(View.GONE);
        } else {
            resolutionSpinner.setAdapter(names, selected);
            resolutionSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A live stream has no length to seek in: the bar and times give way to the live label.
     */
    public void setIsLiveVideo(boolean live) {
        // liveVideo gates setLived, so the edge marker changes only for live streams.
        liveVideo = live;
        int seekVisibility = live ? View.GONE : View.VISIBLE;
        seekBar.setVisibility(seekVisibility);
        currentTimeText.setVisibility(seekVisibility);
        totalTimeText.setVisibility(seekVisibility);
        liveText.setVisibility(live ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks whether a live stream plays at its live edge.
     */
    public void setLived(boolean atLiveEdge) {
        // Ignored for a normal video, whose live label is hidden.
        if (liveVideo) {
            liveText.setCompoundDrawablesWithIntrinsicBounds(
                    atLiveEdge ? R.drawable.solid_live_circle : R.drawable.solid_unlive_circle, 0, 0, 0);
        }
    }

    /**
     * Sent after an error: nothing can be played or seeked until a stream opens again, which calls
     * setAnchorView.
     */
    public void disableControls() {
        setControlsEnabled(false);
    }

    /**
     * Shared by disableControls and setAnchorView. The repeat, shuffle, scale and window buttons
     * are not affected.
     */
    private void setControlsEnabled(boolean enabled) {
        playPauseButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        nextButton.setEnabled(enabled);
        prevButton.setEnabled(enabled);
        resolutionSpinner.setEnabled(enabled);
        screenshotButton.setEnabled(enabled);
    }

    /**
     * Called once a stream is open. The controls come back, for three seconds while playing and
     * two minutes while paused.
     */
    public void setAnchorView(View view) {
        // The view must not be null, since its size is read for the log.
        Logger.log("setAnchorView " + view.getWidth() + " " + view.getHeight());
        setControlsEnabled(true);
        if (playerControl != null) {
            // With no player, no hide timer starts and visibility is left as it is.
            show(playerControl.isPlayingNow() ? 3000 : 120000);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * A timeout of 0 keeps any pending hide, a negative one keeps the controls up until hide, and
     * a positive one hides them after that many milliseconds.
     */
    public void show(int timeout) {
        // For example, show(3000) drops any queued hide and queues a new one for 3 s, show(-1)
        // drops it and queues none, and show(0) touches neither.
        if (timeout != 0) {
            handler.removeMessages(1);
            if (timeout > 0) {
                handler.sendEmptyMessageDelayed(1, timeout);
            }
        }
        // Only the change from hidden to shown animates, refreshes the icon and starts the loop.
        // Calling again while shown only reschedules the hide.
        if (!showing) {
            showing = true;
            mediaControllerView.setVisibility(View.VISIBLE);
            topBar.startAnimation(slideInTopAnim);
            controlsView.startAnimation(slideInBottomAnim);
            updatePausePlay();
            // Message 2 refreshes at once and then reschedules itself for as long as the controls
            // stay shown.
            handler.sendEmptyMessage(2);
        }
    }

    public void hide() {
        if (showing) {
            showing = false;
            // A queued message 1 stays queued. When it arrives, hide() finds showing false and
            // does nothing.
            handler.removeMessages(2);
            mediaControllerView.setVisibility(View.GONE);
        }
    }

    public void release() {
        // A null token clears every message, which stops the hide timer, the progress loop and the
        // zoom-label timer together.
        handler.removeCallbacksAndMessages(null);
    }

    public void updatePausePlay() {
        if (playerControl != null) {
            // The icon shows what a tap will do: pause while playing, play otherwise.
            playPauseButton.setImageDrawable(DeviceVersion.getDrawable(getContext(),
                    playerControl.isPlayingNow() ? R.drawable.ic_pause_circle_outline_24dp
                            : R.drawable.ic_play_circle_outline_24dp));
        }
    }

    private void doPauseResume() {
        // The action is chosen from the state before the toggle, and updatePausePlay afterwards
        // shows the new state.
        if (playerControl.isPlayingNow()) {
            playerControl.pausePlayback();
            // Paused controls stay up for two minutes.
            show(120000);
        } else {
            playerControl.hideLoadingView();
            playerControl.startPlayer();
            show(3000);
        }
        updatePausePlay();
    }

    /**
     * Returns the position it displayed, or 0 when it skipped the refresh. The loop aligns its
     * next run with this value.
     */
    private long updateProgress() {
        // A stopped player has no position to follow.
        if (playerControl == null || dragging || !playerControl.isPlayerActive()) {
            return 0;
        }
        long position = playerControl.getCurrentPosition();
        duration = playerControl.getDuration();
        if (duration > 0) {
            // Scaled to the bar's 0 to 1000 range, with the multiplication done in long first:
            // 50000 of 200000 ms gives 250. A length of zero or less leaves the thumb where it
            // was.
            seekBar.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage times ten matches the bar's scale: 40% gives 400.
        seekBar.setSecondaryProgress(playerControl.getBufferPercentage() * 10);
        currentTimeText.setText(TimeFormatter.format(position));
        totalTimeText.setText(TimeFormatter.format(duration));
        updatePausePlay();
        return position;
    }

    /**
     * Holds the controller weakly, so queued messages, some up to an hour away, do not keep the
     * view alive. Once the controller is collected, every message does nothing. It uses the looper
     * of the thread that creates the view.
     */
    private static class ControllerHandler extends Handler {
        private final WeakReference<MediaControllerNew> controllerRef;

        ControllerHandler(MediaControllerNew controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaControllerNew controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    controller.hide();
                    break;
                case 2:
                    long pos = controller.updateProgress();
                    // Stops rescheduling while the controls are hidden or a drag is in progress.
                    // show() and onStopTrackingTouch start the loop again.
                    if (!controller.dragging && controller.showing) {
                        // Aligned to the next whole second of position: 12345 waits 655 ms.
                        sendEmptyMessageDelayed(2, 1000 - (pos % 1000));
                    }
                    break;
                case 3:
                    // Ends the zoom percentage shown during a pinch.
                    controller.zoomText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * What the controls drive: the full-screen player.
     */
    public interface PlaybackControl {
        void startPlayer();

        void pausePlayback();

        /**
         * Drives the play/pause icon, the play button's action and how long the controls stay up.
         */
        boolean isPlayingNow();

        /**
         * False makes updateProgress skip its refresh and return 0.
         */
        boolean isPlayerActive();

        long getDuration();

        long getCurrentPosition();

        /**
         * Read as a percentage and multiplied by ten for the seek bar's secondary progress.
         */
        int getBufferPercentage();

        /**
         * The target in milliseconds, taken from the thumb position times the length.
         */
        void seekTo(long pos);

        void requestSeek();

        void setLiveVideo(boolean isFinishVideo);

        void playNextItem();

        void playPreviousItem();

        /**
         * Uses the 0, 1 and 2 codes that setRepeatState reads.
         */
        int getRepeatState();

        void cycleRepeatMode();

        boolean isRandom();

        void toggleRandom();

        /**
         * Receives the spinner position and the matching key from setListResolution.
         */
        void setResolution(int id, String name);

        void onEncodingSelected(int index);

        void setFullscreen(boolean isFullscreen);

        /**
         * Receives scaleMode values, including VideoView.VIDEO_LAYOUT_CUSTOM once a pinch begins.
         */
        void setScaleMode(int value);

        /**
         * Takes one pinch step's factor and returns the resulting zoom ratio, which the label
         * shows as a percentage.
         */
        float adjustScale(float factor);

        void takeScreenshot();

        void openFloatingWindow();

        void minimize();

        void goBack();

        void hideLoadingView();
    }
}
