// Stand-in for ExoPlayer 2 (r2.0 API, not served here): AdaptiveVideoTrackSelection.Factory. The
// stand-in player plays one progressive stream, so there are no video tracks to adapt between.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
