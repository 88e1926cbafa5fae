/*
 * Shows watch history, putting each non-null item in a history row and leaving null entries to the
 * base adapter. Tapping a row starts the player with that single item, and the menu button calls
 * showItemMenu with the item.
 */
package com.telbetix.floatingtube.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.utils.IntentUtils;

import java.util.List;

import tube.items.YoutubeItem;

/**
 * Adapter for history items
 */

public class HistoryAdapter extends VideoListAdapter {
    /**
     * View type reported for every non-null item; onCreateViewHolder inflates a history row for it
     * and leaves the loading row to the base class.
     */
    private final int itemViewType = 0x4;

    public HistoryAdapter(Activity activity, RecyclerView recyclerView, List<YoutubeItem> items) {
        super(activity, recyclerView, items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != itemViewType) return super.onCreateViewHolder(parent, viewType);
        View view = LayoutInflater.from(activity).inflate(R.layout.history_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // The item is captured at bind time, so later clicks act on the item bound now and not
            // on whatever the position holds when clicked.
            final YoutubeItem item = items.get(position);
            videoHolder.title.setText(item.title);
            videoHolder.channelTitle.setText(item.channelTitle);

            videoHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, item);
                }
            });

            // A live item shows the LIVE label rather than a length.
            if (item.live) {
                videoHolder.liveText.setText("LIVE");
            } else {
                videoHolder.liveText.setText(item.length);
            }
            com.bumptech.glide.Glide.with(activity)
                    .load(item.thumbnailUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_video))
                    .into(videoHolder.thumbnail);

            // The player intent carries the whole item under KEY_SINGLE_VIDEO.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = IntentUtils.createPlayerIntent(activity);
                    intent.putExtra("KEY_SINGLE_VIDEO", item);
                    activity.startActivity(intent);
                }
            });

        }

        // Runs for every holder, including history rows already filled above, so the base class's
        // binding also runs for them.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries take the base class's type, so they never reach the history layout.
        return items.get(position) == null ? super.getItemViewType(position) : itemViewType;
    }
}
