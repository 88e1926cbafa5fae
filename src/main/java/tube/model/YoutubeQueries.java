/*
 * Builds YouTube Data API request URLs and runs them on AsyncTask subclasses, turning JSON pages
 * into YoutubeItem or Region lists that are handed to caller callbacks. Each public load method
 * assembles a URI with optional paging and region parameters and starts one task. The page tasks
 * parse items on the worker thread and call onItemsReceived there, then call onItemsFinished on
 * the main thread from onPostExecute. Search, playlist-item and related-video loads wrap the
 * caller's callback so that onItemsReceived makes extra blocking requestItems calls that fill
 * lengths and counts into the same items before the finished list is delivered. Paging state
 * travels on the last item of each page as nextPageToken and totalResult, and callers pass the
 * token back as token.
 */
package tube.model;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telbetix.floatingtube.MyApplication;
import com.telbetix.floatingtube.utils.HostSetting;
import com.telbetix.floatingtube.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tube.items.YoutubeItem;

public class YoutubeQueries {

    /**
     * Receives the region list from RegionListTask.onPostExecute on the main thread. The list is
     * null when the response is not successful or the request throws before the list is created.
     */
    public interface RegionCallback {
        public void onRegionsLoaded(List<Region> regions);
    }

    /**
     * onItemsReceived is invoked from doInBackground, so it runs on the worker thread and may
     * block. onItemsFinished and onPlaylistIdLoaded are invoked from onPostExecute on the main
     * thread. A null list in onItemsFinished means the page failed before any parsing began.
     */
    public interface ResultCallback {
        public void onPlaylistIdLoaded(String playlistID);
        public void onItemsReceived(List<YoutubeItem> items);
        public void onItemsFinished(List<YoutubeItem> items);
    }

    /**
     * Both sizes are sent as the maxResults query value. The fields are public, static and not
     * final, so a change affects every URL built after it.
     */
    public static String defaultMaxResults = "50";
    public static String largeMaxResults = "200";

    /**
     * Starts an asynchronous region fetch. As with every loader here, execute is called at once,
     * so the call must come from a thread where AsyncTask.execute is allowed.
     */
    public static void loadRegions(RegionCallback callback) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("i18nRegions")
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("key", "YOUR_API_KEY");

        RegionListTask task = new RegionListTask(callback, uriBuilder.build());
        task.execute();
    }

    /**
     * Lists the signed-in user's playlists (mine=true) with the access token in the query. token
     * is a nextPageToken taken from the last item of a previous page. The caller's own
     * onItemsReceived is called on the worker thread with the raw page.
     */
    public static void loadPlaylists(ResultCallback callback, String region, String access_token, String token) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("playlists")
                .appendQueryParameter("part", "snippet,contentDetails")
                .appendQueryParameter("mine", "true")
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY")
                .appendQueryParameter("access_token", access_token);


        // A null token requests the first page. A null region leaves regionCode out of the URL;
        // every loader below follows the same two rules.
        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        // PlaylistPageTask marks every entry as type 2 and stores itemCount as channelVideoCount.
        PlaylistPageTask task = new PlaylistPageTask(callback, uriBuilder.build());
        task.execute();
    }

    /**
     * part includes contentDetails, so VideoPageTask parses each duration into length directly and
     * no follow-up detail request is needed for this chart.
     */
    public static void loadPopularVideos(ResultCallback callback, String region, String token) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("videos")
                .appendQueryParameter("part", "snippet,contentDetails")
                .appendQueryParameter("chart", "mostPopular")
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        VideoPageTask task = new VideoPageTask(callback, uriBuilder.build());
        task.execute();
    }

    /**
     * Looks up a channel's uploads playlist id. The id, or null, arrives only through
     * onPlaylistIdLoaded; onItemsReceived and onItemsFinished are never called for this request.
     */
    public static void loadUploadsPlaylist(ResultCallback callback, String channelId, String region) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("channels")
                .appendQueryParameter("part", "contentDetails")
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY")
                .appendQueryParameter("id", channelId);

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        UploadsPlaylistTask task = new UploadsPlaylistTask(callback, uriBuilder.build());
        task.execute();

    }

    /**
     * Same playlist parsing as loadPlaylists, but the playlists are selected by channelId and no
     * access token is sent.
     */
    public static void loadChannelPlaylists(ResultCallback callback, String channelID, String region, String token) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("playlists")
                .appendQueryParameter("part", "snippet,contentDetails")
                .appendQueryParameter("channelId", channelID)
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        PlaylistPageTask task = new PlaylistPageTask(callback, uriBuilder.build());
        task.execute();
    }

    /**
     * Most-popular chart narrowed to one videoCategoryId. Durations come in the same response, as
     * in loadPopularVideos.
     */
    public static void loadCategoryVideos(ResultCallback callback, String categoryId, String region, String token) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("videos")
                .appendQueryParameter("part", "snippet,contentDetails")
                .appendQueryParameter("videoCategoryId", categoryId)
                .appendQueryParameter("chart", "mostPopular")
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        VideoPageTask task = new VideoPageTask(callback, uriBuilder.build());
        task.execute();
    }

    /**
     * Returns the started task, since AsyncTask.execute returns the task itself. statistics in
     * part makes VideoPageTask take its statistics branch, which stores viewCount and keys the
     * item by the plain string id.
     */
    public static AsyncTask loadVideoDetails(ResultCallback callback, String videoId, String region) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("videos")
                .appendQueryParameter("part", "snippet,contentDetails,statistics")
                .appendQueryParameter("id", videoId)
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        VideoPageTask task = new VideoPageTask(callback, uriBuilder.build());
        return task.execute();
    }

    /**
     * Search results carry no durations or counts. The wrapping callback below groups ids by type
     * and makes up to three blocking follow-up requests on the worker thread. It writes length,
     * channelVideoCount and channelSubscriberCount into the same items before onItemsFinished
     * hands them to the caller. The caller's own onItemsReceived is never invoked.
     */
    public static void searchVideos(ResultCallback callback, String query, String region, String token) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("search")
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("maxResults", defaultMaxResults)
                .appendQueryParameter("key", "YOUR_API_KEY")
                .appendQueryParameter("q", query);

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        // This callback is built here, not passed in, so it can reach the query's region and the
        // caller's callback through closure capture.
        VideoPageTask task = new VideoPageTask(new ResultCallback() {
            @Override
            public void onPlaylistIdLoaded(String playlistID) {

            }

            @Override
            public void onItemsReceived(List<YoutubeItem> items) {
                if (items != null && items.size() > 0) {

                    // item types: 0 = video, 1 = channel, 2 = playlist
                    String videoIds = "";
                    for (int i = 0; i < items.size(); i++) {

                        if (items.get(i).type == 0) {
                            // Ids are joined with a trailing comma, so videos a and b give "a,b,".
                            videoIds += items.get(i).itemId + ",";
                        }
                    }

                    // The request is skipped when the page holds no videos, because the loop then
                    // leaves the string empty.
                    if (!TextUtils.isEmpty(videoIds)) {
                        // A blocking network call made inside onItemsReceived. It works only
                        // because VideoPageTask calls that method from doInBackground. A null
                        // result leaves every length unset.
                        List<YoutubeItem> details = fetchVideoDetails(videoIds, region);

                        if (details != null && details.size() > 0) {
                            // This single pass assumes details lists the videos in the same order as the
                            // ids were sent. k moves only on a match, so an item whose id differs
                            // from details.get(k) keeps the length it had, and the loop stops once every
                            // returned detail is used. Example: items v1, c1, v2 and details v1, v2 give
                            // v1 and v2 their lengths and skip c1.
                            int k = 0;
                            for (int i = 0; i < items.size(); i++) {

                                if (items.get(i).itemId.equals(details.get(k).itemId)) {
                                    items.get(i).length = details.get(k).length;
                                    k++;
                                    if (k >= details.size()) {
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    // Channel ids are gathered the same way; a page with no channels makes no
                    // statistics request.
                    String channelIds = "";
                    for (int i = 0; i < items.size(); i++) {

                        if (items.get(i).type == 1) {
                            channelIds += items.get(i).itemId + ",";
                        }
                    }
                    if (!TextUtils.isEmpty(channelIds)) {
                        // The statistics response has a plain string id, so requestItems fills
                        // channelVideoCount and channelSubscriberCount keyed by channel id.
                        List<YoutubeItem> details = fetchChannelStatistics(channelIds, region);

                        if (details != null && details.size() > 0) {
                            // Channel statistics are matched by id with a full inner scan, so the
                            // order of details does not matter here. The cost is items times details
                            // comparisons.
                            for (int i = 0; i < items.size(); i++) {

                                if (items.get(i).type == 1) {
                                    for (int ii = 0; ii < details.size(); ii++) {
                                        if (items.get(i).itemId.equals(details.get(ii).itemId)) {
                                            items.get(i).channelVideoCount = details.get(ii).channelVideoCount;
                                            items.get(i).channelSubscriberCount = details.get(ii).channelSubscriberCount;
                                        }
                                    }
                                }

                            }
                        }
                    }

                    // The third pass covers playlists. Their item counts are written into
                    // channelVideoCount.
                    String playlistIds = "";
                    for (int i = 0; i < items.size(); i++) {

                        if (items.get(i).type == 2) {
                            playlistIds += items.get(i).itemId + ",";
                        }
                    }

                    if (!TextUtils.isEmpty(playlistIds)) {
                        List<YoutubeItem> details = fetchPlaylistDetails(playlistIds, region);

                        if (details != null && details.size() > 0) {
                            // Uses the same ordered single pass as the video match above. It
                            // compares every item's id in page order against details.get(k), and k
                            // advances only on a match.
                            int k = 0;
                            for (int i = 0; i < items.size(); i++) {

                                if (items.get(i).itemId.equals(details.get(k).itemId)) {
                                    items.get(i).channelVideoCount = details.get(k).channelVideoCount;
                                    k++;
                                    if (k >= details.size()) {
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }

            }

            // Only the finished list is forwarded, on the main thread, after the enrichment above
            // has already run in doInBackground.
            @Override
            public void onItemsFinished(List<YoutubeItem> items) {
                callback.onItemsFinished(items);
            }
        }, uriBuilder.build());

        task.execute();
    }

    /**
     * Blocking request for contentDetails of a comma-separated id list, so requestItems turns each
     * duration into length. It must run off the main thread and returns null on any failure.
     */
    private static List<YoutubeItem> fetchVideoDetails(String videoIds, String region) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("videos")
                .appendQueryParameter("part", "contentDetails")
                .appendQueryParameter("id", videoIds)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        return requestItems(uriBuilder.build());
    }

    /**
     * Blocking request. A playlist's contentDetails holds itemCount and no duration, so
     * requestItems stores the count in channelVideoCount.
     */
    private static List<YoutubeItem> fetchPlaylistDetails(String playlistIds, String region) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("playlists")
                .appendQueryParameter("part", "contentDetails")
                .appendQueryParameter("id", playlistIds)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        return requestItems(uriBuilder.build());
    }

    /**
     * Blocking request. Every entry has a statistics block, so requestItems takes its statistics
     * branch for each one.
     */
    private static List<YoutubeItem> fetchChannelStatistics(String channelIds, String region) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("channels")
                .appendQueryParameter("part", "statistics")
                .appendQueryParameter("id", channelIds)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        return requestItems(uriBuilder.build());
    }

    /**
     * Uses defaultMaxResults as the page size.
     */
    public static AsyncTask loadPlaylistItems(ResultCallback callback, String playlist, String region, String token) {
        return loadPlaylistItemsPage(callback, playlist, region, token, defaultMaxResults);
    }

    /**
     * A playlistItems entry has the playlist item's own id. VideoPageTask replaces it with
     * snippet.resourceId.videoId, so the follow-up lookup below sends video ids. limit becomes
     * maxResults.
     */
    public static AsyncTask loadPlaylistItemsPage(ResultCallback callback, String playlist, String region, String token, String limit) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("playlistItems")
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("playlistId", playlist)
                .appendQueryParameter("maxResults", limit)
                .appendQueryParameter("key", "YOUR_API_KEY");

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        VideoPageTask task = new VideoPageTask(new ResultCallback() {
            @Override
            public void onPlaylistIdLoaded(String playlistID) {

            }

            @Override
            public void onItemsReceived(List<YoutubeItem> items) {
                // Every item is treated as a video, with ids joined without a trailing comma:
                // items a, b and c give "a,b,c".
                if (items != null && items.size() > 0) {

                    String videoIds = items.get(0).itemId;

                    for (int i = 1; i < items.size(); i++) {
                        videoIds += "," + items.get(i).itemId;
                    }

                    // Blocking lookup on the worker thread. A null or empty result leaves length
                    // unset on every item, and the list is still delivered.
                    List<YoutubeItem> details = fetchVideoDetails(videoIds, region);

                    if (details != null && details.size() > 0) {
                        // Same ordered single pass as in searchVideos: k advances only when the
                        // item id equals details.get(k).itemId, and the loop stops once every
                        // detail has been used.
                        int k = 0;
                        for (int i = 0; i < items.size(); i++) {

                            if (items.get(i).itemId.equals(details.get(k).itemId)) {
                                items.get(i).length = details.get(k).length;
                                k++;
                                if (k >= details.size()) {
                                    break;
                                }
                            }

                        }
                    }
                }

            }

            @Override
            public void onItemsFinished(List<YoutubeItem> items) {
                callback.onItemsFinished(items);
            }
        }, uriBuilder.build());

        task.execute();

        // The task is returned after it has started, so the caller keeps a handle to the running
        // request.
        return task;
    }


    /**
     * Uses defaultMaxResults as the page size.
     */
    public static AsyncTask loadRelatedVideos(ResultCallback callback, String videoId, String region, String token) {
        return loadRelatedVideosPage(callback, videoId, region, token, defaultMaxResults);
    }

    /**
     * type=video asks search for videos only, so the callback below joins every returned id
     * without checking type, unlike searchVideos.
     */
    public static AsyncTask loadRelatedVideosPage(ResultCallback callback, String videoId, String region, String token, String pageSize) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder
                .scheme(HostSetting.scheme("https"))
                .encodedAuthority(HostSetting.authority("www.googleapis.com"))
                .appendPath("youtube")
                .appendPath("v3")
                .appendPath("search")
                .appendQueryParameter("part", "snippet")
                .appendQueryParameter("type", "video")
                .appendQueryParameter("maxResults", pageSize)
                .appendQueryParameter("key", "YOUR_API_KEY")
                .appendQueryParameter("relatedToVideoId", videoId);

        if (token != null) {
            uriBuilder.appendQueryParameter("pageToken", token);
        }

        if (region != null) {
            uriBuilder.appendQueryParameter("regionCode", region);
        }

        VideoPageTask task = new VideoPageTask(new ResultCallback() {
            @Override
            public void onPlaylistIdLoaded(String playlistID) {

            }

            @Override
            public void onItemsReceived(List<YoutubeItem> items) {
                if (items != null && items.size() > 0) {

                    String videoIds = items.get(0).itemId;

                    for (int i = 1; i < items.size(); i++) {
                        videoIds += "," + items.get(i).itemId;
                    }

                    // Blocking lookup made on the worker thread from inside onItemsReceived.
                    List<YoutubeItem> details = fetchVideoDetails(videoIds, region);

                    if (details != null && details.size() > 0) {
                        // Durations are copied in the same order-dependent single pass used for
                        // playlist items.
                        int k = 0;
                        for (int i = 0; i < items.size(); i++) {

                            if (items.get(i).itemId.equals(details.get(k).itemId)) {
                                items.get(i).length = details.get(k).length;
                                k++;
                                if (k >= details.size()) {
                                    break;
                                }
                            }

                        }
                    }
                }

            }

            @Override
            public void onItemsFinished(List<YoutubeItem> items) {
                callback.onItemsFinished(items);
            }
        }, uriBuilder.build());

        task.execute();

        return task;
    }

    /**
     * Blocking GET through HttpURLConnection that parses a videos, playlists or channels response
     * into YoutubeItems with no paging data; the token and total are read only for logging. Any
     * exception, including the IOException that getInputStream throws for an error status, yields
     * null. Callers therefore check for null before matching details.
     */
    private static List<YoutubeItem> requestItems(Uri uri) {

        List<YoutubeItem> items = null;

        try {
            Logger.log("QueryListVideo2 " + uri.toString());

            URL url;
            url = new URL(uri.toString());

            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Referer", "http://facebook.com");
            urlConnection
                    .setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(
                    inputStream,"utf8"));
            StringBuffer buffer = new StringBuffer("");
            String line = "";
            // readLine drops line breaks. That does not change the JSON, because raw line breaks
            // may appear only between tokens.
            while ((line = bufferReader.readLine()) != null) {
                buffer.append(line);
            }
            inputStream.close();
            bufferReader.close();
            urlConnection.disconnect();


            JSONObject obj = new JSONObject(buffer.toString());

            // getJSONObject throws when pageInfo is absent, so a response without it makes the
            // whole call return null.
            int totalResults = obj.getJSONObject("pageInfo").getInt("totalResults");


            String nextPageToken = null;
            if (obj.has("nextPageToken")) {
                nextPageToken = obj.getString("nextPageToken");
            }
            Logger.log("TOKEN " + nextPageToken + " " + totalResults);

            JSONArray lists = obj.getJSONArray("items");
            items = new ArrayList<YoutubeItem>();

            for (int i = 0; i < lists.length(); i++) {

                YoutubeItem item = new YoutubeItem();
                JSONObject entry = lists.getJSONObject(i);

                // Channel statistics entries have a plain string id. type is not assigned in this
                // branch.
                if (entry.has("statistics")) {
                    item.itemId = entry.getString("id");
                    item.channelVideoCount = entry.getJSONObject("statistics").getString("videoCount");
                    item.channelSubscriberCount = entry.getJSONObject("statistics").getString("subscriberCount");

                } else {
                    // Search results hold an id object naming its kind. Videos and playlists
                    // responses hold a string id, for which getJSONObject throws, and the catch
                    // reads the string instead.
                    try {
                        // type: 0 = video, 1 = channel, 2 = playlist
                        JSONObject idObject = entry.getJSONObject("id");
                        if (idObject.has("channelId")) {
                            item.itemId = idObject.getString("channelId");
                            item.type = 1;
                        } else if (idObject.has("playlistId")) {
                            item.itemId = idObject.getString("playlistId");
                            item.type = 2;
                        } else {
                            item.itemId = idObject.getString("videoId");
                            item.type = 0;
                        }

                    } catch (JSONException e) {
                        item.itemId = entry.getString("id");
                    }
                }
                if (entry.has("snippet")) {
                    JSONObject snippet = entry.getJSONObject("snippet");

                    // Fields are read in order, so a missing key keeps those set before it and
                    // skips the rest. For example, no channelTitle leaves title and thumbnailUrl
                    // set, with live still unset.
                    try {
                        item.title = snippet.getString("title");
                        item.thumbnailUrl = snippet.getJSONObject("thumbnails")
                                .getJSONObject("medium").getString("url");

                        item.channelTitle = snippet.getString("channelTitle");

                        String liveBroadcastContent = snippet.getString("liveBroadcastContent");

                        // live is true only for the exact value "live". Any other value, such as
                        // "upcoming", gives false.
                        item.live = !TextUtils.isEmpty(liveBroadcastContent) && liveBroadcastContent.equals("live");

                    } catch (JSONException e) {
                        // incomplete snippets are ignored
                    }

                }


                // duration is checked before itemCount. Videos supply a duration; playlists supply
                // an itemCount, which is reused as channelVideoCount.
                if (entry.has("contentDetails")) {
                    if (entry.getJSONObject("contentDetails").has("duration")) {
                        item.length = parseDuration(entry.getJSONObject("contentDetails").getString("duration"));
                    } else if (entry.getJSONObject("contentDetails").has("itemCount")) {
                        item.channelVideoCount = entry.getJSONObject("contentDetails").getString("itemCount");
                        Logger.log("number_of_video " + item.channelVideoCount);
                    }

                }

                items.add(item);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Entries parsed before the failure are discarded, because items is reset to null.
            items = null;
        }

        return items;
    }


    /**
     * This turns an ISO 8601 style duration into clock text with two-digit minutes and seconds.
     * Examples: "PT8S" gives "00:08", "PT4M5S" gives "4:05", "PT1H" gives "1:00:00" and
     * "PT1H2M3S" gives "1:02:03".
     */
    public static String parseDuration(String duration) {
        int hours = durationField(duration, "H");
        int minutes = durationField(duration, "M");
        int seconds = durationField(duration, "S");
        // Hours decide the format. With hours, minutes are padded to two digits. Without hours,
        // minutes print as given, or as "00" when zero, so "PT12M" gives "12:00".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%s:%02d", minutes > 0 ? minutes : "00", seconds);
    }

    /** The number before the unit in the time part (after T), or 0 when it has none. */
    private static int durationField(String duration, String unit) {
        // Only the text after T is searched. When there is no T, indexOf returns -1, so the search
        // starts at index 0. Example: "PT4M5S" with unit "M" finds "4M" and returns 4.
        Matcher matcher = Pattern.compile("(\\d+)" + unit).matcher(duration.substring(duration.indexOf('T') + 1));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Fetches through the shared HTTP client from MyApplication. regions stays null unless the
     * response is successful. An exception partway through the loop leaves the regions parsed so
     * far, and the callback receives that list.
     */
    private static class RegionListTask extends AsyncTask<String, Integer, String> {
        Uri uri;
        RegionCallback callback;
        List<Region> regions;

        public RegionListTask(RegionCallback callback, Uri uri) {
            this.callback = callback;
            this.uri = uri;
        }

        @Override
        protected String doInBackground(String... params) {
            Request request = new Request.Builder().addHeader("User-Agent", MyApplication.userAgent).url(uri.toString()).build();

            try {
                Response response = MyApplication.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray items = json.getJSONArray("items");

                    regions = new ArrayList<Region>();

                    for (int i = 0; i < items.length(); i++) {
                        Region region = new Region();
                        JSONObject item = items.getJSONObject(i);
                        JSONObject snippet = item.getJSONObject("snippet");
                        region.displayName = snippet.getString("name");
                        // gl becomes the country code and name the display text.
                        region.countryCode = snippet.getString("gl");

                        regions.add(region);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the main thread with whatever doInBackground left in regions.
            if (callback != null) {
                callback.onRegionsLoaded(regions);
            }
        }
    }

    /**
     * Parses a playlists response. Every entry is marked type 2 and keyed by its string id, and
     * itemCount from contentDetails becomes channelVideoCount.
     */
    private static class PlaylistPageTask extends AsyncTask<String, Integer, String> {
        Uri uri;
        List<YoutubeItem> items;
        ResultCallback callback;

        public PlaylistPageTask(ResultCallback callback, Uri uri) {
            this.callback = callback;
            this.uri = uri;
            Logger.log("uri " + uri.toString());

        }

        @Override
        protected String doInBackground(String... params) {
            // Blocking call on the worker thread, sent with MyApplication.userAgent.
            Request request = new Request.Builder().addHeader("User-Agent", MyApplication.userAgent).url(uri.toString()).build();

            try {
                Response response = MyApplication.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject obj = new JSONObject(response.body().string());

                    int totalResults = obj.getJSONObject("pageInfo").getInt("totalResults");

                    String nextPageToken = null;
                    if (obj.has("nextPageToken")) {
                        nextPageToken = obj.getString("nextPageToken");
                    }

                    Logger.log("TOKEN " + nextPageToken + " " + totalResults);

                    JSONArray lists = obj.getJSONArray("items");
                    items = new ArrayList<YoutubeItem>();

                    for (int i = 0; i < lists.length(); i++) {

                        YoutubeItem item = new YoutubeItem();
                        JSONObject entry = lists.getJSONObject(i);

                        // playlist
                        item.type = 2;
                        item.itemId = entry.getString("id");

                        if (entry.has("snippet")) {

                            Logger.log("snippet ");

                            JSONObject snippet = entry.getJSONObject("snippet");

                            try {
                                item.title = snippet.getString("title");
                                item.thumbnailUrl = snippet.getJSONObject("thumbnails")
                                        .getJSONObject("medium").getString("url");
                                item.channelTitle = snippet.getString("channelTitle");

                                // liveBroadcastContent is optional here. In requestItems its
                                // absence ends the snippet read early.
                                if (snippet.has("liveBroadcastContent")) {
                                    String liveBroadcastContent = snippet.getString("liveBroadcastContent");

                                    item.live = !TextUtils.isEmpty(liveBroadcastContent) && liveBroadcastContent.equals("live");
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        if (entry.has("contentDetails")) {
                            if (entry.getJSONObject("contentDetails").has("duration")) {
                                item.length = YoutubeQueries.parseDuration(entry.getJSONObject("contentDetails").getString("duration"));
                            } else if (entry.getJSONObject("contentDetails").has("itemCount")) {
                                item.channelVideoCount = entry.getJSONObject("contentDetails").getString("itemCount");
                            }

                        }

                        items.add(item);

                    }

                    // Paging data rides only on the last item. An empty page carries no token, so
                    // a caller reading it from the last item gets nothing to pass back.
                    if (items.size() > 0) {
                        YoutubeItem item = items.get(items.size() - 1);
                        item.nextPageToken = nextPageToken;
                        item.totalResult = totalResults;
                    }

                    // Called on the worker thread, and only when the whole page parsed. On failure
                    // only onItemsFinished runs.
                    if (callback != null) {
                        callback.onItemsReceived(items);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // items is null when the request failed before parsing. If parsing failed partway,
            // items holds the entries parsed so far, without paging data.
            if (callback != null) {
                callback.onItemsFinished(items);
            }
        }
    }

    /**
     * Parses videos, search, playlistItems and channel-statistics responses with the same id rules
     * as requestItems, then adds paging data and calls onItemsReceived on the worker thread.
     * Unlike requestItems, it reads optional statistics fields only when present and takes
     * resourceId and playlistId from playlist-item snippets. Wrapping callbacks rely on its
     * onItemsReceived running before onPostExecute to enrich items in place.
     */
    private static class VideoPageTask extends AsyncTask<String, Integer, String> {
        Uri uri;
        List<YoutubeItem> items;
        ResultCallback callback;

        public VideoPageTask(ResultCallback callback, Uri uri) {
            this.callback = callback;
            this.uri = uri;
            Logger.log("uri " + uri.toString());

        }

        @Override
        protected String doInBackground(String... params) {
            // Sends MyApplication.videoUserAgent; the other tasks send userAgent.
            Request request = new Request.Builder().addHeader("User-Agent", MyApplication.videoUserAgent).url(uri.toString()).build();

            try {
                Response response = MyApplication.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject obj = new JSONObject(response.body().string());

                    int totalResults = obj.getJSONObject("pageInfo").getInt("totalResults");

                    String nextPageToken = null;
                    if (obj.has("nextPageToken")) {
                        nextPageToken = obj.getString("nextPageToken");
                    }

                    JSONArray lists = obj.getJSONArray("items");
                    items = new ArrayList<YoutubeItem>();

                    for (int i = 0; i < lists.length(); i++) {

                        YoutubeItem item = new YoutubeItem();
                        JSONObject entry = lists.getJSONObject(i);

                        // Videos fetched with part=statistics also take this branch. They keep
                        // their string id and gain viewCount, and type is not assigned.
                        if (entry.has("statistics")) {
                            JSONObject statistics = entry.getJSONObject("statistics");
                            item.itemId = entry.getString("id");
                            if (statistics.has("videoCount")) {
                                item.channelVideoCount = statistics.getString("videoCount");
                            }

                            if (statistics.has("subscriberCount")) {
                                item.channelSubscriberCount = statistics.getString("subscriberCount");
                            }

                            if (statistics.has("viewCount")) {
                                item.viewCount = statistics.getString("viewCount");
                            }
                        } else {
                            try {
                                // type: 0 = video, 1 = channel, 2 = playlist
                                JSONObject idObject = entry.getJSONObject("id");
                                if (idObject.has("channelId")) {
                                    item.itemId = idObject.getString("channelId");
                                    item.type = 1;
                                } else if (idObject.has("playlistId")) {
                                    item.itemId = idObject.getString("playlistId");
                                    item.type = 2;
                                } else {
                                    item.itemId = idObject.getString("videoId");
                                    item.type = 0;
                                }

                            } catch (JSONException e) {
                                item.itemId = entry.getString("id");
                            }
                        }
                        if (entry.has("snippet")) {

                            Logger.log("snippet ");

                            JSONObject snippet = entry.getJSONObject("snippet");

                            try {
                                item.title = snippet.getString("title");
                                item.thumbnailUrl = snippet.getJSONObject("thumbnails")
                                        .getJSONObject("medium").getString("url");
                                item.channelTitle = snippet.getString("channelTitle");

                                if (snippet.has("liveBroadcastContent")) {
                                    String liveBroadcastContent = snippet.getString("liveBroadcastContent");

                                    item.live = !TextUtils.isEmpty(liveBroadcastContent) && liveBroadcastContent.equals("live");
                                }

                                // reset video id
                                if (snippet.has("resourceId")) {
                                    // This must follow the id parsing above, because it overwrites
                                    // the playlist item id with the video id that follow-up
                                    // lookups use.
                                    item.itemId = snippet.getJSONObject("resourceId").getString("videoId");
                                    Logger.log("resourceId");
                                }

                                // reset playlist id
                                if (snippet.has("playlistId")) {
                                    // The playlist id is stored separately, so itemId can hold the
                                    // video id.
                                    item.playlistId = snippet.getString("playlistId");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        if (entry.has("contentDetails")) {
                            if (entry.getJSONObject("contentDetails").has("duration")) {
                                item.length = YoutubeQueries.parseDuration(entry.getJSONObject("contentDetails").getString("duration"));
                            } else if (entry.getJSONObject("contentDetails").has("itemCount")) {
                                item.channelVideoCount = entry.getJSONObject("contentDetails").getString("itemCount");
                            }

                        }

                        items.add(item);

                    }

                    // The last item carries the token and total, as in PlaylistPageTask. A null
                    // token means the response named no next page.
                    if (items.size() > 0) {
                        YoutubeItem item = items.get(items.size() - 1);
                        item.nextPageToken = nextPageToken;
                        item.totalResult = totalResults;
                    }

                    // Wrapping callbacks in this class run their blocking detail requests from
                    // this call.
                    if (callback != null) {
                        callback.onItemsReceived(items);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // This runs on the main thread after onItemsReceived has returned, so any in-place
            // enrichment is already done.
            if (callback != null) {
                callback.onItemsFinished(items);
            }
        }
    }

    /**
     * Sends its doInBackground return value, the uploads playlist id, to onPostExecute as s rather
     * than storing it in a field.
     */
    private static class UploadsPlaylistTask extends AsyncTask<String, Integer, String> {
        Uri uri;

        ResultCallback callback;

        public UploadsPlaylistTask(ResultCallback callback, Uri uri) {
            this.callback = callback;
            this.uri = uri;
            Logger.log("uri " + uri.toString());

        }

        @Override
        protected String doInBackground(String... params) {
            Request request = new Request.Builder().addHeader("User-Agent", MyApplication.userAgent).url(uri.toString()).build();

            try {
                Response response = MyApplication.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray items = json.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        if (item.has("contentDetails")) {
                            JSONObject contentDetails = item.getJSONObject("contentDetails");

                            if (contentDetails.has("relatedPlaylists")) {
                                JSONObject relatedPlaylists = contentDetails.getJSONObject("relatedPlaylists");

                                if (relatedPlaylists.has("uploads")) {
                                    // Returning here ends the scan at the first entry that has an
                                    // uploads playlist.
                                    return relatedPlaylists.getString("uploads");
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null also reaches onPlaylistIdLoaded when the request fails or no entry lists
            // uploads.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (callback != null) {
                // Delivered on the main thread. A caller can pass a non-null id to
                // loadPlaylistItems to list the uploads.
                callback.onPlaylistIdLoaded(s);
            }
        }
    }
}
