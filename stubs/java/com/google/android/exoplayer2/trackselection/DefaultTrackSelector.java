// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultTrackSelector. The stand-in player
// plays one progressive stream, so nothing is selected.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
