// Stand-in for the search-suggestion extractor library's entry class (not served): fetches the suggestion list for a query through the page fetcher the app hands in.
package org.c.a.a;

import android.net.Uri;
import android.text.TextUtils;

import com.telbetix.floatingtube.utils.HostSetting;
import com.telbetix.floatingtube.utils.suggest.PageFetcher;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class b_2 {

    /** A video service; the only one offered is the suggestion service. */
    public static final class Service {
        private Service() {
        }

        public SuggestionExtractor c() {
            return new SuggestionExtractor();
        }
    }

    public static final class SuggestionExtractor {
        private SuggestionExtractor() {
        }

        /**
         * The suggestions for the query, read from a JSON array ["query", ["s1", "s2", ...]].
         * The language, when given, is sent as hl.
         */
        public List<String> a(String query, String language) throws IOException {
            if (pageFetcher == null) {
                throw new IllegalStateException("No page fetcher: call b_2.a(fetcher) first");
            }
            Uri base = Uri.parse(baseUrl);
            Uri.Builder url = base.buildUpon().scheme(HostSetting.scheme(base.getScheme()))
                    .encodedAuthority(HostSetting.authority(base.getEncodedAuthority())).appendEncodedPath("complete/search")
                    .appendQueryParameter("client", "firefox")
                    .appendQueryParameter("ds", "yt")
                    .appendQueryParameter("q", query);
            if (!TextUtils.isEmpty(language)) {
                url.appendQueryParameter("hl", language);
            }
            String body = pageFetcher.fetch(url.build().toString());
            List<String> suggestions = new ArrayList<>();
            try {
                JSONArray list = new JSONArray(body).getJSONArray(1);
                for (int i = 0; i < list.length(); i++) {
                    suggestions.add(list.getString(i));
                }
            } catch (JSONException e) {
                throw new IOException("Unreadable suggestions", e);
            }
            return suggestions;
        }
    }

    /** The suggestion host; a setting may point it elsewhere. */
    public static String baseUrl = "https://suggestqueries.google.com";

    private static PageFetcher pageFetcher;

    private b_2() {
    }

    /** Keeps the fetcher the suggestion calls go through. */
    public static void a(PageFetcher fetcher) {
        pageFetcher = fetcher;
    }

    /** The service with the given id. */
    public static Service a(int serviceId) {
        return new Service();
    }
}
