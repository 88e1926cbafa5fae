// Stand-in for ExoPlayer 2's TrackSelection (not served): the tracks chosen from one group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {
    /** Makes selections from override choices; the stand-in player makes none. */
    interface Factory {
    }

    int length();

    Format getFormat(int index);
}
