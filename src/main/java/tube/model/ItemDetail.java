/*
 * Carries the playback details of one video and is Serializable, so it can be passed or stored as
 * a whole. The YoutubeItem constructor copies only the id, title and channel title. The stream
 * lists, URLs and error reason stay null until they are assigned.
 */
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
    public String videoId, title, channelTitle, dashUrl, hlsUrl, errorReason;
    /**
     * Kept as a string that starts at "0" rather than null.
     */
    public String position = "0";
    public ArrayList<StreamUrl> streamUrls;
    public ArrayList<FormatResolution> resolutions;
    public ArrayList<StreamFormat> formats;

    public ItemDetail() {
    }

    public ItemDetail(YoutubeItem video) {
        this.videoId = video.itemId;
        this.title = video.title;
        this.channelTitle = video.channelTitle;
    }
}
