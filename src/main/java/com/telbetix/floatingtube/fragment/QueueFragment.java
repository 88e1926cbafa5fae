/*
 * Shows the play queue from QueueStore's cursor, with repeat and shuffle buttons whose state lives
 * in the host VideoActivity. The cursor is opened in onCreate, handed to CursorVideoAdapter in
 * onCreateView, replaced in reload and closed in onDestroy. Scrolling to the end calls loadMore,
 * which asks the activity for more queue items; the loading flag blocks repeats until reload runs
 * or the activity reports nothing to load. Button clicks change state in the activity, then
 * updateControls or updateShuffleIcon redraws the icons from it.
 */
package com.telbetix.floatingtube.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;
import com.telbetix.floatingtube.adapter.CursorVideoAdapter;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.QueueStore;
import com.obrora.WrapContentLinearLayoutManager;

public class QueueFragment extends Fragment {

    protected SharedPreferences prefs;
    protected String region;
    protected View loadingView;
    protected RecyclerView recyclerView;

    private CursorVideoAdapter adapter;
    private ImageButton repeatButton, shuffleButton;

    private String query = "";

    AsyncTask loadTask = null;
    private Cursor cursor;
    /**
     * Cached copy of the activity's repeat state, refreshed on every updateControls.
     */
    private int repeatMode = 0;

    protected Handler handler = new Handler();
    protected String pageSize = "10";

    /**
     * When loadMoreQueue returns false, the adapter's loading state is released on a posted
     * runnable and the flag is cleared at once; when it returns true, the flag stays set until
     * reload. The null check covers a view destroyed before the runnable runs, since onDestroyView
     * nulls adapter.
     */
    public void loadMore() {
        if (loading) {
            return;
        } else {
            loading = true;
            if (!((VideoActivity) getActivity()).loadMoreQueue()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.setLoaded();
                    }
                });
                loading = false;
            }
        }
    }

    public QueueFragment() {

    }

    /**
     * Set by loadMore, cleared by reload or by a refused loadMore.
     */
    boolean loading = false;

    /**
     * Posted by the load-more listener; onDestroyView removes it because it uses adapter, which is
     * then nulled.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        region = getRegion();
        // One cursor per fragment instance, shared by every view it creates; onDestroy closes it.
        cursor = QueueStore.getInstance(getActivity()).getCursor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cursor.close();
    }

    protected String getRegion() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return prefs.getBoolean("pref_enable_region", false) ? prefs.getString("pref_youtube_region", "US").toLowerCase() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_queue, container, false);

        loadingView = v.findViewById(R.id.loading);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycleView);


        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));

        // The adapter and the click handlers cast the activity, so this fragment must be hosted by
        // a VideoActivity.
        adapter = new CursorVideoAdapter((VideoActivity) getActivity(), recyclerView, cursor);
        recyclerView.setAdapter(adapter);
        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The refresh is posted, so it runs after loadMore has returned.
                handler.post(refreshRunnable);
                loadMore();
            }
        });
        repeatButton = (ImageButton) v.findViewById(R.id.ic_repeat_option);
        repeatButton.setOnClickListener(repeatClickListener);
        shuffleButton = (ImageButton) v.findViewById(R.id.ic_random);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((VideoActivity) getActivity()).toggleRandom();
                updateShuffleIcon();
            }
        });

        return v;
    }

    /**
     * The selected icon follows VideoActivity.isRandom(). Needs the view to exist, because
     * shuffleButton is set in onCreateView.
     */
    public void updateShuffleIcon() {

        // Chooses the selected drawable while the activity reports random order, the plain one
        // otherwise.
        if (((VideoActivity) getActivity()).isRandom()) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_selected_32dp);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_black_32dp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads repeat and shuffle state from the activity each time the fragment returns to
        // the foreground.
        updateControls();
    }

    /**
     * Returns early before a view exists, since repeatButton is only set in onCreateView. Repeat
     * state -1 hides the button, 1 shows ic_repeat_one, 2 shows ic_repeat and any other value
     * ic_repeat_none. Shuffle is shown only when the cursor has more than one row.
     */
    private void updateControls() {
        if (getActivity() == null || repeatButton == null) return;
        repeatMode = ((VideoActivity) getActivity()).getRepeatState();

        if (repeatMode == -1) {
            repeatButton.setVisibility(View.INVISIBLE);
        } else {
            repeatButton.setVisibility(View.VISIBLE);
            if (repeatMode == 1) {
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
            } else if (repeatMode == 2) {
                repeatButton.setImageResource(R.drawable.ic_repeat);
            } else {
                repeatButton.setImageResource(R.drawable.ic_repeat_none);
            }
        }

        if (cursor.getCount() > 1) {
            shuffleButton.setVisibility(View.VISIBLE);
            updateShuffleIcon();
        } else {
            shuffleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refreshRunnable);
        // Also makes the posted setLoaded in loadMore skip its work after the view is gone.
        adapter = null;
    }

    private View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((VideoActivity) getActivity()).cycleRepeatMode();
            updateControls();
        }
    };

    /**
     * Needs a live view, because it uses adapter directly. It resets the loading state, queries a
     * fresh cursor and stores it in the field, so onDestroy closes the latest cursor.
     */
    public void reload() {
        adapter.setLoaded();
        loading = false;
        cursor = QueueStore.getInstance(getActivity()).getCursor();
        adapter.changeCursor(cursor);
        updateControls();
    }

}
