/*
 * Measures HTTP latency by repeatedly opening a new TCP connection to port 80 of the URL's host,
 * whatever port the URL names. Each round sends a bare HTTP/1.0 GET for the URL's path and times
 * from after the connect to the first response byte. Two warm-up rounds are only logged. After
 * that, up to mNumPings measured rounds each insert their time into an ascending list, recompute
 * the trimmed mean and jitter, and report the ping to the listener. Rounds are 500 ms apart and
 * each reads the full response. The loop ends on cancel, after the last ping, or once the overall
 * timeout passes, and then pingTestFinished reports the last computed values.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class HttpPingTest extends Thread
{
	private volatile boolean mIsCancelled = false;

	private String mUrl = "";
	private ArrayList<Long> mPingTimes = null;
	
	private Socket mSocket = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;
	
	private long mAvgPingTime = 0;
	private long mJitter = 0;
	
	private long mNumPings = 0;
	
	private HttpPingTestListener mListener = null;
	
	/**
	 * Replaced in the constructor; for example 10 pings gives (10+2)*5*1000 = 60,000 ms.
	 */
	private long mTestTimeout = 15*1000; // 15 Seconds Timeout
	
	public HttpPingTest(String url, long pings, HttpPingTestListener listener)
	{
		mUrl = url;
		mNumPings = pings;
		mListener = listener;
		
		mTestTimeout = (mNumPings+2)*5*1000; // (numPings+2) * 5 Seconds Timeout 
	}
	
	public final void cancel()
    {
        mIsCancelled = true;
    }

	public final boolean isCancelled()
    {
        return mIsCancelled;
    }

	@Override
	public void run()
	{
		long pingTime = 0;
		long setupPingTime = 0;
		long pingStartTime = 0;
		long ipPingStartTime = 0;
		
		String host = "";
		String resource = "";
		
		try
		{
			mPingTimes = new ArrayList<Long>();
			
			try
			{
				URL url = new URL(mUrl);

				host = url.getHost();
				resource = url.getPath();
			}
			catch (Exception e)
			{
				throw e;
			}
			
			pingStartTime = System.currentTimeMillis();
			
			int byteBufferSize = 128;
			byte[] buffer = new byte[byteBufferSize];

			String request = "GET " + resource + " HTTP/1.0\r\n\r\n";
			byte[] bytes = request.getBytes();
			
			// pingIndex<0 indicates that it is just a warm-up ping, so ignore its result
			for (int pingIndex=-2 ; pingIndex < mNumPings && !isCancelled() ; pingIndex++)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
				
				try
				{
					mSocket = new Socket(host, 80);
					// Timing starts after the Socket constructor has finished the TCP connect, so
					// connection setup is excluded from each ping.
					ipPingStartTime = System.currentTimeMillis();
					
					mOutputStream = mSocket.getOutputStream();
					mInputStream = mSocket.getInputStream();

					if (mSocket.isConnected())
					{
		        		mOutputStream.write(bytes);
		        		mOutputStream.flush();
		        		long firstByteTime = 0;
		        		
		        		// An HTTP/1.0 server closes the connection after its response, which ends
		        		// this loop with -1; only the first read sets the timestamp.
		        		while (mInputStream.read(buffer) != -1)
		        		{
		        			if (firstByteTime == 0)
		        			{
		        				firstByteTime = System.currentTimeMillis();
		        			}
		        		}
		        		
		        		if (pingIndex < 0)
		        		{
		        			setupPingTime = firstByteTime-ipPingStartTime;
		        			
			          		BralatroTools.log(getClass().getName(), "Setup Ping Time " + setupPingTime + "ms");
		        		}
		        		else
		        		{
		        			pingTime = firstByteTime-ipPingStartTime;
		        			
		        			if (mListener != null)
		        			{
		        				mListener.pingTestPingComplete(this, mUrl, "Ping Time " + pingTime + "ms");
		        			}
		        			
		        			// Keep the ping times sorted in ascending order
		        			boolean added = false;
		        			int index = 0;
		        			
		        			// Insertion into the ascending list, placing a tie before the equal
		        			// value; for example 25 added to [10, 20, 30] goes in at index 2.
		        			while (!added && index<mPingTimes.size())
		        			{
		        				if (pingTime <= mPingTimes.get(index))
		        				{
		        					mPingTimes.add(index, (Long)pingTime);
		        					added = true;
		        				}
		        				
		        				index++;
		        			}
		        			
		        			if (!added)
		        			{
		        				mPingTimes.add((Long)pingTime);
		        			}
		        			
		        			calculatePingProgress();
		        		}
					}
				}
				catch (Exception e)
				{
					BralatroTools.logException(getClass().getName(), e);
				}
				finally
				{
					try
					{
						if (mOutputStream != null)
						{
							mOutputStream.close();
						}
					}
					catch (Exception e)
					{
					}
					
					try 
					{
						if (mInputStream != null)
						{
							mInputStream.close();
						}
					}
					catch (Exception e)
					{
					}
					
					try 
					{
						if (mSocket != null)
						{
							mSocket.close();
						}
					}
					catch (Exception e)
					{
					}
				}
				
				// Checked after every round, including failed ones, so the test is bounded even if
				// the connections keep failing.
				if (System.currentTimeMillis() - pingStartTime > mTestTimeout)
				{
					break;
				}
			}
			
			if (mListener != null)
			{
				// If no round succeeded, the average and jitter are still 0.
				mListener.pingTestFinished(this, mUrl, mAvgPingTime, mJitter);
			}
		}
		catch (Exception e)
		{
			// Reached only by failures outside the rounds, such as an unparsable mUrl; failures
			// inside a round are only logged.
			mListener.pingTestFinishedWithError(this, mUrl, e);
		}
	}

	/**
	 * Computes a trimmed mean and population standard deviation over the sorted ping times,
	 * dropping size/5 values from each end. With 7 samples, one value is dropped at each end and 5
	 * are used. Jitter is sqrt(n*sum(x²) - sum(x)²)/n. For example 10, 20 and 30 give an average
	 * of 20, and sqrt(3*1400 - 3600)/3 = 8.16, truncated to 8.
	 */
	private void calculatePingProgress()
	{
		if (mPingTimes != null && mPingTimes.size() > 0)
		{
			// Ignore the fastest and slowest fifth of the sorted ping times
			int numToRemove = mPingTimes.size()/5;
			int numberOfPings = mPingTimes.size()-(2*numToRemove);

			long a = 0;
			long a2 = 0;
			
			long number;
			
			for(int i=numToRemove; i<mPingTimes.size()-numToRemove; i++)
			{
				number = mPingTimes.get(i).longValue();
				a += number;
				a2 += number*number;
			}
			
			if (numberOfPings > 0)
			{
				mAvgPingTime = (int)(a/numberOfPings);
				
				double b = 1.0 / (double) numberOfPings;
				double c = a2 * numberOfPings - (a*a);

				double dJitter = 0;
				try
				{
					dJitter = b*Math.sqrt(c);
					
					if (dJitter == Double.NaN)
					{
						dJitter = -1;
					}
					
					mJitter = (long)dJitter;
				}
				catch (Exception e)
				{
				}
			}
		}
		else
		{
			mAvgPingTime = 0;
			mJitter = 0;
		}
	}
}
