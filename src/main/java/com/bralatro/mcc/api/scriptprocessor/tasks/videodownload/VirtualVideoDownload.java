/*
 * Simulates playback of a fixed-bitrate video from the bytes actually downloaded: update receives
 * each chunk with a time and switches between buffering and playing, counting rebuffers and
 * rebuffering time. Calls go init, start, repeated update, then finish, and start resets the
 * counters. Buffering ends once two seconds of video worth of bytes arrive, and playback stalls
 * when the bytes a viewer would have consumed reach the bytes downloaded.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.tools.BralatroTools;

public class VirtualVideoDownload
{
	private static final int BUFFER_LENGTH = 2; // seconds
	
	/**
	 * Bytes needed to leave buffering; a bitrate of 528000 gives 528000 / 8 * 2 = 132000.
	 */
	private long mRequiredRebufferingLength = 0L;
	/**
	 * A nonzero value means buffering, so a start time of 0 leaves the state machine in the
	 * playing branch.
	 */
	private long mRebufferingStartTime = 0L;
	
	private long mTotalRebufferingDuration = 0L;
	private long mRebufferingLength = 0L;
	private int mRebufferingCount = 0;
	
	private boolean mIsFillingIntialBuffer = false;
	
	private long mDownloadStartTime = 0L;
	private long mPlaybackStartTime = 0L;
	private long mPlaybackStartDuration = 0L;
	private long mDownloadEndTime = 0L;
	
	private long mDownloadedBytes = 0L;
	private long mActualMinimumBufferLength = 0L;
	
	private int mResolution;
	private long mBitrate;	
	
	private long mInitTime = 0L;
	
	// number of bytes downloaded when the minimum buffer size occurs
	private long mDownloadedBytesAtMinimumBufferTime = 0L;

	public VirtualVideoDownload(int resolution, long bitrate)
	{
		mResolution = resolution;
		mBitrate = bitrate;
		mRequiredRebufferingLength = (mBitrate / 8) * BUFFER_LENGTH;
	}
	
	public void init(long initTime)
	{
		mInitTime = initTime;
		BralatroTools.logWarning(this.getClass().getName(), "Initialising " + mResolution + "p (" + mBitrate + " kbps)");
	}
	
	public void start(long downloadStartTime)
	{
		mActualMinimumBufferLength = 0L;

		// Starts in the buffering state with the initial-buffer flag set, so the first fill sets
		// the start delay instead of counting as a rebuffer.
		mRebufferingStartTime = downloadStartTime;
		mDownloadStartTime = downloadStartTime;
		
		mRebufferingLength = 0L;
		
		mTotalRebufferingDuration = 0L;
		mRebufferingCount = 0;
		
		mIsFillingIntialBuffer = true;
		
		mDownloadedBytes = 0L;

		// these only get set when playback starts
		mPlaybackStartTime = 0L;
		mPlaybackStartDuration = 0L;
		
		BralatroTools.logWarning(this.getClass().getName(), "Starting " + mResolution + "p (" + mBitrate + " kbps), setup " + getSetupDuration() + " ms");
	}
	
	public boolean hasStarted()
	{
		return mDownloadStartTime > 0L;
	}
	
	public void update(long length, long time)
	{
		mDownloadedBytes += length;
		
		// Time difference times bitrate divided by 8000 gives bytes, so at 528000, 1000 units give
		// 66000 bytes; the playback figure leaves out time spent rebuffering, since no video is
		// consumed while stalled.
		long expectedDownloadBytesSinceStart = (mDownloadStartTime > 0) ? ((time - mDownloadStartTime) * mBitrate) / 8000 : 0;
		long expectedDownloadedBytesSinceStartPlaying = (mPlaybackStartTime > 0) ? (((time - mPlaybackStartTime) - mTotalRebufferingDuration) * mBitrate) / 8000 : 0;

		// the minimum buffer size is unobtainable using this approach, therefore we'll just use time to as a 
		// means to find out how much of the buffer time is being used
		long bufferSize = expectedDownloadBytesSinceStart - mDownloadedBytes;
		// Keeps the largest positive shortfall of downloaded bytes against the expectation counted
		// from the download start.
		if (bufferSize > 0 && bufferSize > mActualMinimumBufferLength)
		{
			mActualMinimumBufferLength = bufferSize;
		}
		
		// state machine
		if (mRebufferingStartTime > 0L)
		{
			// Only bytes received since this buffering phase began count toward the two-second
			// threshold.
			mRebufferingLength += length;
			
			if (mRebufferingLength >= mRequiredRebufferingLength)
			{
				// BUFFERING ---> PLAYING
				if (mIsFillingIntialBuffer)
				{
					BralatroTools.logWarning(this.getClass().getName(), "Starting playback " + mResolution + "p (" + mBitrate + " kbps)");
					mIsFillingIntialBuffer = false;
					mPlaybackStartTime = time;
					// The start delay is measured from the download start, because start() set
					// mRebufferingStartTime to it.
					mPlaybackStartDuration = time - mRebufferingStartTime;
				}
				else
				{
					BralatroTools.logWarning(this.getClass().getName(), "Resuming playback " + mResolution + "p (" + mBitrate + " kbps)");
					mTotalRebufferingDuration += (time - mRebufferingStartTime);
				}
				
				mRebufferingStartTime = 0L;
			}
		}
		else
		{
			// Stalls once consumption catches up, for example after 2000 units of playing at
			// bitrate 528000 with 132000 bytes downloaded.
			if (expectedDownloadedBytesSinceStartPlaying >= mDownloadedBytes)
			{
				// PLAYING ---> BUFFERING
				BralatroTools.logWarning(this.getClass().getName(), "Pausing playback " + mResolution + "p (" + mBitrate + " kbps) while re-buffering");
				mRebufferingStartTime = time;
				mRebufferingLength = 0L;
				mRebufferingCount++;
			}
		}
	}
	
	public void finish(long endTime)
	{
		if (mRebufferingStartTime > 0L)
		{
			// A download still filling its initial buffer adds nothing, since playback never
			// began; an unfinished rebuffer counts up to endTime.
			mTotalRebufferingDuration += mIsFillingIntialBuffer ? 0L : (endTime - mRebufferingStartTime);
			mRebufferingStartTime = 0L;
		}
		
		mDownloadEndTime = endTime;
		BralatroTools.logWarning(this.getClass().getName(), "Finished download " + mResolution + " p (" + mBitrate + " kbps), minimumBufferSize = " + mActualMinimumBufferLength + " bytes (" + getMinimumBufferTime() + " ms), RebufferingDuration=" + mTotalRebufferingDuration + " ms, RebufferCount=" + mRebufferingCount);
	}
	
	public boolean hasFinished()
	{
		return mDownloadEndTime > 0L;
	}
	
	public boolean isRebuffering()
	{
		return mRebufferingStartTime > 0L;
	}

	public boolean hasStartedPlaying()
	{
		return mPlaybackStartTime > 0L; 
	}
	
	public String durationToString(long dur)
	{
		// Formats as mm:ss.mmm, so 65042 gives "01:05.042"; minutes are not capped at 59.
		long mins = dur / 60000;
		dur -= (mins * 60000);
		long secs = dur / 1000;
		dur -= (secs * 1000);
		long ms = dur;
		
		StringBuffer sb = new StringBuffer();
		if (mins < 10)
		{
			sb.append('0');
		}
		sb.append(mins);
		sb.append(':');
		if (secs < 10)
		{
			sb.append('0');
		}
		sb.append(secs);
		sb.append('.');
		if (ms < 10)
		{
			sb.append('0');
		}
		if (ms < 100)
		{
			sb.append('0');
		}
		sb.append(ms);
		return sb.toString();
	}
	
	public long getPlayStartTime()
	{
		return mPlaybackStartDuration;
	}
	
	public long getMinimumBufferSize()
	{
		return mActualMinimumBufferLength;
	}
	
	public long getMinimumBufferTime()
	{
		// Converts the shortfall back to time with the same 8000 factor; a zero bitrate returns 0
		// instead of dividing by zero.
		return (mBitrate > 0) ? (mActualMinimumBufferLength * 8000 ) / mBitrate : 0;
	}
	
	public long getVolume()
	{
		return mDownloadedBytes;
	}
	
	public long bytesToVideoTime( long bytes )
	{
		return (mBitrate > 0) ? (bytes * 8000 ) / mBitrate : 0;
	}
	
	public int getResolution()
	{
		return mResolution;
	}
	
	public long getDownloadedBytesAtMinimumBufferTime()
	{
		return mDownloadedBytesAtMinimumBufferTime;
	}
	
	public void setDownloadedBytesAtMinimumBufferTime( long downloadedBytesAtMinimumBufferTime )
	{
		mDownloadedBytesAtMinimumBufferTime = downloadedBytesAtMinimumBufferTime;
	}
	
	public long getSetupDuration()
	{
		long setupDuration = 0;
		
		// Zero unless init was called and the download started after it.
		if ( mInitTime > 0 && mDownloadStartTime > mInitTime )
		{
			setupDuration = mDownloadStartTime - mInitTime;
		}
		
		return setupDuration;
	}
	
	public int getRebufferCount()
	{
		return mRebufferingCount;
	}
	
	public long getRebufferingDuration()
	{
		return mTotalRebufferingDuration;
	}
	
	public long getBufferPosition()
	{
		if ( mBitrate == 0 )
		{
			return 0;
		}
		
		// Length of video the downloaded bytes cover; 132000 bytes at bitrate 528000 give 2000.
		return ( mDownloadedBytes * 8000 ) / mBitrate;
	}
}
