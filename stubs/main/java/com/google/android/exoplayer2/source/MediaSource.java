// Stand-in for ExoPlayer 2's MediaSource (not served): a stream's Uri and the factory that opens it; load() reads its length from a WAV header.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * An abstract class with load() here, while ExoPlayer's MediaSource is an interface that the
 * player prepares and reads through periods.
 */
public abstract class MediaSource {
    /** Largest "fmt " chunk read; a bigger one means the stream is no WAV. */
    private static final int MAX_FORMAT_CHUNK = 1024;

    final Uri uri;
    final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Opens the stream (the stand-in player calls this off the main thread) and returns its duration
     * in ms: data bytes / byte rate of a WAV, or C.TIME_UNSET for any other stream. Throws when the
     * stream cannot be opened.
     */
    public final long load() throws IOException {
        try {
            return readDurationMs();
        } catch (IOException e) {
            onLoadError(e);
            throw e;
        }
    }

    /** Called on the loading thread when the stream cannot be opened or read. */
    void onLoadError(IOException error) {
    }

    private long readDurationMs() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] header = new byte[12];
            if (!readFully(dataSource, header, 12) || !"RIFF".equals(ascii(header, 0)) || !"WAVE".equals(ascii(header, 8))) {
                return C.TIME_UNSET;
            }
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (readFully(dataSource, chunk, 8)) {
                String id = ascii(chunk, 0);
                long size = littleEndian(chunk, 4);
                if ("data".equals(id)) {
                    return byteRate > 0 ? size * 1000 / byteRate : C.TIME_UNSET;
                } else if ("fmt ".equals(id) && size >= 12 && size <= MAX_FORMAT_CHUNK) {
                    byte[] format = new byte[(int) (size + (size & 1))];
                    if (!readFully(dataSource, format, format.length)) {
                        break;
                    }
                    byteRate = littleEndian(format, 8);
                } else if (!skip(dataSource, size + (size & 1))) {
                    break;
                }
            }
            return C.TIME_UNSET;
        } finally {
            dataSource.close();
        }
    }

    private static boolean readFully(DataSource dataSource, byte[] buffer, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int read = dataSource.read(buffer, done, length - done);
            if (read < 0) {
                return false;
            }
            done += read;
        }
        return true;
    }

    private static boolean skip(DataSource dataSource, long length) throws IOException {
        byte[] buffer = new byte[4096];
        while (length > 0) {
            int read = dataSource.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) {
                return false;
            }
            length -= read;
        }
        return true;
    }

    private static String ascii(byte[] data, int offset) {
        return new String(data, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static long littleEndian(byte[] data, int offset) {
        return (data[offset] & 0xFFL) | (data[offset + 1] & 0xFFL) << 8 | (data[offset + 2] & 0xFFL) << 16 | (data[offset + 3] & 0xFFL) << 24;
    }
}
