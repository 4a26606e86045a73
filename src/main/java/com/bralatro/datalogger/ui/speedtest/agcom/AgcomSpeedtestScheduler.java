/*
 * Holds the ordered list of tests for one run and hands them to the manager one at a time. When a
 * test ends, its callback in the manager calls processNextQueueItem. A delay item instead sets a
 * wake-up alarm, whose broadcast comes back to onReceive, which pops the next item. The receiver
 * is registered for a run and is unregistered, with the alarm cancelled, in stopSpeedtest. An
 * empty queue reports completion and stops.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Vector;

/**
 * The following events occur in a speedtest:
 * 1) The pageload test is kicked off. This issues a request for the base URL, and starts downloading any html/assets found in this download
 *    After it has completed, the next queued item is processed.
 * 2) Delay items set an alarm; when the alarm is fired, perform the next test.
 *    
 */
public class AgcomSpeedtestScheduler extends BroadcastReceiver {

	/**
	 * Action of the broadcast the delay alarm sends; the same string builds the PendingIntent and
	 * the IntentFilter, so the two must stay equal.
	 */
	public static final String POKE_SPEEDTEST 	= "com.bralatro.test.pageloader.POKE_SPEEDTEST";

	private Context 								mContext;
	private AgcomSpeedtestManager					mManager;
	/**
	 * Read by the manager through isRunning to refuse new work; set true only in startSpeedtest.
	 */
	private boolean 								mIsRunning = false;
	/**
	 * Rebuilt each run; items are removed from the front as they run, so the size left is the work
	 * left.
	 */
	private Vector<AgcomTest>						mSpeedtestQueue;
	/**
	 * Built once in the constructor and reused for every alarm, so cancel(mPendingIntent) clears
	 * any pending delay.
	 */
	private PendingIntent							mPendingIntent;
	
	/**
	 * One queue entry. Data by type: DELAY uses a Long of ms. PAGE_LOAD and HTTP_DOWNLOAD use a
	 * String URL. PING uses a String host and a Long ping count. HTTP_UPLOAD uses a String URL and a
	 * Long size. FTP_UPLOAD uses a Long size. The casts in processNextQueueItem() throw if the
	 * types differ, hence the L suffixes.
	 */
	private class AgcomTest {
		
		/**
		 * These codes are internal and differ from the AgcomSpeedtestListener codes, e.g. page
		 * load is 2 here but 1 there. TEST_NONE and TEST_FTP_DOWNLOAD reach the default case in
		 * processNextQueueItem, which starts no test.
		 */
		public static final int TEST_NONE 			= 0;
		public static final int TEST_DELAY			= 1;
		public static final int TEST_PAGE_LOAD 		= 2;
		public static final int TEST_PING_TEST 		= 3;
		public static final int TEST_HTTP_DOWNLOAD 	= 4;
		public static final int TEST_HTTP_UPLOAD 	= 5;
		public static final int TEST_FTP_UPLOAD 	= 6;
		public static final int TEST_FTP_DOWNLOAD 	= 7;
		
		private int mType = TEST_NONE;
		private Object mData = null;
		private Object mData2 = null;
		
		public AgcomTest(int type, Object object) {
			mType = type;
			mData = object;
			mData2 = null;
		}
		
		/**
		 * Two-value form for entries that need a target plus an amount, such as a ping count or an
		 * upload size.
		 */
		public AgcomTest(int type, Object object1, Object object2) {
			mType = type;
			mData = object1;
			mData2 = object2;
		}
		
		public int getType() {
			return mType;
		}

		public Object getData() {
			return mData;
		}
		
		public Object getData2() {
			return mData2;
		}
		
		/**
		 * Log text only, e.g. 'Ping Test data=<host> data2=40'.
		 */
		public String toString() {
			String message = "None";
			switch (mType) {
			case TEST_DELAY: 		message = "Delay";
									break;
			case TEST_PAGE_LOAD: 	message = "Page Load";
									break;
			case TEST_PING_TEST: 	message = "Ping Test";
									break;
			case TEST_HTTP_DOWNLOAD: message = "HTTP Download";
									break;
			case TEST_HTTP_UPLOAD: message = "HTTP Upload";
					break;
			case TEST_FTP_UPLOAD: message = "FTP Upload";
					break;
			case TEST_FTP_DOWNLOAD: message = "FTP Download";
					break;
			default: 				message = "None";
									break;
			}
			message += " data=" + ((mData != null) ? mData.toString() : "null") + " data2=" + ((mData2 != null) ? mData2.toString() : "null");
			return message;
		}
		
	}
	
	public AgcomSpeedtestScheduler(Context context, AgcomSpeedtestManager manager) {
		
		mContext = context;
		mManager = manager;
		mIsRunning = false;
	
		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent, so only this object's
		// intent is live for the action.
		mPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(POKE_SPEEDTEST), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public void startSpeedtest() {
		
		// Clears the receiver and any alarm left from an earlier run before the queue is rebuilt,
		// so a restart neither registers twice nor fires a stale delay.
		stopSpeedtest();
		mIsRunning = true;
		
		mSpeedtestQueue = new Vector<AgcomTest>();
		
		// 34 entries in all: five page loads, ten pings, one FTP upload, one HTTP download, and 17
		// delays between them.
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PAGE_LOAD, "http://probe.example/agcom/"));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 40L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 3000L));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PAGE_LOAD, "http://probe.example/agcom/"));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 30L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 3000L));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PAGE_LOAD, "http://probe.example/agcom/"));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 20L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 3000L));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PAGE_LOAD, "http://probe.example/agcom/"));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 3000L));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PAGE_LOAD, "http://probe.example/agcom/"));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		
		// 1024l * 1024l = 1,048,576 bytes, passed to performFtpUploadTest.
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_FTP_UPLOAD, 1024l * 1024l));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 3000L));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_HTTP_DOWNLOAD, "http://probe.example/agcom/download_3mb.dat"));
		
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_PING_TEST, "probe.example", 10L));
		mSpeedtestQueue.add(new AgcomTest(AgcomTest.TEST_DELAY, 1000L));
		
		
		// Registered after the queue is filled and before the first item runs, so any delay alarm
		// set during the run has a receiver.
		mContext.registerReceiver(this, new IntentFilter(POKE_SPEEDTEST));
		
		// Execute the first test
		processNextQueueItem();
		
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
	/**
	 * Called by the manager after each test ends and by onReceive when a delay alarm fires; each
	 * call removes one item and dispatches it by type.
	 */
	public void processNextQueueItem() {
		// agcomTestComplete runs before stopSpeedtest, so isRunning is still true during that
		// callback.
		if (mSpeedtestQueue.isEmpty()) {
			mManager.testComplete();
			stopSpeedtest();
		} else {
			AgcomTest test = mSpeedtestQueue.remove(0);
			BralatroTools.log(this.getClass().getName(), "Processing: " + test.toString());
			Long delayMillis;
			AlarmManager alarmManager;
			switch (test.getType()) {
			case AgcomTest.TEST_DELAY: 		delayMillis = ((Long) test.getData()).longValue();
											alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
											// Cancel and then set leaves a single pending alarm;
											// RTC_WAKEUP at now plus the delay fires even if the
											// device sleeps, e.g. a 3000L item fires about 3 s
											// later.
											alarmManager.cancel(mPendingIntent);
											alarmManager.set(AlarmManager.RTC_WAKEUP,
													System.currentTimeMillis() + delayMillis.longValue(), 
													mPendingIntent);
											// Only notifies the manager; the next item waits for
											// onReceive.
											mManager.delayStarted(delayMillis.longValue());
											break;
			case AgcomTest.TEST_PAGE_LOAD: 	String url = (String) test.getData();
											mManager.performPageLoadTest(url);
											break;
			case AgcomTest.TEST_PING_TEST: 	String pingUrl = (String) test.getData();
											long numPings = ((Long) test.getData2()).longValue();
											mManager.performPingTest(pingUrl, numPings);
											break;
			case AgcomTest.TEST_HTTP_DOWNLOAD: 	String downloadUrlForHttpDownload = (String) test.getData();
											mManager.performHttpDownloadTest(downloadUrlForHttpDownload);
											break;
			case AgcomTest.TEST_HTTP_UPLOAD: 	String uploadUrlForHttpUpload = (String) test.getData();
											long uploadSizeForHttpUpload = ((Long) test.getData2()).longValue();
											mManager.performHttpUploadTest(uploadUrlForHttpUpload, uploadSizeForHttpUpload);
											break;
			case AgcomTest.TEST_FTP_UPLOAD: 	
											long uploadSizeForFtpUpload = ((Long) test.getData()).longValue();
											mManager.performFtpUploadTest(uploadSizeForFtpUpload);
											break;
			// Unhandled types start nothing here.
			default: 				break;
			}
		}
	}
	
	/**
	 * Can run when nothing is registered, because the exception that unregisterReceiver throws for
	 * an unknown receiver is swallowed. The queue is left as is; only the flag, the receiver and
	 * the alarm are reset.
	 */
	public void stopSpeedtest() {
		
		mIsRunning = false;
		
		try {
			mContext.unregisterReceiver(this);
		} catch (Exception e) {}
		
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mPendingIntent);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			BralatroTools.log(this.getClass().getName(), "onReceive: " + intent.getAction());
			// Any exception from starting the next test is logged here so it does not escape the
			// receiver.
			if (intent.getAction().equals(POKE_SPEEDTEST)) {
				
				processNextQueueItem();
				
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
}
