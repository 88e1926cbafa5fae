/*
 * Lists watched videos. onCreate reads the history ids once from HistoryStore. loadNextPage then
 * asks YoutubeQueries for the details of the next block of up to 50 ids. The result callback
 * appends the returned items to the list that backs HistoryAdapter and hides the loading view. The
 * block to request is worked out from how many items are already loaded. The options menu offers
 * Up navigation and clearing the history, which cancels a running request and empties both the
 * store and the shown list.
 */
package com.telbetix.floatingtube;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.adapter.HistoryAdapter;
import com.telbetix.floatingtube.utils.HistoryStore;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

public class HistoryActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    HistoryAdapter adapter;
    protected View loadingView;
    HistoryStore history;
    /**
     * Shared with HistoryAdapter: the adapter displays this same list, so changes here must be
     * followed by a notify call.
     */
    List<YoutubeItem> items = new ArrayList<>();
    List<String> videoIds;
    protected Handler handler = new Handler();
    AsyncTask task;
    SharedPreferences prefs;
    private Runnable notifyInsertedRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyItemInserted(items.size() - 1);
        }
    };
    YoutubeQueries.ResultCallback callback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> listItems) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> listItems) {
            // The current last entry is dropped before the new results are appended; on the first
            // page the list is still empty, so this step is skipped.
            if (items != null) {
                if (items.size() > 0) {
                    items.remove(items.size() - 1);
                }
                if (listItems != null)
                    items.addAll(listItems);
            }

            if (adapter != null) {
                adapter.finishLoadMore();
                // A full data-set notification redraws every row after both the removal and the
                // append.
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
        setContentView(R.layout.activity_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.listHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter(this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        loadingView = findViewById(R.id.loading);

        history = HistoryStore.getInstance(getApplicationContext());
        videoIds = history.getKeys();

        loadNextPage();
    }

    /**
     * Returns null unless the "pref_enable_region" switch is on. When it is on, the stored region
     * (default "US") is lowercased, for example to "us". Preferences are loaded on first use and
     * cached in prefs.
     */
    protected String getRegion() {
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

    // Requests the details of the next page of up to 50 history video ids.
    private boolean loadNextPage() {
        // Example: with 120 history ids and 50 items loaded, currentPage is 1, so ids 50 to 99 are
        // joined with commas; with 100 loaded, page 2 takes ids 100 to 119.
        int currentPage = items.size() / 50;
        boolean canLoadMore = false;
        // Once every id is covered, no request is made and false is returned.
        if (currentPage * 50 < videoIds.size()) {
            String videoIdList = videoIds.get(currentPage * 50);
            for (int i = currentPage * 50 + 1; i < videoIds.size() && i < (currentPage + 1) * 50; i++) {
                videoIdList += "," + videoIds.get(i);
            }
            // The task is kept so clearHistory and onDestroy can cancel it.
            task = YoutubeQueries.loadVideoDetails(callback, videoIdList, getRegion());
            canLoadMore = true;
        }
        return canLoadMore;
    }

    private void clearHistory() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // The persisted store is emptied as well as the on-screen list, so the next launch of this
        // screen finds no ids.
        history.clear();
        items.clear();
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the request's worker thread if it is running when the
        // screen goes away.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_clear_history:
                clearHistory();
                break;
            default:
                // Unhandled items are passed to the superclass, which decides whether they are
                // consumed.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
