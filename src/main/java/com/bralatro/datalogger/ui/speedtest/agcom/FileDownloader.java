/*
 * Downloads a URL with one GET request on its own thread and times two phases: until the response
 * stream opens, and then reading the whole body. The body is counted, and it is kept and returned
 * as a UTF-8 string only when returnData was set. cancel may be called from another thread, and
 * the shared lock decides the outcome. If cancel wins, run returns before connecting, with no
 * callback. Otherwise cancel disconnects the open connection, and a blocked read then fails into
 * the error callback. On success the listener hears fileDownloaderReceivedResponse and then
 * fileDownloaderFinished. This class never calls fileDownloaderStarted.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader extends Thread
{
	private static int connectionTimeout = 30000;
	private static int socketTimeout = 30000;

	private boolean mReturnData = false;
	
	private boolean mIsCancelled = false;
	
	private String mUrl = null;
	
	private FileDownloaderListener mListener = null;

	/**
	 * Shared with cancel; it is assigned only while holding lock, so cancel either sees null or
	 * disconnects this connection.
	 */
	HttpURLConnection urlConnection = null;
	
	public FileDownloader(String url, FileDownloaderListener listener, boolean returnData)
	{
		mListener = listener;
		
		mUrl = url;
		
		mIsCancelled = false;
		
		mReturnData = returnData;
	}
	
	public final boolean isCancelled()
	{
		return mIsCancelled;
	}
	
	private Object lock = new Object(); 

	public final void cancel()
	{
		synchronized (lock) 
		{
			mIsCancelled = true;
			
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}
	
	@Override
	public void run()
	{
		long startTime = 0;
		long endTime = 0;
		ByteArrayOutputStream byt = null;
		BufferedInputStream bis = null;
		
		try
		{
			int numBytesRead = -1;
			byte[] bytes = new byte[8096];
			int dataTransferred = 0;

			startTime = System.currentTimeMillis();
			URL url = new URL(mUrl);
			synchronized (lock)
			{
				if (mIsCancelled)
				{
					return;
				}
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(false);
			urlConnection.setRequestMethod("GET");
			urlConnection.setReadTimeout(socketTimeout);
			urlConnection.setConnectTimeout(connectionTimeout);
			// getInputStream sends the request and blocks until the response headers arrive; for
			// status codes of 400 and above HttpURLConnection throws here, so those responses go
			// to the error callback.
			bis = new BufferedInputStream(urlConnection.getInputStream(), 8096);
			endTime = System.currentTimeMillis();
			
			// Download time is measured from the moment the response stream was opened
			long responseTime = endTime-startTime;
			// Restarting the clock here makes the final duration cover only the body read,
			// separate from responseTime.
			startTime = endTime;
			
			int responseCode = urlConnection.getResponseCode();
			
			if (mListener != null)
			{
				mListener.fileDownloaderReceivedResponse(this, mUrl, responseCode, responseTime);
			}
			
			byt = new ByteArrayOutputStream();

			// Every byte is counted, but bytes are buffered only when the caller asked for the
			// data.
			while((numBytesRead = bis.read(bytes)) != -1)
			{
				dataTransferred += numBytesRead;
				
				if (mReturnData)
				{
					byt.write(bytes, 0, numBytesRead);
				}
			}
			
			endTime = System.currentTimeMillis();
			
			if (mListener != null)
			{
				if (mReturnData)
				{
					String data = new String(byt.toByteArray(), "UTF-8");
					mListener.fileDownloaderFinished(this, mUrl, data, dataTransferred, responseTime, endTime-startTime);
				}
				else
				{
					mListener.fileDownloaderFinished(this, mUrl, null, dataTransferred, responseTime, endTime-startTime);
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
			
			if (mListener != null)
			{
				mListener.fileDownloaderFinishedWithError(this, mUrl, e);
			}
		}
		finally
		{
			// The stream is closed and the connection disconnected on every path, including a
			// cancel that already disconnected it.
			if(bis != null)
				try{bis.close();}catch(IOException e){}
			
			try 
			{
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			catch (Exception e) {}
		}
	}
}
