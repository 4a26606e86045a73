/*
 * Runs a timed phone call test: it dials with an ACTION_CALL intent, follows precise call states
 * that arrive as local broadcasts, and hangs up by sending a local broadcast. doTask checks the
 * preconditions, then either reports an aborted result at once or resets state, registers a phone
 * state listener and two receivers, and calls startActualTest, which schedules endCall after the
 * test duration. A disconnect broadcast can call endCall earlier; endCall stamps the end time and
 * network type, then schedules finishActualTest either at once or after a wait for the phone to
 * return to LTE. The listener and the receiver share fields to measure fallback time during the
 * call and LTE return time after it, and finishActualTest turns those fields into the result it
 * reports to the listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CustomDiallerCallTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Arrays;
import java.util.List;

/**
 * Task used to perform a phone call test on the local device.
 * Calls are placed with a call intent and hung up through the custom dialler.
 *
 * <p>
 * The test will determine if the call failed immediately, or if it was dropped,
 * as well as checking to make sure that the call did not go out of service during the
 * duration of the call.
 * </p>
 */

public class CustomDiallerCallTestTask extends TestTask {
	
	/**
	 * Outcome codes kept in mCallFailure and set on the result; each is also the index of its text
	 * in FAILURE_DESCRIPTIONS, so reordering either one breaks getFailureReason.
	 */
	public static final int SUCCESSFUL_CALL = 0;
	public static final int DROPPED_CALL = 1;
	public static final int CALL_SETUP_FAILURE = 2;
	public static final int OPERATOR_ANSWERED_CALL = 3;
	public static final int OUT_OF_SERVICE_CALL = 4;
	public static final int INVALID_CALL = 5;
	
	/**
	 * Error codes put on the result passed to taskError, one per failing stage: 7 doTask, 8
	 * startActualTest, 9 endCall, 10 finishActualTest.
	 */
	public static final int ERROR_CODE_1 = 7;
	public static final int ERROR_CODE_2 = 8;
	public static final int ERROR_CODE_3 = 9;
	public static final int ERROR_CODE_4 = 10;

	/**
	 * Local broadcast action whose "uid" extra is stored in mLinkedEventUid and copied onto the
	 * final result.
	 */
	public static final String CD_CALL_LINKED_EVENT_UID = "com.bralatro.mcc.api.scriptprocessor.tasks.call.CD_CALL_LINKED_EVENT_UID";

	/**
	 * Failure types refine the failure code; finishActualTest sets out_of_service on a drop only
	 * when the phone was out of service at the moment endCall ran.
	 */
	public static final String FAILURE_TYPE_CSFB_FAILURE = "csfb_failure";
	public static final String FAILURE_TYPE_OUT_OF_SERVICE = "out_of_service";
	public static final String FAILURE_TYPE_INVALID_NUMBER = "invalid_number";
	public static final String FAILURE_TYPE_PHONE_NOT_IDLE = "phone_not_idle";

	public static final String[] FAILURE_DESCRIPTIONS = {
			"No Error",
			"Dropped Call",
			"Call Setup Failure",
			"Operator Answered Call",
			"Out Of Service Call",
			"Invalid Call"
	};
	/**
	 * Local broadcast action whose "foreground_state" extra drives mLocalCallTestBroadcastReciver;
	 * only the values 99, 4 and 7 are acted on.
	 */
	public static final String PRECISE_CALL_STATE = "com.bralatro.esnassure.core.customdialler.PRECISE_CALL_STATE";
	public static final int CALL_STATE_INITIATED = 99;
	/**
	 * Sent by hangUpCall as a local broadcast; this class does not wait for the hang-up to take
	 * effect.
	 */
	public static final String HANGUP_ACTION = "customdialer.callservice.HANGUP";

	private BroadcastReceiver mLocalLinkedEventUidReceiver;

	/**
	 * Returns null for any code outside 0..5, so the ERROR_CODE values (7 to 10) give null; for
	 * example, 1 gives "Dropped Call".
	 */
	public static String getFailureReason(int result) {
		if (result<0 || result>=FAILURE_DESCRIPTIONS.length) {
			return null;
		}
		return FAILURE_DESCRIPTIONS[result];
	}

	//Disconnect causes that mark the call as invalid
	private final List<String> INVALID_DISC_CAUSES = Arrays.asList("LOCAL", "BUSY", "REMOTE_NORMAL");
	private Context mContext;
	
	/**
	 * Coarse state held in mSimpleCallState: CALL_NOT_STARTED until an active broadcast arrives,
	 * and CALL_DROPPED only after a disconnect while active, before the test ended.
	 * finishActualTest maps these three states to success, dropped or setup failure.
	 */
	private final int CALL_NOT_STARTED = -1;
	private final int CALL_ACTIVE = 0;
	private final int CALL_DROPPED = 1;

	//Time to wait for UE to return to LTE after CSFB, as long as the call test waits after its hang-up
	private long mLteReturnWaitTime = 12000;
	
	/**
	 * Elapsed-realtime stamps. mCallStartTime comes from the first INITIATED broadcast and is the
	 * base for the connection and fallback times; mCallTestStartTime and mCallTestEndTime bound
	 * the reported duration.
	 */
	private long mCallStartTime = 0;
	private long mCallTestStartTime = 0;
	private long mCallTestEndTime = 0;
	private long mCallTestDuration = 0;
	private boolean mCallStarted = false;
	private int mCallFailure = SUCCESSFUL_CALL;
	private String mCallFailureType = null;
	/**
	 * A value of -1 means the time was not measured, and it is reported as -1 when the event never
	 * happened.
	 */
	private long mCallSetupTime = -1;
	private long mCallConnectionTime = -1;
	private String mCallDisconnectionCauseCode = null;
	private String mLinkedEventUid = null;

	/**
	 * mCallStartedOnLte gates all fallback and LTE-return measuring. mCallIsVolte starts equal to
	 * it and is cleared only when the network leaves LTE before connection, which makes endCall
	 * wait for LTE return.
	 */
	private boolean mCallStartedOnLte = false;
	private boolean mCallEndedOnLte = false;
	private long mCallCSFBTime = -1;
	private boolean mCallEndedOutOfService = false;
	private boolean mIsOutOfService = false;
	
	private int mSimpleCallState = CALL_NOT_STARTED;
	
	private Handler mHandler;

	/**
	 * True only between endCall and finishActualTest, for a call that started on LTE and then left
	 * it; while it is true, a detected LTE return brings the pending finish forward.
	 */
	private long mCallLteReturnTime = -1;
	private boolean mWaitingForLteReturn = false;

	private boolean mCallIsOverWifi = false;
	private boolean mCallIsVolte = false;
	
	/**
	 * Set once, by endCall. It switches checkCsfbLteReturnTime from measuring fallback to
	 * measuring LTE return, and it stops the receiver from recording a connection or a drop after
	 * the hang-up.
	 */
	private boolean mCallTestHasEnded = false;

	public CustomDiallerCallTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		
		mContext = context;

		// Keeps the most recent uid, so a later broadcast overwrites an earlier one.
		mLocalLinkedEventUidReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mLinkedEventUid = intent.getExtras().getString("uid");
			}
		};
	}
	
	/**
	 * Posted on mHandler by endCall and by the listener; every repost is preceded by
	 * removeCallbacks, so only one finish is pending at a time.
	 */
	private Runnable mFinishActualTestRunnable = new Runnable() {
		
		@Override
		public void run() {
			finishActualTest();
		}
	};
	
	/**
	 * After endCall, once an LTE return is detected while waiting, the pending finish (up to 12000
	 * ms away) is replaced by one 5000 ms away, so the result is reported sooner.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
			
			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				super.onDataConnectionStateChanged(state, networkType);
				// The check runs only while waiting, because && stops early; during the call this
				// callback therefore never records fallback time.
				if (mWaitingForLteReturn && checkCsfbLteReturnTime()) {
					mWaitingForLteReturn = false;
					mHandler.removeCallbacks(mFinishActualTestRunnable);
					mHandler.postDelayed(mFinishActualTestRunnable, 5000);
				}
			}
			
			@Override
			public void onCellLocationChanged(CellLocation location) {
				super.onCellLocationChanged(location);
				if (mWaitingForLteReturn && checkCsfbLteReturnTime()) {
					mWaitingForLteReturn = false;
					mHandler.removeCallbacks(mFinishActualTestRunnable);
					mHandler.postDelayed(mFinishActualTestRunnable, 5000);
				}
			}
			
			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				super.onServiceStateChanged(serviceState);
								
				// Any state other than in service counts as out of service; endCall copies this
				// flag into mCallEndedOutOfService.
				if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
					mIsOutOfService = false;
				} else {
					mIsOutOfService = true;
				}

				// Here the check runs before the waiting flag is tested, so service state changes
				// are the only callbacks that record fallback time during the call.
				if (checkCsfbLteReturnTime() && mWaitingForLteReturn) {
					mWaitingForLteReturn = false;
					mHandler.removeCallbacks(mFinishActualTestRunnable);
					mHandler.postDelayed(mFinishActualTestRunnable, 5000);
				}
			}
			
			// Two phases, split by mCallTestHasEnded. During the call it records the fallback time
			// once, if the call has started, is not yet connected and the network is not LTE; for
			// example, a start at 1000 ms and non-LTE seen at 3500 ms gives 2500 ms. After the end
			// it records the LTE return time once and returns true. It returns false in every
			// other case, including on an exception.
			public boolean checkCsfbLteReturnTime() {
				try {
					BralatroTelephonyManager mobileTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
					int currentPhoneNetworkType = BralatroNetworkTools.getNetworkType(mContext, mobileTelephonyManager);
					
					if (mCallStartedOnLte) {
						if (!mCallTestHasEnded) {
							if ((mCallStartTime>0) && (mCallCSFBTime<=0) && (currentPhoneNetworkType != TelephonyManager.NETWORK_TYPE_LTE)) {
								// Leaving LTE after the call has connected is not counted as
								// fallback.
								if (mCallConnectionTime == -1 && mCallSetupTime == -1) {
									mCallCSFBTime = SystemClock.elapsedRealtime()-mCallStartTime;
									mCallIsVolte = false;
									BralatroTools.logInfo(this.getClass().getName(), "onCellLocationChanged: CSFB Time:"+mCallCSFBTime+" ms");
								} else {
									BralatroTools.logInfo(this.getClass().getName(), "onCellLocationChanged: CSFB Time ignored, call already setup/connected");
								}
							}
						} else {
							// mCallTestEndTime > 0 means endCall has stamped the end; for example,
							// an end at 20000 ms and LTE seen at 23000 ms gives 3000 ms. No return
							// time is measured for a call that ended on LTE.
							if (mCallLteReturnTime<=0 && mCallTestEndTime>0 && currentPhoneNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
								if (!mCallEndedOnLte) {
									mCallLteReturnTime = SystemClock.elapsedRealtime()-mCallTestEndTime;
									BralatroTools.logInfo(this.getClass().getName(), "onCellLocationChanged: LTE Return Time: "+mCallLteReturnTime+" ms");
									return true;
								} else {
									BralatroTools.logInfo(this.getClass().getName(), "onCellLocationChanged: LTE Return Time ignored, call is VoLTE");
								}
							}
						}
					}					
				} catch (Exception e) {
					BralatroTools.logException(this.getClass().getName(), e);
				}
				return false;
			}
		};

	/**
	 * Fires after the test duration. The receivers are removed before endCall runs, so later state
	 * broadcasts cannot change the outcome.
	 */
	private Runnable mEndCallRunnable = new Runnable() {
		
		@Override
		public void run() {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalCallTestBroadcastReciver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalLinkedEventUidReceiver);
			endCall();
		}
	};

	/**
     * Helper function to dump a bundle into a string
     * @param bundle The bundle to dump the contents of
     * @return A string representation of the bundle. 
     */
	public static final String bundleToString(Bundle bundle) {
		// Builds "key=value" pairs joined by ", "; any exception, such as a null value, stops the
		// loop and returns whatever was built so far.
		StringBuffer buf = new StringBuffer();
		if (bundle != null) {
			try {
				for (String key : bundle.keySet()) {
					if (buf.length()>0) {
						buf.append(", ");
					}
					buf.append(key);
					buf.append('=');
					buf.append(bundle.get(key).toString());
				}
			} catch (Exception e) {
				// Ignore
			}
		}
		return buf.toString();
	}

	private BroadcastReceiver mLocalCallTestBroadcastReciver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			BralatroTools.logInfo(getClass().getName(), bundleToString(intent.getExtras()));
			// Read once at the start, so the connection time does not include the logging done
			// above.
			long now = SystemClock.elapsedRealtime();
			Bundle b = intent.getExtras();
			if (b!=null && b.containsKey("foreground_state")) {
				int state = b.getInt("foreground_state");
				BralatroTools.logInfo(getClass().getName(), "CALL STATE:"+state);

				// Only the first INITIATED state sets the start time; repeats are ignored, so
				// every later time keeps the first base.
				if (state == CALL_STATE_INITIATED) {
					if (!mCallStarted) {
						mCallStarted = true;
						mCallStartTime = SystemClock.elapsedRealtime();
						BralatroTools.logInfo(getClass().getName(), "Updated mCallStartTime: "+mCallStartTime);
					}
				} else if (state == 4) {
					//Call active
					mSimpleCallState = CALL_ACTIVE;
					if (!mCallTestHasEnded) {
						// The connection time is recorded once, and only before the test has
						// ended.
						if (mCallConnectionTime<=0) {
							mCallConnectionTime = now-mCallStartTime;
							BralatroTools.logInfo(getClass().getName(), "Connection Time: "+mCallConnectionTime+" ms ("+(mCallConnectionTime-mCallSetupTime)+" ms)");
						}
					}
				} else if (state == 7) {
					//Call disconnected
					if (mSimpleCallState == CALL_ACTIVE) {
						if (!mCallTestHasEnded) {
							mSimpleCallState = CALL_DROPPED;
						}
					}
					// Only the first cause is kept, and a null cause becomes "UNKNOWN". A cause in
					// INVALID_DISC_CAUSES sets INVALID_CALL, which finishActualTest keeps because
					// it only reclassifies SUCCESSFUL_CALL.
					if (mCallDisconnectionCauseCode == null && b.containsKey("disconnect_cause")) {
						mCallDisconnectionCauseCode = b.getString("disconnect_cause");
						if (mCallDisconnectionCauseCode == null) {
							mCallDisconnectionCauseCode = "UNKNOWN";
						} else {
							if (INVALID_DISC_CAUSES.contains(mCallDisconnectionCauseCode)) {
								mCallFailure = INVALID_CALL;
							}
						}
					}
					// A disconnect on a started call ends the test early instead of waiting for
					// mEndCallRunnable; endCall removes that runnable.
					if (mCallStarted) {
						if (mCallStartTime>0) {
							if (!mCallTestHasEnded) {
								endCall();
							}
						}
					}
				}
			}
		}
	};

	@Override
	protected void doTask() {
		try {
			if (getListener()!=null) {
				getListener().taskStarted(this);
			}

			// All runnables run on the main looper through this handler.
			mHandler = new Handler(Looper.getMainLooper());

			String phoneNumber = ((CustomDiallerCallTest)getTest()).getNumber();
			
			TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

			BralatroTelephonyManager mobileTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);

			try {
				// If mContext is not an MccService, the cast throws and mIsOutOfService keeps its
				// current value.
				mIsOutOfService = !((MccService) mContext).getCurrentState().isInService();
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getSimpleName(), e);
			}

			//Determine if the phone is in call
			boolean phoneIsIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

			//Determine if the phone number is valid
			boolean invalidPhoneNumber = (phoneNumber==null) || (phoneNumber.length()==0);
			
			//Determine if WiFi calling is in progress
			boolean wifiCallingActive = BralatroNetworkTools.isWifiCallingActive(mobileTelephonyManager);

			//If the phone call is in progress, try to hang up
			if (!phoneIsIdle) {
				BralatroTools.logWarning(this.getClass().getName(), "Phone not idle, attempting to hang up current call");
				hangUpCall();
				// The call state is re-read right after the hang-up broadcast is sent, with no
				// wait in between.
				phoneIsIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
			}

			//Check if we should abort the call test at this point
			if (invalidPhoneNumber||(!wifiCallingActive&&mIsOutOfService)||!phoneIsIdle) {
			
				CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setNumber(phoneNumber);
				result.setDuration(0);
					
				if (invalidPhoneNumber) {
					BralatroTools.logWarning(this.getClass().getName(), "Invalid number, call test aborted!");
					mCallFailure = INVALID_CALL;
					result.setFailure(mCallFailure);
					result.setFailureType(FAILURE_TYPE_INVALID_NUMBER);
				} else if (!phoneIsIdle) {
					BralatroTools.logWarning(this.getClass().getName(), "Phone not idle, call test aborted!");
					mCallFailure = INVALID_CALL;
					result.setFailure(mCallFailure);
					result.setFailureType(FAILURE_TYPE_PHONE_NOT_IDLE);
				} else if (mIsOutOfService) {
					BralatroTools.logWarning(this.getClass().getName(), "Phone out of service, call test aborted!");
					mCallFailure = OUT_OF_SERVICE_CALL;
					result.setFailure(mCallFailure);
					result.setFailureType(FAILURE_TYPE_OUT_OF_SERVICE);
				}
				getListener().taskComplete(this, result);
				return;
			}
			
			try {
				// Unregistering first means a receiver left over from an earlier run is not
				// registered twice; exceptions such as "not registered" are ignored.
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalCallTestBroadcastReciver);
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalLinkedEventUidReceiver);
			} catch (Exception e) {}
			
			// Only these fields are reset here. mCallTestHasEnded, mSimpleCallState, mCallFailure
			// and the cause code keep whatever values they already hold.
			mCallStartTime = 0;
			mCallStarted = false;
			mCallSetupTime = -1;
			mCallConnectionTime = -1;
			mCallLteReturnTime = -1;
			mCallCSFBTime = -1;
			mCallEndedOutOfService = false;

			//Initialise data
			mCallStartedOnLte = BralatroNetworkTools.getNetworkType(mContext, mobileTelephonyManager) == TelephonyManager.NETWORK_TYPE_LTE;
			mCallIsOverWifi = wifiCallingActive;
			// VoLTE is assumed whenever the call starts on LTE, until fallback is detected.
			mCallIsVolte = mCallStartedOnLte;

			//Start listening to cellular changes to capture CSFB time
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
			
			//Register for preliminary call status handler, which will enable us know precisely when the
			//call actually started.
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocalCallTestBroadcastReciver, new IntentFilter(PRECISE_CALL_STATE));
			//Receiver to capture the linked event uid from the custom dialler
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mLocalLinkedEventUidReceiver, new IntentFilter(CD_CALL_LINKED_EVENT_UID));
			
			startActualTest();

		} catch (Exception e) {
			// Errors after cancellation are swallowed. Otherwise cancel comes first, so the
			// isCancelled checks in startActualTest, endCall and finishActualTest make those
			// methods do nothing.
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setErrorCode(ERROR_CODE_1);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	/**
	 * Synchronized with endCall and finishActualTest. The timer starts before dialling, so the
	 * test duration includes call setup.
	 */
	private synchronized void startActualTest() {

		try {
			if (!isCancelled()) {
				mHandler.removeCallbacks(mEndCallRunnable);
				mCallTestStartTime = SystemClock.elapsedRealtime();
				mHandler.postDelayed(mEndCallRunnable, getTest().getDuration());

				//Known number for call test
				String phoneNumber = ((CustomDiallerCallTest)getTest()).getNumber();
					
				BralatroTools.logInfo(this.getClass().getName(), "Starting call test on " + phoneNumber + " for " + getTest().getDuration() + "ms");

				BralatroTools.logInfo(this.getClass().getName(), "mCallStartTime: " + mCallStartTime);
				
				placeCall(phoneNumber);
			}

		} catch (Exception e) {
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setErrorCode(ERROR_CODE_2);
				getListener().taskError(this, e, result);
			}
		}
	}

	public synchronized void endCall() {
		try {
			mHandler.removeCallbacks(mEndCallRunnable);
			// This guard makes endCall take effect once, whichever comes first: the timeout or a
			// disconnect broadcast.
			if (!isCancelled() && !mCallTestHasEnded) {
				hangUpCall();
				mCallTestHasEnded = true;
				mCallTestEndTime = SystemClock.elapsedRealtime();
				takeManualMiniTrackerPoint();
				mCallEndedOutOfService = mIsOutOfService;

				BralatroTelephonyManager teleMan = BralatroNetworkTools.getTelephonyManager(mContext);
				mCallEndedOnLte = BralatroNetworkTools.getNetworkType(mContext, teleMan) == TelephonyManager.NETWORK_TYPE_LTE;

				mCallFailureType = null;

				//Calculate duration of call test
				mCallTestDuration = mCallTestEndTime - mCallTestStartTime;

				//Limit the call duration to be within the test duration
	            if (mCallTestDuration>getTest().getDuration()) {
	            	mCallTestDuration = getTest().getDuration();
				}

	            BralatroTools.logInfo(this.getClass().getName(), "Call test finished, call duration " + mCallTestDuration + "ms, success=" + mCallFailure);

	            // The code waits only for a call that started on LTE and then fell back, for up to
	            // mLteReturnWaitTime. Otherwise finish is still posted through the handler, so it
	            // runs after endCall returns.
	            if (mCallStartedOnLte && !mCallIsVolte) {
	            	mWaitingForLteReturn = true;
	            	mHandler.postDelayed(mFinishActualTestRunnable, mLteReturnWaitTime);
	            } else {
	            	mHandler.postDelayed(mFinishActualTestRunnable, 0);
	            }
			}
		} catch (Exception e) {
			try {
				// On error only the receivers are removed here; the phone state listener stays
				// registered.
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalCallTestBroadcastReciver);
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalLinkedEventUidReceiver);
			} catch (Exception e2) {}
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(this.getClass().getName(), e);
				CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setErrorCode(ERROR_CODE_3);
				getListener().taskError(this, e, result);
			}
		}
	}
	
	private synchronized void finishActualTest () {
		
		mWaitingForLteReturn = false;
		
		if (!isCancelled()) {
			// Cancelling first makes any finish that is posted later skip through the isCancelled
			// check.
			cancel();

			takeManualMiniTrackerPoint();
			
			try {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalCallTestBroadcastReciver);
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalLinkedEventUidReceiver);
			} catch (Exception e) {}
			
			try {
				String destinationPhoneNumber = ((CustomDiallerCallTest)getTest()).getNumber();
				
				//In case the call end was missed, set the end time here as long as duration has not been set
	            if (mCallTestDuration==0) {
	            	mCallTestEndTime = SystemClock.elapsedRealtime();
	            	mCallTestDuration = mCallTestEndTime - mCallTestStartTime;
	            }
	            
	            //Limit the call duration to be within the test duration
	            if (mCallTestDuration>getTest().getDuration()) {
	            	mCallTestDuration = getTest().getDuration();
				}

	            final CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setNumber(destinationPhoneNumber);
				result.setDuration(mCallTestDuration);
				result.setConnectionTime(mCallConnectionTime);
				result.setCauseCode(mCallDisconnectionCauseCode);
				result.setCircuitSwitchFallbackTime(mCallCSFBTime);
				result.setLteReturnTime(mCallLteReturnTime);
				result.setIsWifiCall(mCallIsOverWifi);

				// Only a call still marked successful is reclassified from mSimpleCallState; for
				// example, an INVALID_CALL set from the disconnect cause stays as it is.
				if (mCallFailure == SUCCESSFUL_CALL) {
					if (mSimpleCallState == CALL_ACTIVE) {
						//Pass the call
						mCallFailure = SUCCESSFUL_CALL;
					} else if (mSimpleCallState == CALL_DROPPED) {
						//Fail the call, dropped
						mCallFailure = DROPPED_CALL;
						if (mCallEndedOutOfService) {
							mCallFailureType = FAILURE_TYPE_OUT_OF_SERVICE;
						}
					} else if (mSimpleCallState == CALL_NOT_STARTED) {
						//Fail the call, connection failure
						mCallFailure = CALL_SETUP_FAILURE;
						if (mCallStartedOnLte && mCallCSFBTime<=0 && !mCallIsVolte) {
							mCallFailureType = FAILURE_TYPE_CSFB_FAILURE;
						}
					}
				}
				result.setFailure(mCallFailure);
				result.setFailureType(mCallFailureType);
				result.setLinkedEventUid(mLinkedEventUid);

				getListener().taskComplete(this, result);

			} catch (Exception e) { 
				BralatroTools.logException(this.getClass().getName(), e);
				CustomDiallerCallTestResult result = new CustomDiallerCallTestResult();
				result.setErrorCode(ERROR_CODE_4);
				getListener().taskError(this, e, result);
			}
		}
	}

	private void hangUpCall() {
		Intent hangUpCallIntent = new Intent(HANGUP_ACTION);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(hangUpCallIntent);
	}

	private void placeCall(String phoneNumber) {
		// Uri.parse would treat '#' as the start of a fragment, so it is percent-encoded; for
		// example, "*123#" becomes "tel:*123%23".
		String uri = phoneNumber.replace("#", Uri.encode("#"));
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + uri));
		// NEW_TASK is needed to start an activity from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	@Override
	protected void cancelTask() {

		// Each cleanup step ignores its own exceptions, so a failure in one step (for example, an
		// unregistered receiver) does not skip the hang-up, the runnable removal or stopping the
		// listener.
		try {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalCallTestBroadcastReciver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLocalLinkedEventUidReceiver);
		} catch (Exception e) {}

		try {
			hangUpCall();
			mHandler.removeCallbacks(mEndCallRunnable);
			mHandler.removeCallbacks(mFinishActualTestRunnable);
			
			BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {}	
	}

	/**
	 * Take a manual mini tracker point
	 */
	private void takeManualMiniTrackerPoint () {
		// Any exception is ignored, so a tracking failure cannot fail the call test.
		try {
			((MccService)mContext).getDataCollector().getMiniTracker().takePoint(false);
		} catch (Exception e) {}
	}

}
