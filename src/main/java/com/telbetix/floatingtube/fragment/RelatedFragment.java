/*
 * Shows videos related to one video id in a recycler list and adds further pages as the user
 * reaches the end. The id comes from the arguments, from saved state or from changeVideo.
 * loadRelated starts a YoutubeQueries request unless one is already marked as loading, and the
 * shared listener handles the result: it clears the flag, drops the trailing placeholder row and
 * appends the new items. Paging reads nextPageToken from the last item and adds a null row before
 * it asks for that page. Two switches store the auto-play and smart choices in the default
 * preferences and ask the host activity to restart playback.
 */
package com.telbetix.floatingtube.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;
import com.telbetix.floatingtube.adapter.VideoListAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.Logger;
import com.obrora.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import tube.items.YoutubeItem;
import tube.model.YoutubeQueries;

public class RelatedFragment extends Fragment
{
    /**
     * Shown while the first page loads and hidden by onItemsFinished when any request ends.
     */
    protected View loadingView;
    protected RecyclerView recyclerView;
    protected SharedPreferences preferences;

    SwitchCompat smartSwitch;
    SwitchCompat autoPlaySwitch;
    protected TextView emptyText;

    /**
     * Created in onCreate and shared with the adapter, so it outlives view recreation. While a
     * next page loads, it ends with a null placeholder row.
     */
    private List<YoutubeItem> items;
    private VideoListAdapter adapter;
    /**
     * An empty string means no video, and onViewCreated then skips the first load.
     */
    private String videoId = "";
    /**
     * Handle of the latest request, which changeVideo cancels before it starts a new one.
     */
    AsyncTask loadTask = null;

    /**
     * Bound to the looper of the thread that constructs the fragment. It defers the insert notice
     * to a later pass instead of running it inside the adapter's load-more callback.
     */
    protected Handler handler = new Handler();

    protected String pageSize = "10";
    /**
     * A lowercase region code, or null when region filtering is off. It is read once in onCreate.
     */
    protected String region;
    /**
     * Set by loadRelated and cleared by onItemsFinished or changeVideo. While it is set, further
     * loadRelated calls are dropped.
     */
    boolean loading = false;

    /**
     * A null id leaves out the "VIDEO" argument, so onCreate keeps the empty id and no first load
     * runs.
     */
    public static RelatedFragment newInstance(String videoId)
    {
        RelatedFragment fragment = new RelatedFragment();

        Bundle args = new Bundle();
        if (videoId != null)
        {
            args.putString("VIDEO", videoId);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null token asks for the first page. A call made while a request is pending is dropped
     * rather than queued.
     */
    public void loadRelated(String nextPageToken)
    {
        if (!loading)
        {
            loading = true;
            loadTask = YoutubeQueries.loadRelatedVideos(listener, videoId, region, nextPageToken
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        region = getRegion();

        items = new ArrayList<>();

        if (getArguments().containsKey("VIDEO"))
        {
            videoId = getArguments().getString("VIDEO");
        }
    }

    /**
     * Builds preferences lazily, because this may run before onCreate has set them. For example,
     * an enabled region "GB" yields "gb", and a disabled region yields null.
     */
    protected String getRegion()
    {
        if (preferences == null)
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        boolean useRegion = preferences.getBoolean("pref_enable_region", false);
        if (useRegion)
        {
            return preferences.getString("pref_youtube_region", "US").toLowerCase();
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View main = inflater.inflate(R.layout.fragment_related, container, false);

        loadingView = main.findViewById(R.id.loading);

        recyclerView = (RecyclerView) main.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));

        // The adapter holds the same list object, so changes made here show up once the adapter is
        // notified.
        adapter = new VideoListAdapter(getActivity(), recyclerView, items);
        recyclerView.setAdapter(adapter);

        adapter.setLoadMoreListener(new OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                Logger.log("Load More " +items.size());
                // Pages only when the last row carries a non-empty token. A last page without a
                // token therefore ends the scrolling load.
                if (items.size() > 0)
                {
                    YoutubeItem lastItem = items.get(items.size() - 1);
                    String nextToken = lastItem.nextPageToken;
                    if (!TextUtils.isEmpty(nextToken))
                    {
                        Logger.log("Load More token " + nextToken);
                        // A null row at the end that onItemsFinished removes when the page
                        // arrives.
                        items.add(null);
                        handler.post(notifyInsertedTask);
                        loadRelated(nextToken);
                    }
                }
            }
        });

        smartSwitch = (SwitchCompat) main.findViewById(R.id.option_smart);
        smartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                preferences.edit().putBoolean("SMART_SELECTED", checked).apply();
            }
        });


        autoPlaySwitch = (SwitchCompat) main.findViewById(R.id.option_auto_play);
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                preferences.edit().putBoolean("AUTO_PLAY_RELATED", checked).apply();
                // The smart option is shown only while auto-play is on.
                if(checked) {
                    smartSwitch.setVisibility(View.VISIBLE);
                } else {
                    smartSwitch.setVisibility(View.GONE);
                }
                // The host activity must be a VideoActivity, or this cast fails.
                notifyPlayerSettingChanged();
            }
        });

        emptyText = (TextView) main.findViewById(R.id.empty_text);

        return main;
    }

    private void notifyPlayerSettingChanged() {
        ((VideoActivity)getActivity()).startPlayback();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        emptyText.setText("");
        emptyText.setVisibility(View.GONE);

        // After recreation, the saved id replaces the one from the arguments.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("VIDEO"))
            {
                videoId = savedInstanceState.getString("VIDEO");
            }
        }

        // Items kept from before a view recreation stop a reload, so only an empty list with a set
        // id triggers the first page.
        if (items.size() == 0 && !videoId.equals(""))
        {
            loadRelated(null);
            loadingView.setVisibility(View.VISIBLE);
        }

        // Both options default to true. The listeners are already attached, so setChecked fires
        // them whenever the state changes; that writes the value back and calls startPlayback.
        autoPlaySwitch.setChecked(preferences.getBoolean("AUTO_PLAY_RELATED", true));

        if(preferences.getBoolean("AUTO_PLAY_RELATED", true)) {
            smartSwitch.setVisibility(View.VISIBLE);
        }else{
            smartSwitch.setVisibility(View.GONE);
        }
        smartSwitch.setChecked(preferences.getBoolean("SMART_SELECTED", true));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A request can finish after the view is gone, which is why the callback null-checks the
        // adapter. The pending insert notice would not, so it is dropped first.
        handler.removeCallbacks(notifyInsertedTask);
        adapter = null;
    }

    /**
     * Needs the view to exist, because adapter and loadingView are used directly. Clearing loading
     * first keeps the old request's flag from blocking the new one, and any failure to cancel is
     * ignored.
     */
    public void changeVideo(String videoId)
    {
        this.videoId = videoId;

        loading = false;
        if (loadTask != null)
        {
            try
            {
                loadTask.cancel(true);
            }catch (Exception e) {}
            loadTask = null;
        }

        items.clear();
        adapter.notifyDataSetChanged();

        loadRelated(null);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString("VIDEO", videoId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports the last position as inserted, which matches the null row added just before the
     * post.
     */
    private Runnable notifyInsertedTask = new Runnable()
    {
        @Override
        public void run()
        {
            adapter.notifyItemInserted(items.size() - 1);
        }
    };

    /**
     * Only onItemsFinished acts; the other two callbacks do nothing.
     */
    protected YoutubeQueries.ResultCallback listener = new YoutubeQueries.ResultCallback()
    {
        @Override
        public void onItemsReceived(List<YoutubeItem> list)
        {

        }

        @Override
        public void onPlaylistIdLoaded(String playlistId)
        {
        }

        @Override
        public void onItemsFinished(List<YoutubeItem> list)
        {
            // Drops whatever row is last, which after a load-more is the placeholder. For example,
            // 10 items plus the placeholder remove index 10 and notify position 10. On a first
            // load the list is empty, so nothing is removed.
            if (items.size() > 0)
            {
                items.remove(items.size() - 1);
                if (adapter != null) adapter.notifyItemRemoved(items.size());
            }

            if (list != null)
            {
                items.addAll(list);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                    adapter.finishLoadMore();
                }
            }

            // Cleared even when list is null, so a later call can try again.
            loading = false;
            if (loadingView != null)
            {
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Unlike onViewCreated, this neither checks videoId nor shows the loading view.
     */
    public void loadIfEmpty()
    {
        if (items.size() == 0)
        {
            loadRelated(null);
        }
    }
}
