// Stand-in for the YouTube Android Player API (not served here): the player that a phone with the
// YouTube service hands out. cueVideo(id) reports onLoading, opens the video's stream over HTTP
// (MEDIA_URL + id; the phone's network resolves the host) and reports onLoaded(id) with the duration
// taken from its length at PLAYBACK_BYTES_PER_SECOND. play() reads the stream's bytes (so the
// phone's traffic counters see them) and plays on the player's clock (the main looper's): buffering
// until START_BUFFER_MS is loaded, then onVideoStarted and onPlaying, buffering again whenever the
// position catches up with the loaded bytes, and onStopped and onVideoEnded at the end. A stream
// that cannot be opened or read is reported as onError(NETWORK_ERROR).
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class StandInYouTubePlayer implements YouTubePlayer {

    static final String MEDIA_URL = "http://www.youtube.com/videoplayback?v=";
    static final long PLAYBACK_BYTES_PER_SECOND = 1_000_000L / 8;
    static final long START_BUFFER_MS = 2000;
    private static final int CLOCK_TICK_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlaybackEventListener mPlaybackListener;
    private PlayerStateChangeListener mStateListener;
    private Loader mLoader;
    private boolean mPlaying;
    private boolean mBuffering;
    private boolean mStarted;
    private long mPositionBytes;
    private long mLastTick;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    @Override
    public void cueVideo(String videoId) {
        stopLoad();
        mPositionBytes = 0;
        mStarted = false;
        mBuffering = false;
        mPlaying = false;
        mLoader = new Loader(videoId);
        mLoader.start();
        if (mStateListener != null) {
            mStateListener.onLoading();
        }
    }

    @Override
    public void play() {
        if (mLoader == null || mPlaying) {
            return;
        }
        mPlaying = true;
        mLastTick = SystemClock.elapsedRealtime();
        setBuffering(true);
        mLoader.play();
        mHandler.postDelayed(mTick, CLOCK_TICK_MS);
    }

    @Override
    public void pause() {
        if (mPlaying) {
            mPlaying = false;
            mHandler.removeCallbacks(mTick);
            if (mPlaybackListener != null) {
                mPlaybackListener.onPaused();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlaying && !mBuffering;
    }

    @Override
    public int getDurationMillis() {
        return mLoader == null || mLoader.mLength < 0 ? 0 : (int) (mLoader.mLength * 1000L / PLAYBACK_BYTES_PER_SECOND);
    }

    @Override
    public void release() {
        stopLoad();
        mPlaying = false;
        mPlaybackListener = null;
        mStateListener = null;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        mPlaybackListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    private void stopLoad() {
        mHandler.removeCallbacks(mTick);
        if (mLoader != null) {
            mLoader.cancel();
            mLoader = null;
        }
    }

    private void setBuffering(boolean buffering) {
        mBuffering = buffering;
        if (mPlaybackListener != null) {
            mPlaybackListener.onBuffering(buffering);
        }
    }

    /** Advances the clock: the position moves only while playing and not buffering. */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        long loaded = mLoader.mLoadedBytes;
        boolean completed = mLoader.mCompleted;
        if (!mBuffering) {
            mPositionBytes = Math.min(loaded, mPositionBytes + (now - mLastTick) * PLAYBACK_BYTES_PER_SECOND / 1000L);
        }
        mLastTick = now;
        if (!mBuffering && mPositionBytes >= loaded) {
            if (completed) {
                mPlaying = false;
                if (mPlaybackListener != null) {
                    mPlaybackListener.onStopped();
                }
                if (mStateListener != null) {
                    mStateListener.onVideoEnded();
                }
                return;
            }
            setBuffering(true);
        } else if (mBuffering && (completed || (loaded - mPositionBytes) * 1000L / PLAYBACK_BYTES_PER_SECOND >= START_BUFFER_MS)) {
            setBuffering(false);
            if (!mStarted) {
                mStarted = true;
                if (mStateListener != null) {
                    mStateListener.onVideoStarted();
                }
            }
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaying();
            }
        }
        mHandler.postDelayed(mTick, CLOCK_TICK_MS);
    }

    private void failed() {
        stopLoad();
        mPlaying = false;
        if (mStateListener != null) {
            mStateListener.onError(ErrorReason.NETWORK_ERROR);
        }
    }

    /** Opens the stream when the video is cued and reads it once play() is called. */
    private final class Loader extends Thread {
        private final String mVideoId;
        volatile long mLength = -1;
        volatile long mLoadedBytes;
        volatile boolean mCompleted;
        private volatile boolean mCanceled;
        private boolean mPlay;

        Loader(String videoId) {
            super("YouTubeLoader");
            setDaemon(true);
            mVideoId = videoId;
        }

        synchronized void play() {
            mPlay = true;
            notifyAll();
        }

        synchronized void cancel() {
            mCanceled = true;
            notifyAll();
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = open("HEAD");
                mLength = connection.getContentLengthLong();
                connection.disconnect();
                onPlayerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mStateListener != null) {
                            mStateListener.onLoaded(mVideoId);
                        }
                    }
                });
                synchronized (this) {
                    while (!mPlay && !mCanceled) {
                        wait();
                    }
                }
                connection = open("GET");
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                while (!mCanceled && (read = in.read(buffer)) != -1) {
                    mLoadedBytes += read;
                }
                mCompleted = !mCanceled;
            } catch (IOException | InterruptedException e) {
                onPlayerThread(new Runnable() {
                    @Override
                    public void run() {
                        failed();
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** Asks for the video's stream: HEAD when it is cued (its length), GET when it plays. */
        private HttpURLConnection open(String method) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(MEDIA_URL + mVideoId).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("Response code " + connection.getResponseCode());
            }
            return connection;
        }

        /** Runs the task on the main looper if this is still the player's current load. */
        private void onPlayerThread(final Runnable task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mLoader == Loader.this && !mCanceled) {
                        task.run();
                    }
                }
            });
        }
    }
}
