/*
 * Runs one voice-call test: doTask checks the number, call state and service state, then registers
 * a PhoneStateListener, asks the call logger to start, and posts startActualTest 3 s later.
 * startActualTest stamps the start time, arms an end timer of test duration plus 500 ms and dials.
 * endCall runs from that timer or from the listener when the line goes idle, measures duration and
 * a first success/dropped verdict, then hangs up. finishActualTest runs 12 s after that, refines
 * the failure into setup, out-of-service or CSFB, and reports it. The listener and these three
 * synchronized methods share the m-prefixed call state.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.reflect.Method;

public class CallTestTask extends TestTask {
	public static final int SUCCESSFUL_CALL = 0;
	public static final int DROPPED_CALL = 1;
	public static final int CALL_SETUP_FAILURE = 2;
	/**
	 * Last index is 10
	 */
	public static final String[] ERROR_DESCRIPTIONS = new String[] {
		"No Error",
		"Dropped Call",
		"Call Setup Failure",
		"Invalid Number",
		"Phone in use",
		"Out of service",
		"Circuit Switch Fallback Failure",
		"Internal Error 1",
		"Internal Error 2",
		"Internal Error 3",
		"Internal Error 4",
	};
	//These error codes refer to TestResult error codes, NOT mCallFailure
	public static final int ERROR_CODE_1 = 7;
	/**
	 * ERROR_CODE_1 to ERROR_CODE_4 are indices 7 to 10 of ERROR_DESCRIPTIONS; one is used in each
	 * catch block of doTask, startActualTest, endCall and finishActualTest, in that order.
	 */
	public static final int ERROR_CODE_2 = 8;
	public static final int ERROR_CODE_3 = 9;
	public static final int ERROR_CODE_4 = 10;

	/**
	 * Failure types refine mCallFailure; finishActualTest and the early exit in doTask set them,
	 * and endCall clears the type to null.
	 */
	public static final String FAILURE_TYPE_INVALID_NUMBER = "invalid_number";
	public static final String FAILURE_TYPE_PHONE_NOT_IDLE = "phone_not_idle";
	public static final String FAILURE_TYPE_OUT_OF_SERVICE = "out_of_service";
	public static final String FAILURE_TYPE_CSFB_FAILURE = "csfb_failure";

	private Context mContext;

	private Handler mHandler;
	/**
	 * Times come from SystemClock.elapsedRealtime; a value of 0 means not yet recorded, which the
	 * listener and endCall test before using them.
	 */
	private long mCallStartTime = 0;
	private long mCallEndTime = 0;
	private long mCallDuration = 0;
	private boolean mCallStarted = false;
	private int mCallFailure = 0;
	private String mCallFailureType = null;
	private boolean mCallStartedOnLte = false;
	/**
	 * -1 until onCellLocationChanged first sees a non-LTE network after a call that started on
	 * LTE; it is then the milliseconds from call start to that change.
	 */
	private long mCallCSFBTime = -1;
	private boolean mCallEndedOutOfService = false;
	private boolean mIsOutOfService = false;

	private Runnable mForceBeaconToForegroundRunnable = new Runnable() {
		public void run() {
		}		
	};

	private Runnable mFinishActualTestRunnable = new Runnable() {
		public void run() {
			finishActualTest();
		}		
	};

	/**
	 * Registered in doTask and unregistered in endCall and cancelTask; its callbacks run on the
	 * main looper and write the shared call fields.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			BralatroTools.logInfo(this.getClass().getName(),"onCallStateChanged: " + state);
			
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Idle is only acted on after the call went offhook and once the start time is
				// stamped; the mCallEndTime check stops a second idle event from calling endCall
				// again.
				if (mCallStarted && mCallEndTime == 0 && mCallStartTime > 0) {
					mCallEndTime = SystemClock.elapsedRealtime();
					BralatroTools.logInfo(this.getClass().getName(), "mCallEndTime: " + mCallEndTime);
					endCall();
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Offhook marks the call as really placed; finishActualTest later uses
				// mCallStarted to tell dropped calls from setup failures.
				if (!mCallStarted) {
					mCallStarted = true;
					mHandler.postDelayed(mForceBeaconToForegroundRunnable, 10000);
				}
			}
		}

		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			
			try {
				BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
				int networkType = BralatroNetworkTools.getNetworkType(mContext,telephonyManager);
				
				if (mCallStartTime > 0) {
					// Only the first drop off LTE counts, e.g. start at 10000 ms and a non-LTE
					// cell seen at 12500 ms gives a CSFB time of 2500 ms; errors here are ignored.
					if (mCallCSFBTime <= 0 && mCallStartedOnLte && networkType != TelephonyManager.NETWORK_TYPE_LTE) {
						mCallCSFBTime = SystemClock.elapsedRealtime() - mCallStartTime;
						BralatroTools.logInfo(getClass().getName(),"onCellLocationChanged: CSFB Time:" + mCallCSFBTime);
					}
				}
			} catch (Exception e) {}		
		}

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // Any state other than in service, such as emergency-only or power-off, counts as out
            // of service.
            if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                mIsOutOfService = false;
            } else {
                mIsOutOfService = true;
            }
        }
	};

	private Runnable mEndCallRunnable = new Runnable() {
		public void run() {
			endCall();
		}		
	};

	private Runnable mStartActualTestRunnable = new Runnable() {
		public void run() {
			startActualTest();
		}		
	};

	public CallTestTask(BaseTest test, TestTaskListener listener, Context context) {
		super(test, listener);
		this.mContext = context;
	}

	@Override
	protected void doTask() {
		// Errors thrown while checking or arming the test are reported through taskError with
		// ERROR_CODE_1 unless the task is already cancelled.
		try {
			if (getListener() != null) {
				getListener().taskStarted(this);
			}

			mHandler = new Handler(Looper.getMainLooper());
			
			String number = ((CallTest)getTest()).getNumber();			

			BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);

			boolean isIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
			boolean isInvalidNumber = number == null || number.length() == 0;

			if (!isIdle) {
				BralatroTools.logWarning(getClass().getName(),"Phone not idle, attempting to hang up current call");
				// The busy line is hung up once, and the state is read again so that a successful
				// hang-up lets the test go on.
				hangUpCall();
				isIdle = telephonyManager.getCallState()== TelephonyManager.CALL_STATE_IDLE;
			}

			// The listener below keeps the service state only once registered, so it is read now.
			ServiceState serviceState = telephonyManager.getServiceState();
			// A null service state counts as in service, so the test goes ahead when the state
			// can't be read.
			mIsOutOfService = serviceState != null && serviceState.getState() != ServiceState.STATE_IN_SERVICE;

			// The checks go in order invalid number, busy line, out of service, so only the first
			// one that applies is reported as the setup failure.
			if (isInvalidNumber || mIsOutOfService || !isIdle) {
				CallTestResult testResult = new CallTestResult();
				testResult.setNumber(number);
				testResult.setDuration(0);

				if (isInvalidNumber) {
					BralatroTools.logWarning(getClass().getName(),"Invalid number, call test aborted!");
					testResult.setFailure(CALL_SETUP_FAILURE);
					testResult.setFailureType(FAILURE_TYPE_INVALID_NUMBER);
				} else if (!isIdle) {
					BralatroTools.logWarning(getClass().getName(),"Phone not idle, call test aborted!");
					testResult.setFailure(CALL_SETUP_FAILURE);
					testResult.setFailureType(FAILURE_TYPE_PHONE_NOT_IDLE);
				} else if (mIsOutOfService) {
                    BralatroTools.logWarning(getClass().getName(),"Phone out of service, call test aborted!");
                    testResult.setFailure(CALL_SETUP_FAILURE);
                    testResult.setFailureType(FAILURE_TYPE_OUT_OF_SERVICE);
				}

				getListener().taskComplete(this, testResult);
				return;
			}

			// Reset per run, because a task object may reach doTask again and the listener relies
			// on these zero values.
			mCallEndTime = 0;
			mCallStartTime = 0;
			mCallStarted = false;
			mCallCSFBTime = -1;
			mCallEndedOutOfService = false;

			int networkType = BralatroNetworkTools.getNetworkType(mContext,telephonyManager);
			mCallStartedOnLte = (networkType == TelephonyManager.NETWORK_TYPE_LTE);

			// The listener is registered before dialing so the offhook and idle transitions of
			// this call are not missed.
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);

			Intent intent = new Intent("com.bralatro.mcc.beaconhelper.ACTION_START_CALL_LOGGER");
			// The logger timeout is the test duration plus 60 s, e.g. 30000 ms gives 90000 ms.
			intent.putExtra("timeout", getTest().getDuration() + 60 * 1000L);
			mContext.sendBroadcast(intent);

			// Dialing waits 3 s after the logger broadcast.
			mHandler.postDelayed(mStartActualTestRunnable, 3000);
		} catch (Exception e) {
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(getClass().getName(),e);
				
				CallTestResult testResult = new CallTestResult();
				testResult.setErrorCode(ERROR_CODE_1);
				getListener().taskError(this, e, testResult);
			}
		}
	}

	/**
	 * Runs on the main looper via mStartActualTestRunnable; a cancel during the 3 s wait is seen
	 * here and nothing is dialed.
	 */
	private synchronized void startActualTest() {
		try {
			if (!isCancelled()) {
				String number = ((CallTest) getTest()).getNumber();

				long callStartTime = SystemClock.elapsedRealtime();

				BralatroTools.logInfo(getClass().getName(),"Starting call test on " + number + " for " + (getTest().getDuration() + 500L) + "ms");

				// The start time is stamped before dialing, so the measured duration includes call
				// setup.
				mCallStartTime = callStartTime;

				BralatroTools.logInfo(this.getClass().getName(), "mCallStartTime: " + mCallStartTime);

				mHandler.removeCallbacks(mEndCallRunnable);
				// The fallback timer ends the call 500 ms after the test duration if no idle event
				// comes first.
				mHandler.postDelayed(mEndCallRunnable, getTest().getDuration() + 500L);

				placeCall(number);
			}
		} catch (Exception e) {
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(getClass().getName(),e);

				CallTestResult testResult = new CallTestResult();
				testResult.setErrorCode(ERROR_CODE_2);
				getListener().taskError(this, e, testResult);
			}
		}

	}

	//synchronized because this is called from PhoneStateListener. Wouldn't want to be in here twice at once...
	public synchronized void endCall() {
		// Exactly one of the two triggers runs the body, since the timer is removed first and the
		// listener is unregistered before anything else is measured.
		try {
			mHandler.removeCallbacks(mEndCallRunnable);

			if (!isCancelled()) {

				// The service state is captured now, before the listener is removed, for
				// finishActualTest to judge drops.
				mCallEndedOutOfService = mIsOutOfService;

				BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);

				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

				mCallFailure = DROPPED_CALL;
				mCallFailureType = null;
				mCallDuration = 0;

				// Still offhook means the timer fired on a live call: duration is time since
				// start, capped at the test duration, e.g. 60520 ms becomes 60000 ms, and the call
				// counts as successful.
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					mCallDuration = SystemClock.elapsedRealtime() - mCallStartTime;
					mCallFailure = SUCCESSFUL_CALL;

					if (mCallDuration > getTest().getDuration()) {
						mCallDuration = getTest().getDuration();
					}
				} else {
					// Otherwise the call had ended; the duration is end minus start if both were
					// stamped, else 0.
					if (mCallEndTime > 0 && mCallStartTime > 0) {
						mCallDuration = mCallEndTime - mCallStartTime;
					}

					if (mCallDuration > getTest().getDuration()) {
						mCallDuration = getTest().getDuration();
					}

					// A call ending within 1 s of the target still counts as successful: with a
					// 60000 ms test, 59500 ms gives success and 30000 ms a drop. If CALL_PHONE is
					// denied nothing is dialed, duration stays 0 and the call is a drop here.
					if (getTest().getDuration() - mCallDuration < 1000) {
						mCallFailure = SUCCESSFUL_CALL;
					} else {
						mCallFailure = DROPPED_CALL;
					}
				}

				BralatroTools.logInfo(getClass().getName(),"Call test finished, call duration " + mCallDuration + "ms, success=" + mCallFailure);

				hangUpCall();

				// The result is held 12 s after hang-up before finishActualTest reports it.
				mHandler.postDelayed(mFinishActualTestRunnable, 12000);
			}
		} catch (Exception e) {
			// The call logger is only told to stop here, on error.
			if (mContext != null) {
				//Explicitly inform the call logger to stop logging.
				mContext.sendBroadcast(new Intent("com.bralatro.mcc.beaconhelper.ACTION_STOP_CALL_LOGGER"));
			}

			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(getClass().getName(),e);

				CallTestResult testResult = new CallTestResult();
				testResult.setErrorCode(ERROR_CODE_3);
				getListener().taskError(this, e, testResult);
			}
		}
	}

	private synchronized void finishActualTest() {
		try {
			String number = ((CallTest)getTest()).getNumber();

			CallTestResult testResult = new CallTestResult();

			testResult.setNumber(number);
			testResult.setDuration(mCallDuration);
			testResult.setCircuitSwitchFallbackTime(mCallCSFBTime);

			// Only failures are reclassified; a success is reported as endCall left it.
			if (mCallFailure > SUCCESSFUL_CALL) {
				//If the call started (i.e. went offhook) but only ends up being short, then something really went wrong and the call failure wasn't dropped but something else.

				if (mCallStarted && mCallDuration >= 5000) {
					//did the call go out of service.

					if (mCallEndedOutOfService) {
						mCallFailure = DROPPED_CALL;
						mCallFailureType = FAILURE_TYPE_OUT_OF_SERVICE;
					}
				} else {
					// Shorter or never-connected calls become setup failures; if the call started
					// on LTE and no switch off LTE was seen, the type is CSFB failure.
					if (mCallStartedOnLte && mCallCSFBTime <= 0) {
						mCallFailure = CALL_SETUP_FAILURE;
						mCallFailureType = FAILURE_TYPE_CSFB_FAILURE;
					} else {
						mCallFailure = CALL_SETUP_FAILURE;
						mCallFailureType = null;
					}
				}
			}

			testResult.setFailure(mCallFailure);
			testResult.setFailureType(mCallFailureType);

			getListener().taskComplete(this, testResult);
		} catch (Exception e) {
			if (!isCancelled()) {
				cancel();
				BralatroTools.logException(getClass().getName(),e);

				CallTestResult testResult = new CallTestResult();
				testResult.setErrorCode(ERROR_CODE_4);
				getListener().taskError(this, e, testResult);
			}
		}
	}

	/**
	 * Ends the current call by reflection: it gets a ServiceManager from
	 * ServiceManagerNative.asInterface over a local Binder, looks up the "phone" service, wraps it
	 * with the first nested class of ITelephony and invokes endCall. It returns endCall's Boolean,
	 * or false for any other result or any exception.
	 */
	private boolean hangUpCall() {

		try {
			BralatroTools.log(getClass().getName(),"Attempting to hang up call ...");

			// Load the telephony classes from the android internals using reflection
			Class<?> telephonyClass = Class.forName("com.android.internal.telephony.ITelephony");
			Class<?>[] classes = telephonyClass.getClasses();
			Class<?> telephonyStub = classes[0];
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

			// Reflection mechanism to get reference to the Telephony Service
			//	i.e:	ITelephony telephonyService = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
			Method getService = serviceManagerClass.getMethod("getService", String.class);
			Method asInterface = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);
			Binder tmpBinder = new Binder();
			tmpBinder.attachInterface(null, "fake");
			Object serviceManagerObject = asInterface.invoke(null, tmpBinder);
			IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
			Method serviceAsInterface = telephonyStub.getMethod("asInterface", IBinder.class);

			Object telephonyService = serviceAsInterface.invoke(null, retbinder);

			// Invoke the end call method method using reflect
			final Method endCallMethod = telephonyClass.getMethod("endCall");

			// Finally end the call :)
			Object endCallResult = endCallMethod.invoke(telephonyService);

			if (endCallResult instanceof Boolean) {
				BralatroTools.log(getClass().getName(),"endCall: " + (Boolean)endCallResult);
				return (Boolean)endCallResult;
			} else {
				BralatroTools.log(getClass().getName(),"endCall: " + endCallResult.getClass().getName());
				return false;
			}
		} catch (Exception e) {
			BralatroLogger.e(getClass().getName(),"FATAL ERROR: could not connect to telephony subsystem");
			return false;
		}
	}

	private void placeCall(String number) {
        // Without the CALL_PHONE permission nothing is dialed and nothing is reported; the end
        // timer later closes the test.
        if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // NEW_TASK is needed to start an activity from a non-activity context.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(callIntent);
        }
	}

	@Override
	protected void cancelTask() {
		try {
			hangUpCall();

			mHandler.removeCallbacks(mEndCallRunnable);
			mHandler.removeCallbacks(mFinishActualTestRunnable);
			mHandler.removeCallbacks(mForceBeaconToForegroundRunnable);
			mHandler.removeCallbacks(mStartActualTestRunnable);

			BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {}
	}
}
