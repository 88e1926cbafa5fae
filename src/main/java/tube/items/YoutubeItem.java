/*
 * Holds one YouTube result, filled by Gson from JSON through the @SerializedName keys and passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the same fields in the same order, since a Parcel carries no field names. Identity rests on
 * itemId alone, because equals and hashCode both look only at that field.
 */
package tube.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Youtube Video Item
 */
public class YoutubeItem implements Parcelable {
    /**
     * Rebuilds items through the protected Parcel constructor; newArray only allocates an array of
     * nulls for the framework to fill.
     */
    public static final Creator<YoutubeItem> CREATOR = new Creator<YoutubeItem>() {
        @Override
        public YoutubeItem createFromParcel(Parcel source) {
            return new YoutubeItem(source);
        }

        @Override
        public YoutubeItem[] newArray(int size) {
            return new YoutubeItem[size];
        }
    };
    /**
     * Video Id
     */
    @SerializedName("id")
    public String itemId;
    /**
     * Thumbnail URL
     */
    @SerializedName("thumnail")
    public String thumbnailUrl;
    /**
     * Video Title
     */
    @SerializedName("name")
    public String title;
    /**
     * Video channel title
     */
    @SerializedName("channel_title")
    public String channelTitle;
    /**
     * Video length
     */
    @SerializedName("length")
    public String length;
    /**
     * True if the video is Livestream
     */
    @SerializedName("live")
    public boolean live;
    /**
     * Item type
     */
    @SerializedName("type")
    public int type = 0;
    /**
     * Number of videos in channel
     */
    @SerializedName("channel_number_video")
    public String channelVideoCount;
    /**
     * Number of subscriber of channel
     */
    @SerializedName("channel_number_subscriber")
    public String channelSubscriberCount;
    /**
     * Total number of results
     */
    @SerializedName("totalResult")
    public int totalResult;
    @SerializedName("playlistId")
    public String playlistId;
    /**
     * View Count
     */
    @SerializedName("number_of_view")
    public String viewCount;
    /**
     * Token of the next result page
     */
    @SerializedName("nextPageToken")
    public String nextPageToken;

    public YoutubeItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field in
     * one method without the other shifts every later read. totalResult is not part of the parcel,
     * so after unparceling it stays at 0.
     */
    protected YoutubeItem(Parcel in) {
        this.itemId = in.readString();
        this.thumbnailUrl = in.readString();
        this.title = in.readString();
        this.channelTitle = in.readString();
        this.length = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        this.live = in.readByte() != 0;
        this.type = in.readInt();
        this.channelVideoCount = in.readString();
        this.channelSubscriberCount = in.readString();
        this.playlistId = in.readString();
        this.viewCount = in.readString();
        this.nextPageToken = in.readString();
    }

    @Override
    public int describeContents() {

        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemId);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.title);
        dest.writeString(this.channelTitle);
        dest.writeString(this.length);
        // Must match the readByte check in the Parcel constructor.
        dest.writeByte(this.live ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeString(this.channelVideoCount);
        dest.writeString(this.channelSubscriberCount);
        dest.writeString(this.playlistId);
        dest.writeString(this.viewCount);
        dest.writeString(this.nextPageToken);
    }

    @Override
    public boolean equals(Object object) {

        // Two YoutubeItems are equal when their itemId values match. Two items that both have a
        // null itemId count as equal, but a null id never equals a non-null one. Other fields such
        // as title or type are ignored.
        return object != null
                && object instanceof YoutubeItem
                &&
                (
                        this.itemId == null ? ((YoutubeItem) object).itemId == null :
                                ((YoutubeItem) object).itemId != null && this.itemId.equals(((YoutubeItem) object).itemId)
                );
    }

    @Override
    public int hashCode() {
        // From itemId alone, as equals compares.
        return itemId == null ? 0 : itemId.hashCode();
    }
}
