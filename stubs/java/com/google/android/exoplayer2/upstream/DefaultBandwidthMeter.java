// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultBandwidthMeter. The real meter feeds
// adaptive track selection; the stand-in plays one progressive stream with no tracks to choose, so
// nothing reads an estimate and it measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {

    public DefaultBandwidthMeter() {
    }
}
