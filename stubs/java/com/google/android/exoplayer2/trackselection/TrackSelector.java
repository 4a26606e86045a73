// Stand-in for ExoPlayer 2 (r2.0 API, not served here): TrackSelector, the type the player factory
// takes.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
