/*
 * Tracks four kinds of network alert (no service, emergency only, roaming and no mobile data) from
 * state snapshots that the owning service passes in. serviceStateChanged and
 * networkConnectionStateChanged open an AlertEvent when a condition appears and tell the listener
 * it started. When the condition clears, they end the event and, if it outlasted the configured
 * minimum duration, record a copy as the last event of that kind and put another copy on a delay
 * queue. scheduleEnqueueDelayedAlerts posts a runnable on the main looper under a partial wake
 * lock, and enqueueDelayedAlerts later re-checks the current state before reporting each queued
 * event as ended. The event callbacks, hasAlertStarted and the queue handlers are synchronized on
 * the instance, because they share the open events, the last-event records and the queue.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;

public class AlertCollector {
	
	/**
	 * Alert type codes passed to the listener; codes 1 to 4 are the ones this class passes.
	 */
	public static final int NO_ALERT = 0;
	public static final int NO_SERVICE_ALERT = 1;
	public static final int EMERGENCY_ONLY_ALERT = 2;
	public static final int ROAMING_ALERT = 3;
	public static final int NO_DATA_ALERT = 4;
	public static final int DROPPED_CALL_ALERT = 5;
	public static final int CALL_ALERT = 6;
	public static final int PROBLEM_CALL_ALERT = 7;
	
	private MccService mService;
	private AlertCollectorListener mListener = null;
	
	/**
	 * Events still running, one per kind; each is null while its condition is absent, and is
	 * created once per episode and cleared when it ends or is dropped.
	 */
	private AlertEvent mNoServiceAlertEvent = null;
	private AlertEvent mEmergencyAlertEvent = null;
	private AlertEvent mRoamingAlertEvent = null;
	private AlertEvent mNoDataAlertEvent = null;

	/**
	 * Start times of the last finished event of each kind that beat the minimum duration; 0 until
	 * one is recorded or after the matching clear method runs.
	 */
	private long mLastNoServiceAlertTimestamp = 0;
	private long mLastNoDataAlertTimestamp = 0;
	private long mLastEmergencyonlyAlertTimestamp = 0;
	private long mLastRoamingAlertTimestamp = 0;

	/**
	 * Copies of the last finished qualifying events, made so later changes to the open event or
	 * queue entry do not alter them.
	 */
	private AlertEvent mLastNoServiceAlertEvent = null;
	private AlertEvent mLastNoDataAlertEvent = null;
	private AlertEvent mLastEmergencyOnlyAlertEvent = null;
	private AlertEvent mLastRoamingAlertEvent = null;
	
	/**
	 * Finished events waiting ALERT_END_DELAY before being reported, so the state can settle and
	 * be checked again.
	 */
	private ArrayList<AlertEvent> mAlertDelayQueue = null;
	/**
	 * Created lazily by scheduleEnqueueDelayedAlerts and dropped again in shutdown.
	 */
	private Handler mHandler = null;
	private WakeLock mWakeLock = null;
	
	public AlertCollector(MccService service) {
		mService = service;
		mAlertDelayQueue = new ArrayList<AlertEvent>();
	}
	
	/**
	 * Either location permission is enough, but network state and wake lock are both required; for
	 * example, coarse location plus the other two gives true.
	 */
	public static boolean hasRequiredPermissions(Context context) {
		return  (BralatroTools.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				|| BralatroTools.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
				&& BralatroTools.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
				&& BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
	}
	
	public void setListener(AlertCollectorListener listener) {
		mListener = listener;
	}
	
	/**
	 * Drops open events and pending queue entries without any listener callback, but keeps the
	 * last-event timestamps and records.
	 */
	public void reset() {
		mNoServiceAlertEvent = null;
		mEmergencyAlertEvent = null;
		mRoamingAlertEvent = null;
		mNoDataAlertEvent = null;
		mAlertDelayQueue.clear();
	}
	
	/**
	 * An open event counts as started only once its running time reaches the configured minimum,
	 * and a minimum of 0 means at once; for example, with a 30000 ms minimum, 12000 ms running
	 * gives false and 30000 ms gives true. Unknown types and any exception give false.
	 */
	public synchronized boolean hasAlertStarted(int type) {
		try {
			boolean alertStarted = false;
			
			// Read on every call, so a changed setting applies to events already running.
			long minimumAlertDurationForAutomaticAlertTrigger = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			
			if (type == NO_SERVICE_ALERT) {
				if (mNoServiceAlertEvent != null) {
					if (minimumAlertDurationForAutomaticAlertTrigger != 0) {
						if (mNoServiceAlertEvent.getRunningDuration() < minimumAlertDurationForAutomaticAlertTrigger) {
							// It hasn't lasted long enough yet.
							alertStarted = false;
						} else {
							alertStarted = true;
						}
					} else {
						alertStarted = true;
					}
				}
				return alertStarted;
			} else if (type == EMERGENCY_ONLY_ALERT) {
				if (mEmergencyAlertEvent != null) {
					if (minimumAlertDurationForAutomaticAlertTrigger != 0) {
						if (mEmergencyAlertEvent.getRunningDuration() < minimumAlertDurationForAutomaticAlertTrigger) {
							// It hasn't lasted long enough yet.
							alertStarted = false;
						} else {
							alertStarted = true;
						}
					} else {
						alertStarted = true;
					}
				}
				return alertStarted;
			} else if (type == ROAMING_ALERT) {
				if (mRoamingAlertEvent != null) {
					if (minimumAlertDurationForAutomaticAlertTrigger != 0) {
						if (mRoamingAlertEvent.getRunningDuration() < minimumAlertDurationForAutomaticAlertTrigger) {
							// It hasn't lasted long enough yet.
							alertStarted = false;
						} else {
							alertStarted = true;
						}
					} else {
						alertStarted = true;
					}
				}
				return alertStarted;
			} else if (type == NO_DATA_ALERT) {
				if (mNoDataAlertEvent != null) {
					if (minimumAlertDurationForAutomaticAlertTrigger != 0) {
						if (mNoDataAlertEvent.getRunningDuration() < minimumAlertDurationForAutomaticAlertTrigger) {
							// It hasn't lasted long enough yet.
							alertStarted = false;
						} else {
							alertStarted = true;
						}
					} else {
						alertStarted = true;
					}
				}
				return alertStarted;
			}
			
			return false;		
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Handles only the no-data alert; the service alerts are driven by serviceStateChanged.
	 */
	public synchronized void networkConnectionStateChanged(DataCollection dataCollection) {
		boolean isMobileDataAvailable = dataCollection.getBoolean("mobile_data_available");
		String serviceState = dataCollection.getString("service_state");
		String callState = dataCollection.getString("call_state");

		// Without a SIM, the open no-data event is discarded without any listener callback.
		if (!BralatroNetworkTools.isSimPresent(mService)) {
			BralatroTools.log(getClass().getName(), "networkConnectionStateChanged: SIM not ready");
			mNoDataAlertEvent = null;
			return;
		}
		
		if (serviceState == null) {
			return;
		}
		
		try {
			// If reading the state throws, the exception is ignored and processing goes on as if
			// telephony were on.
			if (serviceState.equals("telephony_off")
					|| inAirplaneMode()) {
				BralatroTools.log(getClass().getName(), "networkConnectionStateChanged: telephony_off");
				mNoDataAlertEvent = null;
				return;
			}
		} catch (Exception e) {
			// Do nothing
		}
		
		if (!isMobileDataAvailable) {
			// A data loss while out of service, in emergency-only mode, while a service alert is
			// open or outside an idle call state does not open a no-data event, so one outage is
			// not reported twice.
			if (serviceState != null
					&& !serviceState.equals("out_of_service")
					&& !serviceState.equals("emergency_only")
					&& mNoServiceAlertEvent == null && mEmergencyAlertEvent == null
					&& callState != null
					&& callState.equals("idle")) {
				// Start a possible NoData event if no other alerts are active
				if (mNoDataAlertEvent == null) {
					mNoDataAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_NO_DATA, dataCollection);
					if (mListener != null) {
						mListener.alertEventStarted(mNoDataAlertEvent, NO_DATA_ALERT);
					}
				}				
			}
		} else {
			// endEvent returning true means the event was closed with this snapshot; otherwise it
			// stays open.
			if (mNoDataAlertEvent != null) {
				if (mNoDataAlertEvent.endEvent(dataCollection)) {
					// Check if we have satisfied the minimum duration requirement
					long minimumAlertDurationForAutomaticAlertTrigger = MccServiceSettings.getAutoAlertMinimumDuration(mService);
					// The duration must be strictly greater than the minimum; for example, with a
					// 10000 ms minimum, an event lasting exactly 10000 ms is dropped without being
					// queued.
					if (minimumAlertDurationForAutomaticAlertTrigger == 0
          						|| mNoDataAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
						
						mLastNoDataAlertTimestamp = mNoDataAlertEvent.getStartTime();
						mLastNoDataAlertEvent = new AlertEvent(mNoDataAlertEvent);

						BralatroTools.log(getClass().getName(), "NoDataAlert ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");

						// A separate copy goes on the queue because enqueueDelayedAlerts may end
						// it again with a later snapshot.
						AlertEvent alert = new AlertEvent(mNoDataAlertEvent);
						mAlertDelayQueue.add(alert);
						scheduleEnqueueDelayedAlerts();
					}
					// Cleared whether or not the event qualified, so the next data loss starts a
					// new event.
					mNoDataAlertEvent = null;
				}
			}
		}
	}
	
	/**
	 * Drives the no-service, emergency-only and roaming alerts; a service state other than
	 * out_of_service, emergency_only or in_service changes nothing past the SIM and airplane
	 * checks.
	 */
	public synchronized void serviceStateChanged(DataCollection dataCollection) {
		String serviceState = dataCollection.getString("service_state");
		boolean isRoaming = dataCollection.getBoolean("service_is_roaming");
		
		// Clears the whole delay queue, including queued no-data events, but leaves an open
		// no-data event alone.
		if (!BralatroNetworkTools.isSimPresent(mService)) {
			BralatroTools.log(getClass().getName(), "serviceStateChanged: SIM not ready");
			mRoamingAlertEvent = null;
			mNoServiceAlertEvent = null;
			mEmergencyAlertEvent = null;
			mAlertDelayQueue.clear();
			return;
		}

		if (serviceState == null) {
			return;
		}
		
		try {		
			if (serviceState.equals("telephony_off")
					|| inAirplaneMode()) {
				BralatroTools.log(getClass().getName(), "serviceStateChanged: telephony_off");
				mRoamingAlertEvent = null;
				mNoServiceAlertEvent = null;
				mEmergencyAlertEvent = null;
				mAlertDelayQueue.clear();
				return;
			}
		} catch (Exception e) {
			// Do nothing
		}

		// Read once here and used for every event this call ends.
		long minimumAlertDurationForAutomaticAlertTrigger = MccServiceSettings.getAutoAlertMinimumDuration(mService);
		
		if (serviceState.equals("out_of_service")
				|| serviceState.equals("emergency_only")) {
			// Discard roaming and no data events that only started a moment ago
			if (mRoamingAlertEvent != null) {
				// Events older than the threshold stay open alongside the new service alert.
				if (mRoamingAlertEvent.getRunningDuration() < MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					BralatroTools.log(getClass().getName(), "Clearing recent RoamingAlertEvent");
					mRoamingAlertEvent = null;
				}
			}
			if (mNoDataAlertEvent != null) {
				if (mNoDataAlertEvent.getRunningDuration() < MccServiceSettings.ALERT_SERVICE_CHANGE_THRESHOLD) {
					BralatroTools.log(getClass().getName(), "Clearing recent NoDataAlertEvent");
					mNoDataAlertEvent = null;
				}
			}
			// Out of service and emergency only exclude each other: opening one ends the other
			// with this same snapshot.
			if (serviceState.equals("out_of_service")) {
				if (mNoServiceAlertEvent == null) {
					mNoServiceAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_NO_SERVICE, dataCollection);
					if (mListener != null) {
						mListener.alertEventStarted(mNoServiceAlertEvent, NO_SERVICE_ALERT);
					}
				}
				if (mEmergencyAlertEvent != null) {
					if (mEmergencyAlertEvent.endEvent(dataCollection)) {
						if (minimumAlertDurationForAutomaticAlertTrigger == 0
		      					|| mEmergencyAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
							
							mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
							mLastEmergencyOnlyAlertEvent  = new AlertEvent(mEmergencyAlertEvent);

		      				BralatroTools.log(getClass().getName(), "EmergencyOnlyAlert ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");

		      				AlertEvent alert = new AlertEvent(mEmergencyAlertEvent);
		      				mAlertDelayQueue.add(alert);
		      				scheduleEnqueueDelayedAlerts();
		      			}
		      			mEmergencyAlertEvent = null;
					}
				}
			} else {
				if (mEmergencyAlertEvent == null) {
					mEmergencyAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_EMERGENCY_SERVICE, dataCollection);
					if (mListener != null) {
						mListener.alertEventStarted(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT);
					}
				}
				if (mNoServiceAlertEvent != null) {
					if (mNoServiceAlertEvent.endEvent(dataCollection)) {
						if (minimumAlertDurationForAutomaticAlertTrigger == 0
		      					|| mNoServiceAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
							
							mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
							mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);

		      				BralatroTools.log(getClass().getName(), "NoServiceAlert ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");

		      				AlertEvent alert = new AlertEvent(mNoServiceAlertEvent);
		      				mAlertDelayQueue.add(alert);
		      				scheduleEnqueueDelayedAlerts();
		      			}
		      			mNoServiceAlertEvent = null;
					}
				}
			}
		} else if (serviceState.equals("in_service")) {
			if (isRoaming) {
				if (mRoamingAlertEvent == null) {
					mRoamingAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_ROAMING, dataCollection);
					if (mListener != null) {
						mListener.alertEventStarted(mRoamingAlertEvent, ROAMING_ALERT);
					}
				}
			} else {
				if (mRoamingAlertEvent != null) {
					if (mRoamingAlertEvent.endEvent(dataCollection)) {
	    				if (minimumAlertDurationForAutomaticAlertTrigger == 0
	          					|| mRoamingAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
							mLastRoamingAlertTimestamp = mRoamingAlertEvent.getStartTime();
							mLastRoamingAlertEvent = new AlertEvent(mRoamingAlertEvent);

	      				BralatroTools.log(getClass().getName(), "RoamingAlert ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");

	      				AlertEvent alert = new AlertEvent(mRoamingAlertEvent);
	    					mAlertDelayQueue.add(alert);
	    					scheduleEnqueueDelayedAlerts();
	    				}
	      			mRoamingAlertEvent = null;
					}
				}
			}
		  	if (mEmergencyAlertEvent != null) {
		  		if (mEmergencyAlertEvent.endEvent(dataCollection)) {
		  			if (minimumAlertDurationForAutomaticAlertTrigger == 0
		      					|| mEmergencyAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
		  				mLastEmergencyonlyAlertTimestamp = mEmergencyAlertEvent.getStartTime();
		  				mLastEmergencyOnlyAlertEvent = new AlertEvent(mEmergencyAlertEvent);
		  				
		  				BralatroTools.log(getClass().getName(), "EmergencyOnlyAlert ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");
		  				
		  				AlertEvent alert = new AlertEvent(mEmergencyAlertEvent);
		  				mAlertDelayQueue.add(alert);
		  				scheduleEnqueueDelayedAlerts();
		  			}
		  			mEmergencyAlertEvent = null;
		  		}
		  	}
		  	if (mNoServiceAlertEvent != null) {
		  		if (mNoServiceAlertEvent.endEvent(dataCollection)) {
		  			if (minimumAlertDurationForAutomaticAlertTrigger == 0
	          				|| mNoServiceAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
		  				mLastNoServiceAlertTimestamp = mNoServiceAlertEvent.getStartTime();
		  				mLastNoServiceAlertEvent = new AlertEvent(mNoServiceAlertEvent);
		  				
		  				BralatroTools.log(getClass().getName(), "NoServiceAlertEvent ended, enqueuing alert in " + MccServiceSettings.ALERT_END_DELAY + " ms");
		  				
		  				AlertEvent alert = new AlertEvent(mNoServiceAlertEvent);
		  				mAlertDelayQueue.add(alert);
		  				scheduleEnqueueDelayedAlerts();
		  			}
		  			mNoServiceAlertEvent = null;
		  		}
		  	}
		}
	}

	/**
	 * Direct access to the open no-data event; the setter replaces it without any listener
	 * callback.
	 */
	public AlertEvent getNoDataAlertEvent() {
		return mNoDataAlertEvent;
	}

	public void setNoDataAlertEvent(AlertEvent alertEvent) {
		mNoDataAlertEvent = alertEvent;		
	}

	/**
	 * Passes the location to each open event's updateStartLocation; if one call throws, the events
	 * after it in this order are skipped.
	 */
	public synchronized void locationUpdated(Location location) {
		try {
			if (mNoServiceAlertEvent != null) {
				mNoServiceAlertEvent.updateStartLocation(location);
			}
			if (mNoDataAlertEvent != null) {
				mNoDataAlertEvent.updateStartLocation(location);
			}
			if (mEmergencyAlertEvent != null) {
				mEmergencyAlertEvent.updateStartLocation(location);
			}
			if (mRoamingAlertEvent != null) {
				mRoamingAlertEvent.updateStartLocation(location);
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * A non-zero airplane-mode setting means on; below JELLY_BEAN_MR1 it is read through
	 * Settings.System, and any failure gives false.
	 */
	public boolean inAirplaneMode() {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return Settings.System.getInt(mService.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			}
			return Settings.Global.getInt(mService.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception e) {
			// Do nothing
		}
		return false;
	}

	/**
	 * While an event is open, its start time is returned; otherwise the last recorded start, or 0
	 * if none.
	 */
	public long getLastNoServiceAlertTimestamp() {
		if (mNoServiceAlertEvent != null) {
			return mNoServiceAlertEvent.getStartTime();
		}
		return mLastNoServiceAlertTimestamp;
	}
	
	public AlertEvent getLastNoServiceAlertEvent() {
		return mLastNoServiceAlertEvent;
	}
	
	/**
	 * Clears both the timestamp and the stored event copy.
	 */
	public void clearLastNoServiceAlertTimestamp() {
		mLastNoServiceAlertTimestamp = 0;
		mLastNoServiceAlertEvent = null;
	}

	/**
	 * Same rule as the no-service getter, for the no-data event.
	 */
	public long getLastNoDataAlertTimestamp() {
		if (mNoDataAlertEvent != null) {
			return mNoDataAlertEvent.getStartTime();
		}
		return mLastNoDataAlertTimestamp;
	}

	public AlertEvent getLastNoDataAlertEvent() {
		return mLastNoDataAlertEvent;
	}
	
	public void clearLastNoDataAlertTimestamp() {
		mLastNoDataAlertTimestamp = 0;
		mLastNoDataAlertEvent = null;
	}

	/**
	 * Same rule as the no-service getter, for the emergency-only event.
	 */
	public long getLastEmergencyOnlyAlertTimestamp() {
		if (mEmergencyAlertEvent != null) {
			return mEmergencyAlertEvent.getStartTime();
		}
		return mLastEmergencyonlyAlertTimestamp;
	}
	
	public AlertEvent getLastEmergencyOnlyAlertEvent() {
		return mLastEmergencyOnlyAlertEvent;
	}
	
	public void clearLastEmergencyOnlyAlertTimestamp() {
		mLastEmergencyonlyAlertTimestamp = 0;
		mLastEmergencyOnlyAlertEvent = null;
	}
	
	/**
	 * Same rule as the no-service getter, for the roaming event.
	 */
	public long getLastRoamingAlertTimestamp() {
		if (mRoamingAlertEvent != null) {
			return mRoamingAlertEvent.getStartTime();
		}
		return mLastRoamingAlertTimestamp;
	}

	public AlertEvent getLastRoamingAlertEvent() {
		return mLastRoamingAlertEvent;
	}

	public void clearLastRoamingAlertTimestamp() {
		mLastRoamingAlertTimestamp = 0;
		mLastRoamingAlertEvent = null;
	}
	
	/**
	 * Ends every open event with the final snapshot and reports it straight to the listener with
	 * the flag set to true, without the delay queue. An event is reported and cleared only if it
	 * outlasted the minimum and hasFinished is true; otherwise it stays in its field. Queue
	 * entries stay in the list, but the posted runnable is removed.
	 */
	public void shutdown(DataCollection dataCollection) {
		try {
			long minimumAlertDurationForAutomaticAlertTrigger = MccServiceSettings.getAutoAlertMinimumDuration(mService);
			if (mRoamingAlertEvent != null) {
				mRoamingAlertEvent.endEvent(dataCollection);
				if (minimumAlertDurationForAutomaticAlertTrigger == 0
  						|| mRoamingAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
					if (mRoamingAlertEvent != null) {
						if (mRoamingAlertEvent.hasFinished()) {
			  				if (mListener != null) {
			  					mListener.alertEventEnded(mRoamingAlertEvent, ROAMING_ALERT, true);
			  				}
			  				mRoamingAlertEvent = null;
						}
					}
				}
			}
			if (mNoServiceAlertEvent != null) {
				mNoServiceAlertEvent.endEvent(dataCollection);
				if (minimumAlertDurationForAutomaticAlertTrigger == 0
  						|| mNoServiceAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
					if (mNoServiceAlertEvent != null) {
						if (mNoServiceAlertEvent.hasFinished()) {
			  				if (mListener != null) {
			  					mListener.alertEventEnded(mNoServiceAlertEvent, NO_SERVICE_ALERT, true);
			  				}
			  				mNoServiceAlertEvent = null;
	  						}
					}
				}
			}
			if (mNoDataAlertEvent != null) {
				mNoDataAlertEvent.endEvent(dataCollection);
				if (minimumAlertDurationForAutomaticAlertTrigger == 0
						|| mNoDataAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
					if (mNoDataAlertEvent != null) {
						if (mNoDataAlertEvent.hasFinished()) {
			  				if (mListener != null) {
			  					mListener.alertEventEnded(mNoDataAlertEvent, NO_DATA_ALERT, true);
			  				}
			  				mNoDataAlertEvent = null;
	  						}
					}
				}
			}
			if (mEmergencyAlertEvent != null) {
				mEmergencyAlertEvent.endEvent(dataCollection);
				if (minimumAlertDurationForAutomaticAlertTrigger == 0
  						|| mEmergencyAlertEvent.getDuration() > minimumAlertDurationForAutomaticAlertTrigger) {
					if (mEmergencyAlertEvent != null) {
						if (mEmergencyAlertEvent.hasFinished()) {
			  				if (mListener != null) {
			  					mListener.alertEventEnded(mEmergencyAlertEvent, EMERGENCY_ONLY_ALERT, true);
			  				}
			  				mEmergencyAlertEvent = null;
	  						}
					}
				}
			}
			
			// Stop and remove delayed event tasks
			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				// The lock is released and dropped only while held; one whose timeout already ran
				// out is left as is.
				if (mWakeLock != null) {
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
						mWakeLock = null;
					}
				}
			}
			// Cancels every pending post of the shared runnable; nulling the handler makes the
			// next schedule create a new one.
			if (mHandler != null) {
				mHandler.removeCallbacks(mEnqueueDelayedAlertsRunnable);
				mHandler = null;
			}
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Each call replaces the wake lock: it releases the previous one and acquires a new one that
	 * lasts 500 ms past the delay. The runnable is posted 250 ms past the delay, so the lock still
	 * covers it. For example, a delay of 10000 ms gives a 10500 ms lock and a run at 10250 ms.
	 * Earlier posts are not removed, so several queued events can cause several runs.
	 */
	private synchronized void scheduleEnqueueDelayedAlerts() {
		try {
			long delayTime = MccServiceSettings.ALERT_END_DELAY;
			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				if (mWakeLock != null) {
					if (mWakeLock.isHeld()) {
						mWakeLock.release();			
					}
				}
				PowerManager powerManager = (PowerManager)mService.getSystemService(Context.POWER_SERVICE);
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BralatroAlertCollector");
				mWakeLock.acquire(delayTime + 500);
			}

			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper());
			}
			mHandler.postDelayed(mEnqueueDelayedAlertsRunnable, MccServiceSettings.ALERT_END_DELAY + 250);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			// On any failure, the queue is processed at once; entries not yet ALERT_END_DELAY old
			// are skipped and stay queued.
			enqueueDelayedAlerts();
		}
	}
	
	/**
	 * Reports and removes each queued event that ended at least ALERT_END_DELAY ago and leaves
	 * younger ones for a later run. The current snapshot is fetched once, and only if some entry
	 * is due.
	 */
	private synchronized void enqueueDelayedAlerts() {
		try {
			DataCollection currentDataCollection = null;

			String currentServiceState = "";
			boolean currentNetworkIsRoaming = false;
			boolean currentMobileDataAvailable = false;
			for (int i = 0; i < mAlertDelayQueue.size(); i++) {
				AlertEvent event = mAlertDelayQueue.get(i);
				long timeSinceEnd = BralatroTools.currentTimeMillis() - event.getEndTime();
				if (timeSinceEnd >= MccServiceSettings.ALERT_END_DELAY) {
					boolean endingEvent = true;
					// For example, with delay D, an event that ended 1.5D ago may be re-ended with
					// the current state, while one that ended 2.5D ago is reported as it stands.
					if (timeSinceEnd >= MccServiceSettings.ALERT_END_DELAY * 2) {
						endingEvent = false;
					}

					if (currentDataCollection == null) {
						currentDataCollection = mService.getCurrentStateSnapshot();
						currentMobileDataAvailable = currentDataCollection.getBoolean("mobile_data_available");
						currentServiceState = currentDataCollection.getString("service_state");
						currentNetworkIsRoaming = currentDataCollection.getBoolean("service_is_roaming");
					}

					boolean eventEndMobileDataAvailable = event.getEndDataCollection().getBoolean("mobile_data_available");
					boolean eventEndIsRoaming = event.getEndDataCollection().getBoolean("service_is_roaming");

					// The end is refreshed only if the current state still matches the recovery
					// that closed the event: for no data and roaming, the same flag value as at
					// the end; for no service and emergency only, a current state that is one of
					// the other two service states.
					if (event.getType() == DataCollection.EVENT_SUBTYPE_NO_DATA) {
						if (endingEvent
								&& eventEndMobileDataAvailable == currentMobileDataAvailable) {
							event.endEvent(currentDataCollection, true);
						}
						if (mListener != null) {
							// The listener gets a copy, and the flag false marks a delayed report,
							// unlike shutdown's direct report.
							mListener.alertEventEnded(new AlertEvent(event), NO_DATA_ALERT, false);
						}
					} else if (event.getType() == DataCollection.EVENT_SUBTYPE_NO_SERVICE) {
						if (endingEvent
								&& (currentServiceState.equals("in_service")
										|| currentServiceState.equals("emergency_only"))) {
							event.endEvent(currentDataCollection, true);
						}
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(event), NO_SERVICE_ALERT, false);
						}
					} else if (event.getType() == DataCollection.EVENT_SUBTYPE_EMERGENCY_SERVICE) {
						if (endingEvent
								&& (currentServiceState.equals("in_service")
										|| currentServiceState.equals("out_of_service"))) {
							event.endEvent(currentDataCollection, true);
						}
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(event), EMERGENCY_ONLY_ALERT, false);
						}
					} else if (event.getType() == DataCollection.EVENT_SUBTYPE_ROAMING) {
						if (endingEvent
								&& eventEndIsRoaming == currentNetworkIsRoaming) {
							event.endEvent(currentDataCollection, true);
						}
						if (mListener != null) {
							mListener.alertEventEnded(new AlertEvent(event), ROAMING_ALERT, false);
						}
					}

					// Stepping the index back keeps the element that shifted into this slot from
					// being skipped.
					mAlertDelayQueue.remove(i);
					i--;
				}
			}
		} catch (Exception e) {
			// An exception stops the pass; entries already handled have been removed, and the rest
			// stay queued.
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * These call-alert methods always return 0 or do nothing; this class keeps no call alert
	 * state.
	 */
	@Deprecated
	public long getLastCallAlertTimestamp() {
		return 0;
	}
	
	@Deprecated
	public void clearLastCallAlertTimestamp() {
		
	}
	
	@Deprecated
	public long getLastDroppedCallAlertTimestamp() {
		return 0;
	}

	@Deprecated
	public void clearLastDroppedCallAlertTimestamp() {
		
	}

	@Deprecated
	public long getLastProblemCallAlertTimestamp() {
		return 0;
	}

	@Deprecated
	public void clearLastProblemCallAlertTimestamp() {
		
	}

	/**
	 * A single shared instance, so removeCallbacks in shutdown cancels every pending post of it.
	 */
	private Runnable mEnqueueDelayedAlertsRunnable = new Runnable() {
		@Override
		public void run() {
			enqueueDelayedAlerts();
		}
	};

}
