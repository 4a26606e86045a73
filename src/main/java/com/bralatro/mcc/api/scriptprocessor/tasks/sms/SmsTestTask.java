/*
 * Runs one SMS test: doTask arms a main-thread timeout, registers a receiver for the sent and
 * delivered broadcasts, and hands the message to SmsManager with a pending intent for each. The
 * receiver measures milliseconds from the send start to each broadcast and records an error code.
 * A send failure, the delivery report or the timeout each call durationExpired, which acts only
 * while isCancelled is false: it cancels, builds one SmsTestResult and passes it to the listener.
 * cancelTask removes the timeout and the receiver.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class SmsTestTask extends TestTask {
	/**
	 * Codes 0 to 6 are also positions in SMS_ERROR_TYPES, which the receiver uses to name a code
	 * in its log; for example, 4 logs as radio_off.
	 */
	public static final int SMS_ERROR_NONE = 0;
	public static final int SMS_ERROR_INTERNAL = 1;
	public static final int SMS_ERROR_GENERIC_FAILURE = 2;
	public static final int SMS_ERROR_NO_SERVICE = 3;
	public static final int SMS_ERROR_RADIO_OFF = 4;
	public static final int SMS_ERROR_NULL_PDU = 5;
	public static final int SMS_ERROR_TEST_TIMED_OUT = 6;
	
	public static final int ERROR_NONE = 0;
	public static final int ERROR_INTERNAL = 1;
	public static final int ERROR_GENERIC_FAILURE = 2;
	public static final int ERROR_NO_SERVICE = 3;
	public static final int ERROR_RADIO_OFF = 4;
	public static final int ERROR_NULL_PDU = 5;
	public static final int ERROR_TEST_TIMED_OUT = 6;
	
	/**
	 * Elapsed-realtime stamp taken just before sending; both measured times are offsets from it,
	 * and it also rides in both intents as the uid extra.
	 */
	private long mSmsSendStartTime = 0;
	/**
	 * Stays 0 until its broadcast arrives, and 0 doubles as the not-yet-seen marker, so a repeated
	 * broadcast cannot overwrite the first time.
	 */
	private long mSendTime = 0;
	private long mSmscDeliveryTime = 0;
	
	/**
	 * Starts as timed out, so a timeout before any sent broadcast reports 6; a successful send
	 * sets it to 0, so a timeout after sending but before delivery reports failure 0 with a send
	 * time and a delivery time of 0.
	 */
	private int mErrorCode = SMS_ERROR_TEST_TIMED_OUT;
	
	private Context mContext;
	
	public SmsTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		this.mContext = context;
	}
	
	/**
	 * Created in doTask; calling killDurationHandler before then hits a null handler, and its
	 * catch absorbs that.
	 */
	public Handler mDurationHandler; 
	public Runnable mDurationRunnable = new Runnable() {
		@Override
		public void run() {
			durationExpired();
		}
	};
	
	public void killDurationHandler() {
		try {
			mDurationHandler.removeCallbacks(mDurationRunnable);
		} catch (Exception ex) {
			
		}
	}
	
	public void durationExpired() {
		if (!isCancelled()) {
			cancel();

			// Builds the result from whatever the receiver has recorded so far; for example, a
			// start at 10000 ms, sent at 10350 and delivered at 12100 gives send_time 350 and
			// smsc_delivery_time 2100.
			SmsTest smsTest = (SmsTest)getTest();
			SmsTestResult smsTestResult = new SmsTestResult();
			smsTestResult.setNumber(smsTest.getPhoneNumber());
			smsTestResult.setMessage(smsTest.getMessage());
			smsTestResult.setSendTime(mSendTime);
			smsTestResult.setSmscDeliveryTime(mSmscDeliveryTime);
			smsTestResult.setFailure(mErrorCode);

			getListener().taskComplete(this, smsTestResult);
		}
	}

	@Override
	protected void doTask() {
		try {
			getListener().taskStarted(this);
			
			mErrorCode = ERROR_TEST_TIMED_OUT;
			
			mDurationHandler = new Handler(Looper.getMainLooper());
			// Armed before sending, so a send that never produces a broadcast still ends through
			// durationExpired; postDelayed takes getDuration as milliseconds.
			mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());

			SmsTest smsTest = (SmsTest)getTest();
			String number = smsTest.getPhoneNumber();
			String message = smsTest.getMessage();
			
			mSmsSendStartTime = SystemClock.elapsedRealtime();
			
			String SMS_SENT = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_SENT";
			String SMS_DELIVERED = "com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_DELIVERED";

			Intent sentIntent = new Intent(SMS_SENT);
			sentIntent.putExtra("uid", mSmsSendStartTime);
			Intent deliveredIntent = new Intent(SMS_DELIVERED);
			deliveredIntent.putExtra("uid", mSmsSendStartTime);
			
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_SENT));
			mContext.registerReceiver(mSmsBroadcastReceiver, new IntentFilter(SMS_DELIVERED));
			
			BralatroTools.log(getClass().getName(), "Sending SMS '"+message+"' to "+number+" ...");
			
			SmsManager sms = SmsManager.getDefault();
			// Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT; their actions
			// differ, so they stay separate, and a new send replaces the uid extra on an existing
			// one.
			sms.sendTextMessage(number, null, message, 
					PendingIntent.getBroadcast(mContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT),
					PendingIntent.getBroadcast(mContext, 0, deliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		} catch (Exception ex) {
			// A setup exception reports through taskError with ERROR_INTERNAL and both times
			// unset, so they appear as 0 in the JSON.
			if (!isCancelled()) {
				BralatroTools.logException(getClass().getName(), ex);

				cancel();

				SmsTest smsTest = (SmsTest)getTest();
				SmsTestResult smsTestResult = new SmsTestResult();
				smsTestResult.setNumber(smsTest.getPhoneNumber());
				smsTestResult.setMessage(smsTest.getMessage());
				smsTestResult.setFailure(ERROR_INTERNAL);
				
				getListener().taskError(this, ex, smsTestResult);
			}
		}
	}
	
	private BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			long now = SystemClock.elapsedRealtime();
			
			// The result code on the sent broadcast carries the outcome of the send, and any
			// failure ends the test at once through durationExpired.
			if (intent.getAction().equals("com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_SENT")) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (mSendTime == 0) {
						// only set the first time
						mErrorCode = ERROR_NONE;
						mSendTime = now-mSmsSendStartTime;
						
						BralatroTools.log(getClass().getName(), "SMS sent: "+mSendTime+" ms");
					}
					
					break;
	            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					mErrorCode = ERROR_GENERIC_FAILURE;
					BralatroTools.log(getClass().getName(), "SMS failed: "+SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
	                break;
	            case SmsManager.RESULT_ERROR_NO_SERVICE:
					mErrorCode = ERROR_NO_SERVICE;
					BralatroTools.log(getClass().getName(), "SMS failed: "+SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
	                break;
	            case SmsManager.RESULT_ERROR_RADIO_OFF:
					mErrorCode = ERROR_RADIO_OFF;
					BralatroTools.log(getClass().getName(), "SMS failed: "+SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
	                break;
	            case SmsManager.RESULT_ERROR_NULL_PDU:
					mErrorCode = ERROR_NULL_PDU;
					BralatroTools.log(getClass().getName(), "SMS failed: "+SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
	                break;
	            default:
					// unknown result code: keep the current error code
					BralatroTools.log(getClass().getName(), "SMS failed: "+SMS_ERROR_TYPES[mErrorCode]);
					durationExpired();
	                break;
				}
			} else if (intent.getAction().equals("com.bralatro.mcc.beacon.core.scriptprocessor.tasks.sms.SMS_DELIVERED")) {
				// Only the first delivered broadcast is timed and ends the test.
				if (mSmscDeliveryTime == 0) {
					mSmscDeliveryTime = now-mSmsSendStartTime;
					BralatroTools.log(getClass().getName(), "SMS delivered: "+mSmscDeliveryTime+" ms");
					
					// Kept in its own try so that a failure while logging the PDU cannot skip the
					// durationExpired call below.
					try {
						if (MccServiceSettings.DEBUG_MODE_ENABLED) {
							if (intent.hasExtra("pdu")) {
								byte[] rawPdu = intent.getByteArrayExtra("pdu");
								String hexPDU = BralatroTools.bytesToHex(rawPdu);
								
								BralatroTools.log(getClass().getName(), "SMS PDU Data: "+hexPDU);
							}
						}
					} catch (Exception ex) {
						
					}
					
					durationExpired();
				}
			}
		}
	};
	
	@Override
	protected void cancelTask() {
		// Both steps swallow exceptions, so cancelling still works when the receiver was never
		// registered, as when doTask failed before registering it.
		killDurationHandler();
		
		try {
			mContext.unregisterReceiver(mSmsBroadcastReceiver);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Indexed by error code in the same order as the constants, so its entries must stay in step
	 * with them.
	 */
	private static final String[] SMS_ERROR_TYPES = new String[] {
		"none",
		"internal",
		"generic",
		"no_service",
		"radio_off",
		"null_pdu",
		"test_timed_out"
	};
}
