package com.obrora;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.telbetix.floatingtube.utils.Logger;

/**
 * A LinearLayoutManager that survives RecyclerView's "Inconsistency detected" error, thrown when a
 * cursor-backed list changes under a layout pass; the next layout shows the new rows.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.log("Inconsistency in RecyclerView: " + e.getMessage());
        }
    }
}
