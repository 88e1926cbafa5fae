/*
 * Checks that view and send intents resolve through the manifest to HandlerActivity alone, and
 * that it finishes at once after starting VideoActivity with the right extras. open runs an intent
 * through the package manager and HandlerActivity.create, then takes the next started activity,
 * which is null when nothing was started. Video, short and playlist links become a YoutubeItem
 * under KEY_SINGLE_VIDEO, type 0 with a video id or type 2 with a playlist id. Other web, content
 * and document URIs and shared streams become a KEY_DIRECT_URL string. PathProvider answers
 * content queries with a file path.
 */
package com.telbetix.floatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.zalmevik.activity.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tube.items.YoutubeItem;

/**
 * Opening links: view and send intents reach HandlerActivity through the manifest and start the
 * player with a video, a playlist or a direct URL.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Resolves the intent as the system would, runs HandlerActivity and returns what it started. */
    private Intent open(Intent intent) {
        // Exactly one match proves no other activity in the package also claims the intent.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(HandlerActivity.class.getName(), found.get(0).activityInfo.name);
        // HandlerActivity must finish during create whether or not it starts anything.
        assertTrue(Robolectric.buildActivity(HandlerActivity.class, intent).create().get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Whatever is started must be the player; a null result skips this check and is returned.
        if (next != null) assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static Intent shareText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private void assertItem(Intent started, int type, String id) {
        YoutubeItem item = started.getParcelableExtra("KEY_SINGLE_VIDEO");
        assertEquals(type, item.type);
        assertEquals(id, item.itemId);
    }

    @Test
    public void videoAndPlaylistLinksOpenThePlayer() {
        assertItem(open(view("https://www.youtube.com/watch?v=abc&t=10")), 0, "abc");
        assertItem(open(view("https://youtu.be/xyz")), 0, "xyz");
        // A watch link that also carries a list parameter opens the playlist: type 2 with id PL1,
        // not the video.
        assertItem(open(view("https://m.youtube.com/watch?v=abc&list=PL1&index=3")), 2, "PL1");
        assertItem(open(shareText("https://youtu.be/xyz")), 0, "xyz");
        assertItem(open(shareText("https://www.youtube.com/playlist?list=PL2")), 2, "PL2");
        // Links without an id start nothing.
        assertNull(open(view("https://www.youtube.com/channel/UC1")));
        assertNull(open(shareText("https://www.youtube.com/feed/trending")));
    }

    @Test
    public void otherLinksFilesAndStreamsPlayAsDirectUrls() {
        // An http URL with a video MIME type is passed through unchanged, both as the extra and as
        // the intent data.
        Intent started = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://host/a.mp4"), "video/mp4"));
        assertEquals("http://host/a.mp4", started.getStringExtra("KEY_DIRECT_URL"));
        assertEquals("http://host/a.mp4", started.getDataString());

        // Registers PathProvider under the media.test authority, so a query for the URI ending in
        // 7 returns the path for 7.mp4. The extra carries that path while the intent data keeps
        // the content URI.
        Robolectric.buildContentProvider(PathProvider.class).create("media.test");
        Uri content = Uri.parse("content://media.test/video/7");
        started = open(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "video/mp4"));
        assertEquals("/sdcard/Movies/7.mp4", started.getStringExtra("KEY_DIRECT_URL"));
        assertEquals(content, started.getData());

        // A document on a card volume is read from where that volume is mounted.
        ResolveInfo documents = new ResolveInfo();
        // Registering a provider for the documents-provider interface with this authority lets the
        // built URI be recognised as a document URI.
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.externalstorage.documents";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        started = open(new Intent(Intent.ACTION_VIEW).setDataAndType(
                DocumentsContract.buildDocumentUri(documents.providerInfo.authority, "1A2B-3C4D:Movies/a.mp4"), "video/mp4"));
        // The part of the document id before the colon names the volume and becomes the directory
        // under the storage root; the rest is the path inside it.
        assertEquals("/storage/1A2B-3C4D/Movies/a.mp4", started.getStringExtra("KEY_DIRECT_URL"));

        started = open(shareText("http://host/b.mp4"));
        assertEquals("http://host/b.mp4", started.getStringExtra("KEY_DIRECT_URL"));

        // A shared stream's content URI is passed as its string form, unresolved; a send intent
        // with no stream starts nothing.
        started = open(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, content));
        assertEquals(content.toString(), started.getStringExtra("KEY_DIRECT_URL"));
        assertNull(open(new Intent(Intent.ACTION_SEND).setType("video/mp4")));
        // A web page that is not a video is left to the browser.
        assertTrue(app.getPackageManager().queryIntentActivities(view("https://host/page"), 0).isEmpty());
    }

    /** A media provider that answers each row's file path in its _data column. */
    public static class PathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and order and always returns one row, built from the
         * URI's last path segment.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/Movies/" + uri.getLastPathSegment() + ".mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Writes are not supported: inserts return null and deletes and updates report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
