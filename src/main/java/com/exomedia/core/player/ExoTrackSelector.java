package com.exomedia.core.player;

import android.util.SparseIntArray;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

/**
 * The player's track selector: keeps the override picked from the resolution menu, with the width
 * of the picked format, for each renderer, and drops them all on reset (a new source has other track
 * groups).
 */
public class ExoTrackSelector extends MappingTrackSelector {
    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private final SparseIntArray overrideWidths = new SparseIntArray();

    public ExoTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public void setOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override, int width) {
        setOverride(rendererIndex, groups, override);
        overrideWidths.put(rendererIndex, width);
    }

    public void reset() {
        for (int i = 0; i < overrideWidths.size(); i++) {
            clearOverride(overrideWidths.keyAt(i));
        }
        overrideWidths.clear();
    }
}
