/*
 * Caches the views of one video row bound by the cursor adapter. Each is looked up once by id, and
 * a view missing from the layout leaves its field null.
 */
package com.telbetix.floatingtube.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

public class CursorVideoViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView title;
    public ImageView menuButton;
    /**
     * Shows either a live label or the video length.
     */
    public TextView liveText;
    public TextView channelTitle;

    public CursorVideoViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        menuButton = (ImageView) itemView.findViewById(R.id.ic_action_menu);
        liveText = (TextView) itemView.findViewById(R.id.live_txt);
        channelTitle = (TextView) itemView.findViewById(R.id.channel_title);
    }
}
