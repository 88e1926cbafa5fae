package com.exomedia.util;

import android.net.Uri;

import com.exomedia.type.StreamType;

import java.util.Locale;

/**
 * Tells the stream type from the extension of the address's path: .m3u8 is HLS, .mpd is DASH,
 * .ism (or .isml, with or without its /Manifest) is smooth streaming, anything else UNKNOWN.
 */
public final class StreamTypeDetector {

    private StreamTypeDetector() {
    }

    public static StreamType detect(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return StreamType.UNKNOWN;
        }
        path = path.toLowerCase(Locale.US);
        if (path.endsWith(".m3u8")) {
            return StreamType.HLS;
        }
        if (path.endsWith(".mpd")) {
            return StreamType.DASH;
        }
        if (path.endsWith(".ism") || path.endsWith(".isml") || path.contains(".ism/") || path.contains(".isml/")) {
            return StreamType.SMOOTH_STREAM;
        }
        return StreamType.UNKNOWN;
    }
}
