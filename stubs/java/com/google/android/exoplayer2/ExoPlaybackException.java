// Stand-in for ExoPlayer 2 (r2.0 API, not served here): ExoPlaybackException, the error the player
// reports through onPlayerError. The stand-in player only fails while loading its source.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(IOException cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
