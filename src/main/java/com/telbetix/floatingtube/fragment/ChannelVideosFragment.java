/*
 * Shows a channel's items in a list that grows page by page as the user scrolls. onCreate first
 * asks YoutubeQueries for the channel's uploads playlist id, and that callback requests the first
 * page through loadMore. Later pages come from the adapter's scroll listener, which appends a null
 * placeholder for the loading row and passes the last item's nextPageToken. The shared loading
 * flag keeps at most one request in flight; pageCallback removes the placeholder, appends the
 * page, re-arms the adapter and clears the flag. Pages are fetched with loadChannelPlaylists by
 * channel id; playlistId is stored and logged but not passed.
 */
package com.telbetix.floatingtube.fragment;

import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.adapter.VideoListAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

public class ChannelVideosFragment extends Fragment{

    /**
     * The id is stored under channelId, the key that onCreate reads back.
     */
    public static ChannelVideosFragment newInstance(String channelId) {

        Bundle args = new Bundle();
        args.putString("channelId", channelId);
        ChannelVideosFragment fragment = new ChannelVideosFragment();
        fragment.setArguments(args);
        return fragment;
    }
    protected String playlistId;
    protected String channelId;
    protected RecyclerView recyclerView;
    protected TextView emptyText;
    protected String region;
    protected SharedPreferences prefs;
    protected View loadingView;
    protected Handler handler = new Handler();
    /**
     * Set before the playlist-id lookup and before each page query, and cleared in their
     * callbacks.
     */
    boolean loading = false;
    private VideoListAdapter videoAdapter;
    com.c.a.a.h loadMoreAdapter;
    /**
     * Shared with the adapter by reference; a trailing null marks the loading row.
     */
    private List<YoutubeItem> videos;

    /**
     * Posted instead of run directly because onLoadMore runs inside a scroll callback, where
     * RecyclerView does not accept structural changes; it notifies the last index, where the
     * placeholder was just added.
     */
    private Runnable notifyInsertRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.log(" AAAAA " + this.getClass().toString() + videos.size());
            videoAdapter.notifyItemInserted(videos.size() - 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        region = getRegion();
        videos = new ArrayList<>();
        if (getArguments() != null) {
            channelId = getArguments().getString("channelId");
            Logger.log("CHANNELID " + getArguments().getString("channelId"));
            // Starts the lookup before any view exists; the first page is requested from its
            // callback.
            loadChannelPlaylist();
        } else {
            Logger.log("NULL CMNR");
        }
    }


    private void loadChannelPlaylist() {

        if (!loading) {
            loading = true;
            YoutubeQueries.loadUploadsPlaylist(new YoutubeQueries.ResultCallback() {
                @Override
                public void onItemsReceived(List<YoutubeItem> items) {

                }

                @Override
                public void onItemsFinished(List<YoutubeItem> items) {

                }

                @Override
                public void onPlaylistIdLoaded(String playListId) {
                    Logger.log("onCallback "+playListId);
                    playlistId = playListId;
                    loading = false;
                    // With a null id, no page is requested from this callback.
                    if (playlistId!=null) {
                        loadMore(null);
                    } else {
                        Logger.log("WTF");
                    }

                }
            }, channelId, getRegion());
        }
    }

    protected String getRegion() {
        // Prefs are created here if unset, so the method also works when called before onCreate
        // assigns them.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        // Returns the stored region in lower case, so the default US becomes us, only when region
        // filtering is enabled; otherwise returns null.
        return prefs.getBoolean("pref_enable_region", false) ? prefs.getString("pref_youtube_region", "US").toLowerCase() : null;
    }

    public void loadMore(String token) {
        // Does nothing while the id lookup or another page is pending; the lookup callback calls
        // this again when it finishes.
        if (!loading ) {
            loading = true;
            Logger.log("playlistId " + playlistId);
            YoutubeQueries.loadChannelPlaylists(pageCallback, channelId, getRegion(), token);
        }
    }

    protected YoutubeQueries.ResultCallback pageCallback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> items) {

        }

        @Override
        public void onItemsFinished(List<YoutubeItem> items) {
            // On a later page the last entry is the null added in onLoadMore, and after removal
            // its old index equals the new size: 21 entries shrink to 20, and position 20 is
            // reported removed.
            if (videos.size() > 0) { // remove the progress bar
                videos.remove(videos.size() - 1);
                if (videoAdapter != null) {
                    videoAdapter.notifyItemRemoved(videos.size());
                }
            }
            // finishLoadMore is called only here, so a null page leaves the adapter's scroll
            // trigger unarmed.
            if (items != null) {
                // add items
                videos.addAll(items);
                if (videoAdapter!= null ) {
                    videoAdapter.notifyDataSetChanged();
                    videoAdapter.finishLoadMore();
                }

            }
            loading = false;
            if (loadingView!=null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaylistIdLoaded(String playListId) {

        }


    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music, container, false);
        loadingView = v.findViewById(R.id.loading);
        recyclerView= (RecyclerView) v.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this same list and adds its scroll listener to this RecyclerView, so
        // the layout manager has to be set first.
        videoAdapter = new VideoListAdapter(getActivity(), recyclerView, videos);
        loadMoreAdapter = new com.c.a.a.h(getActivity(), "YOUR_AD_APP_KEY");
        loadMoreAdapter.d(4);
        if (prefs.getString("SRK", null) != null) {
            loadMoreAdapter.c(0);
        }
        loadMoreAdapter.a(videoAdapter);
        recyclerView.setAdapter(loadMoreAdapter);
        videoAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Logger.log("Load More " + videos.size());
                // add progress item
                if (videos.size() > 0) {
                    // The token is read from the last real item; an empty token means no
                    // placeholder is added and no request is made, so the adapter's trigger stays
                    // unarmed.
                    String nextPageToken = videos.get(videos.size() - 1).nextPageToken;
                    if (! TextUtils.isEmpty(nextPageToken)){
                        Logger.log("Load More token " + nextPageToken);
                        videos.add(null);
                        handler.post(notifyInsertRunnable);
                        loadMore(nextPageToken);
                    }
                }

            }
        });
        emptyText = (TextView) v.findViewById (R.id.empty_text);
        emptyText.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests only when the list is empty, so a recreated view keeps earlier pages; while the
        // id lookup is pending, loading is true and this call does nothing.
        if (videos.size()==0) {
            loadMore(null);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Drops a pending insert notification so that it cannot run against the adapter after it
        // is cleared.
        handler.removeCallbacks(notifyInsertRunnable);
        // Cleared before the next call, so null is what reaches loadMoreAdapter.a.
        videoAdapter = null;
        loadMoreAdapter.a(videoAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();
        loadMoreAdapter.b();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadMoreAdapter.h();
    }
}
