// Stand-in for ExoPlayer 2's Format (not served): the description of one track.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final String containerMimeType;
    public final int bitrate;
    public final int width;
    public final int height;

    public Format(String id, String containerMimeType, int bitrate, int width, int height) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }
}
