// Stand-in server for tests: answers the Data API, the video pages, their streams and the suggestion host from catalog.json, on 127.0.0.1.
package com.telbetix.floatingtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Paths: /youtube/v3/{i18nRegions, videos, search, channels, playlists, playlistItems} as the Data
 * API answers them (parts, paging by pageToken and maxResults, errors as JSON); /watch?v=ID, a
 * page holding the player configuration; /stream/ID/ITAG.wav, silence as long as the video;
 * /live/ID.m3u8; /thumb/ID.png; /complete/search?q=, the suggestions. Channel UCxyz's uploads
 * playlist is UUxyz, its videos in catalog order. Charts and related lists leave out the video that
 * has a "reason" (it cannot be played) and related lists the live one.
 */
public final class StandInServer {
    private static final String API = "/youtube/v3/";

    /** Each request's path and query as sent, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final String base;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    private final JSONArray regions;
    private byte[] thumbnail;

    /** An error the Data API would send: its status and reason. */
    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    public StandInServer() throws IOException, JSONException {
        JSONObject catalog;
        try (InputStream in = StandInServer.class.getResourceAsStream("/catalog.json")) {
            catalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        regions = catalog.getJSONArray("regions");
        index(catalog.getJSONArray("videos"), videos);
        index(catalog.getJSONArray("channels"), channels);
        index(catalog.getJSONArray("playlists"), playlists);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static void index(JSONArray list, Map<String, JSONObject> byId) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            byId.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
    }

    /** Scheme, host and port, as pref_server takes them. */
    public String url() {
        return base;
    }

    /** The latest request that starts with the given text (e.g. "/youtube/v3/videos?"), or null. */
    public String lastRequest(String start) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(start)) return requests.get(i);
        }
        return null;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            JSONObject video = videos.get(path.replaceAll("^/(stream|live|thumb)/([^/.]+).*", "$2"));
            if (path.startsWith(API)) {
                body = api(path.substring(API.length()), query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/complete/search")) {
                body = suggestions(query.getOrDefault("q", "")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/watch") && videos.containsKey(query.get("v"))) {
                type = "text/html; charset=UTF-8";
                body = watchPage(videos.get(query.get("v"))).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/stream/") && video != null && !video.has("reason") && !video.optBoolean("live")) {
                type = "audio/wav";
                body = wav(video.getInt("seconds"));
            } else if (path.startsWith("/live/") && video != null && video.optBoolean("live")) {
                type = "application/vnd.apple.mpegurl";
                body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/thumb/")) {
                type = "image/png";
                body = thumbnail();
            } else {
                throw new ApiError(404, "notFound");
            }
        } catch (ApiError e) {
            status = e.status;
            // Error bodies carry only a code, a message and a reason, and the message equals the
            // reason, while the Data API's errors also name a domain and give a readable message.
            body = ("{\"error\":{\"code\":" + status + ",\"message\":\"" + e.getMessage()
                    + "\",\"errors\":[{\"reason\":\"" + e.getMessage() + "\"}]}}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } catch (IOException e) {
            // the player stand-in reads only the WAV header and hangs up
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    // ---- Data API

    private JSONObject api(String resource, Map<String, String> q) throws JSONException, ApiError {
        // No API key is checked, and an access token is required only for mine playlists, while
        // the Data API refuses requests that carry neither a key nor an OAuth token.
        String region = q.get("regionCode");
        if (region != null && !regions.toString().contains("\"" + region.toUpperCase(Locale.ROOT) + "\"")) {
            throw new ApiError(400, "invalidRegionCode");
        }
        String parts = q.getOrDefault("part", "");
        List<JSONObject> found = new ArrayList<>();
        boolean paged = true;
        if (resource.equals("i18nRegions")) {
            for (int i = 0; i < regions.length(); i++) {
                found.add(new JSONObject().put("kind", "youtube#i18nRegion")
                        .put("id", regions.getJSONObject(i).getString("gl")).put("snippet", regions.getJSONObject(i)));
            }
            return new JSONObject().put("kind", "youtube#i18nRegionListResponse").put("items", new JSONArray(found));
        } else if (resource.equals("videos") && q.containsKey("id")) {
            paged = false;
            for (JSONObject video : byIds(videos, q.get("id"))) found.add(video(video, parts));
        } else if (resource.equals("videos") && "mostPopular".equals(q.get("chart"))) {
            for (JSONObject video : chart(q.get("videoCategoryId"), null)) found.add(video(video, parts));
        } else if (resource.equals("search") && q.containsKey("relatedToVideoId")) {
            JSONObject video = videos.get(q.get("relatedToVideoId"));
            if (video == null) throw new ApiError(404, "videoNotFound");
            if (!"video".equals(q.get("type"))) throw new ApiError(400, "invalidSearchFilter");
            for (JSONObject related : chart(null, video)) found.add(result("video", related));
        } else if (resource.equals("search")) {
            // Results match a title substring, ignoring case, in catalog order and grouped by
            // kind, while the Data API ranks by relevance by default and matches more than titles.
            String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            String types = q.getOrDefault("type", "channel,playlist,video");
            for (String kind : new String[]{"channel", "playlist", "video"}) {
                Map<String, JSONObject> all = kind.equals("channel") ? channels : kind.equals("playlist") ? playlists : videos;
                for (JSONObject entry : all.values()) {
                    if (types.contains(kind) && !entry.optBoolean("mine")
                            && entry.getString("title").toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(result(kind, entry));
                    }
                }
            }
        } else if (resource.equals("channels") && q.containsKey("id")) {
            paged = false;
            for (JSONObject channel : byIds(channels, q.get("id"))) found.add(channel(channel, parts));
        } else if (resource.equals("playlists")) {
            boolean mine = "true".equals(q.get("mine"));
            if (mine && q.getOrDefault("access_token", "").isEmpty()) throw new ApiError(401, "authError");
            if (!mine && !q.containsKey("channelId") && !q.containsKey("id")) throw new ApiError(400, "missingRequiredParameter");
            paged = !q.containsKey("id");
            List<JSONObject> lists = q.containsKey("id") ? byIds(playlists, q.get("id")) : new ArrayList<>(playlists.values());
            for (JSONObject list : lists) {
                if (q.containsKey("id") || (mine ? list.optBoolean("mine")
                        : !list.optBoolean("mine") && list.getString("channel").equals(q.get("channelId")))) {
                    found.add(playlist(list, parts));
                }
            }
        } else if (resource.equals("playlistItems") && q.containsKey("playlistId")) {
            String id = q.get("playlistId");
            List<String> ids = new ArrayList<>();
            if (playlists.containsKey(id)) {
                JSONArray items = playlists.get(id).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) ids.add(items.getString(i));
            } else if (id.startsWith("UU") && channels.containsKey("UC" + id.substring(2))) {
                for (JSONObject video : videos.values()) {
                    if (video.getString("channel").equals("UC" + id.substring(2))) ids.add(video.getString("id"));
                }
            } else {
                throw new ApiError(404, "playlistNotFound");
            }
            String owner = playlists.containsKey(id) ? playlists.get(id).getString("channel") : "UC" + id.substring(2);
            for (int i = 0; i < ids.size(); i++) {
                JSONObject video = videos.get(ids.get(i));
                // Item ids are the playlist id, an underscore and the position, for example PLx_0,
                // while the Data API's item ids are opaque strings.
                found.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", id + "_" + i)
                        .put("snippet", snippet(video.getString("title"), owner, video.getString("id"))
                                .put("playlistId", id).put("position", i).put("resourceId",
                                        new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")))));
            }
        } else {
            throw new ApiError(400, "missingRequiredParameter");
        }
        return page(found, q, paged);
    }

    private static JSONObject page(List<JSONObject> found, Map<String, String> q, boolean paged) throws JSONException, ApiError {
        int start = 0;
        int max = found.size();
        try {
            if (paged) {
                // A value outside 0 to 50 is clamped here, while the Data API answers it with an
                // error.
                max = Math.max(0, Math.min(50, Integer.parseInt(q.getOrDefault("maxResults", "5"))));
                if (q.containsKey("pageToken")) {
                    start = Integer.parseInt(q.get("pageToken").substring(1));
                }
            }
        } catch (RuntimeException e) {
            throw new ApiError(400, "invalidPageToken");
        }
        int end = Math.min(found.size(), start + max);
        JSONObject page = new JSONObject().put("kind", "youtube#listResponse")
                .put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", max))
                .put("items", new JSONArray(found.subList(Math.min(start, end), end)));
        // Page tokens are "P" plus an item offset, where the Data API's tokens are opaque: with
        // maxResults 5, the first page holds items 0 to 4 and gives nextPageToken P5, and the page
        // at P5 gives prevPageToken P0.
        if (end < found.size()) page.put("nextPageToken", "P" + end);
        if (start > 0) page.put("prevPageToken", "P" + Math.max(0, start - max));
        return page;
    }

    /** The known entries of a comma list of ids, in the list's order (unknown ids are left out). */
    private static List<JSONObject> byIds(Map<String, JSONObject> all, String ids) {
        List<JSONObject> found = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (all.containsKey(id)) found.add(all.get(id));
        }
        return found;
    }

    /**
     * Playable videos by views, most first: the popular chart (of a category when given), or the
     * videos related to one (its category first, live ones left out).
     */
    private List<JSONObject> chart(String category, JSONObject relatedTo) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (!video.has("reason") && video != relatedTo && (category == null || category.equals(video.getString("category")))
                    && (relatedTo == null || !video.optBoolean("live"))) {
                list.add(video);
            }
        }
        list.sort((a, b) -> {
            if (relatedTo != null) {
                boolean sameA = a.optString("category").equals(relatedTo.optString("category"));
                boolean sameB = b.optString("category").equals(relatedTo.optString("category"));
                if (sameA != sameB) return sameA ? -1 : 1;
            }
            return Long.compare(Long.parseLong(b.optString("views")), Long.parseLong(a.optString("views")));
        });
        return list;
    }

    private JSONObject snippet(String title, String channelId, String thumbId) throws JSONException {
        String thumb = base + "/thumb/" + thumbId + ".png";
        // Only the default and medium thumbnails are given, and the description repeats the title,
        // while the Data API also returns a high size and a real description.
        return new JSONObject().put("title", title).put("description", title).put("channelId", channelId)
                .put("channelTitle", channels.get(channelId).getString("title"))
                .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", thumb).put("width", 120).put("height", 90))
                        .put("medium", new JSONObject().put("url", thumb).put("width", 320).put("height", 180)))
                .put("liveBroadcastContent", "none");
    }

    private JSONObject video(JSONObject v, String parts) throws JSONException {
        JSONObject video = new JSONObject().put("kind", "youtube#video").put("id", v.getString("id"));
        if (parts.contains("snippet")) {
            video.put("snippet", snippet(v.getString("title"), v.getString("channel"), v.getString("id"))
                    .put("categoryId", v.getString("category")).put("liveBroadcastContent", v.optBoolean("live") ? "live" : "none"));
        }
        if (parts.contains("contentDetails")) {
            int s = v.optInt("seconds");
            // Durations are written in minutes and seconds only, so 125 s gives PT2M5S and 3700 s
            // gives PT61M40S, where the Data API writes hours (PT1H1M40S).
            String duration = s == 0 ? "P0D" : "PT" + (s >= 60 ? s / 60 + "M" : "") + (s % 60 > 0 ? s % 60 + "S" : "");
            // The definition is always hd here, while the Data API reports hd or sd for each
            // video.
            video.put("contentDetails", new JSONObject().put("duration", duration).put("definition", "hd"));
        }
        if (parts.contains("statistics")) {
            video.put("statistics", new JSONObject().put("viewCount", v.getString("views")).put("likeCount", v.getString("likes")));
        }
        return video;
    }

    private JSONObject channel(JSONObject c, String parts) throws JSONException {
        String id = c.getString("id");
        JSONObject channel = new JSONObject().put("kind", "youtube#channel").put("id", id);
        if (parts.contains("snippet")) channel.put("snippet", snippet(c.getString("title"), id, id));
        if (parts.contains("contentDetails")) {
            channel.put("contentDetails", new JSONObject().put("relatedPlaylists", new JSONObject().put("uploads", "UU" + id.substring(2))));
        }
        if (parts.contains("statistics")) {
            int count = 0;
            for (JSONObject video : videos.values()) if (video.getString("channel").equals(id)) count++;
            // The channel view count is always "0" here, while the Data API gives the channel's
            // real total.
            channel.put("statistics", new JSONObject().put("viewCount", "0").put("subscriberCount", c.getString("subscribers"))
                    .put("hiddenSubscriberCount", false).put("videoCount", String.valueOf(count)));
        }
        return channel;
    }

    private JSONObject playlist(JSONObject p, String parts) throws JSONException {
        JSONObject playlist = new JSONObject().put("kind", "youtube#playlist").put("id", p.getString("id"));
        if (parts.contains("snippet")) {
            playlist.put("snippet", snippet(p.getString("title"), p.getString("channel"), p.getString("id")));
        }
        if (parts.contains("contentDetails")) {
            playlist.put("contentDetails", new JSONObject().put("itemCount", p.getJSONArray("items").length()));
        }
        return playlist;
    }

    /** A search result: the id is an object naming the kind. */
    private JSONObject result(String kind, JSONObject entry) throws JSONException {
        String id = entry.getString("id");
        JSONObject snippet = snippet(entry.getString("title"), kind.equals("channel") ? id : entry.getString("channel"), id);
        if (entry.optBoolean("live")) snippet.put("liveBroadcastContent", "live");
        return new JSONObject().put("kind", "youtube#searchResult").put("snippet", snippet)
                .put("id", new JSONObject().put("kind", "youtube#" + kind).put(kind + "Id", id));
    }

    // ---- Suggestions, video pages, streams, thumbnails

    /** ["query", [titles starting with it, then titles holding it]], at most ten, lower case. */
    private JSONArray suggestions(String text) throws JSONException {
        String lower = text.toLowerCase(Locale.ROOT);
        List<String> starting = new ArrayList<>();
        List<String> holding = new ArrayList<>();
        for (Map<String, JSONObject> all : Arrays.asList(videos, channels, playlists)) {
            for (JSONObject entry : all.values()) {
                String title = entry.getString("title").toLowerCase(Locale.ROOT);
                if (entry.optBoolean("mine") || starting.contains(title) || holding.contains(title)) continue;
                if (title.startsWith(lower)) starting.add(title);
                else if (title.contains(lower)) holding.add(title);
            }
        }
        starting.addAll(holding);
        return new JSONArray().put(text).put(new JSONArray(starting.subList(0, Math.min(10, starting.size()))));
    }

    /** A watch page: "ytplayer.config = {args: ...};" with the stream lists as URL-encoded entries. */
    private String watchPage(JSONObject v) throws JSONException, UnsupportedEncodingException {
        String id = v.getString("id");
        JSONObject args = new JSONObject().put("video_id", id).put("title", v.getString("title"))
                .put("author", channels.get(v.getString("channel")).getString("title"))
                .put("length_seconds", String.valueOf(v.optInt("seconds"))).put("view_count", v.getString("views"));
        if (v.has("reason")) {
            args.put("status", "fail").put("reason", v.getString("reason"));
        } else if (v.optBoolean("live")) {
            args.put("hlsvp", base + "/live/" + id + ".m3u8");
        } else {
            String stream = base + "/stream/" + id + "/";
            args.put("url_encoded_fmt_stream_map", entry(stream, "22", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", "hd720", "720p")
                    + "," + entry(stream, "18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "medium", "360p"));
            args.put("adaptive_fmts", entry(stream, "137", "video/mp4; codecs=\"avc1.640028\"", null, "1080p")
                    + "," + entry(stream, "140", "audio/mp4; codecs=\"mp4a.40.2\"", null, null));
        }
        return "<!DOCTYPE html><html><head><title>" + v.getString("title") + "</title></head><body><script>"
                + "var ytplayer = ytplayer || {};ytplayer.config = " + new JSONObject().put("args", args)
                + ";ytplayer.load = function() {};</script></body></html>";
    }

    private static String entry(String stream, String itag, String type, String quality, String label) throws UnsupportedEncodingException {
        // Every format, whatever mp4 type it declares, points to the same silent WAV of the
        // video's length.
        return "url=" + URLEncoder.encode(stream + itag + ".wav", "UTF-8") + "&itag=" + itag
                + "&type=" + URLEncoder.encode(type, "UTF-8")
                + (quality != null ? "&quality=" + quality : "") + (label != null ? "&quality_label=" + label : "");
    }

    /** A WAV of silence, 8 kHz mono 8-bit, as long as the video. */
    public static byte[] wav(int seconds) {
        int size = seconds * 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + size).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(size);
        Arrays.fill(wav.array(), 44, 44 + size, (byte) 0x80);
        return wav.array();
    }

    /** A plain 32x18 slate-blue PNG, the placeholder for every thumbnail. */
    private synchronized byte[] thumbnail() throws IOException {
        // The same PNG is served for every id, even an unknown one, while the real thumbnails are
        // JPEG images made for each video.
        if (thumbnail == null) {
            int width = 32;
            int height = 18;
            byte[] rows = new byte[height * (1 + width * 3)];
            for (int i = 0; i < rows.length; i++) {
                int x = i % (1 + width * 3);
                rows[i] = x == 0 ? 0 : new byte[]{0x5A, 0x6E, (byte) 0x9A}[(x - 1) % 3];
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(data)) {
                deflater.write(rows);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", data.toByteArray());
            chunk(png, "IEND", new byte[0]);
            thumbnail = png.toByteArray();
        }
        return thumbnail;
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(ascii(type));
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
