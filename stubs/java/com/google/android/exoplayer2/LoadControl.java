// Stand-in for ExoPlayer 2 (r2.0 API, not served here): LoadControl, deciding when enough media is
// buffered to (re)start playback.
package com.google.android.exoplayer2;

public interface LoadControl {
    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);
}
