// Stand-in for ExoPlayer 2's ExoPlayerFactory (not served): builds the stand-in player.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            MappingTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // The arguments go unused here, unlike in ExoPlayer's factory.
        return new SimpleExoPlayer();
    }
}
