/*
 * Shows a database cursor of serialized video items in a RecyclerView, with one extra progress row
 * at the end while more rows load. A scroll listener sets isLoading and calls the load-more
 * listener near the end of the list. The owner later calls setLoaded to drop the progress row, and
 * hands in new data through changeCursor or swapCursor. A DataSetObserver on the current cursor
 * keeps cursorValid up to date and refreshes the whole list on any change. Each row decodes its
 * item from the cursor, and taps either start queue playback in the activity or open a share,
 * favourite or remove menu.
 */
package com.telbetix.floatingtube.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.awesome.floatingtube.R;
import com.zalmevik.activity.VideoActivity;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.Logger;
import com.telbetix.floatingtube.utils.parcel.ItemSerializer;

import tube.items.YoutubeItem;

/**
 * Adapter to display cursor video list
 */

public class CursorVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for a row backed by a cursor row; loadingType marks the extra progress row.
     */
    private final int itemType = 0x0;
    private final int loadingType = 0x1;
    private VideoActivity activity;
    private Cursor cursor;
    private boolean cursorValid;
    private DataSetObserver cursorObserver;
    private int lastVisiblePosition, totalItemCount;
    private RecyclerView recyclerView;
    private boolean isLoading;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Rows of slack: loading starts once the last visible position plus this value reaches the
     * item count.
     */
    private int loadMoreThreshold = 5;
    private YoutubeItem lastItem;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the cast below requires
     * one; the cursor may be null.
     */
    public CursorVideoAdapter(final VideoActivity activity, RecyclerView recyclerView, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
        this.cursorValid = true;
        this.recyclerView = recyclerView;
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and position 15 the last visible, 20 <= 15 + 5 starts a
                // load. isLoading then blocks repeat calls until setLoaded runs.
                if (!isLoading && totalItemCount <= (lastVisiblePosition + loadMoreThreshold)){
                    // Close to the end of the list
                    Logger.log("Should Load");
                    // isLoading is set only when a listener and a cursor exist, so without them
                    // this check runs again on every scroll event.
                    if (loadMoreListener != null && CursorVideoAdapter.this.cursor != null) {
                        loadMoreListener.onLoadMore();
                        isLoading = true;
                    }
                }
            }
        });

        cursorObserver = new CursorChangeObserver();
        if (cursor != null){
            cursor.registerDataSetObserver(cursorObserver);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two known ones leaves holder null.
        RecyclerView.ViewHolder holder = null;
        View view;

        // List video type
        if (viewType == itemType){
            view = LayoutInflater.from(activity).inflate(R.layout.youtube_item, parent, false);
            holder = new CursorVideoViewHolder(view);
        } else if (viewType == loadingType){
            view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            holder = new ProgressViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // Column 1 of the current row holds the item bytes, decoded with the item's Parcelable
        // creator. The move comes first because one cursor serves every row.
        if (holder instanceof CursorVideoViewHolder) {
            this.cursor.moveToPosition(position);
            final YoutubeItem item = ItemSerializer.deserialize(cursor.getBlob(1), YoutubeItem.CREATOR);
            Logger.log("ITEM " + item.itemId);
            CursorVideoViewHolder holderVideo = (CursorVideoViewHolder) holder;
            holderVideo.title.setText(item.title);
            holderVideo.channelTitle.setText(item.channelTitle);

            holderVideo.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the adapter position at click time rather than the bound one, so the
                    // menu acts on the row's current place after inserts or removals.
                    showPopupMenu(v, item, holder.getAdapterPosition());
                }
            });
            // Live items show a fixed label in place of their length.
            if (item.live){
                holderVideo.liveText.setText("LIVE");
            } else {
                holderVideo.liveText.setText(item.length);
            }
            com.bumptech.glide.Glide.with(activity)
                    .load(item.thumbnailUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_video))
                    .into(holderVideo.thumbnail);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is passed straight to the activity as the queue index.
                    activity.playQueueAt(holder.getAdapterPosition());
                }
            });

        } else if (holder instanceof ProgressViewHolder){
            ProgressViewHolder loadingHolder = (ProgressViewHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }


    protected void showPopupMenu(final View view, final YoutubeItem item, final int position) {
        PopupMenu menu = new PopupMenu(activity, view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.share:
                        shareText("https://www.youtube.com/watch?v=" + item.itemId);
                        break;
                    case R.id.add_to_favourite:
                        FavouriteStore.getInstance(activity).add(item);
                        break;
                    case R.id.remove_from_current_queue:
                        broadcastRemoveFromQueue(item, position);
                        break;
                }
                // Returning false reports the click as not consumed; the matching case still runs
                // its action first.
                return false;
            }
        });

        menu.inflate(R.menu.popup_menu_queue);
        menu.show();
    }

    /**
     * Sends the item and its position in a REMOVE_FROM_QUEUE broadcast. The receiver does the
     * removal; this adapter does not change its cursor here.
     */
    private void broadcastRemoveFromQueue(YoutubeItem item, int position){
        Intent intent = new Intent("REMOVE_FROM_QUEUE");
        intent.putExtra("VIDEO_TUBE", item);
        intent.putExtra("POS", position);
        activity.sendBroadcast(intent);
    }

    private void shareText(String url){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Sharing Youtube Video");
        share.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(share, "Share URL"));

    }

    @Override
    public int getItemCount() {
        Logger.log("getItemCount " + (cursor == null ? 0 : isLoading ? cursor.getCount() + 1 : cursor.getCount()));
        // One extra row while loading, for the progress indicator: 10 cursor rows give 11. An
        // invalidated cursor shows no rows.
        return cursor != null && cursorValid ? isLoading ? cursor.getCount() + 1 : cursor.getCount() : 0;
    }

    /**
     * The listener is called at most once per loading round, until setLoaded clears isLoading.
     */
    public void setLoadMoreListener(OnLoadMoreListener listener){
        this.loadMoreListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions inside the cursor are video rows. A move past the last row fails, so the one
        // extra position shown while loading becomes the progress row. For example, with 10 rows,
        // position 10 gives loadingType. This call also moves the shared cursor.
        return this.cursor.moveToPosition(position) ? itemType : loadingType;
    }

    /**
     * Clears the loading flag and removes the progress row, using the current cursor's count as
     * its index, so the cursor must be non-null here.
     */
    public void setLoaded(){
        Logger.log("SetLoaded");

        isLoading = false;
        notifyItemRemoved(cursor.getCount());
    }

    /**
     * Unlike swapCursor, this closes the old cursor. Passing the cursor already held returns null
     * from swapCursor, so nothing is closed.
     */
    public void changeCursor(Cursor cursor) {
        final Cursor oldCursor = this.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }

    }

    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * Returns the old cursor unclosed, so the caller owns it. The observer moves from the old
     * cursor to the new one, and a null cursor marks the adapter invalid so that getItemCount
     * reports 0.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        } else {
            lastItem = null;
            Cursor oldCursor = this.cursor;
            if (oldCursor != null && this.cursorObserver != null) {
                oldCursor.unregisterDataSetObserver(this.cursorObserver);
            }

            this.cursor = cursor;
            if (this.cursor != null) {
                if (this.cursorObserver != null) {
                    this.cursor.registerDataSetObserver(this.cursorObserver);
                }

                this.cursorValid = true;
                notifyDataSetChanged();
            } else {
                this.cursorValid = false;
                notifyDataSetChanged();
            }

            return oldCursor;
        }
    }

    /**
     * Keeps cursorValid in step with the cursor. A change refreshes all rows, and an invalidation
     * makes the list show nothing until a valid cursor arrives.
     */
    private class CursorChangeObserver extends DataSetObserver {
        private CursorChangeObserver() {
        }

        public void onChanged() {
            super.onChanged();
            Logger.log("ONCHANGED");
            CursorVideoAdapter.this.cursorValid = true;
            CursorVideoAdapter.this.notifyDataSetChanged();
        }

        public void onInvalidated() {
            super.onInvalidated();
            CursorVideoAdapter.this.cursorValid = false;
            CursorVideoAdapter.this.notifyDataSetChanged();
        }
    }
}
