// Stand-in for ExoPlayer 2 (r2.0 API, not served here): SimpleExoPlayerView. A FrameLayout that keeps
// the player and display settings it is given; nothing is decoded, so it shows no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public final class SimpleExoPlayerView extends FrameLayout {

    private SimpleExoPlayer mPlayer;
    private boolean mUseController = true;
    private int mResizeMode;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        mPlayer = player;
    }

    public void setUseController(boolean useController) {
        mUseController = useController;
    }

    public void setResizeMode(int resizeMode) {
        mResizeMode = resizeMode;
    }
}
