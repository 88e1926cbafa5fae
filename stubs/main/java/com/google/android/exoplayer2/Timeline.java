// Stand-in for ExoPlayer 2's Timeline (not served): the stand-in player's timeline of one on-demand window.
package com.google.android.exoplayer2;

public final class Timeline {
    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
        long durationMs = C.TIME_UNSET;

        public long getDurationMs() {
            return durationMs;
        }
    }

    private final long durationMs;

    Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isEmpty() {
        return false;
    }

    public int getWindowCount() {
        return 1;
    }

    public int getPeriodCount() {
        return 1;
    }

    /**
     * Ignores windowIndex and always fills one seekable, static window whatever the media, unlike
     * ExoPlayer.
     */
    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = true;
        window.isDynamic = false;
        window.durationMs = durationMs;
        return window;
    }
}
