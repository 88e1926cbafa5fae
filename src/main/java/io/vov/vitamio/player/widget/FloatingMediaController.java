/*
 * Floating-window playback controller: it inflates a panel of buttons, a seek bar and time labels
 * into itself, forwards user actions to a PlaybackControl, and reflects that player's state back
 * onto the buttons. A ControllerHandler drives the timing. Message 1 hides the panel after a
 * timeout, 2 refreshes progress about once per second while the panel is showing and no drag is
 * under way, and 4 re-posts itself each second. showWithTimeout and hide switch the showing flag
 * and run the slide animations. Many listeners call playerControl directly, so setMediaPlayer is
 * expected before user input. Pinch gestures passed to handleTouch resize the window.
 */
package io.vov.vitamio.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.zi.utils.ErrorLog;
import com.telbetix.floatingtube.core.util.TimeFormatter;
import com.telbetix.floatingtube.utils.DeviceVersion;
import com.telbetix.floatingtube.utils.Logger;

import io.vov.vitamio.player.gesture.PlayerGestureDetector;

import java.lang.ref.WeakReference;

public class FloatingMediaController extends FrameLayout {

    /**
     * When true the seek bar is disabled, and non-volume key presses only re-show the controller.
     */
    private boolean liveMode = false;

    /**
     * Set by showWithTimeout and cleared by hide. The progress loop keeps running only while this
     * is true.
     */
    private boolean showing;
    /**
     * True between start and stop of a seek bar drag, so progress updates don't move the thumb
     * under the finger.
     */
    private boolean dragging;
    /**
     * Chooses between seeking continuously during a drag (true) and seeking once on release
     * (false).
     */
    private boolean seekable = true;
    private float brightnessStep = 0.01f;
    /**
     * Last stream volume read when a volume key was pressed.
     */
    private int currentVolume = 0;
    /**
     * Upper bound for setVolume, read once in init.
     */
    private int maxVolume;
    /**
     * Video mode index kept within 0..3 by cycleVideoMode.
     */
    private int videoMode;

    private View mediaControllerView;
    private View infoPanel;
    private View controlsView;
    private ImageButton playPauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ImageButton closeButton;
    private ImageButton repeatButton;
    private TextView liveText;
    private View controllerView;
    private ImageButton floatingButton;
    private ImageButton shuffleButton;
    private ImageButton nextButton;
    private ImageButton prevButton;

    private PlaybackControl playerControl;
    private Handler handler;
    private AudioManager audioManager;
    private Context context;
    /**
     * Cached by updateProgress. The seek bar converts progress back to a position with it, so
     * before the first update every seek targets 0.
     */
    private long duration;

    private Animation slideOutBottomAnim;
    private Animation slideOutTopAnim;
    private Animation slideInBottomAnim;
    private Animation slideInTopAnim;

    /**
     * Set by setIsLiveVideo. When true, the seek UI is hidden and setLived changes the indicator.
     */
    private boolean liveVideo;
    /**
     * Shows the next and previous buttons, and switches repeat cycling to three states.
     */
    private boolean nextEnabled = false;

    View centerOption;


    private PlayerGestureDetector gestureDetector;


    public FloatingMediaController(Context context) {
        super(context);
        this.context = context;
        // init needs the context, so it is stored first.
        init();
    }

    public FloatingMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FloatingMediaController(Context context, boolean liveMode) {
        this(context);
        this.liveMode = liveMode;
        // Runs after this(context) because setLiveMode touches the seek bar bound in init.
        setLiveMode(this.liveMode);
    }

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.playNext();
            // After moving, the new item may or may not have a predecessor, so the previous button
            // is refreshed.
            updatePrevButton();
        }
    };

    private View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.playPrevious();
            updatePrevButton();
        }
    };

    private View.OnClickListener liveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.setLiveVideo(liveVideo);
        }
    };

    /**
     * Also changes how repeatListener cycles and which icon setRepeatState shows for state 1.
     */
    public void setNexable(boolean nextable) {
        nextEnabled = nextable;
        if (nextEnabled) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
        }
    }

    public void setMultipleVideo(boolean multiple) {
        multipleVideo = multiple;
        if (multipleVideo) {
            shuffleButton.setVisibility(View.VISIBLE);
        } else {
            shuffleButton.setVisibility(View.GONE);
        }
    }

    boolean multipleVideo = false;

    /**
     * 0 = no repeat, 1 = repeat current, 2 = repeat all, as the listener comments label them. The
     * value is passed straight to setRepeatMode.
     */
    private int repeatState = 0;

    public int getRepeatState() {
        return repeatState;
    }

    /**
     * Only updates the icon and does not notify playerControl. Without next enabled, state 1 shows
     * the repeat-all icon.
     */
    public void setRepeatState(int state) {
        Logger.log("REPEATE STATE " + state);
        repeatState = state;
        if (repeatState == 1) {
            if (nextEnabled) {
                repeatButton.setImageResource(R.drawable.ic_repeat_one_floating);
            } else {
                repeatButton.setImageResource(R.drawable.ic_repeat_floating);
            }
        } else if (repeatState == 2) {
            repeatButton.setImageResource(R.drawable.ic_repeat_floating);
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat_none_floating);
        }
    }

    private View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With next enabled the cycle is 0 -> 1 -> 2 -> 0. Without it, 0 goes to 2 and any
            // other state goes to 0, so state 1 is skipped.
            if (nextEnabled) {
                if (repeatState == 0) {
                    //repeat current
                    repeatState = 1;
                    repeatButton.setImageResource(R.drawable.ic_repeat_one_floating);
                } else if (repeatState == 1) {
                    //repeat all
                    repeatState = 2;
                    repeatButton.setImageResource(R.drawable.ic_repeat_floating);
                } else {
                    //none
                    repeatState = 0;
                    repeatButton.setImageResource(R.drawable.ic_repeat_none_floating);
                }
            } else {
                if (repeatState == 0) {
                    repeatState = 2;
                    repeatButton.setImageResource(R.drawable.ic_repeat_floating);
                } else {
                    //none
                    repeatState = 0;
                    repeatButton.setImageResource(R.drawable.ic_repeat_none_floating);
                }
            }

            // The new state is sent after every click, even if the icon did not change.
            playerControl.setRepeatMode(repeatState);
        }
    };

    private View.OnClickListener shuffleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.toggleShuffle();
            updateShuffleButton();
        }
    };

    private View.OnClickListener liveTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.onLiveTextClick();
        }
    };

    private View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playerControl.stopPlayback();
        }
    };

    private View.OnClickListener playPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timeout is picked before toggling. A click that pauses keeps the panel up for
            // 120 s, while a click that resumes keeps it up for 3 s.
            if (playerControl.isPlaying()) {
                showWithTimeout(120000);
            } else {
                showDefault();
            }
            Logger.log("pauseListener");
            doPauseResume();
        }
    };

    private View.OnClickListener lockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // hide clears showing, so the following showDefault replays the slide-in animations.
            hide();
            setLiveMode(!liveMode);
            showDefault();
        }
    };

    private View.OnClickListener videoModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showWithTimeout(3000);
            cycleVideoMode(true, true);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        private boolean wasPaused = false;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            dragging = true;
            // In case it became hidden while dragging
            showWithTimeout(3600000);
            // Remove existing updates to prevent them from resetting progress
            handler.removeMessages(2);

            // wasPaused is true when playback is not running at touch start. That playback is
            // resumed for the drag and paused again on release.
            wasPaused = !playerControl.isPlaying();

            // Audio is muted while scrubbing. ADJUST_MUTE is used from API 23 and setStreamMute
            // before that.
            if (seekable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // lock volume
                    audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                } else {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
                // Allow pause and play to be done while seeking
                if (wasPaused) {
                    playerControl.resume();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // The seek bar max is 1000, so progress is in thousandths of the duration. Example:
            // duration 240000 and progress 250 give 60000.
            long newPosition = (duration * progress) / 1000L;
            String time = TimeFormatter.format(newPosition);
            if (seekable) {
                playerControl.seekTo(newPosition);
            }
            currentTimeText.setText(time);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Non-seekable media gets a single seek at release. Seekable media that was paused
            // before the drag is paused again.
            if (!seekable) {
                long newPosition = (duration * seekBar.getProgress()) / 1000L;

                playerControl.seekTo(newPosition);
            } else if (wasPaused) {
                playerControl.pause();
            }

            showWithTimeout(3000);

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            handler.removeMessages(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // unlock volume
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }

            dragging = false;
            // The progress loop stopped while dragging, so it is restarted one second after the
            // drag ends.
            handler.sendEmptyMessageDelayed(2, 1000);
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (playerControl != null) {
                playerControl.closeMedia();
            }
        }
    };

    private View.OnClickListener floatingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (playerControl != null) {
                playerControl.openFullScreen();
            }

        }
    };

    /**
     * Of all the callbacks, only onAdjust does anything.
     */
    PlayerGestureDetector.GestureListener gestureListener = new PlayerGestureDetector.GestureListener() {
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
        }

        @Override
        public void onDoubleTap() {
        }

        // Only a pinch is acted on. It is forwarded as a window scale.
        @Override
        public void onAdjust(float delta, int action) {
            switch (action) {
                case PlayerGestureDetector.ADJUST_SCALE:
                    if (playerControl != null) {
                        // The return value of scaleWindow is ignored here.
                        playerControl.scaleWindow(delta);
                    }
                    break;
            }
        }

        @Override
        public void onLongPress() {
        }
    };

    @SuppressLint("NewApi")
    private void init() {

        // The handler is created before the views because showWithTimeout and the animation
        // listener post to it.
        handler = new ControllerHandler(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        gestureDetector = new PlayerGestureDetector(context);
        gestureDetector.setGestureListener(gestureListener, true);

        slideOutBottomAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
        slideOutTopAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
        slideInBottomAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
        slideInTopAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);


        slideOutTopAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The panel is set GONE only after the slide-out finishes, so the animation stays
                // visible while it runs.
                mediaControllerView.setVisibility(View.GONE);
                setControlsVisible(false);

                handler.removeMessages(3);
                // Any earlier message 3 is removed first, so only one is pending at a time.
                handler.sendEmptyMessageDelayed(3, 3000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        removeAllViews();
        // Inflating with this as the root attaches the layout to this view and returns this view,
        // so bindViews searches the controller's own children.
        controllerView = inflateView();
        bindViews(controllerView);
    }

    /**
     * Holds the controller through a WeakReference, so delayed messages don't keep it alive.
     * Messages are dropped once it has been collected.
     */
    private static class ControllerHandler extends Handler {

        private WeakReference<FloatingMediaController> controllerRef;

        public ControllerHandler(FloatingMediaController controller) {
            controllerRef = new WeakReference<FloatingMediaController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            FloatingMediaController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            long pos;
            switch (msg.what) {
                case 1:
                    controller.hide();
                    break;
                case 2:
                    pos = controller.updateProgress();
                    // The loop ends when dragging starts or the panel hides. showWithTimeout and
                    // onStopTrackingTouch restart it.
                    if (!controller.dragging && controller.showing) {
                        msg = obtainMessage(2);
                        // Lines the next tick up with the next whole second of position. For
                        // example, pos 12345 waits 1000 - 345 = 655. When pos is 0, the wait is a
                        // full 1000.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        controller.updatePausePlayIcon();
                    }
                    break;
                case 4:
                    // Re-posts itself every second with no other work until hide or release
                    // removes it.
                    sendEmptyMessageDelayed(4, 1000);
                    break;

            }
        }
    }

    private View inflateView() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.floatingmediacontroller, this);
    }

    public boolean isShowing() {
        return showing;
    }

    private void bindViews(View v) {
        mediaControllerView = v.findViewById(R.id.mediacontroller);
        infoPanel = v.findViewById(R.id.info_panel);

        totalTimeText = (TextView) v.findViewById(R.id.mediacontroller_time_total);
        currentTimeText = (TextView) v.findViewById(R.id.mediacontroller_time_current);
        controlsView = v.findViewById(R.id.mediacontroller_controls);

        playPauseButton = (ImageButton) v.findViewById(R.id.mediacontroller_play_pause);
        playPauseButton.setOnClickListener(playPauseListener);

        seekBar = (SeekBar) v.findViewById(R.id.mediacontroller_seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // Sets the scale used by onProgressChanged, onStopTrackingTouch and updateProgress.
        seekBar.setMax(1000);

        floatingButton = (ImageButton) v.findViewById(R.id.mediacontroller_floating);
        floatingButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_arrow_up_white_48dp));
        floatingButton.setOnClickListener(floatingListener);

        closeButton = (ImageButton) v.findViewById(R.id.mediacontroller_close);
        closeButton.setOnClickListener(closeListener);

        repeatButton = (ImageButton) v.findViewById(R.id.repeat_option);
        repeatButton.setOnClickListener(repeatListener);

        shuffleButton = (ImageButton) v.findViewById(R.id.random_btn);
        shuffleButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_shuffle_white_32dp));
        shuffleButton.setOnClickListener(shuffleListener);

        nextButton = (ImageButton) v.findViewById(R.id.next_btn);
        nextButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_next_24dp));
        prevButton = (ImageButton) v.findViewById(R.id.prev_btn);
        prevButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_previous_normal_24dp));

        nextButton.setOnClickListener(nextListener);
        prevButton.setOnClickListener(prevListener);

        liveText = (TextView) v.findViewById(R.id.live_txt);
        liveText.setOnClickListener(liveTextListener);

        centerOption = v.findViewById(R.id.center_option);


    }

    public void setIsLiveVideo(boolean live) {
        liveVideo = live;
        if (liveVideo) {
            liveText.setVisibility(View.VISIBLE);

            // Detaching the listener stops any drag from seeking a live stream. The else branch
            // attaches it again.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setVisibility(View.GONE);
            currentTimeText.setVisibility(View.GONE);
            totalTimeText.setVisibility(View.GONE);
            centerOption.setVisibility(View.GONE);
        } else {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            seekBar.setVisibility(View.VISIBLE);
            centerOption.setVisibility(View.VISIBLE);

            currentTimeText.setVisibility(View.VISIBLE);
            totalTimeText.setVisibility(View.VISIBLE);
            liveText.setVisibility(View.GONE);
        }
    }

    /**
     * The view is used only for logging. A playing player gets the 3 s timeout and a paused one
     * gets 120 s. Nothing is shown before setMediaPlayer.
     */
    public void setAnchorView(View view) {
        Logger.log("setAnchorView " + view.getTop() + " " + view.getBottom() + " " + view.getLeft() + " " + view.getRight());
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                showDefault();
            } else {
                showWithTimeout(120000);
            }
        }

    }

    public void release() {
        if (handler != null) {
            // A null token removes every pending message, which stops the progress loop, message 4
            // and any pending hide.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setBrightnessScale(float percent) {
    }

    private void setVolumeScale(float percent) {
    }

    public void setMediaPlayer(PlaybackControl player) {
        playerControl = player;
        updatePausePlayIcon();
    }

    public void showDefault() {
        showWithTimeout(3000);
    }

    /**
     * A timeout of 0 leaves any pending hide untouched. A negative timeout cancels it and sets
     * none, so the panel stays up until hide is called. A positive timeout replaces it. Animations
     * and the message loops start only when the panel is not already showing.
     */
    public void showWithTimeout(int timeout) {

        if (timeout != 0) {
            handler.removeMessages(1);
            if (timeout > 0) {
                handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
            }
        }

        if (!showing) {
            setControlsVisible(true);

            handler.removeMessages(3);
            playPauseButton.requestFocus();

            controlsView.startAnimation(slideInTopAnim);

            mediaControllerView.setVisibility(View.VISIBLE);

            infoPanel.startAnimation(slideInBottomAnim);

            updatePausePlayIcon();
            handler.sendEmptyMessage(4);
            handler.sendEmptyMessage(2);

            updatePrevButton();
            updateShuffleButton();
            showing = true;
        }
    }

    /**
     * Does nothing unless next is enabled. Without a player, the button is disabled.
     */
    public void updatePrevButton() {
        if (nextEnabled) {
            if (playerControl == null || !playerControl.hasPrevious()) {
                prevButton.setEnabled(false);
                prevButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_previous_disable_24dp));
            } else {
                prevButton.setEnabled(true);
                prevButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_skip_previous_normal_24dp));
            }
        }
    }

    public void updateShuffleButton() {
        // Expects playerControl to be set. showWithTimeout calls this each time the panel appears.
        if (playerControl.isShuffleEnabled()) {
            shuffleButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_shuffle_selected_32dp));

        } else {
            shuffleButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_shuffle_white_32dp));
        }

    }

    public void hide() {
        if (showing) {
            // If the animation start throws IllegalArgumentException, it is logged, and showing is
            // still cleared.
            try {
                handler.removeMessages(4);
                handler.removeMessages(2);

                infoPanel.startAnimation(slideOutBottomAnim);
                controlsView.startAnimation(slideOutTopAnim);
            } catch (IllegalArgumentException ex) {
                ErrorLog.error("MediaController already removed");
            }
            showing = false;
        }
    }

    /**
     * videoMode stays within 0..3. With flip it wraps (3 -> 0 upward, 0 -> 3 downward). Without
     * flip it stops at the ends.
     */
    private void cycleVideoMode(boolean up, boolean flip) {
        if (up) {
            if (videoMode < 3) {
                videoMode++;
            } else {
                if (flip) {
                    videoMode = 0;
                }
            }
        } else {
            if (videoMode > 0) {
                videoMode--;
            } else {
                if (flip) {
                    videoMode = 3;
                }
            }
        }
        // The mode is sent even when it did not change, for example at 3 going up without flip.
        playerControl.setVideoMode(videoMode);
    }

    private void setLiveMode(boolean live) {
        if (live) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
        liveMode = live;
    }

    public boolean isLiveMode() {
        return liveMode;
    }

    /**
     * Has no effect unless the current media is marked live.
     */
    public void setLived(boolean atLiveEdge) {
        if (liveVideo) {
            if (atLiveEdge) {
                liveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.solid_live_circle,
                        0, 0, 0);
            } else {
                liveText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.solid_unlive_circle,
                        0, 0, 0);
            }
        }
    }

    //update seekbar progress
    private long updateProgress() {
        // Returns 0 when there is no player or a drag is under way, so the handler's next delay
        // becomes 1000.
        if (playerControl == null || dragging) {
            return 0;
        }

        long position = playerControl.getCurrentPosition();
        long duration = playerControl.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            int pos = (int) (1000L * position / duration);
            seekBar.setProgress(pos);
        }

        int percent = playerControl.getBufferPercentage();
        // Buffer percentage 0..100 is scaled to the 0..1000 seek bar range, so 40 becomes 400.
        seekBar.setSecondaryProgress(percent * 10);

        this.duration = duration;

        totalTimeText.setText(TimeFormatter.format(this.duration));
        currentTimeText.setText(TimeFormatter.format(position));

        return position;
    }

    private void setVolume(int val) {
        // Clamped to 0..maxVolume. For example, with max 15, pressing up at 15 stays at 15.
        if (val > maxVolume) {
            val = maxVolume;
        } else if (val < 0) {
            val = 0;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                val, 0);
        // Example: val 5 with max 15 gives 0.333.
        setVolumeScale((float) val / maxVolume);

    }

    private void setBrightness(float brightness) {
        if (brightness > 1f) {
            brightness = 1;
        } else if (brightness < 1f) {
            brightness = 1f;
        }
        android.provider.Settings.System.putInt(context.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS,
                (int) brightness);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Returns false so the trackball event is still passed on.
        showWithTimeout(3000);
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        // Only key-down events are acted on. Key-up and other actions go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Volume keys step the music stream by one and are consumed here, even in live
                    // mode.
                    setVolume(currentVolume + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1));
                    handler.removeMessages(6);
                    handler.sendEmptyMessageDelayed(6, 500);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    return super.dispatchKeyEvent(event);
            }
            // In live mode, any other key just re-shows the panel and is consumed.
            if (isLiveMode()) {
                showDefault();
                return true;
            }

            // Play/pause keys toggle only on the first press, so holding a key does not toggle
            // repeatedly.
            if (event.getRepeatCount() == 0 && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE)) {
                doPauseResume();
                showWithTimeout(3000);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                // Stop pauses only if playing, and is consumed either way.
                if (playerControl.isPlaying()) {
                    playerControl.pause();
                    updatePausePlayIcon();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // back is passed on without showing the controller
            } else {
                showWithTimeout(3000);
            }

        }

        return super.dispatchKeyEvent(event);
    }

    private void setControlsVisible(boolean visible) {

    }

    public void updatePausePlayIcon() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playPauseButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_pause_circle_outline_24dp));
            } else {
                playPauseButton.setImageDrawable(DeviceVersion.getDrawable(getContext(), R.drawable.ic_play_circle_outline_24dp));
            }
        }
    }

    /**
     * Toggles playback based on the player's current state, then refreshes the icon. Nothing
     * happens without a player.
     */
    private void doPauseResume() {
        Logger.log("doPauseResume");
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
            } else {
                playerControl.resume();

            }
            updatePausePlayIcon();
        }

    }

    /**
     * The caller feeds touches in here. Only the pinch scale reaches the player.
     */
    public boolean handleTouch(MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Implemented by the hosting player. The controller reads state from it and sends every user
     * action to it.
     */
    public interface PlaybackControl {

        void seekTo(long position);

        boolean isPlaying();

        long getDuration();

        long getCurrentPosition();

        void resume();

        void pause();

        void setVideoMode(int videoMode);

        void stopPlayback();

        void playNext();

        void playPrevious();

        void toggleShuffle();

        void closeMedia();

        void openFullScreen();

        void setLiveVideo(boolean isLiveVideo);

        void onLiveTextClick();

        int getBufferPercentage();

        boolean hasPrevious();

        boolean isShuffleEnabled();

        void setRepeatMode(int state);

        float scaleWindow(float scale);
    }


}
