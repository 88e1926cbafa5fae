/*
 * Wraps the loading row shown at the end of a list; its progress bar is looked up once by id.
 */
package com.telbetix.floatingtube.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.awesome.floatingtube.R;

public class ProgressViewHolder extends RecyclerView.ViewHolder {
    public ProgressBar progressBar;

    public ProgressViewHolder(View itemView) {
        super(itemView);

        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
    }
}
