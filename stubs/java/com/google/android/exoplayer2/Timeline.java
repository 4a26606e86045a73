// Stand-in for ExoPlayer 2 (r2.0 API, not served here): Timeline. The stand-in's timeline is one
// progressive stream whose duration (ms, or -1 while unknown) the player works out from its length.
package com.google.android.exoplayer2;

public final class Timeline {

    private final long mDurationMs;

    Timeline(long durationMs) {
        mDurationMs = durationMs;
    }
}
