package tube.model;

import java.io.Serializable;
import java.util.ArrayList;

import tube.FormatResolution;
import tube.StreamFormat;
import tube.StreamUrl;
import tube.items.YoutubeItem;

/**
 * Details of a Youtube item
 */
public class ItemDetail implements Serializable {
    public String videoId, title, channelTitle, duration, thumbnailUrl, description;
    public String position = "0";
    public ArrayList<StreamUrl> subItems;
    public ArrayList<FormatResolution> items;
    public ArrayList<StreamFormat> regions;

    public ItemDetail() {
    }

    /**
     * Copies only the id, title and channel title. All other fields stay null, and position stays
     * "0".
     */
    public ItemDetail(YoutubeItem video) {
        this.videoId = video.itemId;
        this.title = video.title;
        this.channelTitle = video.channelTitle;
    }
}
