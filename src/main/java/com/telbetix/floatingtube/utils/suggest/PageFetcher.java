/*
 * Keeps one lazily created instance. Each call sends a blocking GET with the app's user agent
 * through the shared client and returns the whole body as a string, so it has to run off the main
 * thread.
 */
package com.telbetix.floatingtube.utils.suggest;

import com.telbetix.floatingtube.MyApplication;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads pages for the suggestion extractor through the app's shared HTTP client.
 */
public class PageFetcher {
    private static PageFetcher instance;

    public static PageFetcher getInstance() {
        if (instance == null) {
            instance = new PageFetcher();
        }
        return instance;
    }

    /**
     * Returns the body of a GET on url; a response outside 2xx is an IOException.
     */
    public String fetch(String url) throws IOException {
        Request request = new Request.Builder().header("User-Agent", MyApplication.userAgent).url(url).build();
        Response response = MyApplication.getHttpClient().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().string();
        } finally {
            // Closing in finally frees the connection on both the error path and the success path.
            response.close();
        }
    }
}
