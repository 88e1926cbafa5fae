/*
 * A serializable holder for one stream's address, read back through getUrl.
 */
package tube;

import java.io.Serializable;

/**
 * One playable stream address of a video, as ItemDetail.streamUrls lists them by resolution.
 */
public class StreamUrl implements Serializable {
    private final String url;

    public StreamUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
