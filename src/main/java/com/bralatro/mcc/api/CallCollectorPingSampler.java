/*
 * Runs on its own thread as a repeating latency sampler. After a one-time start delay it takes a
 * burst of pings to the host parsed from the URI, turns the burst into average delay, jitter and
 * an estimated MOS score, and reports these to the listener. It then sleeps for the ping interval
 * and repeats until the overall maximum duration passes or cancel is called. run uses the system
 * ping command, while performHttpPingSample times TCP connects instead; both loops share the
 * volatile isRunning flag that cancel clears and refill mPingTimes before calculateProgress reads
 * it.
 */
package com.bralatro.mcc.api;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class CallCollectorPingSampler extends Thread {

	private volatile boolean isRunning = false;
	private volatile boolean mCancelled = false;

	/**
	 * Payload size in bytes, passed to ping's -s option.
	 */
	private static final int PING_PACKET_SIZE = 32;
	/**
	 * All durations below are milliseconds: mPingInterval is the pause between bursts and
	 * mInterPingDelay the pause between pings inside one burst.
	 */
	private long mPingInterval = 0;
	private long mStartDelay = 0;
	private long mMaxDuration = 0;
	private long mMaxSampleDuration = 0;
	/**
	 * For ICMP this is ping's -c count, which includes the two ignored setup replies of the first
	 * burst; in the HTTP loop setup pings do not count toward it.
	 */
	private long mMaxPings = 0;
	private long mInterPingDelay = 0;
	private String mHost;
	private String mPath;
	private CallCollectorListener mListener;

	/**
	 * Holds only the current burst; a new list is made at the start of each burst so each MOS
	 * score covers one burst.
	 */
	private ArrayList<CallPingSample> mPingTimes = new ArrayList<>();

	private Context mContext;

	private Socket mSocket = null;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private Process mPingProcess;

	/**
	 * elapsed is ms since the burst (ICMP) or the whole run (HTTP) started; pingTime is the round
	 * trip in ms, or -1 for a failed HTTP connect.
	 */
	private class CallPingSample {
		public int pingTime = 0;
		public int elapsed = 0;

		public CallPingSample(int elapsed, int pingTime) {
			this.elapsed = elapsed;
			this.pingTime = pingTime;
		}

		/**
		 * Formats as "elapsed,pingTime", e.g. "1520,43".
		 */
		public String toString() {
			return elapsed + "," + pingTime;
		}
	}

	@SuppressWarnings("unused")
	public CallCollectorPingSampler(Context context, long startDelay, long pingInterval, String uri, long interPingDelay, long maxPings, long maxSampleDuration, long maxDuration) {
		
		mStartDelay = startDelay;
		mPingInterval = pingInterval;
		mMaxSampleDuration = maxSampleDuration;
		mMaxDuration = maxDuration;
		mInterPingDelay = interPingDelay;
		mMaxPings = maxPings;
		
		mContext = context;
		
		// If uri does not parse, the exception is swallowed and mHost stays null.
		try {
			URL url = new URL(uri);
			mHost = url.getHost();
			mPath = url.getPath();
		}
		catch (Exception e) { }
	}
	
	public void setListener(CallCollectorListener listener) {
		mListener = listener;
	}
	
	/**
	 * Meant to be called from another thread: clearing the flags stops both loops at their next
	 * check, interrupt wakes any sleep, and closing the socket or destroying the ping process
	 * makes a blocked connect or readLine return or fail so the loop can see the flag.
	 */
	public void cancel() {
		mCancelled = true;
		isRunning = false;
		
		this.interrupt();
		
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
			}
		}
		catch (Exception e) {}
		
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		}
		catch (Exception e) {}
		
		try {
			if (mSocket != null) {
				mSocket.close();
			}
		}
		catch (Exception e) {}
		
		try {
			if (mPingProcess != null) {
				mPingProcess.destroy();
			}
		}
		catch (Exception e) {}
	}
	
	public void run() {
		performIcmpPingSample();
	}
	
	public void performIcmpPingSample() {
		try {
			long startTime = SystemClock.elapsedRealtime();
			// A cancel that came before the thread started has already set mCancelled, so
			// isRunning goes back to false and the loop never runs.
			isRunning = true;
			if (mCancelled) {
				isRunning = false;
			}
			
			boolean delayed = false;
			// the first two pings of the whole run are treated as connection setup
			int setupPingCount = 0;
			
			while (isRunning) {
				// Checked once per burst against the start of the run, so the start delay counts
				// toward mMaxDuration and a burst already running is not cut short.
				if ((SystemClock.elapsedRealtime() - startTime) >= mMaxDuration) {
					return;
				}

				if (!delayed) {
					delayed = true;
					try {
						Thread.sleep(mStartDelay);
					}
					catch (Exception e) { }
				}
				
				mPingTimes = new ArrayList<>();
					
				// slow or unknown mobile data connections are not sampled
				boolean dataValid = true;
				int mobileDataConnectionType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
				if ((mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_EDGE)
					|| (mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_GPRS)
					|| (mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN)) 
				{
					dataValid = false;
				}

				// Wi-Fi allows a burst even if the mobile type is rejected; with neither, the
				// burst is skipped and only the interval sleep below runs.
				if (BralatroNetworkTools.isWifiConnected(mContext) || dataValid) {
					Runtime runtime = Runtime.getRuntime();
					// Milliseconds become seconds for ping's interval and deadline options; e.g.
					// interPingDelay 200, maxPings 10 and maxSampleDuration 5000 give "ping -i 0.2
					// -c 10 -w 5.0 -s 32 host".
					mPingProcess = runtime.exec("ping -i " + mInterPingDelay / 1000. + " -c " + mMaxPings + " -w " + mMaxSampleDuration / 1000. + " -s " + PING_PACKET_SIZE + " " + mHost);

					if (mPingProcess != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(mPingProcess.getInputStream()));
						String line;
						
						// sampleStartTime marks the start of this sample; the mMaxDuration check
						// still measures from the start of the run.
						long sampleStartTime = SystemClock.elapsedRealtime();
						long responseTime = sampleStartTime;
						
						// Blocks until ping prints a line; readLine returns null when the process
						// exits or cancel destroys it.
						while ((line = reader.readLine()) != null) {
							responseTime = SystemClock.elapsedRealtime();

							String timeString = "time=";
							int timeLoc;
							// A reply line such as "... time=23.4 ms" is cut to "23.4", parsed and
							// truncated to 23; lines without "time=" followed by "ms" are ignored.
							if ((timeLoc = line.indexOf(timeString)) != -1) {
								line = line.substring(timeLoc + timeString.length());
								String msString = "ms";
								if ((timeLoc = line.indexOf(msString)) > -1) {

									line = line.substring(0, timeLoc).trim();
									
									double rtt = 0;
									try {
										rtt = Double.parseDouble(line.trim());

										if (setupPingCount < 2) {
											setupPingCount++;
											BralatroTools.log(getClass().getName(), "MOS Ignoring setup ICMP ping: " + (int) rtt + " ms");
										}
										else {
											BralatroTools.log(getClass().getName(), "MOS ICMP Ping performed: " + (int) rtt + " ms");
											mPingTimes.add(new CallPingSample((int)(responseTime - sampleStartTime), (int) rtt));
										}
									}
									catch (Exception e) {
										// lines that cannot be parsed are skipped
									}
								}
							}
						}

						reader.close();
						mPingProcess.destroy();

						// A cancelled run skips the listener callback for the partial burst.
						if (isRunning) {
							calculateProgress();
						}
					}
				}

				if (isRunning) {
					BralatroTools.log(getClass().getName(), "MOS ICMP Ping sample finished: sleeping");
					try {
						Thread.sleep(this.mPingInterval);
					}
					catch (Exception e) { }
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			// Also runs when an exception is thrown while reading, so the ping process is still
			// destroyed on that path.
			try {
				if (mPingProcess != null) {
					mPingProcess.destroy();
				}
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Same burst loop as the ICMP path, but each ping is the time a TCP connect to port 80 of
	 * mHost takes, with a 5 second timeout.
	 */
	public void performHttpPingSample() {
		try {
			long startTime = SystemClock.elapsedRealtime();
			isRunning = true;
			
			boolean delayed = false;
			
			while (isRunning) {
				if ((SystemClock.elapsedRealtime() - startTime) >= mMaxDuration) {
					return;
				}
				
				if (!delayed) {
					delayed = true;
					try {
						Thread.sleep(mStartDelay);
					}
					catch (Exception e) { }
				}
				
				mPingTimes = new ArrayList<>();
					
				// slow or unknown mobile data connections are not sampled
				boolean dataValid = true;
				int mobileDataConnectionType = BralatroNetworkTools.getMobileDataConnectionType(mContext);
				if ((mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_EDGE)
					|| (mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_GPRS)
					|| (mobileDataConnectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN)) 
				{
					dataValid = false;
				}

				if (BralatroNetworkTools.isWifiConnected(mContext) || dataValid) {
					long sampleStartTime = SystemClock.elapsedRealtime();
					int pingCount = 0;
					// the first two pings of each sample are treated as connection setup
					int setupPingCount = 0;
					boolean sampling = true;
					
					while (sampling && isRunning) {
						try {
							mSocket = new Socket();

							long pingStartTime = SystemClock.elapsedRealtime();
							// Only the connect is timed; the finally block closes the socket, so
							// each ping opens a fresh connection.
							mSocket.connect(new InetSocketAddress(mHost, 80), 5000);
							long pingEndTime = SystemClock.elapsedRealtime();

							int sampleTime = (int) (pingEndTime - pingStartTime);

							if (setupPingCount < 2) {
								setupPingCount++;
								BralatroTools.log(getClass().getName(), "MOS Ignoring setup ping: " + sampleTime + " ms");
							}
							else {
								BralatroTools.log(getClass().getName(), "MOS Ping performed: " + sampleTime + " ms");
								// Here elapsed is measured from the start of the run, not of the
								// burst.
								mPingTimes.add(new CallPingSample((int)(pingEndTime - startTime), sampleTime));
								pingCount++;
							}
						}
						catch (Exception e) {
							// A failed or timed-out connect still counts as a ping, stored with
							// pingTime -1, which calculateProgress skips.
							if (setupPingCount < 2) {
								setupPingCount++;
								BralatroTools.log(getClass().getName(), "MOS Ignored setup ping: " + e.toString());
							}
							else {									
								BralatroTools.log(getClass().getName(), "MOS Ping performed: " + e.toString());
								mPingTimes.add(new CallPingSample((int)(SystemClock.elapsedRealtime() - startTime), -1));
								pingCount++;
							}
						}
						finally {
							try {
								if (mSocket != null) {
									mSocket.close();
								}
							}
							catch (Exception e) {}
						}

						// The burst ends after mMaxPings recorded pings or once it has run longer
						// than mMaxSampleDuration; e.g. maxPings 5 means 7 connects, the first two
						// being setup. An interrupt during this sleep is not caught here and ends
						// the method through the outer catch.
						if ((pingCount != mMaxPings) && ((SystemClock.elapsedRealtime() - sampleStartTime) <= mMaxSampleDuration)) {
							Thread.sleep(this.mInterPingDelay);
						}
						else {
							sampling = false;
						}
					}
					
					if (isRunning) {
						calculateProgress();
					}
				}
				
				if (isRunning) {
					BralatroTools.log(getClass().getName(), "MOS Ping sample finished: sleeping");
					try {
						Thread.sleep(this.mPingInterval);
					}
					catch (Exception e) { }
				}
			}
		}
		catch (Exception e) {
		}
	}

	private void calculateProgress() {
		// calculates average ping time, jitter and the resulting MOS score
		long averagePingTimeMS = 0;
		long averageJitter = 0;
		
		long jitterSum = 0;
		long pingTimeSum = 0;
		
		// Long.MAX_VALUE marks that no earlier valid ping exists yet, so the first one adds no
		// jitter.
		long previousTime = Long.MAX_VALUE;
		int validEntryCount = 0;
		
		for (int i = 0; i < mPingTimes.size(); i++) {
			CallPingSample entry = mPingTimes.get(i);

			// Only positive times count, and a skipped -1 entry leaves the next valid ping
			// compared with the last valid one. E.g. 40, -1, 50, 45 gives jitter (10+5)/2 = 7 and
			// average 135/3 = 45, both truncated by integer division.
			if ((entry != null) && (entry.pingTime > 0)) {
				if (previousTime != Long.MAX_VALUE) {
					jitterSum += Math.abs(entry.pingTime - previousTime);
				}
				
				pingTimeSum += entry.pingTime;
				validEntryCount++;
				previousTime = entry.pingTime;
			}
		}
		
		// only work out averages if we have ping entries!
		if (validEntryCount > 0) {
			if (validEntryCount > 1) {
				// with more than one ping we can calculate jitter
				averageJitter = jitterSum / (validEntryCount - 1);
			}
			
			averagePingTimeMS = pingTimeSum / validEntryCount;
			
			// Packet loss is always passed as 0, so the score depends only on delay and jitter.
			double mos = calculateMos(averagePingTimeMS, averageJitter, 0);

			BralatroTools.log(getClass().getName(), "Avg. Ping " + averagePingTimeMS + " ms, Jitter " + averageJitter
					+ " ms, MOS " + mos);

			if (mListener != null)
				mListener.callEventMosScoreCalculated(mos, (int) averagePingTimeMS, (int) averageJitter);
		}
	}
	
	/**
	 * Effective delay is the average plus twice the jitter plus 10 ms. Below 160 it costs delay/40
	 * R points, otherwise (delay-120)/10, and R = 93.2 minus that, clamped at 0, is mapped to MOS
	 * by the cubic below. E.g. ping 50 and jitter 10 give delay 80, Id 2, R 91.2 and MOS about
	 * 4.37; an R clamped to 0 gives MOS 1.
	 */
	private double calculateMos(long averagePingTimeMS, long averageJitter, long packetLoss) {
        double Id = 0; /*Delay impairment */
        double r = 0;

		Id = averagePingTimeMS + (2 * averageJitter) + 10;

		if (Id < 160)
			Id = Id / 40.0;
		else if (Id >= 160)
			Id = (Id - 120) / 10f;

		r = 93.2 - Id;
		r -= (packetLoss * 2.5);

		if (r < 0)
			r = 0;
		
	    /*Conversion to an estimated MOS (R values 0-100)*/
	    return 1 + (0.035) * r + (.000007) * r * (r - 60) * (100 - r);
	}
}
