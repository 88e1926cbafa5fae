/*
 * Turns an incoming VIEW or SEND intent into a launch of the player screen, then finishes itself
 * without showing any UI. Text containing "youtube.com" becomes a YoutubeItem under
 * "KEY_SINGLE_VIDEO". "youtu.be" short links are first rewritten into that watch form. A non-empty
 * "list=" value gives a type 2 item; otherwise the "v=" value from extractVideoId gives a type 0
 * item. Other VIEW URIs, other shared text and shared video streams go to the player as intent
 * data plus a "KEY_DIRECT_URL" string.
 */
package com.telbetix.floatingtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.telbetix.floatingtube.utils.FilePathUtils;
import com.telbetix.floatingtube.utils.IntentUtils;
import com.telbetix.floatingtube.utils.Logger;

import tube.items.YoutubeItem;

public class HandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no intent there is nothing to dispatch, so the activity closes at once.
        if (intent == null) {
            Logger.log("NULL CMNR");
            finish();
            return;
        }

        String action = intent.getAction();
        String type = intent.getType();
        Logger.log("ACTION " + action);
        // Only VIEW and SEND are routed; any other action falls through to finish() with nothing
        // started.
        if (action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            if (uri == null) {
                finish();
                return;
            }
            String uriString = uri.toString();
            if (uriString.contains("youtu.be")) {
                uriString = "https://www.youtube.com/watch?v=" + uri.getLastPathSegment();
                uri = Uri.parse(uriString);
            }

            if (uriString.contains("youtube.com")) {
                if (uriString.contains("list=")) {
                    // Adding 5 skips the characters of "list=". Example:
                    // "watch?v=x&list=PL9&index=2" yields "PL9&index=2", which is then cut at the
                    // first "&" to "PL9".
                    String playlistId = uriString.substring(uriString.indexOf("list=") + 5);
                    if (playlistId.contains("&")) {
                        playlistId = playlistId.substring(0, playlistId.indexOf("&"));
                    }
                    // An empty id, as in a URL ending with "list=", falls through to the
                    // single-video lookup below.
                    if (!TextUtils.isEmpty(playlistId)) {
                        Intent startIntent = IntentUtils.createPlayerIntent(this);
                        YoutubeItem item = new YoutubeItem();
                        item.type = 2; // playlist
                        item.itemId = playlistId;
                        startIntent.putExtra("KEY_SINGLE_VIDEO", item);
                        startActivity(startIntent);
                        // Returning right after finish keeps the single-video launch below from
                        // also starting.
                        finish();
                        return;
                    }
                }
                String videoId = extractVideoId(uriString);
                // When no video id is found, no player is started and the activity just finishes.
                if (!TextUtils.isEmpty(videoId)) {
                    Intent startIntent = IntentUtils.createPlayerIntent(this);
                    YoutubeItem item = new YoutubeItem();
                    item.type = 0; // single video
                    item.itemId = videoId;
                    startIntent.putExtra("KEY_SINGLE_VIDEO", item);
                    startActivity(startIntent);
                }

            } else {
                String directUrl = uri.toString();
                // A content: URI is turned into a file path through FilePathUtils for the
                // direct-URL extra; the unchanged uri is still set as the intent data.
                if (directUrl.contains("content:")) {
                    directUrl = FilePathUtils.getPath(uri, this);
                }
                Intent startIntent = IntentUtils.createPlayerIntent(this);
                startIntent.setData(uri);
                startIntent.putExtra("KEY_DIRECT_URL", directUrl);
                startActivity(startIntent);
            }
        } else if (action.equals(Intent.ACTION_SEND) && type != null) {
            // Shared plain text goes through the same rules as a VIEW link, with the whole text
            // treated as the URL.
            if ("text/plain".equals(type) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                Logger.log("SHARE TEXT " + sharedText);
                if (sharedText.contains("youtu.be")) {
                    // The shared text is parsed as a Uri only to take its last path segment for
                    // the rewritten watch URL.
                    sharedText = "https://www.youtube.com/watch?v=" + Uri.parse(sharedText).getLastPathSegment();
                }
                if (sharedText.contains("youtube.com")) {
                    if (sharedText.contains("list=")) {
                        String playlistId = sharedText.substring(sharedText.indexOf("list=") + 5);
                        if (playlistId.contains("&")) {
                            playlistId = playlistId.substring(0, playlistId.indexOf("&"));
                        }
                        if (!TextUtils.isEmpty(playlistId)) {
                            Intent startIntent = IntentUtils.createPlayerIntent(this);
                            YoutubeItem item = new YoutubeItem();
                            item.type = 2; // playlist
                            item.itemId = playlistId;
                            startIntent.putExtra("KEY_SINGLE_VIDEO", item);
                            startActivity(startIntent);
                            finish();
                            return;
                        }
                    }

                    String videoId = extractVideoId(sharedText);
                    if (!TextUtils.isEmpty(videoId)) {
                        Intent startIntent = IntentUtils.createPlayerIntent(this);
                        YoutubeItem item = new YoutubeItem();
                        item.type = 0; // single video
                        item.itemId = videoId;
                        startIntent.putExtra("KEY_SINGLE_VIDEO", item);
                        startActivity(startIntent);
                    }
                } else {
                    // Text without "youtube.com" is handed to the player both as parsed data and
                    // as the raw direct-URL string.
                    Intent startIntent = IntentUtils.createPlayerIntent(this);
                    startIntent.setData(Uri.parse(sharedText));
                    startIntent.putExtra("KEY_DIRECT_URL", sharedText);
                    startActivity(startIntent);
                }
            } else if (type.startsWith("video")) {
                // A shared video arrives as a Uri in EXTRA_STREAM; without that extra nothing is
                // launched.
                Uri videoUri = intent.hasExtra(Intent.EXTRA_STREAM) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;

                if (videoUri != null) {
                    Intent startIntent = IntentUtils.createPlayerIntent(this);
                    startIntent.setData(videoUri);
                    startIntent.putExtra("KEY_DIRECT_URL", videoUri.toString());
                    startActivity(startIntent);
                }
            }
        }

        // Every branch that did not already return ends here, so this handler activity never stays
        // on screen.
        finish();
    }


    private String extractVideoId(String uriString) {
        String videoId = null;
        if (uriString.contains("youtube.com") && uriString.contains("v=")) {
            videoId = uriString.substring(uriString.indexOf("v=") + 2, uriString.length());
            if (videoId.contains("&")) {
                videoId = videoId.substring(0, videoId.indexOf("&"));
            }
        }
        return videoId;
    }
}
