/*
 * Caches the thumbnail, title, video count and subscriber count views of one playlist row, each
 * looked up once by id. An id absent from the layout leaves its field null.
 */
package com.telbetix.floatingtube.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awesome.floatingtube.R;

public class PlaylistViewHolder extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public TextView title;
    public TextView videoCount;
    public TextView subscriberCount;


    public PlaylistViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        videoCount = (TextView) itemView.findViewById(R.id.number_of_videos);
        subscriberCount = (TextView) itemView.findViewById(R.id.number_of_subscriber);
    }
}
