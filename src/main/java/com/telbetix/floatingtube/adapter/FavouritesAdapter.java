/*
 * Extends the video list adapter with a favourites header at position 0 and an import row, and
 * leaves all other view types to the base class. Position 0 always reports type 4 and binds to a
 * header that opens the liked list or offers a play-all menu. Other positions use the item's own
 * type field, and a null item falls back to the base type. Type 5 inflates the import row, whose
 * click goes to the optional action listener.
 */
package com.telbetix.floatingtube.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.awesome.floatingtube.R;
import com.telbetix.floatingtube.LikedActivity;
import com.telbetix.floatingtube.utils.IntentUtils;
import com.telbetix.floatingtube.utils.Logger;

import java.util.List;

import tube.items.YoutubeItem;

/**
 * This class will be used to display Favourites list
 */

public class FavouritesAdapter extends VideoListAdapter {
    /**
     * May be null; clicks on the import row are then ignored.
     */
    private OnActionListener actionListener;

    public FavouritesAdapter(Activity activity,
                             RecyclerView recyclerView,
                             List<YoutubeItem> items,
                             OnActionListener actionListener) {
        super(activity, recyclerView, items);
        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 5 and 4 are the two rows this class draws; the base class builds any other type.
        if (viewType == 5) {
            View view = LayoutInflater.from(activity).inflate(R.layout.import_list_item, parent, false);
            holder = new ImportViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(activity).inflate(R.layout.favourite_list_item, parent, false);
            holder = new FavouriteViewHolder(view);
        } else
            holder = super.onCreateViewHolder(parent, viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Logger.log("position " + position);
        if (holder instanceof FavouriteViewHolder) {
            // The header still reads items.get(0), so the list must hold an item at index 0 to
            // supply the header's title and video count.
            final YoutubeItem item = items.get(position);
            FavouriteViewHolder favouriteHolder = (FavouriteViewHolder) holder;
            favouriteHolder.title.setText(item.title);
            // The same count appears alone here and, on the secondary line, followed by the
            // localized videos string.
            favouriteHolder.videoCount.setText(item.channelVideoCount);
            favouriteHolder.videoCountSecondary.setText(item.channelVideoCount + " " + activity.getString(R.string.videos));

            // Tapping the header opens LikedActivity with no extras.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity , LikedActivity.class);
                    activity.startActivity(intent);
                }
            });

            favouriteHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, item);
                }
            });

        } else {
            // Import rows get their click handler here and are still passed to the base class, as
            // is every row that is not the header.
            if (holder instanceof ImportViewHolder) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onAction();
                        }
                    }
                });
            }

            super.onBindViewHolder(holder, position);
        }
    }

    protected void showPopupMenu(View view, final YoutubeItem item) {
        final PopupMenu menu = new PopupMenu(activity, view);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.play_all:
                        Intent intent = IntentUtils.createPlayerIntent(activity);
                        // Marks the player intent with EXTRA_PLAY_FAVOURITE set to true.
                        intent.putExtra("EXTRA_PLAY_FAVOURITE", true);
                        activity.startActivity(intent);
                        break;
                }
                // Returning true marks every click as handled, including items that have no case
                // here.
                return true;
            }
        });
        menu.inflate(R.menu.popup_menu_favourite);
        menu.show();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 gives 4 for the header, an item whose type is 5 gives the import
        // row, and a null entry gives the base class's type.
        if (position == 0)
            return 4;
        else
            return items.get(position) == null ? super.getItemViewType(position) : items.get(position).type;
    }

    private class FavouriteViewHolder extends RecyclerView.ViewHolder{
        public ImageView thumbnail;
        public TextView title;
        public ImageView menuButton;
        public TextView videoCount;
        public TextView videoCountSecondary;

        public FavouriteViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            title = (TextView) itemView.findViewById(R.id.title);
            menuButton = (ImageView) itemView.findViewById(R.id.ic_action_menu);
            videoCount = (TextView) itemView.findViewById(R.id.number_of_videos);
            videoCountSecondary = (TextView) itemView.findViewById(R.id.number_of_videos_2);
        }
    }

    /**
     * Holds no views: the import layout is shown as inflated, and only its click is wired.
     */
    private class ImportViewHolder extends RecyclerView.ViewHolder{

        public ImportViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callback for taps on the import row.
     */
    public interface OnActionListener{
        void onAction();
    }
}
