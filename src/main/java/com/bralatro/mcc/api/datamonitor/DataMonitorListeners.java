/*
 * Wires Android telephony callbacks, system broadcasts and GPS status events to a
 * DataMonitorManager by turning each event into a call on that manager. init must run first, since
 * it creates the three listener objects that reinit and shutdown later reuse. reinit subscribes
 * the phone listener again with a smaller event set, and shutdown detaches all three listeners. In
 * debug mode, the service state and cell location passed to the manager can be replaced by
 * override values from MccServiceSettings. Registration, teardown and the phone and broadcast
 * handlers catch exceptions instead of letting them propagate.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorListeners {
	
	/**
	 * Receives every forwarded event; the service-state, cell-location and GPS handlers skip the
	 * call when it is null.
	 */
	private DataMonitorManager mDataMonitorManager;
	
	private Context mContext;
	
	/**
	 * Created in init and reused by reinit and shutdown, so the same instances that were
	 * registered are the ones that get unsubscribed.
	 */
	private DataMonitorPhoneStateMonitor mPhoneStateMonitor;
	private DataMonitorBroadcastReceiver mBroadcastReceiver;
	private DataMonitorGpsStatusListener mGpsStatusListener;
	
	public DataMonitorListeners(Context context, DataMonitorManager dataMonitorManager) {
		mContext = context;
		mDataMonitorManager = dataMonitorManager;
	}
	
	public void init() {
		try {
			mPhoneStateMonitor = new DataMonitorPhoneStateMonitor();
			mBroadcastReceiver = new DataMonitorBroadcastReceiver();
			mGpsStatusListener = new DataMonitorGpsStatusListener();
		
			BralatroTelephonyManager bralatroTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			// Bitmask of telephony events; each flag is a distinct bit, so OR-ing them subscribes
			// to all four at once in a single listen call.
			int events = PhoneStateListener.LISTEN_CALL_STATE				| 
						 PhoneStateListener.LISTEN_DATA_CONNECTION_STATE 	| 
						 PhoneStateListener.LISTEN_SIGNAL_STRENGTHS		|
						 PhoneStateListener.LISTEN_SERVICE_STATE;
			// Cell location events are added only when coarse location permission is granted;
			// without it the listener gets just the four events above.
			if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				events = events | PhoneStateListener.LISTEN_CELL_LOCATION;
			}
			bralatroTelephonyManager.listen(mPhoneStateMonitor, events);
			 
			// One receiver is registered under four separate filters, and onReceive tells the
			// broadcasts apart by their action string.
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			// The GPS listener is added only with fine location permission, and shutdown checks
			// the same permission before removing it.
			if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.addGpsStatusListener(mGpsStatusListener);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void reinit() {
		try {
			BralatroTelephonyManager bralatroTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			// Clears the previous subscription before subscribing to the reduced set below.
			bralatroTelephonyManager.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
			
			// Reduced set without data connection and signal strength events; without coarse
			// location permission only these two events remain.
			int events = PhoneStateListener.LISTEN_CALL_STATE 	| 
					 PhoneStateListener.LISTEN_SERVICE_STATE;
			if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				events = events | PhoneStateListener.LISTEN_CELL_LOCATION;
			}
			
			bralatroTelephonyManager.listen(mPhoneStateMonitor, events);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown() {
		try {
			BralatroTelephonyManager bralatroTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
			bralatroTelephonyManager.listen(mPhoneStateMonitor, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		try {
			// A single unregister call removes the receiver from all four filters registered in
			// init.
			mContext.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			//swallow if it is not registered
		}
		try {
			if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeGpsStatusListener(mGpsStatusListener);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Monitor phone state .
	 */
	private class DataMonitorPhoneStateMonitor extends PhoneStateListener {
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			try {
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
						// Copies the real state so that only the state field changes; an
						// unrecognised override string leaves the copy equal to the real state,
						// yet the copy is still forwarded.
						ServiceState faked = new ServiceState(serviceState);
						if      (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service"))  faked.setState(ServiceState.STATE_OUT_OF_SERVICE);
						else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) faked.setState(ServiceState.STATE_EMERGENCY_ONLY);
						else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service"))      faked.setState(ServiceState.STATE_IN_SERVICE);
						else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off"))   faked.setState(ServiceState.STATE_POWER_OFF);
						
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackServiceStateChanged(faked);
						}
					}
					else {
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackServiceStateChanged(serviceState);
						}
					}
				}
				else {
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackServiceStateChanged(serviceState);
					}
				}
				
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		
		@Override
		public void onCellLocationChanged(CellLocation location) {
			try {
				if (MccServiceSettings.DEBUG_MODE_ENABLED) {
					// Both overrides must be positive to take effect; for example, LAC 0 with CID
					// 5 falls through to the real location.
					if ((MccServiceSettings.OVERRIDE_CID > 0) && (MccServiceSettings.OVERRIDE_LAC > 0)) {
						// A synthetic GSM location carrying only the override LAC and CID replaces
						// whatever location the system reported.
						GsmCellLocation gsmLoc = new GsmCellLocation();
						gsmLoc.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackCellLocationChanged(gsmLoc);
						}
					}
					else {
						if (mDataMonitorManager != null) {
							mDataMonitorManager.callbackCellLocationChanged(location);
						}
					}
				}
				else {
					if (mDataMonitorManager != null) {
						mDataMonitorManager.callbackCellLocationChanged(location);
					}
				}
				
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				// Forwards the state and incoming number unchanged, with no debug override.
				mDataMonitorManager.callbackCallStateChanged(state, incomingNumber);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
	
	/**
	 * Monitor for broadcasts from Android: connectivity, battery and screen.
	 *
	 */
	private class DataMonitorBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Literal action strings equal the constants used for the filters in init.
				if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
					mDataMonitorManager.callbackDataConnectivityChanged();
				} else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
					// Both values default to -1 when the extra is missing, and that -1 is passed
					// on to the manager as is.
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					mDataMonitorManager.callbackBatteryChanged(status, level);
				}
				else if (action.equals("android.intent.action.SCREEN_ON")) {
					// Screen on and screen off map onto one callback with a boolean flag.
					mDataMonitorManager.callbackScreenOn(true);
				}
				else if (action.equals("android.intent.action.SCREEN_OFF")) {
					mDataMonitorManager.callbackScreenOn(false);
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
	
	private class DataMonitorGpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			// Only GPS started and stopped events are forwarded; other status events, such as
			// first fix or satellite updates, are ignored.
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				BralatroTools.log(getClass().getName(), "onGpsStatusChanged: GPS_STARTED");
				if (mDataMonitorManager != null) {
					mDataMonitorManager.callbackGpsOn(true);
				}
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				BralatroTools.log(getClass().getName(), "onGpsStatusChanged: GPS_STOPPED");
				if (mDataMonitorManager != null) {
					mDataMonitorManager.callbackGpsOn(false);
				}
				break;
			}
		}
		
	}

}
