// Stand-in for ExoPlayer 2's MappingTrackSelector (not served): keeps disabled renderers and overrides; the stand-in player has no renderers, so no track info is mapped.
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }
    }

    /** The track groups each renderer was offered, with the track type of each renderer. */
    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] trackGroups;

        public MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] trackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.trackGroups = trackGroups;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            // Every track reads as handled, while ExoPlayer reports each track's support from its
            // renderer's capabilities.
            return C.FORMAT_HANDLED;
        }

        public int getTrackTypeRendererSupport(int trackType) {
            for (int i = 0; i < rendererTrackTypes.length; i++) {
                // Any non-empty group counts as playable, while ExoPlayer also weighs the tracks'
                // format support.
                if (rendererTrackTypes[i] == trackType && trackGroups[i].length > 0) {
                    return RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return RENDERER_SUPPORT_NO_TRACKS;
        }
    }

    private final SparseArray<SelectionOverride> selectionOverrides = new SparseArray<>();
    /** Null: the stand-in player has no renderers, so no tracks are ever mapped. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    /** The stand-in player has no renderers to turn off. */
    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
    }

    public final void setOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        // The groups argument is ignored, so a renderer keeps one override, while ExoPlayer keys
        // overrides by renderer and groups and reselects tracks.
        selectionOverrides.put(rendererIndex, override);
    }

    public final SelectionOverride getOverride(int rendererIndex) {
        return selectionOverrides.get(rendererIndex);
    }

    public final void clearOverride(int rendererIndex) {
        selectionOverrides.remove(rendererIndex);
    }
}
