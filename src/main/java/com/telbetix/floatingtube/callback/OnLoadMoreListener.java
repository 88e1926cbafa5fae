/*
 * Callback, set on the video list adapter, that asks for the next page of items.
 */
package com.telbetix.floatingtube.callback;

public interface OnLoadMoreListener {
    void onLoadMore();
}
