/*
 * Caches the views of one channel row so that an adapter can fill them without looking them up
 * again.
 */
package com.telbetix.floatingtube.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

public class ChannelViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView title;
    public ImageView menuButton;
    public TextView videoCount;
    public TextView videoCountSecondary;
    public TextView channelTitle;

    /**
     * Each field is looked up once by resource id in the given row view. An id missing from the
     * inflated layout leaves its field null, so the layout must provide all six.
     */
    public ChannelViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        menuButton = (ImageView) itemView.findViewById(R.id.ic_action_menu);
        videoCount = (TextView) itemView.findViewById(R.id.number_of_videos);
        videoCountSecondary = (TextView) itemView.findViewById(R.id.number_of_videos_2);
        channelTitle = (TextView) itemView.findViewById(R.id.channel_title);
    }
}
