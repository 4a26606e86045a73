/*
 * Collects the outcome of a video download test: per-resolution summaries added through
 * addTestResult, and the VirtualVideoDownload simulators themselves, each kept in insertion order.
 * toJson emits only the type tag and timestamp, while getTestResultsAsJsonArray serializes the
 * summaries separately.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoDownloadTestResult extends DownloadTestResult
{

	/**
	 * Each index is the list position that getVirtualVideoDownload(resolution) reads, so downloads
	 * must be added in ascending order from 240 to 1080 for a lookup to return the matching one.
	 */
	public enum VIRTUAL_VIDEO_DOWNLOAD_RESOLUTION
	{
		V240 (0),
		V360 (1),
		V480 (2),
		V720 (3),
		V1080 (4);

		private int index;

		VIRTUAL_VIDEO_DOWNLOAD_RESOLUTION(int index)
		{
			this.index = index;
		}

		public int getIndex()
		{
			return index;
		}
	}
	
	private ArrayList<VirtualVideoDownloadTestResult> mResults = new ArrayList<VirtualVideoDownloadTestResult>();
	private ArrayList<VirtualVideoDownload> virtualVideoDownloads = new ArrayList<VirtualVideoDownload>();
	
	public VideoDownloadTestResult()
	{
		super();
	}
	
	public void addTestResult( int resolution, String mUrl, long playStartTime, long bufferVideoTime, long bufferSize, int rebufferCount, long rebufferTime  )
	{
		mResults.add(new VirtualVideoDownloadTestResult( resolution, mUrl, playStartTime, bufferVideoTime, bufferSize, rebufferCount, rebufferTime ) );
	}
	
	public ArrayList<VirtualVideoDownloadTestResult> getTestResults()
	{
		// Returns the live list, so changes made by the caller show up in later serialization.
		return mResults;
	}
	
	public JSONArray getTestResultsAsJsonArray()
	{
		JSONArray jsonArray = new JSONArray();
		
		try 
		{
			for ( int i = 0; i < mResults.size(); i++ )
			{
				jsonArray.put(mResults.get(i).toJson());
			}
		}
		catch (Exception e) 
		{}
		
		// An exception stops the loop, and the array then holds only the summaries serialized
		// before it.
		return jsonArray;
	}
	
	@Override
	public JSONObject toJson()
	{
		JSONObject result = null;
		
		try
		{
			result = new JSONObject();
			result.put("type", "videotest");
			result.put("timestamp", getTimestamp());
		}
		catch(Exception e)
		{
			result = null;
		}
		
		return result;
	}
	
	public void addVirtualVideoDownload( VirtualVideoDownload virtualVideoDownload )
	{
		virtualVideoDownloads.add(virtualVideoDownload);
	}
	
	public VirtualVideoDownload getVirtualVideoDownload( VIRTUAL_VIDEO_DOWNLOAD_RESOLUTION resolution )
	{
		// If fewer downloads were added than the index needs, this throws
		// IndexOutOfBoundsException.
		return virtualVideoDownloads.get(resolution.getIndex());
	}
	
	public ArrayList<VirtualVideoDownload> getVirtualVideoDownload()
	{
		return virtualVideoDownloads;
	}
}
