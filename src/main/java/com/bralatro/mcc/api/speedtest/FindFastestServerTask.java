/*
 * Chooses, off the UI thread, the server in a JSON array whose plain HTTP GETs on port 80 answer
 * fastest, and hands its download, upload and ping URLs to the parent. doInBackground seeds the
 * result with the first server, then for each of the first mMaxServers entries averages up to
 * three timed requests made within two seconds and keeps the lowest average. A main-thread timer
 * reports the best found so far after five seconds. mServerSelected lets only the first of the
 * timer or onPostExecute call the parent, and the three URL fields are shared with the timer under
 * the task's lock.
 */
package com.bralatro.mcc.api.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindFastestServerTask extends AsyncTask<Void, Void, Void> {

	private FindFastestServerTaskInterface mParent = null;
	
	private JSONArray mServers = null;
	private int mMaxServers = 0;
	private String mDownloadUrl = null;
	private String mUploadUrl = null;
	private String mPingUrl = null;
	
	private static final long TASK_TIMEOUT = 5000; // ms
	
	private boolean mServerSelected = false;
	
	/**
	 * Only created when there is more than one server, so it can still be null when killTimeout
	 * runs; the catch there absorbs that.
	 */
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		public void run() {
			taskTimedOut();
		}
	};
	
	public FindFastestServerTask(FindFastestServerTaskInterface parent, JSONArray servers, int maxServers) {
		super();
		mParent = parent;
		mServers = servers;
		mMaxServers = maxServers;
	}

	public void killTimeout() {
		try {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		} catch (Exception e) {}
	}
	
	public void taskTimedOut() {
		// cancel(false) stops the server loop at its next isCancelled check and suppresses
		// onPostExecute, so the parent is called only once.
		if (!isCancelled() && !mServerSelected) { //Server hasn't been selected and this is the timeout so go with the fastest found so far.
			mServerSelected = true;
			cancel(false);
			String downloadUrl, uploadUrl, pingUrl;
			// The loop writes all three URLs under the same lock, so this read gets a matching set
			// from one server.
			synchronized (this) {
				downloadUrl = mDownloadUrl;
				uploadUrl = mUploadUrl;
				pingUrl = mPingUrl;
			}
			BralatroTools.log(this.getClass().getName(), "Timedout, fastest Server: "+downloadUrl);
			mParent.findFastestServerTaskFinished(downloadUrl, uploadUrl, pingUrl);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {

			mServerSelected = false;
			
			// An empty array throws here, and onPostExecute then reports null URLs.
			JSONObject firstServer = mServers.getJSONObject(0);
			//Initialise to the first so if there is only one server, we always return the first.
			mPingUrl = firstServer.optString("ping_url");
			mDownloadUrl = firstServer.optString("download_url");
			mUploadUrl = firstServer.optString("upload_url");
			
			// A single server returns before the timer is posted, and onPostExecute reports it.
			if (mServers.length() == 1) {
				return null;
			}
			
			mTimeoutHandler = new Handler(Looper.getMainLooper());
			mTimeoutHandler.postDelayed(mTimeoutRunnable, TASK_TIMEOUT);
			
			long lowestPingTime = -1; 
			int fastestServerIndex = -1;
			
			for (int index=0; index < mMaxServers; index++) {
				
				if (isCancelled()) {
					return null;
				}
				try {
					
					JSONObject currentServer = mServers.getJSONObject(index);
					String pingUrl = currentServer.optString("ping_url");
					// optString gives an empty string for a missing key, so such a server is timed
					// against its download URL.
					if (pingUrl == null || pingUrl.length() == 0) {
						pingUrl = currentServer.optString("download_url");
					}
	
					ArrayList<Long> pingTimes = new ArrayList<Long>();
					
					long pingTestStartTime = SystemClock.elapsedRealtime();
					long currentPingTime = 0;
					// Stops after three successful pings, two seconds or cancellation. Failed
					// pings (-1) are not counted but still use up time, and a ping started just
					// before the limit may run past it.
					while (!isCancelled() && SystemClock.elapsedRealtime() - pingTestStartTime < PING_TEST_DURATION && pingTimes.size() < MAX_PINGS) {
						currentPingTime = pingServer(pingUrl);
						if (currentPingTime != -1){
							BralatroTools.log(this.getClass().getName(), pingUrl+" ("+currentPingTime+" ms)");
							pingTimes.add(currentPingTime);
						}
					}
					
					long averagePingTime = -1;
					if (pingTimes.size() > 0) {
						long pingTotals = 0;
						for (int i = 0; i < pingTimes.size(); i++){
							pingTotals = pingTotals + pingTimes.get(i);
						}
						// Integer division, e.g. 40, 45 and 50 ms give 135 / 3 = 45.
						averagePingTime = pingTotals / pingTimes.size();
					}
	
					// Strict less-than keeps the earlier server on a tie, and a server with no
					// successful ping is never chosen.
					if (averagePingTime != -1 && (fastestServerIndex == -1 || averagePingTime < lowestPingTime)) {
						try {
							lowestPingTime = averagePingTime;
							fastestServerIndex = index;
							synchronized (this) {
								mPingUrl = currentServer.optString("ping_url");
								mDownloadUrl = currentServer.optString("download_url");
								mUploadUrl = currentServer.optString("upload_url");
							}
							
						} catch (Exception e) {}
						
					}
				
				} catch (Exception e) {
					//do nothing for this server
				}
				
			}

		} catch (Exception e) {} //onPostExecute passes back whichever server has been selected so far.
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// When the timer already cancelled the task, its report stands and this is skipped.
		if (!isCancelled()) {
			if(!mServerSelected){
				mServerSelected = true;
				killTimeout();
				BralatroTools.log(this.getClass().getName(), "Fastest Server: "+mDownloadUrl);
				mParent.findFastestServerTaskFinished(mDownloadUrl, mUploadUrl, mPingUrl);
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		killTimeout();
	}
	
	private static final int MAX_PINGS = 3;
	private static final long PING_TEST_DURATION = 2000;  // ms
	
	/**
	 * Returns the milliseconds from just after connecting to the first response byte, or -1 on any
	 * failure. Connection setup is outside the timed span.
	 */
	private long pingServer(String pingUrlAsString) {
		   
		   OutputStream outputStream = null;
		   InputStream inputStream = null;
		   Socket socket = null;
		   
		   URL pingUrl = null;
		   String hostName = "";
		   String path = "";
		   long pingTime = -1;
		   
		   try {
			   pingUrl = new URL(pingUrlAsString);
			   hostName = pingUrl.getHost();
			   path = pingUrl.getPath();
		   } catch (Exception e) {}
		   
		   byte[] buffer = new byte[128];
		   
		   // Built from the path only, so any query string in the URL is dropped.
		   String req = "GET " + path + " HTTP/1.0" + "\r\n" + "\r\n";
		    
		   byte[] request = new String(req).getBytes();
		   
		   try {

		   socket = new Socket(hostName, 80);

		   // Each blocking read may wait one second. A timeout throws before pingTime is set, so
		   // that attempt returns -1 even if bytes had arrived.
		   socket.setSoTimeout(1000);
		   
		    long startTime = SystemClock.elapsedRealtime();
		    long firstByte = 0;
		    
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();

		    if (socket.isConnected()) {
			    outputStream.write(request);
			    outputStream.flush();
		    
			   // Drains the response until the server closes, but only the first read's time is
			   // kept.
			   while (inputStream.read(buffer) != -1) {
					if (firstByte == 0) {
						firstByte = SystemClock.elapsedRealtime();
					}
			   }
			   
			   // A server that closes without sending anything is timed to the close.
			   if (firstByte == 0) {
				   firstByte = SystemClock.elapsedRealtime();
			   }
			   
				pingTime = firstByte - startTime;
		    }

		   } catch (Exception e) {} finally {

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {}
			}
			
		}

		   return pingTime;
	   }

	
}
