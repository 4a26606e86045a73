package com.bralatro.mcc.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.batterymonitor.BatteryMonitor;
import com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;

import java.util.List;
import java.util.Locale;

/**
 * Holds the live state of the device (service, call, data, cell, signal, battery, screen and
 * location) in one DataCollection. DataCollectorSystemListener feeds it through the callback*
 * methods; each callback updates the state, regenerates its uid and time stamp, passes a snapshot
 * to the alert and call collectors where they care, and then tells the listener. It also owns the
 * MiniTracker, which samples this state, and the BatteryMonitor.
 */
public class DataCollector {

    /**
     * Set once a Samsung handset reports a signal strength outside the range a radio can measure.
     * CallCollector then treats a low signal at the end of a call as unreliable.
     */
    public static boolean deviceHasSamsungSignalStrengthBug = false;

    /**
     * Readings outside this range (dBm) are treated as unknown.
     */
    private static final int SIGNAL_DBM_MIN = -150;
    private static final int SIGNAL_DBM_MAX = -20;

    private Context mContext;
    private final DataCollection mCurrentState;
    private DataCollectorListener mListener = null;
    private AlertCollector mAlertCollector = null;
    private CallCollector mCallCollector = null;
    private MiniTracker mMiniTracker;
    private BatteryMonitor mBatteryMonitor;

    private Location mLocation = null;
    /**
     * Kept so the signal keys can be rebuilt after a cell change clears them.
     */
    private SignalStrength mLastSignalStrength = null;
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * The number of the call being dialled, null until the outgoing call broadcast arrives.
     * Cleared when the phone goes idle.
     */
    private String mOutgoingNumber = null;

    public DataCollector(Context context) {
        mContext = context;
        mCurrentState = new DataCollection();
        mBatteryMonitor = new BatteryMonitor();
        refresh();
        mMiniTracker = new MiniTracker(context, this);
        mMiniTracker.start(5000);
    }

    public void setListener(DataCollectorListener listener) {
        mListener = listener;
    }

    public void setAlertCollector(AlertCollector alertCollector) {
        mAlertCollector = alertCollector;
    }

    public void setCallCollector(CallCollector callCollector) {
        mCallCollector = callCollector;
    }

    /**
     * The live state; callers that change it should use getCurrentStateSnapshot instead.
     */
    public DataCollection getCurrentState() {
        return mCurrentState;
    }

    /**
     * A copy of the current state, keeping its uid and time stamp.
     */
    public DataCollection getCurrentStateSnapshot() {
        return new DataCollection(mCurrentState);
    }

    /**
     * The best fix received so far, or the last known one when none has arrived yet.
     */
    public Location getLocation() {
        if (mLocation != null) {
            return mLocation;
        }
        return BralatroLocationManager.getLastKnownLocation(mContext);
    }

    public MiniTracker getMiniTracker() {
        return mMiniTracker;
    }

    public BatteryMonitor getBatteryMonitor() {
        return mBatteryMonitor;
    }

    public DailyBatteryUsage getDailyBatteryUsage() {
        return mBatteryMonitor.getCurrentDailyBatteryUsage();
    }

    /**
     * Re-reads the whole state from the system. Each part is read on its own, so a part that fails
     * (for example for a missing permission) keeps its previous values.
     */
    public void refresh() {
        synchronized (this) {
            BralatroTelephonyManager telephonyManager = null;
            try {
                telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                mCurrentState.putString(DataCollection.REGISTRATION_ID, RegistrationManager.getInstance(mContext).getRegistrationDetails().getRegistrationId(), false);
                mCurrentState.putString(DataCollection.MSISDN, MccServiceSettings.getMsisdn(mContext), false);
                mCurrentState.putString(DataCollection.DEVICE_LANGUAGE, BralatroTools.getDeviceLanguage(), false);
                mCurrentState.putString(DataCollection.DEVICE_LOCALE, Locale.getDefault().toString(), false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                mCurrentState.putString(DataCollection.OPERATOR_ID, telephonyManager.getNetworkOperator(), false);
                mCurrentState.putString(DataCollection.OPERATOR_NAME, telephonyManager.getNetworkOperatorName(), false);
                mCurrentState.putString(DataCollection.SIM_OPERATOR_ID, telephonyManager.getSimOperator(mContext), false);
                mCurrentState.putString(DataCollection.SIM_OPERATOR_NAME, telephonyManager.getSimOperatorName(), false);
                mCurrentState.putString(DataCollection.SIM_STATE, DataCollectorStrings.getSimStateString(telephonyManager.getSimState()), false);
                mCurrentState.putBoolean(DataCollection.IS_ROAMING, MccServiceSettings.isUserRoaming(mContext), false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                ServiceState serviceState = telephonyManager.getServiceState();
                if (serviceState != null) {
                    updateServiceState(serviceState);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                mCallState = telephonyManager.getCallState();
                mCurrentState.putString(DataCollection.CALL_STATE, DataCollectorStrings.getCallStateString(mCallState), false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                mCurrentState.putString(DataCollection.MOBILE_DATA_STATE, DataCollectorStrings.getDataConnectionStateString(telephonyManager.getDataState()), false);
                updateNetworkType(BralatroNetworkTools.getNetworkType(mContext, telephonyManager));
                updateNetworkConnectivity();
                mCurrentState.putString(DataCollection.PREFERRED_NETWORK_MODE_SETTING, DataCollectorStrings.getPreferredNetworkModeString(Settings.Global.getInt(mContext.getContentResolver(), "preferred_network_mode", -1)), false);
                mCurrentState.putBoolean(DataCollection.DATA_ROAMING_SETTING, Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0, false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            if (telephonyManager != null) {
                updateCellLocation(readCellLocation(telephonyManager));
            }

            try {
                mCurrentState.putBoolean(DataCollection.GPS_HARDWARE_ENABLED, BralatroNetworkTools.isGpsEnabled(mContext), false);
                mCurrentState.putBoolean(DataCollection.NETWORK_LOCATION_ENABLED, BralatroNetworkTools.isNetworkLocationEnabled(mContext), false);
                Location lastKnownLocation = BralatroLocationManager.getLastKnownLocation(mContext);
                if (lastKnownLocation != null && BralatroLocationManager.compareLocations(lastKnownLocation, mLocation) == 0) {
                    mLocation = lastKnownLocation;
                    mCurrentState.setLocation(lastKnownLocation, false);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mCurrentState.putBoolean(DataCollection.SCREEN_ON, powerManager.isInteractive(), false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            try {
                // The battery broadcast is sticky, so registering without a receiver returns the
                // latest one.
                Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery != null) {
                    updateBattery(battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0),
                            battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                            battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            mCurrentState.generateUid();
        }

        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    /**
     * Re-reads the serving cell, its neighbours and the signal, without telling anyone. The system
     * listener calls this before a data or service state callback.
     */
    public void refreshCellLocation() {
        synchronized (this) {
            updateCellLocation(readCellLocation(BralatroNetworkTools.getTelephonyManager(mContext)));
        }
    }

    public void callbackBatteryStateChanged(int status, int level, int plugged) {
        synchronized (this) {
            updateBattery(status, level, plugged);
            mCurrentState.generateUid();
        }

        if (mListener != null) {
            mListener.dataCollectorBatteryStateChanged();
            mListener.dataCollectorChanged();
        }
    }

    public void callBackNetworkConnectivityChanged() {
        DataCollection snapshot;
        synchronized (this) {
            updateNetworkConnectivity();
            mCurrentState.generateUid();
            snapshot = getCurrentStateSnapshot();
        }

        if (mAlertCollector != null) {
            mAlertCollector.networkConnectionStateChanged(snapshot);
        }
        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    /**
     * The number is kept in the state only when dialled numbers may be collected. The call
     * collector is always told that the call is outgoing.
     */
    public void callbackOutgoingNumberChanged(String outgoingNumber) {
        boolean collectNumbers = MccServiceSettings.getCollectDialledNumbers(mContext);
        String number = (outgoingNumber == null) ? "" : outgoingNumber;
        synchronized (this) {
            mOutgoingNumber = number;
            mCurrentState.remove(DataCollection.CALL_INCOMING_NUMBER);
            if (collectNumbers && number.length() > 0) {
                mCurrentState.putString(DataCollection.CALL_OUTGOING_NUMBER, number, false);
            } else {
                mCurrentState.remove(DataCollection.CALL_OUTGOING_NUMBER);
            }
            mCurrentState.generateUid();
        }

        if (mCallCollector != null) {
            mCallCollector.setInternalOutgoingNumber(number);
            if (collectNumbers) {
                mCallCollector.outgoingNumberChanged(number);
            }
        }
        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    public void callbackScreenStateChanged(boolean screenOn) {
        synchronized (this) {
            mCurrentState.putBoolean(DataCollection.SCREEN_ON, screenOn, false);
            mBatteryMonitor.updateScreenState(screenOn);
            mCurrentState.generateUid();
        }

        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    /**
     * incomingNumber is passed to the call collector unchanged, because at the end of a call it
     * may carry a reason string instead of a number.
     */
    public void callbackCallStateChanged(int state, String incomingNumber) {
        boolean collectNumbers = MccServiceSettings.getCollectDialledNumbers(mContext);
        int previousState;
        String outgoingNumber;
        DataCollection snapshot;
        synchronized (this) {
            previousState = mCallState;
            mCallState = state;
            outgoingNumber = mOutgoingNumber;
            mCurrentState.putString(DataCollection.CALL_STATE, DataCollectorStrings.getCallStateString(state), false);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mCurrentState.remove(DataCollection.CALL_OUTGOING_NUMBER);
                if (collectNumbers && incomingNumber != null && incomingNumber.length() > 0) {
                    mCurrentState.putString(DataCollection.CALL_INCOMING_NUMBER, incomingNumber, false);
                }
            }
            mCurrentState.generateUid();
            snapshot = getCurrentStateSnapshot();
        }

        mMiniTracker.takePoint(false);

        if (mCallCollector != null) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mCallCollector.setInternalIncomingNumber(incomingNumber);
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK && previousState == TelephonyManager.CALL_STATE_IDLE && outgoingNumber == null) {
                // Off hook straight from idle is a call being made, even when the outgoing call
                // broadcast with its number never arrived.
                mCallCollector.setInternalOutgoingNumber("");
            }
            mCallCollector.callStateChanged(state, snapshot, incomingNumber);
        }

        if (state == TelephonyManager.CALL_STATE_IDLE) {
            // The numbers belong to the call that has just ended.
            synchronized (this) {
                mOutgoingNumber = null;
                mCurrentState.remove(DataCollection.CALL_INCOMING_NUMBER);
                mCurrentState.remove(DataCollection.CALL_OUTGOING_NUMBER);
            }
        }

        if (mListener != null) {
            mListener.dataCollectorCallStateChanged(state);
            mListener.dataCollectorChanged();
        }
    }

    public void callbackCellLocationChanged(CellLocation cellLocation) {
        DataCollection snapshot;
        synchronized (this) {
            updateCellLocation(cellLocation);
            mCurrentState.generateUid();
            snapshot = getCurrentStateSnapshot();
        }

        mMiniTracker.takePoint(false);

        if (mCallCollector != null) {
            mCallCollector.cellChanged(snapshot);
        }
        if (mListener != null) {
            mListener.dataCollectorCellChanged();
            mListener.dataCollectorChanged();
        }
    }

    /**
     * @param state   a TelephonyManager.DATA_* connection state
     * @param netType the TelephonyManager.NETWORK_TYPE_* of the connection
     */
    public void callbackDataConnectionStateChanged(int state, int netType) {
        DataCollection snapshot;
        synchronized (this) {
            mCurrentState.putString(DataCollection.MOBILE_DATA_STATE, DataCollectorStrings.getDataConnectionStateString(state), false);
            if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                netType = BralatroNetworkTools.getNetworkType(mContext, BralatroNetworkTools.getTelephonyManager(mContext));
            }
            updateNetworkType(netType);
            updateNetworkConnectivity();
            mCurrentState.generateUid();
            snapshot = getCurrentStateSnapshot();
        }

        mMiniTracker.takePoint(false);

        if (mAlertCollector != null) {
            mAlertCollector.networkConnectionStateChanged(snapshot);
        }
        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    public void callbackSignalStrengthsChanged(SignalStrength signalStrength) {
        synchronized (this) {
            mLastSignalStrength = signalStrength;
            updateSignalStrength(signalStrength);
            mCurrentState.generateUid();
        }

        if (mListener != null) {
            mListener.dataCollectorSignalStrengthChanged();
            mListener.dataCollectorChanged();
        }
    }

    public void callbackServiceStateChanged(ServiceState serviceState) {
        DataCollection alertSnapshot;
        DataCollection callSnapshot;
        synchronized (this) {
            updateServiceState(serviceState);
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
            try {
                mCurrentState.putString(DataCollection.OPERATOR_ID, telephonyManager.getNetworkOperator(), false);
                mCurrentState.putString(DataCollection.OPERATOR_NAME, telephonyManager.getNetworkOperatorName(), false);
                mCurrentState.putBoolean(DataCollection.IS_ROAMING, MccServiceSettings.isUserRoaming(mContext), false);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
            updateNetworkType(BralatroNetworkTools.getNetworkType(mContext, telephonyManager));
            mCurrentState.generateUid();
            alertSnapshot = getCurrentStateSnapshot();
            callSnapshot = getCurrentStateSnapshot();
        }

        mMiniTracker.takePoint(false);

        if (mAlertCollector != null) {
            mAlertCollector.serviceStateChanged(alertSnapshot);
        }
        if (mCallCollector != null) {
            mCallCollector.serviceStateChanged(callSnapshot);
        }
        if (mListener != null) {
            mListener.dataCollectorServiceStateChanged();
            mListener.dataCollectorChanged();
        }
    }

    /**
     * A null location is ignored. The fix is stored under its provider's keys; getLocation keeps
     * the better of it and the previous best.
     */
    public void callbackLocationChanged(Location location) {
        if (location == null) {
            return;
        }

        synchronized (this) {
            if (mLocation == null || BralatroLocationManager.compareLocations(location, mLocation) == 0) {
                mLocation = location;
            }
            mCurrentState.setLocation(location, false);
            mCurrentState.generateUid();
        }

        if (mAlertCollector != null) {
            mAlertCollector.locationUpdated(location);
        }
        if (mCallCollector != null) {
            mCallCollector.locationUpdated(location);
        }
        mMiniTracker.locationUpdated(location);
        if (mListener != null) {
            mListener.dataCollectorLocationChanged(location);
            mListener.dataCollectorChanged();
        }
    }

    public void callbackLocationProviderStateChanged(String provider, boolean enabled) {
        synchronized (this) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                mCurrentState.putBoolean(DataCollection.GPS_HARDWARE_ENABLED, enabled, false);
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mCurrentState.putBoolean(DataCollection.NETWORK_LOCATION_ENABLED, enabled, false);
            } else {
                return;
            }
            mCurrentState.generateUid();
        }

        if (mListener != null) {
            mListener.dataCollectorChanged();
        }
    }

    /*
     * -------------------------------------------------------------------------------------------
     *
     *   State updates. They write without regenerating the uid; the caller regenerates once.
     *
     * -------------------------------------------------------------------------------------------
     */

    private void updateServiceState(ServiceState serviceState) {
        mCurrentState.putString(DataCollection.SERVICE_STATE, DataCollectorStrings.getServiceStateString(serviceState.getState()), false);
        mCurrentState.putBoolean(DataCollection.SERVICE_IS_ROAMING, serviceState.getRoaming(), false);
        mCurrentState.putBoolean(DataCollection.IS_WIFI_CALLING_ACTIVE, BralatroNetworkTools.isWifiCallingActive(BralatroNetworkTools.getTelephonyManager(mContext)), false);
    }

    private void updateNetworkType(int networkType) {
        String networkTypeString = DataCollectorStrings.getNetworkTypeString(networkType);
        mCurrentState.putString(DataCollection.NETWORK_TYPE, networkTypeString, false);
        mCurrentState.putString(DataCollection.MOBILE_DATA_SUBTYPE, networkTypeString, false);
    }

    /**
     * Mobile data counts as available when the mobile network could carry data, even while
     * Wi-Fi is the connection in use.
     */
    private void updateNetworkConnectivity() {
        boolean mobileDataAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobileDataAvailable = mobileInfo != null && mobileInfo.isAvailable();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        boolean mobileDataConnected = BralatroNetworkTools.isMobileDataConnected(mContext);
        boolean wifiConnected = BralatroNetworkTools.isWifiConnected(mContext);

        mCurrentState.putBoolean(DataCollection.MOBILE_DATA_AVAILABLE, mobileDataAvailable, false);
        if (mobileDataConnected) {
            mCurrentState.putString(DataCollection.JSON_MOBILE_DATA_STATE, "connected", false);
        } else if (mobileDataAvailable) {
            mCurrentState.putString(DataCollection.JSON_MOBILE_DATA_STATE, "disconnected_available", false);
        } else {
            mCurrentState.putString(DataCollection.JSON_MOBILE_DATA_STATE, "disconnected", false);
        }
        mCurrentState.putString(DataCollection.MOBILE_DATA_APN_NAME, BralatroNetworkTools.getApnName(mContext), false);

        mCurrentState.putBoolean(DataCollection.WIFI_DATA_AVAILABLE, BralatroNetworkTools.isWifiEnabled(mContext), false);
        mCurrentState.putString(DataCollection.WIFI_DATA_STATE, wifiConnected ? DataCollection.CONNECTED : DataCollection.DISCONNECTED, false);
        mCurrentState.putString(DataCollection.JSON_WIFI_STATE, wifiConnected ? DataCollection.CONNECTED : DataCollection.DISCONNECTED, false);
        mCurrentState.putBoolean(DataCollection.IS_WIFI_CALLING_ACTIVE, BralatroNetworkTools.isWifiCallingActive(BralatroNetworkTools.getTelephonyManager(mContext)), false);
    }

    private void updateBattery(int status, int level, int plugged) {
        mCurrentState.putInt(DataCollection.BATTERY_LEVEL, level, false);
        mCurrentState.putString(DataCollection.BATTERY_STATUS, DataCollectorStrings.getBatteryStateString(status), false);
        mCurrentState.putString(DataCollection.BATTERY_PLUGGED, DataCollectorStrings.getBatteryACStatusString(plugged), false);

        // JSON_BATTERY_STATUSES: FULL, FULL_AC, FULL_USB, CHARGING, CHARGING_AC, CHARGING_USB,
        // DISCHARGING
        int source = (plugged == BatteryManager.BATTERY_PLUGGED_AC) ? 1 : (plugged == BatteryManager.BATTERY_PLUGGED_USB) ? 2 : 0;
        String jsonStatus;
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            jsonStatus = DataCollection.JSON_BATTERY_STATUSES[source];
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            jsonStatus = DataCollection.JSON_BATTERY_STATUSES[3 + source];
        } else {
            jsonStatus = DataCollection.JSON_BATTERY_STATUSES[6];
        }
        mCurrentState.putString(DataCollection.JSON_BATTERY_STATUS, jsonStatus, false);

        // The battery broadcast callback carries no temperature or technology.
        mBatteryMonitor.updateBatteryInfo(status, level, plugged, 0, null);
    }

    /**
     * Null without a location permission or when the radio reports no cell.
     */
    private CellLocation readCellLocation(BralatroTelephonyManager telephonyManager) {
        try {
            return telephonyManager.getCellLocation();
        } catch (Exception e) {
            BralatroTools.log(getClass().getName(), "Cell location not available: " + e);
            return null;
        }
    }

    /**
     * Replaces the serving cell keys, the neighbours and the signal keys. The identity comes from
     * the given cell location (which may be a debug override), completed from the registered cell
     * in the cell info list.
     */
    private void updateCellLocation(CellLocation cellLocation) {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
            mCurrentState.clearCellLocation();

            CellInfo servingCell = null;
            NeighbouringCellList neighbours = new NeighbouringCellList();
            try {
                List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                if (cellInfoList != null) {
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo.isRegistered()) {
                            if (servingCell == null) servingCell = cellInfo;
                        } else if (cellInfo instanceof CellInfoGsm || cellInfo instanceof CellInfoWcdma || cellInfo instanceof CellInfoLte) {
                            // The only kinds NeighbouringCell can describe
                            neighbours.add(new NeighbouringCell(cellInfo));
                        }
                    }
                }
            } catch (Exception e) {
                BralatroTools.log(getClass().getName(), "Cell info not available: " + e);
            }

            String type = getCellType(servingCell, BralatroNetworkTools.getNetworkType(mContext, telephonyManager));
            mCurrentState.putString(DataCollection.CELL_LOCATION_TYPE, type, false);

            int cid = -1;
            int lac = -1;
            int psc = -1;
            if (cellLocation instanceof GsmCellLocation) {
                cid = ((GsmCellLocation) cellLocation).getCid();
                lac = ((GsmCellLocation) cellLocation).getLac();
                psc = ((GsmCellLocation) cellLocation).getPsc();
            }

            if (servingCell instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) servingCell).getCellIdentity();
                if (cid < 0) cid = identity.getCi();
                if (lac < 0) lac = identity.getTac();
                putIfValid(DataCollection.CELL_LOCATION_GSM_PCI, identity.getPci());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    putIfValid(DataCollection.CELL_LOCATION_GSM_ARFCN, identity.getEarfcn());
                }
            } else if (servingCell instanceof CellInfoWcdma) {
                CellIdentityWcdma identity = ((CellInfoWcdma) servingCell).getCellIdentity();
                if (cid < 0) cid = identity.getCid();
                if (lac < 0) lac = identity.getLac();
                if (psc < 0) psc = identity.getPsc();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    putIfValid(DataCollection.CELL_LOCATION_GSM_ARFCN, identity.getUarfcn());
                }
            } else if (servingCell instanceof CellInfoGsm) {
                CellIdentityGsm identity = ((CellInfoGsm) servingCell).getCellIdentity();
                if (cid < 0) cid = identity.getCid();
                if (lac < 0) lac = identity.getLac();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    putIfValid(DataCollection.CELL_LOCATION_GSM_ARFCN, identity.getArfcn());
                    putIfValid(DataCollection.CELL_LOCATION_GSM_BSIC, identity.getBsic());
                }
            }

            putIfValid(DataCollection.CELL_LOCATION_GSM_CID, cid);
            if (type.equals("lte")) {
                // An LTE cell location carries the tracking area code in its lac field.
                putIfValid(DataCollection.CELL_LOCATION_GSM_TAC, lac);
            } else {
                putIfValid(DataCollection.CELL_LOCATION_GSM_LAC, lac);
            }
            if (type.equals("umts")) {
                putIfValid(DataCollection.CELL_LOCATION_GSM_PSC, psc);
                // A UMTS cell id is 28 bits: the RNC id above the 16 bit cell id.
                if (cid > 0xFFFF && cid != Integer.MAX_VALUE) {
                    mCurrentState.putInt(DataCollection.CELL_LOCATION_GSM_RNC, cid >> 16, false);
                }
            }

            int[] mccMnc = BralatroTools.getNetworkMccMncInt(mContext);
            if (mccMnc != null && mccMnc.length >= 2) {
                putIfValid(DataCollection.CELL_LOCATION_GSM_MCC, mccMnc[0]);
                putIfValid(DataCollection.CELL_LOCATION_GSM_MNC, mccMnc[1]);
            }

            mCurrentState.putLong(DataCollection.CELL_LOCATION_TIME, BralatroTools.currentTimeMillis(), false);
            mCurrentState.putObject(DataCollection.CELL_NEIGHBOURS, neighbours, false);

            // clearCellLocation removed the signal keys too
            if (mLastSignalStrength != null) {
                updateSignalStrength(mLastSignalStrength);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * "gsm", "umts", "lte", "cdma" or "unknown", from the registered cell if known, otherwise from
     * the network type.
     */
    private String getCellType(CellInfo servingCell, int networkType) {
        if (servingCell instanceof CellInfoLte) return "lte";
        if (servingCell instanceof CellInfoWcdma) return "umts";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && servingCell instanceof CellInfoTdscdma) return "umts";
        if (servingCell instanceof CellInfoGsm) return "gsm";
        if (servingCell instanceof CellInfoCdma) return "cdma";

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "gsm";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "umts";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "cdma";
            default:
                return "unknown";
        }
    }

    /**
     * Writes the signal keys for the current cell type. The signal is in dBm (RSRP on LTE, RSCP on
     * UMTS), or -1 when unknown.
     */
    private void updateSignalStrength(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return;
        }

        String type = mCurrentState.getString(DataCollection.CELL_LOCATION_TYPE, "unknown");
        mCurrentState.remove(DataCollection.SIGNAL_LTE_RSRQ);
        mCurrentState.remove(DataCollection.SIGNAL_LTE_RSSNR);
        mCurrentState.remove(DataCollection.SIGNAL_LTE_CQI);
        mCurrentState.remove(DataCollection.SIGNAL_GSM_BIT_ERROR_RATE);
        mCurrentState.remove(DataCollection.SIGNAL_GSM_ECNO);

        int dbm = Integer.MAX_VALUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The entry for the serving technology, or the first one when none matches
            CellSignalStrength cellSignal = null;
            for (CellSignalStrength candidate : signalStrength.getCellSignalStrengths()) {
                boolean matches = (type.equals("lte") && candidate instanceof CellSignalStrengthLte)
                        || (type.equals("umts") && (candidate instanceof CellSignalStrengthWcdma || candidate instanceof CellSignalStrengthTdscdma))
                        || (type.equals("gsm") && candidate instanceof CellSignalStrengthGsm)
                        || (type.equals("cdma") && candidate instanceof CellSignalStrengthCdma);
                if (matches) {
                    cellSignal = candidate;
                    break;
                }
                if (cellSignal == null) cellSignal = candidate;
            }

            if (cellSignal != null) {
                dbm = cellSignal.getDbm();
                if (cellSignal instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte lte = (CellSignalStrengthLte) cellSignal;
                    putIfKnown(DataCollection.SIGNAL_LTE_RSRQ, lte.getRsrq());
                    putIfKnown(DataCollection.SIGNAL_LTE_RSSNR, lte.getRssnr());
                    putIfValid(DataCollection.SIGNAL_LTE_CQI, lte.getCqi());
                } else if (cellSignal instanceof CellSignalStrengthGsm) {
                    putIfValid(DataCollection.SIGNAL_GSM_BIT_ERROR_RATE, ((CellSignalStrengthGsm) cellSignal).getBitErrorRate());
                } else if (cellSignal instanceof CellSignalStrengthWcdma && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    putIfKnown(DataCollection.SIGNAL_GSM_ECNO, ((CellSignalStrengthWcdma) cellSignal).getEcNo());
                }
            }
        } else if (type.equals("lte")) {
            try {
                dbm = (Integer) SignalStrength.class.getMethod("getLteRsrp").invoke(signalStrength);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        } else if (signalStrength.isGsm()) {
            // 0..31 asu, 99 for unknown
            int asu = signalStrength.getGsmSignalStrength();
            if (asu >= 0 && asu <= 31) {
                dbm = BralatroTools.gsmSignalStrengthToDbm(asu);
            }
            int bitErrorRate = signalStrength.getGsmBitErrorRate();
            if (bitErrorRate >= 0 && bitErrorRate <= 7) {
                mCurrentState.putInt(DataCollection.SIGNAL_GSM_BIT_ERROR_RATE, bitErrorRate, false);
            }
        } else {
            dbm = signalStrength.getCdmaDbm();
        }

        if (dbm != Integer.MAX_VALUE && (dbm < SIGNAL_DBM_MIN || dbm > SIGNAL_DBM_MAX)) {
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && !deviceHasSamsungSignalStrengthBug) {
                BralatroTools.log(getClass().getName(), "Invalid signal strength " + dbm + " dBm, device has the Samsung signal strength bug");
                deviceHasSamsungSignalStrengthBug = true;
            }
            dbm = Integer.MAX_VALUE;
        }
        if (dbm == Integer.MAX_VALUE) {
            dbm = -1;
        }

        int level = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            level = signalStrength.getLevel();
        }

        int bars = level;
        if (dbm != -1) {
            if (type.equals("lte")) {
                bars = BralatroTools.dbmToSignalBars4g(dbm);
            } else if (type.equals("umts")) {
                bars = BralatroTools.dbmToSignalBars3g(dbm);
            } else {
                bars = BralatroTools.dbmToSignalBars2g(dbm);
            }
        }

        mCurrentState.putInt(DataCollection.SIGNAL_STRENGTH, dbm, false);
        mCurrentState.putInt(DataCollection.SIGNAL_STRENGTH_LEVEL, level, false);
        mCurrentState.putInt(DataCollection.SIGNAL_STRENGTH_BARS, bars, false);
    }

    /**
     * For identities and other non-negative fields, where Integer.MAX_VALUE or a negative value
     * means unknown.
     */
    private void putIfValid(String key, int value) {
        if (value >= 0 && value != Integer.MAX_VALUE) {
            mCurrentState.putInt(key, value, false);
        }
    }

    /**
     * For signal quality fields, which may be negative; only Integer.MAX_VALUE means unknown.
     */
    private void putIfKnown(String key, int value) {
        if (value != Integer.MAX_VALUE) {
            mCurrentState.putInt(key, value, false);
        }
    }
}
