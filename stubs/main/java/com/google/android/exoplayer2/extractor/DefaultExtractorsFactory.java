// Stand-in for ExoPlayer 2's DefaultExtractorsFactory (not served): the stand-in reads only a WAV header (in MediaSource), so this holds nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
