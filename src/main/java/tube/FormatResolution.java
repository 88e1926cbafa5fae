/*
 * A value holder for one resolution name, kept only so it can be serialized with the item detail.
 */
package tube;

import java.io.Serializable;

/**
 * One resolution a video is offered in, as ItemDetail.resolutions lists them; its text (e.g. "720p") is
 * what the player's resolution menu shows and selects by, read through getResolution.
 */
public class FormatResolution implements Serializable {
    /**
     * Falls back to the quality or itag text when no label exists.
     */
    private final String resolution;

    public FormatResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getResolution() {
        return resolution;
    }
}
