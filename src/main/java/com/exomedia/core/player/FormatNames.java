package com.exomedia.core.player;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

/**
 * Names of track formats as the resolution menu shows them, and the factory of the fixed selection a
 * picked format is played with.
 */
public final class FormatNames {
    public static final TrackSelection.Factory SELECTION_FACTORY = new FixedTrackSelection.Factory();

    private FormatNames() {
    }

    /** "720p" from the height; else the bitrate ("128 kbps"); else the format's id. */
    public static String getName(Format format) {
        if (format.height > 0) {
            return format.height + "p";
        }
        if (format.bitrate > 0) {
            return (format.bitrate / 1000) + " kbps";
        }
        return format.id != null ? format.id : "?";
    }
}
