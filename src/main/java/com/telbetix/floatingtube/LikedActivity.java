/*
 * Lists favourite videos page by page. A cursor from FavouriteStore supplies video ids, and
 * loadNextPage joins up to 50 of them into one comma-separated details request to YoutubeQueries.
 * The callback drops the trailing placeholder row and appends the results. Scrolling fires the
 * adapter's load-more listener, which posts loadMoreRunnable while fewer items than cursor rows
 * are shown. The cursor position is state shared by these steps: it marks the last id already
 * requested, and refreshCursor carries it over when a removal needs a new cursor.
 */
package com.telbetix.floatingtube;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.adapter.VideoListAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.IntentUtils;
import com.telbetix.floatingtube.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

public class LikedActivity extends AppCompatActivity {
    protected RecyclerView recyclerView;
    LikedActivity.LikedAdapter adapter;
    List<YoutubeItem> items = new ArrayList<>();
    Cursor cursor;
    SharedPreferences prefs;

    protected Handler handler = new Handler();
    /**
     * Appends a null placeholder row and announces it to the adapter before the request starts;
     * onItemsFinished later removes this last entry.
     */
    private Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(" AAAAA " + getClass().toString() + " " + items.size());
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
            loadNextPage();
        }
    };
    protected View loadingView;
    YoutubeQueries.ResultCallback callback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> listItems) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> listItems) {
            // On the first load the list is empty, so the removal is skipped and the results are
            // simply appended.
            if (items != null) {
                if (items.size() > 0) {
                    items.remove(items.size() - 1);
                    if (adapter != null) {
                        // After the removal, items.size() equals the old last index, so this
                        // notifies exactly the placeholder row.
                        adapter.notifyItemRemoved(items.size());
                    }
                }
                if (listItems != null)
                    items.addAll(listItems);
            }

            if (adapter != null) {
                adapter.finishLoadMore();
                adapter.notifyDataSetChanged();
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_liked);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LikedActivity.LikedAdapter(this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        loadingView = findViewById(R.id.loading);
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Logger.log("Load More " + items.size());
                // Example: with 120 favourites and 50 shown, another page is posted; at 120 shown,
                // nothing more is requested.
                if (items.size() < cursor.getCount()) {
                    handler.post(loadMoreRunnable);
                }
            }
        });


        // moveToFirst puts the cursor on row 0, where loadNextPage's first read starts. With no
        // rows nothing is requested and the loading view keeps its layout state.
        cursor = FavouriteStore.getInstance(LikedActivity.this).getCursor();
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            loadingView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is owned by this activity; refreshCursor closes any cursor it replaces, so
        // only the current one is left open here.
        cursor.close();
    }

    private String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
        }
        String region = null;
        boolean useRegion = prefs.getBoolean("pref_enable_region", false);
        if (useRegion) {

            region = prefs.getString("pref_youtube_region", "US").toLowerCase();
        }
        return region;
    }

    // Reads up to 50 video ids from the cursor and requests their details.
    private boolean loadNextPage() {
        boolean canLoadMore = false;

        // Only the first call reads row 0 as it stands; later calls step one row past the last id
        // of the previous page. Example with 120 rows: the first call reads rows 0 to 49 and
        // leaves the cursor at 49; the next moves to 50 and reads 50 to 99.
        if (!cursor.isFirst()) {
            cursor.moveToNext();
        }
        try {
            String videoIdList = cursor.getString(0);
            // At most 49 ids follow the first, capping one request at 50, and the loop stops early
            // on the last row.
            for (int i = 0; !cursor.isLast() && i < 49; i++) {
                cursor.moveToNext();
                videoIdList += "," + cursor.getString(0);
            }

            YoutubeQueries.loadVideoDetails(callback, videoIdList, getRegion());
            canLoadMore = true;
        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onItemsFinished(new ArrayList<YoutubeItem>());
                }
            });

        }

        return canLoadMore;
    }

    /**
     * Swaps in a fresh cursor after a removal. The new cursor is placed one row before the old
     * position, for example from 49 to 48, so the next loadNextPage step lands on row 49, right
     * after the ids already requested. The old cursor is then closed.
     */
    private void refreshCursor() {
        Cursor newCursor = FavouriteStore.getInstance(LikedActivity.this).getCursor();
        if (cursor != null) {
            // Runs only when a previous cursor exists; otherwise the new cursor keeps its starting
            // position.
            newCursor.moveToPosition(cursor.getPosition() - 1);
            cursor.close();
        }
        cursor = newCursor;
    }

    private void shareUrl(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Youtube Video");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, "Share URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_play_all:
                playAll();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Launches the player with EXTRA_PLAY_FAVOURITE only when the store holds at least one
     * favourite; with none, nothing happens.
     */
    private void playAll() {
        FavouriteStore store = FavouriteStore.getInstance(this);
        if (store.count() > 0) {
            Intent intent = IntentUtils.createPlayerIntent(this);
            intent.putExtra("EXTRA_PLAY_FAVOURITE", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_favorite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reuses the shared video list adapter and overrides only the per-item popup menu.
     */
    private class LikedAdapter extends VideoListAdapter {
        public LikedAdapter(Activity activity,
                            RecyclerView recyclerView,
                            List<YoutubeItem> listItems) {
            super(activity, recyclerView, listItems);
        }

        @Override
        protected void showItemMenu(View view, final YoutubeItem item) {
            PopupMenu popupMenu = new PopupMenu(LikedActivity.this, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {

                        case R.id.remove:
                            // The store is changed first and refreshCursor runs next, so the
                            // cursor reflects the removal before the item leaves the shown list.
                            FavouriteStore.getInstance(LikedActivity.this).remove(item);
                            refreshCursor();
                            items.remove(item);
                            adapter.notifyDataSetChanged();
                            break;
                        case R.id.share:
                            // The share link is the standard watch URL built from the item's id.
                            String url = "https://www.youtube.com/watch?v=" + item.itemId;
                            shareUrl(url);
                            break;
                    }
                    return false;
                }
            });
            popupMenu.inflate(R.menu.popup_menu_likeitem);
            popupMenu.show();
        }
    }
}
