// Stand-in for ExoPlayer 2's DefaultRenderersFactory (not served): the stand-in player has no renderers to build.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    /**
     * All arguments go unused here, while ExoPlayer keeps them to build renderers.
     */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
