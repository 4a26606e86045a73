package com.bralatro.mcc.api;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * A class which fires callbacks in the data collector when stuff happens.
 */
public class DataCollectorSystemListener {

    private static final String MCCSERVICE_SLEEP_ACTION = "com.bralatro.mcc.api.MCCSERVICE_SLEEP_ACTION";
    private static final String MCCSERVICE_WAKE_ACTION = "com.bralatro.mcc.api.MCCSERVICE_WAKE_ACTION";

    private DataCollector mDataCollector;
    private Context mContext;
    private MccServicePhoneStateListener mPhoneStateListener = null;
    private MccServiceBroadcastReceiver mBroadcastReceiver = null;
    private boolean mIsMccServiceListener = false;

    /**
     * Only a context that is an MccService gets the sleep/wake receivers, the alarms, the
     * reinitialise broadcasts and the SIM change checks.
     */
    public DataCollectorSystemListener(Context context, DataCollector dataCollector) {
        mContext = context;
        mDataCollector = dataCollector;

        //Need to reregister some receivers depending on what's listening
        if(mContext instanceof MccService) {
            mIsMccServiceListener = true;
        }
    }

    /**
     * Any exception is logged, so a failure part-way leaves the registrations made before it in
     * place.
     */
    public void init() {
        try {
            mPhoneStateListener = new MccServicePhoneStateListener();
            mBroadcastReceiver = new MccServiceBroadcastReceiver();
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
            int flags = PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;

            // Cell location updates need a location permission. Without one, call, signal, data
            // and service state are still delivered.
            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                flags |= PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }

            telephonyManager.listen(mPhoneStateListener, flags);
            // One receiver object is registered once per filter, so the single unregisterReceiver
            // in shutdown removes every registration.
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            if(mIsMccServiceListener) {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_SLEEP_ACTION));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(MCCSERVICE_WAKE_ACTION));
                scheduleSleepWakeAlarms();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Re-subscribes the listener created by init, picking up a location permission granted or
     * revoked since then.
     */
    public void reinit(){
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
            int flags = PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE;

            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                flags |= PhoneStateListener.LISTEN_CELL_LOCATION;
            } else {
                BralatroTools.logWarning(getClass().getName(), "Location permission not available, not listening for cell location");
            }
            // Clearing the subscription first leaves the listener with exactly the newly computed
            // flags.
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager.listen(mPhoneStateListener, flags);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Fields are nulled so a repeated call skips the unregister steps; alarms are cancelled on
     * every call.
     */
    public void shutdown() {
        try {
            if(mPhoneStateListener != null) {
                BralatroNetworkTools.getTelephonyManager(mContext).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                mPhoneStateListener = null;
            }

            if(mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            if(mIsMccServiceListener) {
                //Shutdown alarms
                PendingIntent pISleep = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_SLEEP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pIWake = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_WAKE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pISleep);
                alarmManager.cancel(pIWake);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Replaces any pending sleep and wake alarms with ones at the next timestamps from the
     * settings. It runs again whenever either alarm fires, so the pair keeps rescheduling itself.
     */
    private void scheduleSleepWakeAlarms() {
        try {
            // Schedule a sleep and wake alarm
            PendingIntent pISleep = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_SLEEP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pIWake = PendingIntent.getBroadcast(mContext, 0, new Intent(MCCSERVICE_WAKE_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first keeps at most one alarm per action pending.
            alarmManager.cancel(pISleep);
            alarmManager.cancel(pIWake);

            long sleepTimestamp = MccServiceSettings.getNextSleepTimestamp();
            long wakeTimestamp = MccServiceSettings.getNextWakeTimestamp();

            // From M, setExactAndAllowWhileIdle lets the alarm fire during Doze. From KitKat,
            // set() may be batched, so setExact is used. On earlier releases set() is already
            // exact.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, sleepTimestamp, pISleep);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wakeTimestamp, pIWake);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, sleepTimestamp, pISleep);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeTimestamp, pIWake);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, sleepTimestamp, pISleep);
                alarmManager.set(AlarmManager.RTC_WAKEUP, wakeTimestamp, pIWake);
            }
            BralatroTools.log(getClass().getName(), "Scheduling service sleep check @ " + BralatroTools.utcToTimestamp(sleepTimestamp) + ", wake @ " + BralatroTools.utcToTimestamp(wakeTimestamp));
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    private class MccServiceBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int batteryAcCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    if(mDataCollector != null) mDataCollector.callbackBatteryStateChanged(status, level, batteryAcCharge);
                } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    if(mDataCollector != null) mDataCollector.callBackNetworkConnectivityChanged();
                } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
                    String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    if(!BralatroTelephonyManager.getInstance(context).isDualSim()){
                        if(mDataCollector != null) mDataCollector.callbackOutgoingNumberChanged(outgoingNumber);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
                    if(mDataCollector != null){
                        mDataCollector.callbackScreenStateChanged(true);
                        // When running in the service, screen on also requests a service
                        // reinitialise without a settings change.
                        if (mIsMccServiceListener){
                            Intent restartServiceIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                            restartServiceIntent.putExtra("package_name", mContext.getPackageName());
                            restartServiceIntent.putExtra("settings_changed", false);
                            mContext.sendBroadcast(restartServiceIntent);
                        }
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if(mDataCollector != null) mDataCollector.callbackScreenStateChanged(false);
                } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Only record hotspots when registered and hotspot collection is enabled
                    if(RegistrationManager.getInstance(mContext).isRegistered() && MccServiceSettings.getCollectWifiHotspots(mContext)){
                        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        // Without network info no hotspot event is recorded.
                        if(netInfo == null){
                            return;
                        }
                        boolean isWifiConnected = netInfo.getState() == NetworkInfo.State.CONNECTED;

                        if(isWifiConnected) {
                            BralatroTools.log(getClass().getName(), "Wi-Fi hotspot connected");
                            // Only the service instance queues a hotspot event. The collector is
                            // refreshed first so the snapshot reflects the new connection, and the
                            // queue is saved straight after adding.
                            if (mDataCollector != null && mIsMccServiceListener) {
                                mDataCollector.refresh();
                                DataCollection dc = mDataCollector.getCurrentStateSnapshot();
                                dc.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_WIFI_CONNECTED);
                                EventQueue eventQueue = EventQueue.getInstance(mContext);
                                eventQueue.add(context, dc);
                                eventQueue.saveQueue(mContext);
                            }
                        }
                    }
                } else if (intent.getAction().equals(MCCSERVICE_SLEEP_ACTION)
                        || intent.getAction().equals(MCCSERVICE_WAKE_ACTION)) {
                    // The next alarm pair is scheduled before the service is asked to
                    // reinitialise, so the sleep/wake cycle continues.
                    if(mIsMccServiceListener) {
                        scheduleSleepWakeAlarms();
                        Intent restartServiceIntent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
                        restartServiceIntent.putExtra("package_name", mContext.getPackageName());
                        restartServiceIntent.putExtra("settings_changed", false);
                        context.sendBroadcast(restartServiceIntent);
                    }
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    }

    /**
     * Forwards telephony callbacks to the data collector; every callback tolerates a null
     * collector.
     */
    private class MccServicePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if(mDataCollector != null) mDataCollector.callbackCallStateChanged(state, incomingNumber);
        }

        @Override
        public void onCellLocationChanged(CellLocation location){
            super.onCellLocationChanged(location);
            // In debug mode, a positive LAC and CID replace the reported cell with a
            // GsmCellLocation built from them. If either is 0 or less, the real location passes
            // through.
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0){
                    GsmCellLocation gsmCellLocation = new GsmCellLocation();
                    gsmCellLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
                    if (mDataCollector != null) mDataCollector.callbackCellLocationChanged(gsmCellLocation);
                } else {
                    if (mDataCollector != null) mDataCollector.callbackCellLocationChanged(location);
                }
            } else {
                if(mDataCollector != null) mDataCollector.callbackCellLocationChanged(location);
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType){
            super.onDataConnectionStateChanged(state, networkType);
            if(mDataCollector != null){
                // The cell location is refreshed before the state callback so the collector pairs
                // the new state with the current cell.
                mDataCollector.refreshCellLocation();
                mDataCollector.callbackDataConnectionStateChanged(state, networkType);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signal){
            super.onSignalStrengthsChanged(signal);
            if(mDataCollector != null) mDataCollector.callbackSignalStrengthsChanged(signal);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState){
            super.onServiceStateChanged(serviceState);

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null) {
                    // The override copies the real state and changes only the state value; an
                    // unrecognised override string leaves the copied state as it was.
                    ServiceState oveOverrideServiceState = new ServiceState(serviceState);
                    if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("out_of_service")) {
                        oveOverrideServiceState.setState(ServiceState.STATE_OUT_OF_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("emergency_only")) {
                        oveOverrideServiceState.setState(ServiceState.STATE_EMERGENCY_ONLY);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("in_service")) {
                        oveOverrideServiceState.setState(ServiceState.STATE_IN_SERVICE);
                    } else if (MccServiceSettings.OVERRIDE_SERVICE_STATE.equals("telephony_off")) {
                        oveOverrideServiceState.setState(ServiceState.STATE_POWER_OFF);
                    }
                    if (mDataCollector != null) {
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(oveOverrideServiceState);
                    }
                } else {
                    if (mDataCollector != null) {
                        mDataCollector.refreshCellLocation();
                        mDataCollector.callbackServiceStateChanged(serviceState);
                    }
                }
            } else {
                if (mDataCollector != null) {
                    mDataCollector.refreshCellLocation();
                    mDataCollector.callbackServiceStateChanged(serviceState);
                }
            }

            // Only the service instance checks for a SIM change, which it does on every service
            // state change.
            if (mIsMccServiceListener) {
                if(MccService.hasSimChanged(mContext)) {
                    MccService.notifySimChanged(mContext);
                }
            }
        }

    }

}
