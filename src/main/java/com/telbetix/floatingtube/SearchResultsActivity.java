package com.telbetix.floatingtube;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.adapter.VideoListAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

/**
 * Lists the videos, channels and playlists found for the query in the intent's
 * SearchManager.QUERY extra, and loads further pages through the last item's next-page token.
 */
public class SearchResultsActivity extends BaseActivity {
    private List<YoutubeItem> items;
    private VideoListAdapter adapter;
    protected RecyclerView recyclerView;
    protected View loadingView;
    protected TextView emptyText;
    protected Handler handler = new Handler();
    protected String region;
    protected SharedPreferences prefs;
    String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        region = getRegion();
        items = new ArrayList<>();
        loadingView = findViewById(R.id.loading);
        emptyText = (TextView) findViewById(R.id.empty_text);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoListAdapter(this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The last page carries no token, so it triggers no further request.
                if (items.size() > 0 && query != null) {
                    String token = items.get(items.size() - 1).nextPageToken;
                    if (!TextUtils.isEmpty(token)) {
                        Logger.log("Load More token " + token);
                        // The null placeholder is the loading row; onItemsFinished removes it.
                        items.add(null);
                        handler.post(addLoadingItemRunnable);
                        YoutubeQueries.searchVideos(searchListener, query, region, token);
                    }
                }
            }
        });
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String text = intent.getStringExtra(SearchManager.QUERY);
        // An intent without a query leaves the current list untouched.
        if (!TextUtils.isEmpty(text)) {
            query = text;
            setTitle(query);
            items.clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            YoutubeQueries.searchVideos(searchListener, query, region, null);
        }
    }

    private Runnable addLoadingItemRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyItemInserted(items.size() - 1);
        }
    };

    protected YoutubeQueries.ResultCallback searchListener = new YoutubeQueries.ResultCallback() {

        @Override
        public void onItemsReceived(List<YoutubeItem> results) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> results) {
            // On the first page the list was cleared, so nothing is removed here.
            if (items.size() > 0) {
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
            }
            if (results != null) {
                items.addAll(results);
                adapter.notifyDataSetChanged();
                adapter.finishLoadMore();
            }
            loadingView.setVisibility(View.GONE);
            emptyText.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    protected String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs.getBoolean("pref_enable_region", false) ? prefs.getString("pref_youtube_region", "US").toLowerCase() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
