package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.lang.reflect.Method;

public class DataMonitorManager {
    private static final String DATA_MONITOR_TEMP_FN = "data_usage_report2";
    private static final int MAX_LOG_FILES = 100;

    private Context mContext = null;

    private int mCurrentServiceState = -1;
    private GsmCellLocation mCurrentGsmLoc = null;

    private int mCurrentMcc;
    private int mCurrentMnc;

    private int mCurrentBatteryStatus = -1;
    private int mCurrentBatteryLevel = -1;
    private int mCurrentCid = -1;

    private boolean mCurrentScreenOn = false;
    private boolean mCurrentGpsOn = false;

    private int mCurrentMobileDataType = -1;
    private boolean mCurrentMobileDataConnected = false;
    private boolean mCurrentMobileDataAvailable = false;
    private boolean mCurrentWifiConnected = false;
    private boolean mCurrentWifiAvailable = false;
    private boolean mCurrentMobileDataEnabled = false;

    private boolean mHasInitDataFlags = false;

    private DataUsageReport mDataUsageReport;
    private DataMonitorListeners mListeners = null;
    private DataMonitorScheduler mScheduler = null;

    private boolean mMobileDataStateOverride = false;
    private boolean mMobileDataOverrideAvailability = false;
    private boolean mMobileDataOverrideConnected = true;
    private int mMobileDataOverrideSubtype = 0;

    /**
     * Class constructor
     * 
     * @param context Android context
     */
    public DataMonitorManager(Context context) {
        // The report restore below has to run before resetDataUsageReport, because the reset saves
        // a fresh report to the same temp file and would overwrite the previous one.
        mContext = context;
        BralatroTools.log(getClass().getName(), "Creating DataMonitorManager");

        try {
            // Restore the previous data monitor state
            if (FileTools.privateFileExists(context, DATA_MONITOR_TEMP_FN)) {
                byte[] bytes = FileTools.loadBytesFromPrivateFile(mContext, DATA_MONITOR_TEMP_FN);
                DataUsageReport dataUsageReport = null;
                if (bytes != null) {
                    dataUsageReport = new DataUsageReport(bytes);
                }
                if (dataUsageReport != null) {
                    long currentTime = BralatroTools.currentTimeMillis();
                    // A restored report is queued only if it started less than two report
                    // intervals ago. Older ones are dropped, but the temp file is still deleted.
                    if (currentTime - dataUsageReport.getStartDate() < MccServiceSettings.DATA_REPORT_INTERVAL * 2L) {
                        DataMonitorQueue.getInstance(mContext)
                                .addDataUsageReport(dataUsageReport, mContext);
                    }
                }
                // The file is deleted after queuing so the same report is not queued again on the
                // next start.
                FileTools.deletePrivateFile(mContext, DATA_MONITOR_TEMP_FN);
            }
        } catch (Exception e) {
            // Any failure while restoring leaves no report. The reset below always creates a fresh
            // one.
            mDataUsageReport = null;
        }

        resetDataUsageReport();
        mListeners = new DataMonitorListeners(mContext, this);
        mListeners.init();
        mScheduler = new DataMonitorScheduler(mContext, this);
        mScheduler.scheduleDataMonitor();

        refreshPhoneState();
    }

    /**
     * Only ACCESS_NETWORK_STATE is checked here. Location-based fields are gated separately, where
     * they are read.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return BralatroTools.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called when the screen is turned on or off
     * 
     * @param isOn boolean indicating if the screen is on
     */
    public void callbackScreenOn(boolean isOn) {
        refreshScreenOn(isOn);
    }

    /**
     * Called when the battery status changes
     *
     * @param status battery status
     * @param level battery level
     */
    public void callbackBatteryChanged(int status, int level) {
        // Only a change in level or status updates the report. Repeated identical broadcasts are
        // ignored.
        if (mCurrentBatteryLevel != level || mCurrentBatteryStatus != status){
            mCurrentBatteryStatus = status;
            mCurrentBatteryLevel = level;
            refreshBatteryInfo(true);
        }
    }

    /**
     * Called when the service state changes
     * 
     * @param serviceState Current service state
     */
    public void callbackServiceStateChanged(ServiceState serviceState) {
        if (serviceState != null) {
            int tmpServiceState = serviceState.getState();

            try {
                // Detect emergency calls restricted mode
                if (serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
                        && BralatroTools.callBooleanMethodThroughReflection(serviceState, "isEmergencyOnly")) {
                    tmpServiceState = ServiceState.STATE_EMERGENCY_ONLY;
                }
            } catch (Exception e) {
                // Ignore exceptions
            }

            // Only refresh if the state is different
            if (tmpServiceState != mCurrentServiceState) {
                mCurrentServiceState = tmpServiceState;
                refreshNetworkState(true);
            }

        }
    }

    /**
     * Called when the cell location changes
     * 
     * @param gsmLoc Cell Location
     */
    public void callbackCellLocationChanged(CellLocation gsmLoc) {
        // A null or non-GSM location fails the cast or the getCid call and is only logged.
        try {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) gsmLoc;
            // Negative cell ids are ignored, and so is a repeat of the current cid. Only a real
            // cell change triggers a saved refresh.
            if (gsmCellLocation.getCid() >= 0 && gsmCellLocation.getCid() != mCurrentCid) {
                mCurrentCid = gsmCellLocation.getCid();
                refreshNetworkState(true);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    /**
     * Called when the data connectivity changes
     */
    public void callbackDataConnectivityChanged() {
        try {
            if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean changed = false;

                // Defaults to enabled when the hidden getMobileDataEnabled method cannot be found
                // or invoked.
                boolean mobileDataEnabled = true;
                try {
                    Class<?> c = Class.forName(cm.getClass().getName());
                    Method m = c.getDeclaredMethod("getMobileDataEnabled");
                    if (m != null) {
                        m.setAccessible(true);
                        mobileDataEnabled = (Boolean) m.invoke(cm);
                    }
                } catch (Exception e) {

                }

                if (mobileInfo != null) {
                    // Until mHasInitDataFlags is set, every flag counts as changed. This makes the
                    // first call populate all fields and always refresh.
                    if (!mHasInitDataFlags || mCurrentMobileDataAvailable != mobileInfo.isAvailable()) {
                        mCurrentMobileDataAvailable = mobileInfo.isAvailable();
                        changed = true;
                    }

                    if(!mHasInitDataFlags || mCurrentMobileDataConnected!=mobileInfo.isConnected()){
                        mCurrentMobileDataConnected = mobileInfo.isConnected();
                        changed = true;
                    }

                    if(!mHasInitDataFlags || mobileDataEnabled != mCurrentMobileDataEnabled) {
                        mCurrentMobileDataEnabled = mobileDataEnabled;
                        changed = true;
                    }

                    if(!mHasInitDataFlags || mCurrentMobileDataType!=mobileInfo.getSubtype()){
                        mCurrentMobileDataType = mobileInfo.getSubtype();
                        changed = true;
                    }
                }

                if (wifiInfo != null) {
                    if (!mHasInitDataFlags || mCurrentWifiAvailable != BralatroNetworkTools.isWifiEnabled(mContext)) {
                        mCurrentWifiAvailable = BralatroNetworkTools.isWifiEnabled(mContext);
                        changed = true;
                    }

                    if(!mHasInitDataFlags || mCurrentWifiConnected != wifiInfo.isConnected()) {
                        mCurrentWifiConnected = wifiInfo.isConnected();
                        changed = true;
                    }

                }

                // Set even when both NetworkInfo objects are null. Later calls then compare
                // against the defaults.
                mHasInitDataFlags = true;

                if(changed) {
                    // Connectivity changes refresh the report without saving it to file.
                    refreshNetworkState(false);
                }

            }
        } catch (Exception e) {
            // Ignore exception
        }
    }

    /**
     * Called when the call state changes
     *
     * @param state call state
     * @param incomingNumber call number
     */
    public void callbackCallStateChanged(int state, String incomingNumber) {

        // The override applies only on GPRS or EDGE. While a call is active, mobile data is
        // reported as disconnected with subtype 0, and availability is frozen at its last known
        // value.
        if(mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_GPRS ||
                mCurrentMobileDataType == TelephonyManager.NETWORK_TYPE_EDGE) {
            if(state == TelephonyManager.CALL_STATE_IDLE) {
                mMobileDataStateOverride = false;
            } else {
                mMobileDataStateOverride = true;
                // We are on a call.
                mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;
                mMobileDataOverrideConnected = false;
                mMobileDataOverrideSubtype = 0;
            }
        } else {
            // On any other network type the override is cleared whatever the call state.
            mMobileDataStateOverride = false;
        }

    }

    /**
     * Called when the GPS state changes
     * 
     * @param isOn GPS ON/OFF
     */
    public void callbackGpsOn(boolean isOn) {
        refreshGpsOn(isOn);
    }

    /**
     * Refresh the phone state listener
     */
    public void refreshPhoneState(){
        if(mListeners!=null) {
            mListeners.reinit();
        }
    }

    /**
     * Refresh the current battery state for the data report
     * @param updateTickCount
     */
    public void refreshBatteryInfo(boolean updateTickCount) {
        // Ignored until a report exists. The updateTickCount flag is not used here.
        if (mDataUsageReport != null) {
            mDataUsageReport.refreshBatteryState(mCurrentBatteryLevel, mCurrentBatteryStatus);
        }
    }

    /**
     * Refresh the current screen state for the data report
     *
     * @param isScreenOn
     */
    public void refreshScreenOn(boolean isScreenOn) {
        if (mDataUsageReport != null) {
            // Only a change of screen state reaches the report, so repeated callbacks do not
            // restart timing.
            if(isScreenOn != mCurrentScreenOn) {
                mCurrentScreenOn = isScreenOn;
                mDataUsageReport.refreshScreenOn(mCurrentScreenOn);
            }
        }
    }

    /**
     * Refresh the current GPS state for the data report
     *
     * @param isGpsOn
     */
    public void refreshGpsOn(boolean isGpsOn) {
        if (mDataUsageReport != null) {
            // Only a change of GPS state reaches the report.
            if(isGpsOn != mCurrentGpsOn) {
                mCurrentGpsOn = isGpsOn;
                mDataUsageReport.refreshGpsOn(mCurrentGpsOn);
            }
        }
    }

    /**
     * Refresh the current service state for the data report<br>
     * <br>
     * This method will update the Data Usage Report 'Service State Hashtable'<br>
     * and in so doing, resume time collection for whatever current service state is detected
     */
    public void refreshNetworkState(final boolean fileSave) {

        // Shared settings are reloaded on the calling thread before the worker starts.
        MccServiceSettings.refreshSharedSettings(mContext);
        
        // Put into a background thread to release the calling thread as soon as possible
        Thread t = new Thread(new Runnable() {
            // Each call starts its own thread, so several refreshes can run at once. The fileSave
            // flag decides whether this run also writes the temp file.
            public void run() {
                try {
                    refreshBatteryInfo(true);

                    BralatroTelephonyManager bralatroTm = BralatroNetworkTools.getTelephonyManager(mContext);
                    int networkType = BralatroNetworkTools.getNetworkType(mContext, bralatroTm);

                    if (bralatroTm != null) {
                        String mccMnc = bralatroTm.getNetworkOperator();
                        // A value of three characters or fewer has no MNC part, so both codes
                        // become -1.
                        if (mccMnc == null || mccMnc.length() <= 3) {
                            mCurrentMcc = -1;
                            mCurrentMnc = -1;
                        } else {
                            if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                                // The last known GSM location is kept when the new one is null or
                                // not GSM (a CDMA cell), or the permission is missing.
                                Object cellLoc = bralatroTm.getCellLocation();
                                if (cellLoc instanceof GsmCellLocation) {
                                    mCurrentGsmLoc = (GsmCellLocation) cellLoc;
                                }
                            }
                            try {
                                // The first three digits are the MCC and the rest the MNC:
                                // "310260" gives MCC 310 and MNC 260. A non-numeric value sets
                                // both to 0.
                                mCurrentMcc = Integer.parseInt(mccMnc.substring(0, 3));
                                mCurrentMnc = Integer.parseInt(mccMnc.substring(3));
                            } catch (Exception e) {
                                mCurrentMcc = mCurrentMnc = 0;
                            }
                        }
                    }

                    if (BralatroTools.checkSelfPermission(mContext, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {

                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                        boolean mobileDataEnabled = true;
                        try {
                            Class<?> c = Class.forName(cm.getClass().getName());
                            Method m = c.getDeclaredMethod("getMobileDataEnabled");
                            if (m != null) {
                                m.setAccessible(true);
                                mobileDataEnabled = (Boolean) m.invoke(cm);
                            }
                        } catch (Exception e) {

                        }


                        // While on a call on a GPRS/EDGE network, report mobile data as disconnected
                        if(mMobileDataStateOverride && networkType != TelephonyManager.NETWORK_TYPE_GPRS && networkType != TelephonyManager.NETWORK_TYPE_EDGE){
                            mMobileDataStateOverride = false;
                        }
                        else if(!mMobileDataStateOverride && bralatroTm.getCallState() != TelephonyManager.CALL_STATE_IDLE && (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE)) {
                            mMobileDataStateOverride = true;
                            // We are on a call.
                            mMobileDataOverrideAvailability = mCurrentMobileDataAvailable;
                            mMobileDataOverrideConnected = false;
                            mMobileDataOverrideSubtype = 0;
                        }
                        else if(bralatroTm.getCallState() == TelephonyManager.CALL_STATE_IDLE && mMobileDataStateOverride){
                            mMobileDataStateOverride = false;
                        }


                        DataMonitorNetworkInfo mobileInfoDto = new DataMonitorNetworkInfo(mobileInfo);
                        DataMonitorNetworkInfo wifiInfoDto = new DataMonitorNetworkInfo(BralatroNetworkTools.isWifiEnabled(mContext), wifiInfo.isConnected(), wifiInfo.getSubtype());

                        // The override replaces only the mobile info. Wi-Fi info is always taken
                        // from the system.
                        if(mMobileDataStateOverride){
                            mobileInfoDto = new DataMonitorNetworkInfo(mMobileDataOverrideAvailability, mMobileDataOverrideConnected, mMobileDataOverrideSubtype);
                        }

                        mDataUsageReport.refreshServiceState(mContext, mCurrentServiceState, mCurrentGsmLoc, mCurrentMcc, mCurrentMnc, mobileInfoDto, wifiInfoDto, mobileDataEnabled);
                        if (fileSave) {
                            saveCurrentDataUsageReport();
                        }
                    }
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        });
        t.start();
    }

    /**
     * Stop the data report
     * This method is called at the conclusion of the data report
     */
    public void stopDataUsageReport() {
        try {
            MccServiceSettings.refreshSharedSettings(mContext);

            // Every running timer is closed before saving, so the saved report has final totals.
            mDataUsageReport.stopAllConnections();
            mDataUsageReport.stopBatteryCollection(mCurrentBatteryLevel);
            mDataUsageReport.stopScreenTiming();
            mDataUsageReport.stopGpsTiming();

            saveCurrentDataUsageReport();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Save the current data report into the temporary file<br>
     * This is particularly useful for when the user moves the app into the background.<br>
     * <br>
     * it allows the data usage information to be continuously stored practically
     */
    public void saveCurrentDataUsageReport()  {
        try {

            MccServiceSettings.refreshSharedSettings(mContext);


            // A copy is stopped and saved, so the live report keeps timing connections and
            // battery.
            DataUsageReport dur = new DataUsageReport(mDataUsageReport);
            dur.stopAllConnections();
            dur.stopBatteryCollection(mCurrentBatteryLevel);

            FileTools.saveStorableToPrivateFile(mContext, DATA_MONITOR_TEMP_FN, dur, true);

            System.gc();
        } catch (OutOfMemoryError e){
           System.gc();
           BralatroTools.logException(getClass().getName(), e);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    /**
     * Reset the current data report
     */
    public void resetDataUsageReport() {
        try {

            boolean saveScreenOn = false;
            boolean saveGpsOn = false;

            if (mDataUsageReport != null) {
                // Screen and GPS flags are read from the old report before it is replaced.
                saveScreenOn = mDataUsageReport.isScreenOn();
                saveGpsOn = mDataUsageReport.isGpsOn();
            }

            mDataUsageReport = new DataUsageReport();

            // Use the IMEI as the unique id, falling back to the installation id
            String deviceId = BralatroTools.getImei(mContext);

            if (deviceId == null) {
                deviceId = MccServiceSettings.getUniqueInstallationId(mContext);
            }

            // The uid is the device id, an underscore and the current millis, so each reset gives
            // a new queue key.
            mDataUsageReport.setUid(deviceId + "_" + BralatroTools.currentTimeMillis());
            // Clearing the service state and location makes the next callback count as a change;
            // clearing the screen and GPS flags lets the calls below tell the new report.
            mCurrentServiceState = -1;
            mCurrentGsmLoc = null;
            mCurrentScreenOn = false;
            mCurrentGpsOn = false;

            refreshPhoneState();
            refreshNetworkState(true);
            refreshScreenOn(saveScreenOn);
            refreshGpsOn(saveGpsOn);

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Save the current data usage report and add the XML report to the queue for delivery<br>
     * <br>
     * See: {@link DataUsageReport#toXmlString(String)} for more information
     * 
     */
    public void startNewReport() {
        try {
            BralatroTools.log(getClass().getName(), "Generating XML Data Report ...");

            // Unregistered devices discard the current report and start a new one, and nothing is
            // queued.
            if(RegistrationManager.getInstance(mContext).getRegistrationDetails().isRegistered()==false){
                BralatroTools.log(getClass().getName(), "Device not registered, ignoring data report");
                resetDataUsageReport();
                return;
            }

            // The report is stopped before queuing so the queued XML has closed totals.
            stopDataUsageReport();

            DataMonitorQueue.getInstance(mContext).addDataUsageReport(mDataUsageReport, mContext);

            try {
                if(MccServiceSettings.DEBUG_MODE_ENABLED) {
                	//Delete the old logs if the number becomes too large
	                int filesInReportDir = SdCardTools.filesInDirectory("MCC/reports");
	                
	                // Oldest files are trimmed to MAX_LOG_FILES before the new one is written.
	                // With 103 files, 3 are deleted, and 101 remain after the save.
	                if(filesInReportDir > MAX_LOG_FILES) {
	                	int numFilesToDelete = filesInReportDir - MAX_LOG_FILES;
	                	for(int i=0; i<numFilesToDelete; i++) {
	                		String deletedFileName = SdCardTools.deleteOldestFileInDirectory("MCC/reports");
	                		SdCardTools.registerFile(mContext,deletedFileName);
	                	}
	                }

	                String fileName = SdCardTools.savesBytesToFile("MCC/reports", "report_"
	                        + mDataUsageReport.getUid() + ".xml", mDataUsageReport.toXmlString(mDataUsageReport.getUid()).getBytes());

	                SdCardTools.registerFile(mContext,fileName);
                }
            } catch (Exception e) {
                // Ignore any exceptions
            }

            // The reset runs only after the report has been queued, because it replaces
            // mDataUsageReport.
            resetDataUsageReport();

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * getDataUsageReport
     *
     * @return DataUsageReport
     */
    public DataUsageReport getDataUsageReport(){
        return mDataUsageReport;
    }

    /**
     * Gracefully shuts down the data usage collector
     *
     */
    public void shutdown(){
        try{
            // Saving happens first, so the report is persisted even if shutting down the listeners
            // or scheduler throws.
            saveCurrentDataUsageReport();
            mListeners.shutdown();
            mScheduler.shutdown();
        } catch(Exception e){}
    }

    /**
     * Manually set the service state for the network
     * @param state service state
     */
    public void forceServiceState(int state){
        // There is no equality check, so this always refreshes and saves.
        mCurrentServiceState = state;
        refreshNetworkState(true);
    }

    /**
     * Get the MCC
     * @return MCC
     */
    public int getMcc(){
        return mCurrentMcc;
    }

    /**
     * Get the MNC
     * @return MNC
     */
    public int getMnc(){
        return mCurrentMnc;
    }

}
