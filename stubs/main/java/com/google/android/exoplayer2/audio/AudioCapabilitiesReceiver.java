// Stand-in for ExoPlayer 2's AudioCapabilitiesReceiver (not served): registers nothing, so unregister has nothing to undo.
package com.google.android.exoplayer2.audio;

public final class AudioCapabilitiesReceiver {
    public void unregister() {
    }
}
