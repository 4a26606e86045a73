// Stand-in for ExoPlayer 2 (r2.0 API, not served here): SimpleExoPlayer.
// A progressive-download player without decoders. prepare() goes to STATE_BUFFERING and a loader
// thread reads the media through the source's data source (over HTTP: real bytes). Playback is a
// clock: the media is taken to play at PLAYBACK_BYTES_PER_SECOND (2 Mbit/s), so the position is the
// number of bytes played, the duration is Content-Length / that rate, and the buffered duration is
// (bytes loaded - bytes played) / that rate. The LoadControl decides when that buffer is enough for
// STATE_READY; with playWhenReady the clock then runs, drops back to STATE_BUFFERING (a rebuffer) if
// it catches up with the loaded bytes, and reaches STATE_ENDED at the end of a complete load. A load
// failure is reported through onPlayerError and the player returns to STATE_IDLE. Listeners are
// called on the looper of the thread that made the player (the main looper if it has none).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    public static final long PLAYBACK_BYTES_PER_SECOND = 2_000_000L / 8;

    private static final int CLOCK_TICK_MS = 100;
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    private final LoadControl mLoadControl;
    private final Handler mEventHandler;
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();

    private boolean mPlayWhenReady;
    private int mPlaybackState = STATE_IDLE;
    private boolean mIsLoading;
    private boolean mRebuffering;
    private long mPositionBytes;
    private long mLastTickTime;
    private Loader mLoader;

    private final Runnable mClockTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    SimpleExoPlayer(LoadControl loadControl) {
        mLoadControl = loadControl;
        Looper looper = Looper.myLooper();
        mEventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            mPlayWhenReady = playWhenReady;
            mLastTickTime = SystemClock.elapsedRealtime();
            notifyStateChanged();
        }
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        cancelLoad();
        mPositionBytes = 0;
        mRebuffering = false;
        mLastTickTime = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);

        mLoader = new Loader(mediaSource);
        setLoading(true);
        mLoader.start();
        mEventHandler.postDelayed(mClockTick, CLOCK_TICK_MS);
    }

    @Override
    public void stop() {
        cancelLoad();
        mPositionBytes = 0;
        if (mPlaybackState != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    @Override
    public void release() {
        cancelLoad();
        mListeners.clear();
        mEventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getBufferedPercentage() {
        if (mLoader == null) {
            return 0;
        }
        if (mLoader.mCompleted) {
            return 100;
        }
        long length = mLoader.mLength;
        return length > 0 ? (int) Math.min(100L, mLoader.mLoadedBytes * 100L / length) : 0;
    }

    private void cancelLoad() {
        mEventHandler.removeCallbacks(mClockTick);
        if (mLoader != null) {
            mLoader.mCanceled = true;
            mLoader = null;
        }
        setLoading(false);
    }

    /** Advances the playback clock and moves between buffering, ready and ended. */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        if (mPlaybackState == STATE_READY && mPlayWhenReady) {
            mPositionBytes += (now - mLastTickTime) * PLAYBACK_BYTES_PER_SECOND / 1000L;
        }
        mLastTickTime = now;

        long loaded = mLoader.mLoadedBytes;
        boolean completed = mLoader.mCompleted;
        if (mPlaybackState == STATE_READY && mPositionBytes >= loaded) {
            mPositionBytes = loaded;
            if (completed) {
                setState(STATE_ENDED);
                return;
            }
            mRebuffering = true;
            setState(STATE_BUFFERING);
        } else if (mPlaybackState == STATE_BUFFERING) {
            long bufferedUs = (loaded - mPositionBytes) * 1_000_000L / PLAYBACK_BYTES_PER_SECOND;
            if (completed || mLoadControl.shouldStartPlayback(bufferedUs, mRebuffering)) {
                setState(STATE_READY);
            }
        }
        mEventHandler.postDelayed(mClockTick, CLOCK_TICK_MS);
    }

    private void setState(int state) {
        mPlaybackState = state;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        final boolean playWhenReady = mPlayWhenReady;
        final int state = mPlaybackState;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void setLoading(final boolean isLoading) {
        if (mIsLoading == isLoading) {
            return;
        }
        mIsLoading = isLoading;
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onLoadingChanged(isLoading);
                }
            }
        });
    }

    /** Reads the whole media on its own thread; the player reads its progress on the event thread. */
    private final class Loader extends Thread {

        private final MediaSource mMediaSource;
        volatile long mLength = -1;
        volatile long mLoadedBytes;
        volatile boolean mCompleted;
        volatile boolean mCanceled;

        Loader(MediaSource mediaSource) {
            super("ExoPlayerLoader");
            setDaemon(true);
            mMediaSource = mediaSource;
        }

        @Override
        public void run() {
            DataSource dataSource = mMediaSource.createDataSource();
            try {
                mLength = dataSource.open(mMediaSource.getUri());
                final Timeline timeline = new Timeline(mLength >= 0 ? mLength * 1000L / PLAYBACK_BYTES_PER_SECOND : -1);
                onEventThread(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : mListeners) {
                            listener.onTimelineChanged(timeline, null);
                        }
                    }
                });

                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int read;
                while (!mCanceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    mLoadedBytes += read;
                }
                if (!mCanceled) {
                    mCompleted = true;
                    onEventThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(false);
                        }
                    });
                }
            } catch (final IOException e) {
                if (!mCanceled) {
                    mMediaSource.onLoadError(e);
                    onEventThread(new Runnable() {
                        @Override
                        public void run() {
                            failed(e);
                        }
                    });
                }
            } finally {
                try {
                    dataSource.close();
                } catch (IOException e) {
                    // The load is over either way.
                }
            }
        }

        /** Runs the task on the event thread if this is still the player's current load. */
        private void onEventThread(final Runnable task) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoader == Loader.this) {
                        task.run();
                    }
                }
            });
        }

        private void failed(IOException e) {
            cancelLoad();
            mPlaybackState = STATE_IDLE;
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (EventListener listener : mListeners) {
                listener.onPlayerError(error);
            }
            notifyStateChanged();
        }
    }
}
