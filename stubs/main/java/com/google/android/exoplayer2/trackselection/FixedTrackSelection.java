// Stand-in for ExoPlayer 2's FixedTrackSelection (not served): only its Factory is named; the stand-in player plays one stream, so it fixes no track.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection {
    /**
     * It creates no selections, unlike ExoPlayer's factory.
     */
    public static final class Factory implements TrackSelection.Factory {
    }

    private FixedTrackSelection() {
    }
}
