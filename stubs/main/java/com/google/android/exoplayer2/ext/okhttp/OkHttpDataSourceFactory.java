// Stand-in for ExoPlayer 2's okhttp extension OkHttpDataSourceFactory (not served): opens http(s) streams through the given OkHttp client.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;

    /**
     * The bandwidth meter goes unused here, while ExoPlayer's factory reports transfers to it.
     */
    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent, DefaultBandwidthMeter listener) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource implements HttpDataSource {
        private Response response;
        private InputStream stream;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            Request request;
            try {
                request = new Request.Builder().url(dataSpec.uri.toString()).header("User-Agent", userAgent).build();
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                int code = response.code();
                close();
                // A plain IOException here, while ExoPlayer throws InvalidResponseCodeException,
                // which carries the code and the headers.
                throw new IOException("Response code: " + code);
            }
            stream = response.body().byteStream();
            return response.body().contentLength();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return stream.read(buffer, offset, readLength);
        }

        @Override
        public void close() {
            if (response != null) {
                response.close();
                response = null;
            }
            stream = null;
        }
    }
}
