package com.exomedia.core.player;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the load events of a media source on to every listener added to it.
 */
public class EventSource implements ExtractorMediaSource.EventListener {
    private final List<ExtractorMediaSource.EventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ExtractorMediaSource.EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ExtractorMediaSource.EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLoadError(IOException error) {
        for (ExtractorMediaSource.EventListener listener : listeners) {
            listener.onLoadError(error);
        }
    }
}
