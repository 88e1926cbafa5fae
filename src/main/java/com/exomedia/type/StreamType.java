package com.exomedia.type;

/**
 * The kind of media source a stream address needs.
 */
public enum StreamType {
    HLS,
    DASH,
    SMOOTH_STREAM,
    UNKNOWN
}
