// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (not served): only its Factory is named; the stand-in adapts nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * The meter is ignored here, while ExoPlayer's selections read it to pick a bitrate.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }

    private AdaptiveTrackSelection() {
    }
}
