/*
 * Measures buffering during ExoPlayer playback and stores the results in the inherited
 * PlayerMonitor counters. Player events from onPlayerStateChanged and onPlayerError, plus the init
 * and playbackStopped brackets, all lead into onBuffering, which treats a nonzero
 * mStartBufferingTime as "currently buffering". The first buffering period is the initial buffer,
 * whose duration and received byte count are recorded separately; each later period counts as a
 * rebuffer, and every period adds to the total buffering time. Static helpers check which H.264
 * frame sizes the device's decoder reports as handled.
 */
package com.bralatro.datalogger.ui.speedtest.exovideostream;

import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;
import com.bralatro.mcc.api.videotest.PlayerMonitor;

public class BralatroExoPlayerMonitor extends PlayerMonitor {

    /**
     * True until the first buffering period closes; reset() sets it back so the next playback
     * starts with an initial buffer again.
     */
    private boolean mIsInitialBuffer = true;
    /**
     * SystemClock.elapsedRealtime in milliseconds when the open buffering period began, or 0 when
     * no period is open.
     */
    private long mStartBufferingTime = 0L;
    /**
     * Device-wide received byte count taken when the initial buffer started.
     */
    private long mDownloadStartAmount = 0L;
    private int[] mVideoResolution = new int[2];

    @Override
    public void reset() {
        super.reset();

        mIsInitialBuffer = true;
        mStartBufferingTime = 0L;
        mDownloadStartAmount = 0L;
    }

    public void init() {
        // Opens the initial buffering period; it is closed by STATE_READY, STATE_ENDED or an
        // error.
        onBuffering(true);
    }

    public void playbackStopped() {
        onBuffering(false);
    }

    private void onBuffering(boolean isBuffering) {
        long time = SystemClock.elapsedRealtime();
        // A period opens only when none is open, so repeated buffering events keep the first start
        // time.
        if (mStartBufferingTime == 0L && isBuffering) {
            Log.i(getClass().getName(), "onBuffering:" + isBuffering);
            if (mIsInitialBuffer) {
                long[] total = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
                // The per-UID figure is replaced by the device's total received bytes, so the
                // count includes traffic from every app.
                total[0] = BralatroTrafficStats.getTotalRxBytes();
                mDownloadStartAmount = total[0];
                Log.i(getClass().getName(), "StartDataCounter (" + Process.myUid() + "):" + mDownloadStartAmount);
            } else {
                // A rebuffer is counted when the period opens, not when it closes.
                setRebufferCount(getRebufferCount() + 1);
            }
            mStartBufferingTime = time;
        } else if (mStartBufferingTime > 0L && !isBuffering) {
            // Only an open period can close. Starting at 10000 ms and reaching ready at 12500 ms
            // adds 2500 ms to the total buffering time, and also to the initial buffering time if
            // this is the first period.
            Log.i(getClass().getName(), "onBuffering:" + isBuffering);
            if (mIsInitialBuffer) {
                mIsInitialBuffer = false;

                setInitialBufferingTime(getInitialBufferingTime() + (time - mStartBufferingTime));

                long[] total = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
                total[0] = BralatroTrafficStats.getTotalRxBytes();
                // Initial buffer size is the growth in received bytes since the period opened.
                setInitialBufferSize(getInitialBufferSize() + (total[0] - mDownloadStartAmount));
                Log.i(getClass().getName(), "EndDataCounter (" + Process.myUid() + "):" + total[0]);
                Log.i(getClass().getName(), "Initial Buffer: " + getInitialBufferSize() + " bytes in " + getInitialBufferingTime() + " ms");
            }

            setTotalBufferingTime(getTotalBufferingTime() + (time - mStartBufferingTime));
            // Cleared so the next buffering event opens a new period.
            mStartBufferingTime = 0L;
        }
    }

    public boolean isBuffering() {
        return mStartBufferingTime > 0;
    }

    public void onPlayerStateChanged(ExoPlayer player,
                                     boolean playWhenReady,
                                     int playbackState) {
        Log.d(getClass().getName(), "onPlayerStateChanged: " + playWhenReady + " state="+playbackState);

        // BUFFERING opens a period, while READY and ENDED both close it; any other state changes
        // nothing.
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                onBuffering(true);
                break;
            case ExoPlayer.STATE_READY:
                onBuffering(false);
                break;
            case ExoPlayer.STATE_ENDED:
                playbackStopped();
                break;
            default:
                break;
        }
    }

    public void onLoadingChanged(ExoPlayer exoPlayer, boolean isLoading) {
        // Runs only when loading stops with the buffer full, and only logs the bytes received
        // since the initial buffer began; no counters change.
        if (!isLoading && exoPlayer.getBufferedPercentage() >= 100) {
            long[] total = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
            total[0] = BralatroTrafficStats.getTotalRxBytes();
            long currentDataCount = total[0];

            Log.i(getClass().getName(), "FinalDataCounter:" + currentDataCount);

            Log.i(getClass().getName(), "onBufferingUpdate: buffer 100% " +
                    "(" + (currentDataCount - mDownloadStartAmount) + "bytes)");
        }
    }

    public void onPlayerError(ExoPlayer exoPlayer, ExoPlaybackException e) {
        Log.i(getClass().getName(), "onPlayerError:" + e.toString());
        // Records the error and closes any open buffering period so its time still counts.
        setErrorCode("videostreamv2_network_error");
        setErrorReason("Network Error");
        playbackStopped();
    }

    /**
     * Probes from 1080 downward and returns the first height reported as handled, or 0 if none is;
     * each probe builds a new renderer.
     */
    public static int maxSupportedResolution(Context context) {
        if (resolutionSupported(context, 1080)) {
            return 1080;
        } else if (resolutionSupported(context, 720)) {
            return 720;
        } else if (resolutionSupported(context, 480)) {
            return 480;
        } else if (resolutionSupported(context, 360)) {
            return 360;
        } else if (resolutionSupported(context, 240)) {
            return 240;
        }

        return 0;
    }

    public static boolean resolutionSupported(Context context, int checkResolution) {
        try {
            boolean supported = false;
            MediaCodecVideoRenderer renderer = new MediaCodecVideoRenderer(context, MediaCodecSelector.DEFAULT, 0);
            RendererCapabilities rendererCapabilities = renderer.getCapabilities();

            int width = 0;
            int height = 0;
            // Each height maps to a 16:9 frame size; values from 241 to 359 match no branch and
            // leave the size at 0x0.
            if (checkResolution >= 1080) {
                width = 1920;
                height = 1080;
            } else if (checkResolution >= 720) {
                width = 1280;
                height = 720;
            } else if (checkResolution >= 480) {
                width = 853;
                height = 480;
            } else if (checkResolution >= 360) {
                width = 640;
                height = 360;
            } else if (checkResolution <= 240) {
                width = 426;
                height = 240;
            }

            // An H.264 format in which only width, height and a pixel aspect ratio of 1.0 are set.
            Format format = Format.createVideoSampleFormat(null, MimeTypes.VIDEO_H264, null, Format.NO_VALUE, Format.NO_VALUE, width, height, Format.NO_VALUE, null, Format.NO_VALUE, 1.0f, null);
            int supportLevel = rendererCapabilities.supportsFormat(format) & 3;

            // Only FORMAT_HANDLED after masking gives true; any other level, or an exception while
            // building the renderer or format, gives false.
            if (supportLevel == RendererCapabilities.FORMAT_EXCEEDS_CAPABILITIES) {
                supported = false;
            } else if (supportLevel == RendererCapabilities.FORMAT_HANDLED) {
                supported = true;
            } else if (supportLevel == RendererCapabilities.FORMAT_UNSUPPORTED_TYPE) {
                supported = false;
            }

            return supported;
        } catch (Exception e) {
        }

        return false;
    }
}
