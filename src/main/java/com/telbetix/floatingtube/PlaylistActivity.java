/*
 * Shows the videos of one playlist in a list that loads more pages as the user scrolls. The
 * playlist id comes from the launching or a new intent. Each page request passes the last item's
 * page token and the stored region to YoutubeQueries, whose callback appends the results to the
 * list shared with the adapter. While a page loads, a null entry sits at the end of that list as a
 * loading row and is removed when results arrive. A stored "SRK" preference turns off the banner
 * and the ad resume call.
 */
package com.telbetix.floatingtube;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appodeal.ads.Appodeal;
import com.awesome.floatingtube.R;
import com.c.a.a.h;
import com.telbetix.floatingtube.adapter.CursorVideoViewHolder;
import com.telbetix.floatingtube.adapter.VideoListAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.DeviceVersion;
import com.telbetix.floatingtube.utils.IntentUtils;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.adver.AppodealBanner;
import tube.model.YoutubeQueries;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;

public class PlaylistActivity extends BaseActivity {
    private List<YoutubeItem> items;
    private VideoListAdapter adapter;
    protected RecyclerView recyclerView;
    protected View loadingView;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    protected Handler handler = new Handler();
    protected String region;
    protected SharedPreferences prefs;
    h playlistApi;
    String playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here, so a region change applies only when the activity is created again.
        region = getRegion();
        items = new ArrayList<>();
        loadingView = findViewById(R.id.loading);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter and this activity share items; every change to the list must be followed by
        // a notify call.
        adapter = new VideoListAdapter(this, recyclerView, items);
        playlistApi = new h(this, "YOUR_APP_KEY");
        playlistApi.d(4);
        if (prefs.getString("SRK", null)!=null) playlistApi.c(0);
        playlistApi.a(adapter);
        // The view gets playlistApi, which was given the video adapter just before, rather than
        // the video adapter itself.
        recyclerView.setAdapter(playlistApi);
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The last item carries the token for the next page; a null or empty token means
                // no further page, so nothing is added or requested.
                if(items.size()>0) {
                    String token = items.get(items.size() - 1).nextPageToken;
                    if (playlistId != null && !TextUtils.isEmpty(token)) {
                        Logger.log("Load More token " + token);
                        // The null entry is the loading row; onItemsFinished removes the last
                        // element, expecting it to be this entry.
                        items.add(null);
                        // Posting delays the insert notice until after the current callback,
                        // because RecyclerView rejects adapter changes made during a scroll or
                        // layout pass.
                        handler.post(addLoadingItemRunnable);
                        loadMore(playlistId, token);
                    }
                }
            }
        });
        if (prefs.getString("SRK", null)==null)
            AppodealBanner.showAppodealBanner(this, (RelativeLayout) findViewById(R.id.adParent));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Logger.log("handleIntent");
        String playlist_id = intent.getStringExtra("EXTRA_PLAYLIST_ID");
        // Intents without a playlist id leave the current list and playlist unchanged.
        if (playlist_id != null) {
            playlistId = playlist_id;
            // Clearing first means the first page lands in an empty list, so onItemsFinished has
            // no loading row to remove.
            items.clear();
            adapter.notifyDataSetChanged();
            loadingView.setVisibility(View.VISIBLE);
            Logger.log("handleIntent " + playlistId);
            loadMore(playlistId, null);
        }
    }

    private Runnable addLoadingItemRunnable = new Runnable() {
        @Override
        public void run() {
            // Position size − 1 is the null loading row just added.
            adapter.notifyItemInserted(items.size() - 1);
        }
    };

    protected YoutubeQueries.ResultCallback playlistListener = new YoutubeQueries.ResultCallback() {

        @Override
        public void onItemsReceived(List<YoutubeItem> results) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> results) {
            // Drops the last element whatever it is. After a first page it removes nothing, since
            // handleIntent emptied the list.
            if (items.size() > 0) {
                items.remove(items.size() - 1);
                if (adapter != null)
                    adapter.notifyItemRemoved(items.size());
            }
            // A null result keeps the list as it was, but the loading view is still hidden below.
            if (results != null) {
                items.addAll(results);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // Tells the adapter the load is over so scrolling can trigger the next page.
                    adapter.finishLoadMore();
                }
            }
            if (loadingView != null)
                loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    public void loadMore(String playlistId, String token) {
        Logger.log("LOAD MORE " + token);
        YoutubeQueries.loadPlaylistItems(playlistListener, playlistId, region, token);
    }

    /**
     * Returns null unless the region option is enabled; otherwise it returns the stored region
     * lowercased, for example "US" becomes "us".
     */
    protected String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        String country = null;
        if (prefs.getBoolean("pref_enable_region", false))
            country = prefs.getString("pref_youtube_region", "US").toLowerCase();
        return country;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorite, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_play_all:
                playAll();
                break;
            default:
                done = super.onOptionsItemSelected(item);
                break;
        }
        return done;
    }

    private void playAll() {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
        if (DeviceVersion.supportsTransitions()) {
            if (holder instanceof CursorVideoViewHolder) {
                ImageView thumbnail = ((CursorVideoViewHolder) holder).thumbnail;
            } else {
                holder = recyclerView.findViewHolderForAdapterPosition(1);
                if (holder instanceof CursorVideoViewHolder) {
                    ImageView thumbnail = ((CursorVideoViewHolder) holder).thumbnail;
                }
            }
        }
        Intent i = IntentUtils.createPlayerIntent(this);
        // Sends the whole playlist to the player as one YoutubeItem whose itemId is the playlist
        // id and whose type is 2.
        YoutubeItem item = new YoutubeItem();
        item.itemId = playlistId;
        item.type = 2;
        i.putExtra("KEY_SINGLE_VIDEO", item);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads resume only while no "SRK" value is stored, matching the banner check in onCreate.
        if (prefs.getString("SRK", null)==null)
            Appodeal.onResume(this, 4);
        playlistApi.h();
    }

    @Override
    public void onStop() {
        super.onStop();
        playlistApi.b();
    }

}
