/*
 * Shows a mixed list of video, channel, playlist and loading rows in a RecyclerView, and asks for
 * the next page as the user nears the end. The constructor adds a scroll listener that calls the
 * registered OnLoadMoreListener once the end is close, then holds loadingMore set until the owner
 * calls finishLoadMore after new items arrive. getItemViewType maps null entries to the loading
 * row and otherwise uses each item's own type. onCreateViewHolder inflates a layout per type.
 * onBindViewHolder dispatches on the holder class to fill text, load thumbnails with Glide and
 * wire clicks to activities, the popup menu, sharing or a queue broadcast.
 */
package com.telbetix.floatingtube.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.ChannelActivity;
import com.telbetix.floatingtube.PlaylistActivity;
import com.telbetix.floatingtube.callback.OnLoadMoreListener;
import com.telbetix.floatingtube.utils.FavouriteStore;
import com.telbetix.floatingtube.utils.IntentUtils;
import com.telbetix.floatingtube.utils.Logger;

import java.security.MessageDigest;
import java.util.List;

import tube.items.YoutubeItem;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Activity activity;
    /**
     * Assigned by reference, so the owning fragment's own appends, removals and notify calls act
     * on this same list; it may hold null entries that stand for the loading row.
     */
    protected List<YoutubeItem> items;


    /**
     * These values must match YoutubeItem.type, because getItemViewType returns that field
     * directly and showItemMenu compares it against them; 3 is used only for null entries.
     */
    private final int TYPE_VIDEO = 0;
    private final int TYPE_CHANNEL = 1;
    private final int TYPE_PLAYLIST = 2;
    private final int TYPE_LOADING = 3;
    /**
     * itemCount and lastVisiblePosition are refreshed from the layout manager on every scroll
     * event and are read only by the threshold check.
     */
    private int itemCount;

    /**
     * Stops repeated onLoadMore calls while a page is pending; set by the scroll listener and
     * cleared only by finishLoadMore.
     */
    private boolean loadingMore;
    private OnLoadMoreListener loadMoreListener;
    private int lastVisiblePosition;
    private int loadMoreThreshold = 5; // load more when no more than this many items remain after the last visible one
    private RecyclerView recyclerView;


    public VideoListAdapter(Activity activity, RecyclerView recyclerView, List<YoutubeItem> items) {
        super();
        this.activity = activity;
        this.items = items;
        this.recyclerView = recyclerView;
        // The RecyclerView must already have a LinearLayoutManager; with another kind this cast
        // throws, and with none the first scroll event throws on a null manager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and last visible position 15, 20 <= 15 + 5, so the next
                // page is requested; at position 14 it is not. The flag is set even when no
                // listener is registered, so a listener added later fires only after
                // finishLoadMore.
                if (!loadingMore
                        && (itemCount <= (lastVisiblePosition + loadMoreThreshold))) {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    loadingMore = true;
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type outside 0 to 3.
        RecyclerView.ViewHolder vh = null;
        if (viewType == TYPE_VIDEO) {
            View v = LayoutInflater.from(activity).inflate(R.layout.youtube_item, parent, false);
            vh = new CursorVideoViewHolder(v);
        } else if (viewType == TYPE_CHANNEL) {
            View v = LayoutInflater.from(activity).inflate(R.layout.channel_list_item, parent, false);
            vh = new PlaylistViewHolder(v);

        } else if (viewType == TYPE_PLAYLIST) {
            View v = LayoutInflater.from(activity).inflate(R.layout.playlist_item, parent, false);
            vh = new ChannelViewHolder(v);
        } else if (viewType == TYPE_LOADING) {
            View v = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        Logger.log("position " + position);
        // Dispatches on the holder class rather than the view type, so each branch depends on the
        // pairing made in onCreateViewHolder.
        if (v instanceof CursorVideoViewHolder) {
            final YoutubeItem item = items.get(position);
            CursorVideoViewHolder vh = (CursorVideoViewHolder) v;
            vh.title.setText(item.title);
            vh.channelTitle.setText(item.channelTitle);
            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // it currently shows, captured in the final local.
            vh.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(view, item);
                }
            });

            // Live items show the fixed LIVE label in place of their length.
            if (item.live) {
                vh.liveText.setText("LIVE");
            } else {
                vh.liveText.setText(item.length);
            }
            // RESOURCE disk caching stores the decoded image rather than the downloaded data; the
            // video icon shows while loading.
            com.bumptech.glide.Glide.with(activity)
                    .load(item.thumbnailUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.ic_video))
                    .into(vh.thumbnail);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole item travels to the player as an extra, so YoutubeItem must be
                    // storable in an Intent; its thumbnail URL is also passed on its own.
                    Intent launch = IntentUtils.createPlayerIntent(activity);
                    launch.putExtra("KEY_SINGLE_VIDEO", item);
                    launch.putExtra("KEY_THUMBNAIL_URL", item.thumbnailUrl);
                    activity.startActivity(launch);
                }
            });
        } else if (v instanceof PlaylistViewHolder) {
            final YoutubeItem item = items.get(position);
            PlaylistViewHolder vh = (PlaylistViewHolder) v;
            vh.title.setText(item.channelTitle);
            // Counts are joined with localized unit labels, so 120 becomes 120 followed by the
            // videos string.
            vh.videoCount.setText(item.channelVideoCount + " " + activity.getString(R.string.videos));
            vh.subscriberCount.setText(item.channelSubscriberCount + " " + activity.getString(R.string.subscribers));
            // Channel avatars are cropped to a circle by CircleTransform; this row sets no
            // placeholder.
            com.bumptech.glide.Glide.with(activity).load(item.thumbnailUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .transform(new CircleTransform(activity)))
                    .into(vh.thumbnail);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ChannelActivity.class);
                    // The row's itemId serves as the channel id here, and as the playlist id in
                    // the playlist branch below.
                    intent.putExtra("channelId", item.itemId);
                    activity.startActivity(intent);
                }
            });
        } else if (v instanceof ChannelViewHolder) {
            final YoutubeItem item = items.get(position);
            ChannelViewHolder vh = (ChannelViewHolder) v;
            vh.title.setText(item.title);
            vh.videoCount.setText(item.channelVideoCount);
            vh.videoCountSecondary.setText(item.channelVideoCount + " " + activity.getString(R.string.videos));
            vh.channelTitle.setText(item.channelTitle);

            vh.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(view,item);
                }
            });
            com.bumptech.glide.Glide.with(activity)
                    .load(item.thumbnailUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions()
                            .placeholder(R.drawable.ic_video))
                    .into(vh.thumbnail);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, PlaylistActivity.class);
                    intent.putExtra("EXTRA_PLAYLIST_ID", item.itemId);
                    activity.startActivity(intent);
                }
            });

        } else if (v instanceof ProgressViewHolder) {
            ((ProgressViewHolder) v).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The listener handles every action id, but the entries that appear depend on the menu
     * resource inflated below for the item's type.
     */
    protected void showItemMenu(View v, final YoutubeItem item) {
        PopupMenu popup = new PopupMenu(activity,v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.share:
                        // Share builds a watch link for videos and a playlist link for playlists,
                        // both from itemId; other types share nothing.
                        if (item.type==TYPE_VIDEO)
                            shareLink("https://www.youtube.com/watch?v="+item.itemId);
                        else if (item.type==TYPE_PLAYLIST)
                            shareLink("https://www.youtube.com/playlist?list="+item.itemId);
                        break;
                    case R.id.play_all:
                        // play_all starts the player the same way a row tap does, whatever the
                        // item's type.
                        Intent launch = IntentUtils.createPlayerIntent(activity);
                        launch.putExtra("KEY_SINGLE_VIDEO", item);
                        launch.putExtra("KEY_THUMBNAIL_URL", item.thumbnailUrl);
                        activity.startActivity(launch);
                        break;
                    case R.id.add_to_favourite:
                        FavouriteStore.getInstance(activity).add(item);
                        break;
                    case R.id.add_to_current_queue:
                        addToQueue(item);
                        break;
                }
                // Returning true marks every click as handled, including ids that no case matches.
                return true;
            }
        });
        // Only videos and playlists get a menu resource; for any other type the popup is shown
        // without one being inflated.
        if (item.type == TYPE_VIDEO)
            popup.inflate(R.menu.popup_menu_tubeitem);
        else if (item.type == TYPE_PLAYLIST)
            popup.inflate(R.menu.popup_menu_playlistitem);
        popup.show();
    }

    private void addToQueue(final YoutubeItem item) {
        // Sent as an implicit broadcast with the ADD_TO_QUEUE action, so whichever receiver
        // handles that action owns the queue; nothing here waits for a reply.
        Intent intent = new Intent("ADD_TO_QUEUE");
        intent.putExtra("VIDEO_TUBE", item);
        activity.sendBroadcast(intent);
    }

    private void shareLink(String link) {
        // A plain-text send wrapped in a chooser, so the user picks the target app each time.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing Youtube Video");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(sharingIntent, "Share URL"));
    }


    @Override
    public int getItemCount() {
        // Null placeholder entries are counted too, so the loading row takes a position.
        return items == null ? 0 : items.size();
    }


    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the loading placeholder appended by the fragment; for any other entry
        // the type field is returned as is and must be one of the TYPE_ values.
        return items.get(position)==null?this.TYPE_LOADING:items.get(position).type;
    }

    /**
     * Called by the owner after a page arrives to re-arm the scroll trigger; until then onLoadMore
     * is not called again.
     */
    public void finishLoadMore() {
        loadingMore = false;
    }

    /**
     * Glide transformation that turns a bitmap into a circle whose diameter is its shorter edge;
     * the requested output size is ignored.
     */
    public static class CircleTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

        public CircleTransform(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return circleCrop(pool, toTransform);
        }

        // Crops the centre square of the source and draws it as a circle
        private static Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
            // Example: a 200 by 120 source gives size 120, x 40 and y 0, so the middle 120 by 120
            // square is kept.
            if (source == null) return null;

            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

            // A pooled bitmap of the same size and config is reused when the pool has one;
            // otherwise a new bitmap is allocated.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The CLAMP shader paints the squared image inside the circle of radius size / 2 drawn
            // at the centre; anti-aliasing smooths its edge, and the corners outside the circle
            // are not drawn.
            paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            return result;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The key depends only on the class name, so every instance shares one cached circle
            // per image, and a change to the drawing also needs a change to this key.
            messageDigest.update(getClass().getName().getBytes());
        }

    }
}
