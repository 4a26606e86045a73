// Stand-in for ExoPlayer 2 (r2.0 API, not served here): TrackSelection, only its Factory type.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
