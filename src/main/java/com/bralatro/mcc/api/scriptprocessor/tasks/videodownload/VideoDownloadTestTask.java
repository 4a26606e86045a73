/*
 * Runs a timed video download test: doTask posts a timeout on the main looper, starts download
 * threads that each feed the same five VirtualVideoDownload simulators, and starts a sampler
 * thread that periodically records the total bytes transferred as JSON samples. Timeout, thread
 * completion and thread error are synchronized on the task, and each checks isCancelled before
 * calling cancel() and reporting to the listener. cancelTask stops the timeout, the threads and
 * the sampler, and on completion the collected samples are attached to the reported result.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

import org.json.JSONObject;

public class VideoDownloadTestTask extends TestTask
{
	public static final int CHUNK_SIZE = 1024;
	
	public Handler mTimeoutHandler;
	private Context mContext;
	
	private VideoDownloadThread mDownloadThreads[];
	private SpeedSamplerThread mSpeedSamplerThread;
	
	/**
	 * Default sample period and warm-up threshold in milliseconds; the constructor replaces it
	 * with the value from the service settings.
	 */
	private long mMinimumSampleDuration = 250; //milliseconds
	/**
	 * Each entry is a JSON object string with elapsed, size and rate, plus the tracker point
	 * fields when a point is available.
	 */
	private ArrayList<String> mSpeedSamples = new ArrayList<String>();
	
	private long mSpeedSamplerStartTime = 0;
	/**
	 * The previous sample, needed because the rate is a difference; null makes the next sample
	 * report a rate of 0.
	 */
	private JSONObject mLastSpeedSample = null;

	private VirtualVideoDownload mVideo240;
	private VirtualVideoDownload mVideo360;
	private VirtualVideoDownload mVideo480;
	private VirtualVideoDownload mVideo720;
	private VirtualVideoDownload mVideo1080;
	
	public VideoDownloadTestTask(BaseTest test, TestTaskListener listener, Context context)
	{
		super(test, listener);
		
		mContext = context;
		
		// One simulator per resolution, each built with a resolution and a bitrate; doTask hands
		// all five to every download thread.
		mVideo240 = new VirtualVideoDownload( 240, 528000);
		mVideo360 = new VirtualVideoDownload( 360, 878000);
		mVideo480 = new VirtualVideoDownload( 480, 1128000);
		mVideo720 = new VirtualVideoDownload( 720, 2628000);
		mVideo1080 = new VirtualVideoDownload( 1080, 4628000);
		
		mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);
	}
	
	public void killTimeout()
	{
		try
		{
			// If doTask has not run yet, mTimeoutHandler is null and the resulting exception is
			// ignored.
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		}
		catch(Exception e)
		{}
	}
	
	public Runnable mTimeoutRunnable = new Runnable() 
	{	
		@Override
		public void run() {
			
			taskTimedOut();
		}
	};
	
	public synchronized void taskTimedOut()
	{
		if (!isCancelled())
		{
			cancel();
			
			// The timeout result carries only the URL, the timed-out flag and the socket timeout
			// error code.
			String url = ((VideoDownloadTest)getTest()).getUrl();
			
			VideoDownloadTestResult result = new VideoDownloadTestResult();
			result.setTimedOut(true);
			result.setErrorCode( TestTask.ERROR_SOCKET_TIMEOUT );
			result.setUrl( url );
			
			getListener().taskTimedOut(this, result);
		}
	}
	
	public Context getContext()
	{
		return mContext;
	}
	
	@Override
	protected void doTask()
	{
		getListener().taskStarted(this);
		
		mTimeoutHandler = new Handler(Looper.getMainLooper());
		// The runnable fires on the main thread after the test's timeout and calls taskTimedOut
		// unless killTimeout removes it first.
		mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
		
		try 
		{
			// With a single thread, downloadThreadComplete forwards that thread's own result
			// instead of combining results.
			int numtestthreads = 1;
			mDownloadThreads = new VideoDownloadThread[numtestthreads];
			for(int ii = 0; ii < mDownloadThreads.length; ii++)
			{
				mDownloadThreads[ii] = new VideoDownloadThread( this, ii, mMinimumSampleDuration);
				mDownloadThreads[ii].addVirtualVideoDownload( mVideo240 );
				mDownloadThreads[ii].addVirtualVideoDownload( mVideo360 );
				mDownloadThreads[ii].addVirtualVideoDownload( mVideo480 );
				mDownloadThreads[ii].addVirtualVideoDownload( mVideo720 );
				mDownloadThreads[ii].addVirtualVideoDownload( mVideo1080 );
				mDownloadThreads[ii].start();
			}
			
			// The sampler starts after the threads exist because takeSpeedSample iterates
			// mDownloadThreads.
			startSpeedSampler();
		}
		catch(Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}

	@Override
	protected void cancelTask() 
	{
		killTimeout();
		
		try 
		{
			// If doTask failed before creating the array, the exception is swallowed and the
			// sampler is still stopped.
			for(int ii = 0; ii < mDownloadThreads.length; ii++)
			{
				mDownloadThreads[ii].cancel();
			}
		}
		catch (Exception e)
		{}
		
		stopSpeedSampler();
	}
	
	public synchronized void downloadThreadComplete(VideoDownloadThread thread, VideoDownloadTestResult result)
	{
		try
		{
			if (!isCancelled())
			{
				cancel();
				
				VideoDownloadTestResult combinedResult;
				
				BralatroTools.log(this.getClass().getName(), 
						"Video download thread " + thread.getThreadNumber() + " finished, ending download test");
				
				if(mDownloadThreads.length == 1)
				{
					result.setJsonSpeedSamples(mSpeedSamples);
					getListener().taskComplete(this, result);
				}
				else
				{
					// With several threads, speeds and sizes are summed and the longest duration
					// is kept, so averages of 100 and 150 combine to 250; URL and technology come
					// from the thread that finished.
					long size = 0;
					long duration = 0;
					long avg = 0;
					long max = 0;

					for(int ii = 0; ii < mDownloadThreads.length; ii++)
					{
						mDownloadThreads[ii].cancel();
						
						VideoDownloadTestResult res = mDownloadThreads[ii].getResults();
						BralatroTools.log(this.getClass().getName(), "VideoDownloadThread " + ii + ": " + res.toString());
						
						avg += res.getAvgSpeed();
						max += res.getMaxSpeed();
						size += res.getSize();
						
						if(res.getDuration() > duration)
						{
							duration = res.getDuration();
						}
					}

					combinedResult = new VideoDownloadTestResult();
					combinedResult.setDuration(duration);
					combinedResult.setSize(size);
					combinedResult.setAvgSpeed(avg);
					combinedResult.setMaxSpeed(max);
					combinedResult.setUrl(result.getUrl());
					combinedResult.setTechnology(result.getTechnology());
					combinedResult.setJsonSpeedSamples(mSpeedSamples);
					
					getListener().taskComplete(this, combinedResult);
				}
				
			}
		}
		catch(Exception e)
		{}
	}
	
	public synchronized void downloadThreadError(VideoDownloadThread thread, Exception e, VideoDownloadTestResult result)
	{
		try
		{
			if (!isCancelled())
			{
				cancel();
				
				BralatroTools.log(this.getClass().getName(), 
						"VideoDownload Thread " + thread.getThreadNumber() + " finished with error, ending download test");
				
				// Both branches report the failing thread's own exception and result; the
				// multi-thread branch first cancels every thread.
				if(mDownloadThreads.length == 1)
				{
					getListener().taskError(this, e, result);
				}
				else
				{
					for(int ii = 0; ii < mDownloadThreads.length; ii++)
					{
						mDownloadThreads[ii].cancel();
					}

					getListener().taskError(this, e, result);
				}
				
			}
		}
		catch(Exception ee)
		{}
	}
	
	public void startSpeedSampler()
	{
		// A fresh list and start time make this run's elapsed values count from this call, and any
		// previous sampler is cancelled so only one thread writes to the list.
		mSpeedSamples = new ArrayList<String>();
		mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
		mLastSpeedSample = null;
		
		if (mSpeedSamplerThread != null)
		{
			mSpeedSamplerThread.cancel();
		}
		
		mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
		mSpeedSamplerThread.start();
	}
	
	public void stopSpeedSampler()
	{
		if (mSpeedSamplerThread != null)
		{
			mSpeedSamplerThread.cancel();
			try
			{
				// Joining waits for the sampler to exit so no sample is added while the list is
				// read below; an interrupt while waiting is re-asserted on the current thread.
				mSpeedSamplerThread.join();
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
			}
		}
				
		try
		{
			for (String sample : mSpeedSamples)
			{	
				JSONObject sampleJson = new JSONObject(sample);

				// The rate is in bytes per second, so rate * 8 / 1000 gives kbps; 125000 bytes per
				// second logs as 1000 kbps.
				BralatroTools.logInfo(this.getClass().getName(), 
						"Sample: " + sampleJson.getLong("elapsed") + " ms   " +
								sampleJson.getLong("size") + " bytes   " + 
								((sampleJson.getLong("rate") * 8) / 1000) + " kbps");
			}
		}
		catch (Exception ex)
		{
			BralatroTools.logException(this.getClass().getName(), ex);
		}
	}
	
	private class SpeedSamplerThread extends Thread
	{
		public boolean isCancelled = false;
		private long mSampleTime = 0;
		
		public SpeedSamplerThread(long sampleTime)
		{
			mSampleTime = sampleTime;
		}
		
	   @Override
	   public void run()
	   {
		   try 
		   {
			   isCancelled = false;
			   
			   // If our sample duration is less than or equal to 10 immediately cancel
			   if (mSampleTime <= 10)
			   {
				   cancel();
 		       }
			   
			   // Samples once before each sleep, so the first sample is taken at once and records
			   // an elapsed of 0.
			   while (!isCancelled)
			   {
				   takeSpeedSample();
				   			   
				   Thread.sleep(mSampleTime);
			   }
		   } 
		   catch (Exception e) 
		   {}
	   }
	   
	   public void cancel()
	   {
		   isCancelled = true;
		   // Interrupting wakes the loop from its sleep; the resulting InterruptedException is
		   // caught in run and the thread exits.
		   this.interrupt();
	   }
	}

	public void takeSpeedSample()
	{
		try
		{
			long timestamp = SystemClock.elapsedRealtime();
			
			long totalData = 0;
			for (VideoDownloadThread downloadThread : mDownloadThreads)
			{
				// Sums the bytes every download thread has transferred so far, so size is
				// cumulative rather than per interval.
				totalData += downloadThread.getTotalDataTransferred();
			}
			
			JSONObject fullSample = new JSONObject();
			
			MiniTrackerPoint point = getListener().getLatestMiniTrackerPoint();
			if (point != null)
			{
				// Set the timestamp to -1 because if we log lots of data that can
				// be used to calculate approximate timestamps later (offline)
		        point.setTimestamp(-1);
		        // The sample is built on the tracker point's JSON, so that point's fields travel
		        // with each speed value.
		        fullSample = point.toJsonObject();    
			}
			
			// The sampler thread's most accurate means of calculating elapsed time is the Thread.sleep() command, 
			// but this just tells us how long we've slept minimum, just add to the current time how long 
			// we've been running
			long elapsed = timestamp - mSpeedSamplerStartTime;
			
			// Samples taken before the minimum sample duration count as zero elapsed time
			if (elapsed < mMinimumSampleDuration)
			{
				elapsed = 0;
			}

			// Put in sample total elapsed time
			fullSample.put("elapsed", elapsed);
			
			// Put in sample size
			fullSample.put("size",totalData);
			
			// Calculate the transfer rate
			if (mLastSpeedSample != null)
			{
				long last_size = mLastSpeedSample.getLong("size");
				long size_diff = totalData - last_size;
				
				long last_elapsed = mLastSpeedSample.getLong("elapsed");
				long elapsed_diff = elapsed - last_elapsed;
				
				if (elapsed_diff > 0)
				{
					// Bytes per second: a last sample of 10000 bytes at 250 ms and 60000 bytes now
					// at 500 ms give 50000 * 1000 / 250 = 200000; a zero or negative size or time
					// difference records 0.
					long sample_rate = (size_diff * 1000) / elapsed_diff;
					
					if (size_diff > 0)
					{
						fullSample.put("rate", sample_rate);
					}
					else
					{
						fullSample.put("rate", 0);
					}
				}
				else
				{
					fullSample.put("rate", 0);
				}
			}
			else
			{
				fullSample.put("rate", 0);
			}
			
			// Kept even when the rate is 0, so the next difference is taken from this sample.
			mLastSpeedSample = fullSample;
			
			mSpeedSamples.add(fullSample.toString());
		}
		catch (Exception ex)
		{
			// A failed sample is logged and not added to the list.
			BralatroTools.logException(this.getClass().getName(), ex);
		}
	}
}
