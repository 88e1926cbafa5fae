/*
 * A serializable holder for one stream's MIME type, without codec parameters.
 */
package tube;

import java.io.Serializable;

/**
 * The container format of one stream of a video (e.g. "video/mp4"), as ItemDetail.formats lists
 * them.
 */
public class StreamFormat implements Serializable {
    public final String mimeType;

    public StreamFormat(String mimeType) {
        this.mimeType = mimeType;
    }
}
