// Stand-in for ExoPlayer 2's SimpleExoPlayer (not served): a plain player that opens the stream, takes its length from a WAV header and runs its position on the clock; it decodes and draws nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /** The picture size reported for every stream, since nothing is decoded. */
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 360;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            anchorMs = SystemClock.uptimeMillis();
            setState(STATE_ENDED);
        }
    };

    private Surface surface;
    private boolean frameRendered;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    /** The position at anchorMs (uptime); while playing, the position runs on from there. */
    private long positionMs;
    private long anchorMs;
    /** Bumped by each prepare, stop and release, so that the result of an older load is dropped. */
    private int loadId;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        renderFirstFrame();
    }

    public void clearVideoSurface() {
        surface = null;
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /** Opens the source on a background thread; the result comes back on the main looper. */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        positionMs = resetPosition ? 0 : getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(endRunnable);
        final int id = ++loadId;
        frameRendered = false;
        setState(STATE_BUFFERING);
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long loadedDurationMs = C.TIME_UNSET;
                IOException failure = null;
                try {
                    loadedDurationMs = mediaSource.load();
                } catch (IOException e) {
                    failure = e;
                }
                final long result = loadedDurationMs;
                final IOException error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id == loadId) {
                            onLoaded(result, error);
                        }
                    }
                });
            }
        }, "ExoPlayer stand-in loader").start();
    }

    private void onLoaded(long loadedDurationMs, IOException error) {
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(false);
        }
        if (error != null) {
            setState(STATE_IDLE);
            ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            return;
        }
        durationMs = loadedDurationMs;
        if (durationMs != C.TIME_UNSET && positionMs > durationMs) {
            positionMs = durationMs;
        }
        anchorMs = SystemClock.uptimeMillis();
        Timeline timeline = new Timeline(durationMs);
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
            // Reports no track groups and one null selection, unlike ExoPlayer, which reports the
            // stream's real tracks.
            listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray(new TrackSelection[1]));
        }
        for (VideoListener listener : videoListeners) {
            // ExoPlayer reports the decoded video's own size and aspect ratio instead.
            listener.onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT, 0, 1f);
        }
        setState(STATE_READY);
        renderFirstFrame();
        scheduleEnd();
    }

    private void renderFirstFrame() {
        if (surface != null && state == STATE_READY && !frameRendered) {
            frameRendered = true;
            for (VideoListener listener : videoListeners) {
                // Fires once a surface is set and the stream is ready, with nothing drawn, while
                // ExoPlayer fires it after a decoded frame reaches the surface.
                listener.onRenderedFirstFrame();
            }
        }
    }

    private void setState(int state) {
        this.state = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** While playing a stream of known length, the end is reported when the clock reaches it. */
    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (playWhenReady && state == STATE_READY && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endRunnable, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        scheduleEnd();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        long target = Math.max(0, positionMs);
        this.positionMs = durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs);
        anchorMs = SystemClock.uptimeMillis();
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) {
            // The position follows the uptime clock alone, while in ExoPlayer it follows the
            // rendered output and stalls while buffering.
            position += SystemClock.uptimeMillis() - anchorMs;
        }
        return durationMs != C.TIME_UNSET && position > durationMs ? durationMs : position;
    }

    /** The length read from the stream, or C.TIME_UNSET when it is not known. */
    public long getDuration() {
        return durationMs;
    }

    /** The stand-in streams nothing ahead: a loaded stream of known length counts as fully buffered. */
    public int getBufferedPercentage() {
        return (state == STATE_READY || state == STATE_ENDED) && durationMs != C.TIME_UNSET ? 100 : 0;
    }

    public void stop() {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.uptimeMillis();
        loadId++;
        handler.removeCallbacks(endRunnable);
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public void release() {
        loadId++;
        handler.removeCallbacks(endRunnable);
        listeners.clear();
        videoListeners.clear();
        state = STATE_IDLE;
        surface = null;
    }
}
