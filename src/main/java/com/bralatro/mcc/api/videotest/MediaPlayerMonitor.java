/*
 * Tracks the buffering behaviour of one media playback by acting as the MediaPlayer listener for
 * errors, info, preparation, completion and buffering progress, and stores results through the
 * PlayerMonitor setters. init() opens a buffering period and onPrepared closes it. Later
 * BUFFERING_START/END info events open and close further periods, and errors or completion close
 * any open one. Every period passes through onBuffering, which treats mStartBufferingTime as the
 * shared "currently buffering" marker and uses mIsInitialBuffer to decide whether a period counts
 * as initial buffering or as a rebuffer. Call reset() before reusing the monitor for another
 * playback.
 */
package com.bralatro.mcc.api.videotest;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.VideoView;

import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.lang.reflect.Field;

public class MediaPlayerMonitor extends PlayerMonitor implements
    MediaPlayer.OnErrorListener
  , MediaPlayer.OnInfoListener
  , MediaPlayer.OnPreparedListener
  , MediaPlayer.OnCompletionListener
  , MediaPlayer.OnBufferingUpdateListener
{

  /**
   * True until the first buffering period ends; while true, a period adds to the initial buffering
   * time and byte count instead of the rebuffer count.
   */
  private boolean mIsInitialBuffer = true;
  /**
   * elapsedRealtime() at the start of the open buffering period, or 0 when none is open;
   * onBuffering and isBuffering treat any nonzero value as buffering.
   */
  private long    mStartBufferingTime = 0;
  /**
   * Reading of getTotalRxBytes() taken when an initial buffering period starts; it is subtracted
   * at the end of that period and in onBufferingUpdate.
   */
  private long    mDownloadStartAmount = 0;
  
  /**
   * Width at index 0 and height at index 1 from the prepared player; filled and logged only in
   * onPrepared.
   */
  private int[]   mVideoResolution = new int[2];
  /**
   * Backs the overriding getResolution/setResolution, so the setResolution(0) call inside
   * PlayerMonitor.reset lands here and not in the parent's field.
   */
  private int     mResolution = 0;

  /**
   * Reads VideoView's private mMediaPlayer field by reflection and returns null when the field is
   * missing, unreadable or not a MediaPlayer. getDeclaredField searches only the runtime class of
   * videoView, so passing a subclass of VideoView takes the exception path and returns null.
   */
  public final static MediaPlayer getMediaPlayer(VideoView videoView)
  {
    MediaPlayer mp = null;
    try {
      Field field = videoView.getClass().getDeclaredField("mMediaPlayer");
      field.setAccessible(true);
      Object obj = field.get(videoView);
      if (obj instanceof MediaPlayer) {
        mp = (MediaPlayer) obj;
      }
    }
    catch (Exception e) {
      BralatroLogger.e("MediaPlayerMonitor", "" + e);
    }
    return mp;
  }

  /**
   * Clears the parent's metrics first, then this class's buffering state, so the next init()
   * starts a fresh initial-buffer period.
   */
  public void reset()
  {
    super.reset();
    mIsInitialBuffer = true;
    mStartBufferingTime = 0;
    mDownloadStartAmount = 0;
    mResolution = 0;
  }

  public int getResolution() {
    return mResolution;
  }

  public void setResolution(int resolution) {
    mResolution = resolution;
  }

  public void init()
  {
    // Opens the initial buffering period; onPrepared, an error or completion closes it.
    onBuffering(true);
  }

  public void playbackStopped()
  {
    onBuffering(false);
  }

  public void onCompletion(MediaPlayer mp)
  {
    logDebug(this.getClass().getName(), "onCompletion");
    // After onError returns false this runs as well; that second close is a no-op because the
    // period is already closed.
    playbackStopped();
  }

  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    logError(this.getClass().getName(), "onError: " + what + " extra=" + extra);

    // Example: what = MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_IO yields "server died",
    // because that check comes before the IO check.
    String errorCode = "videostreamv2_unknown_error";
    String errorReason = "Unknown Error";

    // The code is picked from extra, except server died and invalid for progressive playback,
    // which arrive in what. An unmatched code keeps the unknown-error defaults.
    if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
    {
      errorCode = "videostreamv2_unsupported_format";
      errorReason = "Unsupported format";
    }
    else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
    {
      errorCode = "videostreamv2_stream_corrupt";
      errorReason = "Stream corrupt";
    }
    else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
    {
      errorCode = "videostreamv2_connection_timeout";
      errorReason = "Connection timeout";
    }
    else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
    {
      errorCode = "videostreamv2_server_died";
      errorReason = "Server died";
    }
    else if (extra == MediaPlayer.MEDIA_ERROR_IO)
    {
      errorCode = "videostreamv2_network_error";
      errorReason = "Network error";
    }
    else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
    {
      errorCode = "videostreamv2_invalid_video";
      errorReason = "Invalid video";
    }
    //----- Set the error data -----
    setErrorCode(errorCode);
    setErrorReason(errorReason);

    // Closes any open buffering period so its time is counted before playback ends.
    playbackStopped();

    return false; //-- Return false to trigger "onCompletion"
  }

  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    logDebug(this.getClass().getName(), "onInfo: " + what + " extra=" + extra);
    switch (what)
    {
      case MediaPlayer.MEDIA_INFO_BUFFERING_START:
        logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_BUFFERING_START: " + extra);
        // A stall at position 0 means playback has not advanced, so the period is booked as
        // initial time and not counted as a rebuffer.
        if (mp.getCurrentPosition() == 0 )
        {
          //--- Buffering at position 0 still counts as initial buffer
          mIsInitialBuffer = true;
          logInfo(this.getClass().getName(), "Additional initial buffer");
        }
        // Ignored if a period is already open, so repeated START events do not restart the timer.
        onBuffering(true);
        break;

      case MediaPlayer.MEDIA_INFO_BUFFERING_END:
        logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_BUFFERING_END: " + extra);
        onBuffering(false);
        break;

      case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
        logInfo(this.getClass().getName(), "MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: " + extra);
        break;
    }
    return false;
  }
  
  //-----------------------------------------------
  //---                 PRIVATE                 ---
  //-----------------------------------------------

  private void onBuffering(boolean isBuffering)
  {
    long now = SystemClock.elapsedRealtime();
    // A start is accepted only when no period is open, and a stop only when one is; duplicate
    // calls of either kind change nothing. Example: a start at 10,000 ms and a stop at 12,500 ms
    // adds 2,500 ms to the total buffering time, and also to the initial buffering time if it was
    // the initial period.
    if (mStartBufferingTime == 0 && isBuffering)
    {
      logInfo(this.getClass().getName(), "onBuffering:" + isBuffering); 

      if (mIsInitialBuffer)
      {
        long data[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
        // The getTotalRxBytes() reading overwrites the per-UID received count, so the baseline is
        // that total and not the UID figure.
        data[0] = BralatroTrafficStats.getTotalRxBytes();
        mDownloadStartAmount = data[0];
        logInfo(this.getClass().getName(), "StartDataCounter (" + android.os.Process.myUid() + "):" + mDownloadStartAmount); 
      }
      else
      {
        // Each non-initial period counts as one rebuffer at its start.
        setRebufferCount(getRebufferCount() + 1);
      }
      mStartBufferingTime = now;
    }
    else if (mStartBufferingTime > 0 && !isBuffering)
    {
      logInfo(this.getClass().getName(), "onBuffering:" + isBuffering); 
      if (mIsInitialBuffer)
      {
        // Cleared here, so only a later BUFFERING_START at position 0 can make a period initial
        // again.
        mIsInitialBuffer = false;
        // Added rather than assigned, because stalls at position 0 can produce more than one
        // initial period.
        setInitialBufferingTime(getInitialBufferingTime() + (now - mStartBufferingTime));
        long data[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
        data[0] = BralatroTrafficStats.getTotalRxBytes();
        long downloaded = data[0] - mDownloadStartAmount;
        setInitialBufferSize(getInitialBufferSize() + downloaded);
        logInfo(this.getClass().getName(), "EndDataCounter (" + android.os.Process.myUid() + "):" + data[0]);
        logInfo(this.getClass().getName(), "Initial Buffer: " + getInitialBufferSize() + " bytes in " + getInitialBufferingTime() + " ms");
      }
      setTotalBufferingTime(getTotalBufferingTime() + (now - mStartBufferingTime));
      // Going back to 0 marks no open period and lets the next start be accepted.
      mStartBufferingTime = 0;
    }
  }

  public void onPrepared(MediaPlayer mp) {
    // Closes the period opened by init(), so the time from init() to prepared becomes the first
    // initial buffering time.
    onBuffering(false);
    mVideoResolution[0] = mp.getVideoWidth();
    mVideoResolution[1] = mp.getVideoHeight();
    logInfo(this.getClass().getName(), "onPrepared: " + mVideoResolution[0] + "x" + mVideoResolution[1]);
  }

  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    // Only logs the byte count at full buffer; no metric is stored.
    if (percent >= 100)
    {
      long data[] = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
      data[0] = BralatroTrafficStats.getTotalRxBytes();
      long totalDownloaded = data[0];
      logInfo(this.getClass().getName(), "FinalDataCounter:" + totalDownloaded);
      logInfo(this.getClass().getName(), "onBufferingUpdate: buffer 100% (" + (totalDownloaded - mDownloadStartAmount) + "bytes)");
    }
  }

  public boolean isBuffering() {
    // True between an accepted start and its matching stop.
    return (mStartBufferingTime > 0);
  }
}
