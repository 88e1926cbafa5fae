/*
 * Loads pages of videos for categoryId and region through YoutubeQueries into items, shown by a
 * VideoListAdapter placed inside wrapperAdapter. onCreate creates items and the wrapper once per
 * fragment instance; each view creation builds a new itemAdapter over the same items and requests
 * the first page only while items is empty. loadVideos keeps loading set until fetchCallback runs,
 * so at most one request is pending. Scrolling to the end asks for the next page by the last
 * item's nextPageToken. The wrapper's methods are called from onStart, onStop, onDestroyView and
 * onDestroy.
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
import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged list of category videos. Subclasses change only categoryId. A null entry at the end of
 * items stands for the loading row while a further page is requested.
 */
public class VideoListFragment extends Fragment {

    protected SharedPreferences prefs;
    /**
     * Read once in onCreate, so a region preference changed later is not used until a new instance
     * is created.
     */
    protected String region;
    protected View loadingView;
    protected RecyclerView recyclerView;
    protected TextView emptyText;

    private List<YoutubeItem> items;
    private VideoListAdapter itemAdapter;
    com.c.a.a.h wrapperAdapter;
    /**
     * Subclasses assign their own value in the constructor, which runs before onCreate and before
     * any request.
     */
    protected String categoryId = "10";
    boolean loading = false;

    protected Handler handler = new Handler();

    /**
     * Posted after onLoadMore appends the null row, so the index items.size() - 1 is that row.
     */
    private Runnable insertRunnable = new Runnable() {
        @Override
        public void run() {
            itemAdapter.notifyItemInserted(items.size() - 1);
        }
    };

    public VideoListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        region = getRegion();

        items = new ArrayList<>();
        wrapperAdapter = new com.c.a.a.h(getActivity(), "YOUR_AD_UNIT_ID");

        wrapperAdapter.d(2);

        if (prefs.getString("SRK", null) != null) {
            wrapperAdapter.c(0);
        }

        Logger.log("ONCREATE " + getClass().getCanonicalName());
    }

    protected String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs.getBoolean("pref_enable_region", false) ? prefs.getString("pref_youtube_region", "US").toLowerCase() : null;
    }

    protected YoutubeQueries.ResultCallback fetchCallback = new YoutubeQueries.ResultCallback() {
        @Override
        public void onItemsReceived(List<YoutubeItem> items) {
        }

        @Override
        public void onItemsFinished(List<YoutubeItem> items) {
            // Drop the trailing loading placeholder row
            if (VideoListFragment.this.items.size() > 0) {
                // Every request after the first comes from onLoadMore, which appended the null
                // row, so here the last entry is that row; the first request starts from an empty
                // list and skips this.
                VideoListFragment.this.items.remove(VideoListFragment.this.items.size() - 1);

                if (itemAdapter != null) {
                    // Uses the size after removal, which is the old last index; with 21 entries
                    // and the null row at index 20, the notice is for position 20.
                    itemAdapter.notifyItemRemoved(VideoListFragment.this.items.size());
                }
            }

            // A null result leaves the list without the loading row and does not call
            // finishLoadMore.
            if (items != null) {
                VideoListFragment.this.items.addAll(items);

                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                    itemAdapter.finishLoadMore();
                }
            }

            // Cleared whatever the result, so the next onLoadMore can start a request.
            loading = false;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlaylistIdLoaded(String playlistId) {

        }
    };

    /**
     * A null pageToken asks for the first page; calls made while a request is pending are dropped.
     */
    public void loadVideos(String pageToken) {
        if (loading)
            return;
        loading = true;
        YoutubeQueries.loadCategoryVideos(fetchCallback, categoryId, region, pageToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_music, container, false);
        loadingView = v.findViewById(R.id.loading);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycleView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A new adapter per view over the same items list lets a rebuilt view show rows already
        // loaded without fetching them again.
        itemAdapter = new VideoListAdapter(getActivity(), recyclerView, items);
        wrapperAdapter.a(itemAdapter);

        recyclerView.setAdapter(wrapperAdapter);


        itemAdapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Stops when the list is empty or the last item has no nextPageToken, which ends
                // paging.
                if (items == null || items.size() == 0) return;
                String token = items.get(items.size() - 1).nextPageToken;
                if (TextUtils.isEmpty(token)) return;
                Logger.log("Load More token " + token);
                items.add(null);
                handler.post(insertRunnable);
                loadVideos(token);
            }
        });

        emptyText = (TextView) v.findViewById(R.id.empty_text);
        emptyText.setText(getString(R.string.guide_settings));


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("onViewCreated " + getClass().getCanonicalName());

        // Clears and hides the text set in onCreateView on every view creation.
        emptyText.setText("");
        emptyText.setVisibility(View.GONE);

        // Only a view over an empty list starts a load, and the spinner is shown until
        // fetchCallback hides it.
        if (items.size() == 0) {
            Logger.log("LOAD MORE " + getClass().getCanonicalName());
            loadVideos(null);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.log("onDestroyView " + getClass().getCanonicalName());

        // Detached from the wrapper when the view goes away. The callbacks check itemAdapter for
        // null, because a request can finish after this point; the pending insert notice does
        // not, so it is dropped. The old list lets go of the wrapper, which outlives it.
        handler.removeCallbacks(insertRunnable);
        recyclerView.setAdapter(null);
        itemAdapter = null;
        wrapperAdapter.a(itemAdapter);
    }

    @Override
    public void onStop() {
        // Paired with onStart; the wrapper gets b() here and h() there on every stop and start.
        super.onStop();
        wrapperAdapter.b();
    }

    @Override
    public void onStart() {
        super.onStart();
        wrapperAdapter.h();
    }

    @Override
    public void onDestroy() {
        // After j() the field is nulled, and the null check keeps j() from being called on a
        // wrapper already released.
        super.onDestroy();

        if (wrapperAdapter != null)
            wrapperAdapter.j();
        wrapperAdapter = null;
    }
}
