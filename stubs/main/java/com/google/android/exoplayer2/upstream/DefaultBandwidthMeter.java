// Stand-in for ExoPlayer 2's DefaultBandwidthMeter (not served): the stand-in measures no transfers.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
