// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultLoadControl with ExoPlayer's default
// buffer thresholds: playback starts with 2.5 s buffered, or 5 s after a rebuffer.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {

    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

    public DefaultLoadControl() {
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        long minBufferMs = rebuffering ? DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS : DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        return bufferedDurationUs >= minBufferMs * 1000L;
    }
}
