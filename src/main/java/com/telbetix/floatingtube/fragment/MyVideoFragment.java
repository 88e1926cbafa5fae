/*
 * Shows two lists: recently watched videos, whose ids come from HistoryStore and whose details are
 * fetched in batches of up to 50, and the user's playlists. The playlist list starts with a
 * favourites row and is followed by a sign-in row or by playlists loaded with the host activity's
 * access token. onCreateView builds both lists and adapters, clears their backing lists and
 * requests the first history batch; onViewCreated then fills the playlist rows, so it needs
 * playlistAdapter from onCreateView. When hostListener receives a token it drops the sign-in row
 * and requests playlists. Two ResultCallbacks append results to the lists and refresh the
 * adapters.
 */
package com.telbetix.floatingtube.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.BaseActivity;
import com.telbetix.floatingtube.HistoryActivity;
import com.telbetix.floatingtube.adapter.FavouritesAdapter;
import com.telbetix.floatingtube.adapter.HistoryAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.HistoryStore;
import com.telbetix.floatingtube.utils.Logger;
import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

import java.util.ArrayList;
import java.util.List;

public class MyVideoFragment extends Fragment {

    protected SharedPreferences prefs;
    HistoryStore historyDb;
    RecyclerView historyList, playlistList;
    /**
     * History keys read once per view in onCreateView; loadNextBatch slices them into comma-joined
     * batches.
     */
    List<String> videoIds;

    HistoryAdapter historyAdapter;
    FavouritesAdapter playlistAdapter;
    /**
     * Holds only the history details request, so onDestroyView can cancel it; playlist requests
     * are not tracked here.
     */
    AsyncTask loadTask;

    /**
     * These lists outlive the view, so onCreateView clears them before building new adapters over
     * them.
     */
    List<YoutubeItem> historyItems = new ArrayList<>();
    List<YoutubeItem> playlistItems = new ArrayList<>();
    protected Handler handler = new Handler();

    /**
     * Posted after onLoadMore appends the null loading row; the index is that row's position, the
     * last one.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            playlistAdapter.notifyItemInserted(playlistItems.size() - 1);
        }
    };

    private BaseActivity.TokenCallback hostListener = new BaseActivity.TokenCallback() {
        @Override
        public void onToken(String accessToken) {
            // A size of exactly 2 here is the favourites row plus the sign-in row from
            // onViewCreated; for example [favourite, sign-in] becomes [favourite], and
            // loadPlaylists then appends the first page after it.
            if (playlistItems != null && playlistItems.size() == 2){
                playlistItems.remove(1);
                if (playlistAdapter != null){
                    playlistAdapter.notifyDataSetChanged();
                }
            }

            loadPlaylists(null);
        }
    };

    public MyVideoFragment() {

    }

    /**
     * Stays true in this class, so videoIds always come from getLatestKeys.
     */
    boolean latestOnly = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        historyDb = HistoryStore.getInstance(getActivity().getApplicationContext());

    }

    /**
     * Returns null unless pref_enable_region is set; otherwise the stored region lowercased, with
     * "US" giving "us" by default.
     */
    protected String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs.getBoolean("pref_enable_region", false) ? prefs.getString("pref_youtube_region", "US").toLowerCase() : null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_myvideo, container, false);

        historyList = (RecyclerView) v.findViewById(R.id.listHistory);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (latestOnly){
            videoIds = historyDb.getLatestKeys();
        } else {
            videoIds = historyDb.getKeys();
        }


        // Without this clear a rebuilt view would show the previous view's rows followed by the
        // same batch again.
        historyItems.clear();
        historyAdapter = new HistoryAdapter(getActivity(), historyList, historyItems);
        historyList.setAdapter(historyAdapter);

        playlistList = (RecyclerView) v.findViewById(R.id.listPlaylist);
        playlistList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Must run after videoIds is set and historyItems cleared, because loadNextBatch picks the
        // batch from historyItems.size(). Only this call requests history here, so each view loads
        // one batch.
        loadNextBatch();

        // The count comes from the whole store, not from videoIds; more than 2 entries reveals
        // btn_more, which opens HistoryActivity.
        int size = historyDb.size();
        if (size == 0) {
            v.findViewById(R.id.empty_history).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.empty_history).setVisibility(View.GONE);

            if (size > 2) {
                v.findViewById(R.id.btn_more).setVisibility(View.VISIBLE);
                v.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HistoryActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                v.findViewById(R.id.btn_more).setVisibility(View.INVISIBLE);
            }
        }

        // Rows are added later in onViewCreated; the listener starts sign-in only while the
        // activity is not finishing.
        playlistItems.clear();
        playlistAdapter = new FavouritesAdapter(getActivity(), playlistList, playlistItems, new FavouritesAdapter.OnActionListener() {
            @Override
            public void onAction() {
                if (!getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).startSignIn();
                }
            }
        });

        playlistList.setAdapter(playlistAdapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("ON VIEW CREATED");

        ((BaseActivity) getActivity()).setTokenCallback(hostListener);

        // The favourites row is always the first playlist row; its count is the FavouriteStore
        // count turned into a string.
        YoutubeItem favourite = new YoutubeItem();
        favourite.type = 4;
        favourite.channelVideoCount = FavouriteStore.getInstance(getActivity()).count() + "";
        favourite.title = getString(R.string.favourite);
        playlistItems.add(favourite);

        // Loads another page only when the last row carries a non-empty nextPageToken; it first
        // appends a null loading row that playlistCallback later removes.
        playlistAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (playlistItems == null || playlistItems.size() == 0) return;
                String token = playlistItems.get(playlistItems.size() - 1).nextPageToken;
                if (TextUtils.isEmpty(token)) return;
                Logger.log("Load More token " + token);
                playlistItems.add(null);
                handler.post(refreshRunnable);
                loadPlaylists(token);
            }
        });


        // Without sign-in a type 5 row follows favourites, the row hostListener later removes;
        // with sign-in the first page is requested instead.
        if (!((BaseActivity) getActivity()).isSignedIn()) {
            Logger.log("!!!!");
            YoutubeItem item = new YoutubeItem();
            item.type = 5;
            playlistItems.add(item);
        } else {
            Logger.log("AAAAAAAA");

            loadPlaylists(null);
        }

        // One full refresh covers the favourites row and the optional sign-in row added above.
        playlistAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while detached or while the activity has no token; results go to
     * playlistCallback, and a null pageToken asks for the first page.
     */
    public void loadPlaylists(String pageToken) {
        if (isAdded()){
            String accessToken = ((BaseActivity) getActivity()).getAccessToken();
            if (accessToken != null){
                 YoutubeQueries.loadPlaylists(playlistCallback, getRegion(), accessToken, pageToken);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending history request so its results are not delivered after the view is
        // gone.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Fills playlistItems.
     */
    YoutubeQueries.ResultCallback playlistCallback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> items) {
        }

        @Override
        public void onItemsFinished(List<YoutubeItem> items) {
            // A null last entry is the loading row added by onLoadMore.
            if (playlistItems != null && playlistItems.size() > 0 && playlistItems.get(playlistItems.size() - 1) == null)
                playlistItems.remove(playlistItems.size() - 1);
            // A null result still clears the loading row above but adds nothing.
            if (playlistItems != null && items != null)
                playlistItems.addAll(items);

            // Tells the adapter the load has ended so a later scroll can ask for the next page.
            if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
                playlistAdapter.finishLoadMore();
            }
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    /**
     * Fills historyItems with the details from loadNextBatch.
     */
    YoutubeQueries.ResultCallback historyCallback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> items) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> items) {
            // Appends after rows already present, so batches stay in the order of videoIds.
            if (historyItems != null && items != null)
                historyItems.addAll(items);

            if (historyAdapter != null)
                historyAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    // Requests details for the next batch of up to 50 history ids
    private boolean loadNextBatch() {
        // count is the number of full batches already loaded. For example, with 120 ids and 50
        // loaded rows, count is 1, ids 50 to 99 are joined with commas, and true is returned; with
        // 0 ids nothing is requested and false is returned.
        int count = historyItems.size() / 50;
        boolean hasMoreToLoad = false;
        if (count * 50 < videoIds.size()) {
            String nextBatch = videoIds.get(count * 50);
            for (int i = count * 50 + 1; i < videoIds.size() && i < (count + 1) * 50; i++) {
                nextBatch += "," + videoIds.get(i);
            }
            hasMoreToLoad = true;
            loadTask = YoutubeQueries.loadVideoDetails(historyCallback, nextBatch, getRegion());
        }

        return hasMoreToLoad;
    }
}
