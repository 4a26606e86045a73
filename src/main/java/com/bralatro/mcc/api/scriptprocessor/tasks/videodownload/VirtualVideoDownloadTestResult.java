/*
 * Holds the summary of one simulated resolution: start delay, buffer time and size, rebuffer count
 * and time, and a URL, all set at construction, with setters for some of them. toJson writes six
 * of the seven fields under their own JSON keys.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import org.json.JSONObject;

public class VirtualVideoDownloadTestResult
{
	private int mResolution;
	private long mPlayStartTime;
	private long mMinBufferVideoTime;
	private long mMinBufferSize;
	private String mUrl;
	private int mRebufferCount;
	private long mRebufferTime;
	
	/**
	 * The buffer time comes before the buffer size, matching the argument order of
	 * VideoDownloadTestResult.addTestResult; both are long, so swapped arguments still compile.
	 */
	public VirtualVideoDownloadTestResult( int resolution, String url, long videoPlayStartTime, long bufferVideoTime, long bufferSize, int rebufferCount, long rebufferTime )
	{
		mResolution = resolution;
		mPlayStartTime = videoPlayStartTime;
		mMinBufferSize = bufferSize;
		mMinBufferVideoTime = bufferVideoTime;
		mUrl = url;
		mRebufferCount = rebufferCount;
		mRebufferTime = rebufferTime;
	}

	public int getResolution()
	{
		return mResolution;
	}

	public void setResolution( int resolution )
	{
		mResolution = resolution;
	}

	public long getPlayStartTime()
	{
		return mPlayStartTime;
	}

	public void setPlayStartTime( long videoPlayStartTime )
	{
		mPlayStartTime = videoPlayStartTime;
	} 
	
	public long getMinBufferVideoTime()
	{
		return mMinBufferVideoTime;
	}
	
	public void setMinBufferVideoTime( long bufferVideoTime )
	{
		mMinBufferVideoTime = bufferVideoTime;
	}
	
	public long getMinBufferSize()
	{
		return mMinBufferSize;
	}
	
	public void setMinBufferSize( long bufferSize )
	{
		mMinBufferSize = bufferSize;
	}
	
	public int getRebufferCount()
	{
		return mRebufferCount;
	}
	
	public JSONObject toJson()
	{
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("resolution", mResolution );
			resultJson.put("play_time", mPlayStartTime );
			resultJson.put("buffer_time", mMinBufferVideoTime );
			resultJson.put("buffer_size", mMinBufferSize );
			resultJson.put("rebuffer_count", mRebufferCount );
			resultJson.put("rebuffer_time", mRebufferTime );
		}
		catch (Exception e) {}

		// A failed put leaves an object holding only the keys written before it, and the result is
		// never null.
		return resultJson;
	}
}
