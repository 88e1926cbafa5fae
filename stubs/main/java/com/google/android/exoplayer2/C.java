// Stand-in for ExoPlayer 2's C (not served): the constants the app reads.
package com.google.android.exoplayer2;

public final class C {
    /** An unknown time or duration. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int FORMAT_HANDLED = 4;

    private C() {
    }
}
