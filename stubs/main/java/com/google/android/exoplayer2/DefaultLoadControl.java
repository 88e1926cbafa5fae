// Stand-in for ExoPlayer 2's DefaultLoadControl (not served): the stand-in player buffers nothing, so it holds no settings.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
