// Stand-in for ExoPlayer 2's DefaultSsChunkSource (not served): only its Factory is named; the stand-in loads no chunks.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultSsChunkSource {
    public static final class Factory {
        /**
         * The data source factory is ignored here, while ExoPlayer's factory keeps it for loading
         * chunks.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }

    private DefaultSsChunkSource() {
    }
}
