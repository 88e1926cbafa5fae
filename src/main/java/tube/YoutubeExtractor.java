/*
 * Fetches a watch page with a blocking HTTP call, cuts the player configuration out of the page
 * text and turns its args object into an ItemDetail. extractVideo does the request; parsePage does
 * all the parsing, so it can also run on page text from elsewhere. decodeStreamList splits both
 * stream lists into maps of decoded query parameters.
 */
package tube;

import android.content.Context;
import android.net.Uri;

import com.telbetix.floatingtube.MyApplication;
import com.telbetix.floatingtube.utils.HostSetting;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import tube.model.ItemDetail;

/**
 * Reads a video's watch page and the player configuration in it
 * ({@code ytplayer.config = {"args": {...}};}) into an ItemDetail:
 * the progressive streams of url_encoded_fmt_stream_map into streamUrls with their resolution names
 * in resolutions, the adaptive formats of adaptive_fmts into formats, the HLS manifest (hlsvp) into
 * hlsUrl and the DASH manifest (dashmpd) into dashUrl, title and author; a video that cannot be
 * played gets its reason in errorReason.
 */
public class YoutubeExtractor {
    /**
     * The page text right after this mark must start with the JSON object.
     */
    private static final String CONFIG_MARK = "ytplayer.config = ";

    /**
     * Returns null when the page has no player configuration or no stream at all.
     *
     * @param desktop asks for the page with the desktop user agent, else with the video one.
     */
    public static ItemDetail extractVideo(Context context, boolean desktop, String videoId)
            throws IOException, JSONException {
        // The scheme and authority come through HostSetting, so the request may go to a host other
        // than the default given here.
        Uri uri = new Uri.Builder().scheme(HostSetting.scheme("https")).encodedAuthority(HostSetting.authority("www.youtube.com"))
                .appendPath("watch").appendQueryParameter("v", videoId).build();
        Request request = new Request.Builder()
                .addHeader("User-Agent", desktop ? MyApplication.userAgent : MyApplication.videoUserAgent)
                .url(uri.toString()).build();
        // execute blocks until the response arrives, so callers must not run this on the main
        // thread.
        Response response = MyApplication.getHttpClient().newCall(request).execute();
        try {
            // Any non-2xx status returns null, the same result as a page without streams.
            if (!response.isSuccessful()) {
                return null;
            }
            return parsePage(videoId, response.body().string());
        } finally {
            // Closing in finally frees the connection on every path, including a parse exception.
            response.close();
        }
    }

    static ItemDetail parsePage(String videoId, String page) throws UnsupportedEncodingException, JSONException {
        int start = page.indexOf(CONFIG_MARK);
        if (start < 0) {
            return null;
        }
        // nextValue reads only the first JSON value, so the rest of the page after the object is
        // never parsed.
        Object config = new JSONTokener(page.substring(start + CONFIG_MARK.length())).nextValue();
        if (!(config instanceof JSONObject) || ((JSONObject) config).optJSONObject("args") == null) {
            return null;
        }
        JSONObject args = ((JSONObject) config).getJSONObject("args");

        ItemDetail detail = new ItemDetail();
        detail.videoId = videoId;
        detail.title = args.optString("title", null);
        detail.channelTitle = args.optString("author", null);
        // A failed video gets only its title, author and reason; its stream lists stay null.
        if ("fail".equals(args.optString("status")) || args.has("reason")) {
            detail.errorReason = args.optString("reason", "fail");
            return detail;
        }
        detail.hlsUrl = emptyToNull(args.optString("hlsvp"));
        detail.dashUrl = emptyToNull(args.optString("dashmpd"));

        detail.streamUrls = new ArrayList<>();
        detail.resolutions = new ArrayList<>();
        // streamUrls and resolutions are filled in step, so index i in one matches index i in the
        // other; entries without a url add to neither.
        for (Map<String, String> stream : decodeStreamList(args.optString("url_encoded_fmt_stream_map"))) {
            if (stream.get("url") != null) {
                // The name falls back from quality_label to quality and then to itag.
                String name = stream.get("quality_label") != null ? stream.get("quality_label") : stream.get("quality");
                detail.streamUrls.add(new StreamUrl(stream.get("url")));
                detail.resolutions.add(new FormatResolution(name != null ? name : stream.get("itag")));
            }
        }
        detail.formats = new ArrayList<>();
        for (Map<String, String> format : decodeStreamList(args.optString("adaptive_fmts"))) {
            String type = format.get("type");
            if (type != null && format.get("url") != null) {
                // Codec parameters are cut off, e.g. "video/mp4; codecs=\"avc1\"" gives
                // "video/mp4".
                int codecs = type.indexOf(';');
                detail.formats.add(new StreamFormat((codecs < 0 ? type : type.substring(0, codecs)).trim()));
            }
        }
        // A video with neither progressive streams nor a manifest is treated as having no
        // configuration.
        if (detail.streamUrls.isEmpty() && detail.hlsUrl == null && detail.dashUrl == null) {
            return null;
        }
        return detail;
    }

    /**
     * A stream list is comma-separated entries, each a URL-encoded query string (url=...&itag=...).
     */
    private static ArrayList<Map<String, String>> decodeStreamList(String list) throws UnsupportedEncodingException {
        ArrayList<Map<String, String>> entries = new ArrayList<>();
        // optString returns "" for a missing key, so an absent list gives no entries.
        if (list == null || list.isEmpty()) {
            return entries;
        }
        for (String entry : list.split(",")) {
            Map<String, String> values = new HashMap<>();
            for (String pair : entry.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty key are skipped.
                if (eq > 0) {
                    // Keys and values are decoded separately, after the split, so an encoded '&'
                    // or '=' inside a value does not break the parsing.
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            entries.add(values);
        }
        return entries;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
