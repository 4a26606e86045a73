/*
 * Captures one sample of a tracked route. The constructor stores the tag, trigger and time, then
 * refresh copies service, call and screen state, location, serving and neighbouring cells, battery
 * and data status from a DataCollection snapshot into Route* value objects. Later setters can
 * attach speed test or call test results, which also overwrite the trigger, or patch the serving
 * cell's signal. toXmlString renders the point as a <point> element with all cells grouped under
 * <detected_cells>. Getters fall back to 0, -1 or false when refresh has not filled the field they
 * read.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.scriptprocessor.tasks.call.CustomDiallerCallTestResult;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.types.NeighbouringCell;
import com.bralatro.mcc.api.types.NeighbouringCellList;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class RoutePoint implements Serializable {

    private static final long serialVersionUID = 7988626866370838333L;

    /**
     * Values for mScreenState. UNKNOWN stays until refresh reads the PowerManager, and toXmlString
     * writes no <screen_on> element for it.
     */
    public static final int SCREEN_STATE_UNKNOWN = -1;
    public static final int SCREEN_STATE_OFF = 0;
    public static final int SCREEN_STATE_ON = 1;
    /**
     * Coarse code derived from the network_type string by refreshNetworkTypeNumber, one of 0, 2, 3
     * or 4.
     */
    private int networkTypeNumber;

    /* What triggered the point data collection */
    private String mTag = "";
    /**
     * Holds a single RouteTrackerSetup mask, because toXmlString names it through triggerToString,
     * which only matches one bit at a time.
     */
    private int mTrigger = RouteTrackerSetup.TRIGGER_TIMER_MASK;

    private long mTime = 0;

    private long mFrequency = 0;
    private int mRouteType = 0;
    private String mServiceState = "unknown";
    private String mCallState = "idle";
    private int mScreenState = SCREEN_STATE_UNKNOWN;

    private RouteLocation mLocation = null;
    private RouteBattery mBattery = null;
    private RouteData mData = null;
    private RouteSpeedTest mSpeedTest = null;
    private RouteCdCallTest mCdCallTest = null;

    private RouteCell mConnectedCell = null;
    /**
     * Created empty in the constructor and only ever appended to by refresh, so toXmlString can
     * iterate it without a null check.
     */
    private ArrayList<RouteCell> mNeighbouringCells = null;

    /**
     * Stores only identity and time; the measurement fields keep their defaults until refresh is
     * called with a context and a snapshot.
     */
    public RoutePoint(String tag, int trigger, DataCollection data, long timestamp) {
        mTag = tag;
        mTrigger = trigger;
        mTime = timestamp;

        mNeighbouringCells = new ArrayList<RouteCell>();
    }

    public void refresh(Context context, DataCollection data) {
        // Every step shares one try, so an exception part way through is logged, the fields set
        // before it keep their new values and the later ones keep their old values.
        try {
            mServiceState = data.getString("service_state", "unknown");
            // A telephony_off state, matched case-insensitively, is reported as flight_mode.
            if (mServiceState.equalsIgnoreCase("telephony_off")) {
                mServiceState = "flight_mode";
            }
            mCallState = data.getString("call_state", "idle");

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean screenOn = pm.isScreenOn();

            if (screenOn) {
                mScreenState = SCREEN_STATE_ON;
            } else {
                mScreenState = SCREEN_STATE_OFF;
            }

            // The location is only replaced when the snapshot has one, so an earlier fix,
            // including one from setLocationOverride, otherwise stays.
            Location bestLocation = data.getBestLocationForNavigation();
            if (bestLocation != null) {
                boolean gpsEnabled = data.getBoolean("gps_hardware_enabled", false);
                boolean networkEnabled = data.getBoolean("network_location_enabled", false);
                mLocation = new RouteLocation(bestLocation, gpsEnabled, networkEnabled);
            }

            int cellId = data.getInt("cell_location_gsm_cid", -1);
            int lac = data.getInt("cell_location_gsm_lac", -1);
            int psc = data.getInt("cell_location_gsm_psc", -1);
            int rnc = data.getInt("cell_location_gsm_rnc", -1);
            int pci = data.getInt("cell_location_gsm_pci", -1);
            int tac = data.getInt("cell_location_gsm_tac", -1);
            String cellType = data.getString("cell_location_type", "unknown");

            String networkType = (String) data.get("network_type");
            refreshNetworkTypeNumber(networkType);

            int signal = data.getInt("signal_strength", 0);
            int signalLevel = data.getInt("signal_strength_level", 0);

            String operatorId = data.getString("network_operator_id");
            int mcc = -1;
            int mnc = -1;
            // Splits the operator id after its third digit: "23415" gives mcc 234 and mnc 15. A
            // null, too short or non-numeric id throws, the exception is swallowed, and both stay
            // -1.
            try {
                mcc = Integer.parseInt(operatorId.substring(0, 3));
                mnc = Integer.parseInt(operatorId.substring(3));
            } catch (Exception e) {
            }

            // Integer.MIN_VALUE marks LTE and GSM quality metrics the snapshot does not contain.
            int rsrq = data.getInt("signal_lte_rsrq", Integer.MIN_VALUE);
            int cqi = data.getInt("signal_lte_cqi", Integer.MIN_VALUE);
            int rssnr = data.getInt("signal_lte_rssnr", Integer.MIN_VALUE);
            int ecno = data.getInt("signal_gsm_ecno", Integer.MIN_VALUE);
            int ber = data.getInt("signal_gsm_bit_error_rate", Integer.MIN_VALUE);

            RouteCell serving = new RouteCell("serving",
                    cellId, lac, tac, rnc, psc, pci, mcc, mnc,
                    cellType);
            // Replaced on every refresh, unlike the neighbour list.
            mConnectedCell = serving;

            serving.setSignal(signal, signalLevel, ecno, ber, rsrq, cqi, rssnr);

            NeighbouringCellList cells = (NeighbouringCellList) data.get("cell_neighbours");
            if (cells != null) {
                // Null entries in the neighbour list are skipped.
                for (int i = 0; i < cells.size(); i++) {
                    NeighbouringCell cell = cells.get(i);
                    if (cell != null) {
                        int nCellId = cell.mCid;
                        int nLac = cell.mLac;
                        int nPsc = cell.mPsc;
                        int nTac;
                        int nRnc;
                        int nRsrq;

                        String type;
                        // The technology decides which identifiers are kept. 2G keeps cid, lac and
                        // psc. LTE keeps tac and drops lac. Other known types split the cid into
                        // RNC and cell id. Unknown types keep cid, lac and psc, like 2G, but are
                        // labelled unknown.
                        if (cell.mIs2G) {
                            type = "gsm";
                            nRsrq = Integer.MIN_VALUE;
                            nTac = -1;
                            nRnc = -1;
                        } else {
                            if (cell.mType == TelephonyManager.NETWORK_TYPE_LTE) {
                                type = "lte";
                                nTac = cell.mTac;
                                nLac = -1;
                                nRnc = -1;

                                // An RSRQ of 0 is treated as not reported.
                                if (cell.mRsrq != 0) {
                                    nRsrq = cell.mRsrq;
                                } else {
                                    nRsrq = Integer.MIN_VALUE;
                                }
                            } else if (cell.mType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                                type = "umts";
                                // The upper 16 bits of a UMTS cell id hold the RNC
                                nRnc = (nCellId & 0xFFFF0000) >> 16;
                                // Keeps the lower 16 bits as the cell id, so 0x0012ABCD yields RNC
                                // 0x12 (18) and cell id 0xABCD (43981).
                                nCellId = nCellId & 0xFFFF;
                                nTac = -1;
                                nRsrq = Integer.MIN_VALUE;
                            } else {
                                type = "unknown";
                                nTac = -1;
                                nRnc = -1;
                                nRsrq = Integer.MIN_VALUE;
                            }
                        }

                        // Sanitise data
                        if (nCellId == -1 ||
                                nCellId == 65535 ||
                                nCellId == 0) {
                            // 0 and 65535 (all 16 bits set) are treated like -1. The RNC is
                            // cleared as well, because it was taken from the same id.
                            nCellId = -1;
                            nRnc = -1;
                        }
                        if (nLac == -1 ||
                                nLac == 0) {
                            // A lac or psc of 0 counts as unknown, the same as -1.
                            nLac = -1;
                        }
                        if (nPsc == -1 ||
                                nPsc == 0) {
                            nPsc = -1;
                        }

                        // Neighbours carry no operator codes (mcc and mnc are -1). Their only
                        // signal values are RSSI and, for LTE, RSRQ; the level is 0 and every
                        // other metric is MIN_VALUE.
                        RouteCell neighbour = new RouteCell("neighbour",
                                nCellId, nLac, nTac, nRnc, nPsc, cell.mPci, -1, -1, type);
                        neighbour.setSignal(cell.mRssi, 0, Integer.MIN_VALUE, Integer.MIN_VALUE, nRsrq,
                                Integer.MIN_VALUE, Integer.MIN_VALUE);
                        // The list is never cleared, so each refresh adds this snapshot's
                        // neighbours after any already held.
                        mNeighbouringCells.add(neighbour);
                    }
                }
            }

            String batteryStatus = data.getString("battery_status");
            String batteryPlugged = data.getString("battery_plugged");
            int batteryLevel = data.getInt("battery_level");

            mBattery = new RouteBattery(batteryStatus, batteryLevel, batteryPlugged);

            // Data status is built from the context, not from the snapshot.
            mData = new RouteData(context);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Maps the network type string to a coarse number. null and "Unknown" give 0, "GPRS" and
     * "EDGE" give 2, "LTE" gives 4, and any other string keeps the starting 3.
     */
    private void refreshNetworkTypeNumber(String networkType) {
        networkTypeNumber = 3;
        if (null == networkType) {
            networkTypeNumber = 0;
            return;
        }

        // The intermediate type stays -1 for unmatched strings, which the second switch ignores;
        // for example "UMTS" ends at 3.
        int type = -1;
        switch (networkType) {
            case "Unknown":
                type = 3;
                break;
            case "GPRS":
                type = 1;
                break;
            case "EDGE":
                type = 0;
                break;
            case "LTE":
                type = 2;
                break;
        }

        switch (type) {
            case 0:
            case 1:
                networkTypeNumber = 2;
                break;
            case 2:
                networkTypeNumber = 4;
                break;
            case 3:
                networkTypeNumber = 0;
                break;
        }
    }

    public int getNetworkTypeNumber() {
        return networkTypeNumber;
    }

    /**
     * Stores the speed test results and sets the trigger to the speed test mask, replacing the
     * earlier trigger.
     */
    public void setSpeedTestStats(long dlAvgSpeed, long dlMaxSpeed, long dlDuration,
                                  long dlSize, String dlTechnology, long ulAvgSpeed, long ulMaxSpeed,
                                  long ulDuration, long ulSize, String ulTechnology, long pingTime, long pingJitter) {
        // Each call builds a new result object, so a second test replaces the first rather than
        // merging with it.
        mSpeedTest = new RouteSpeedTest();
        mSpeedTest.setDownloadStats(dlAvgSpeed, dlMaxSpeed, dlDuration, dlSize, dlTechnology);
        mSpeedTest.setUploadStats(ulAvgSpeed, ulMaxSpeed, ulDuration, ulSize, ulTechnology);
        mSpeedTest.setPingStats(pingTime, pingJitter);

        mTrigger = RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK;
    }

    /**
     * Copies the dialler test result into a RouteCdCallTest. Like setSpeedTestStats, it overwrites
     * the trigger with the call test mask, so the point is reported as a call test point.
     */
    public void setCdCallTestStats(CustomDiallerCallTestResult callTest) {
        mCdCallTest = new RouteCdCallTest(
                callTest.getDuration(),
                callTest.getNumber(),
                callTest.getFailure(),
                callTest.getFailureType()
        );
        mCdCallTest.setCallCauseCode(callTest.getCauseCode());
        mCdCallTest.setSetupTime(callTest.getSetupTime());
        mCdCallTest.setTimeToConnect(callTest.getConnectionTime());
        mCdCallTest.setCallCircuitSwitchFallbackTime(callTest.getCircuitSwitchFallbackTime());
        mCdCallTest.setServiceTrackerPoints(callTest.getServiceTrackerPoints());
        mCdCallTest.setCallLteReturnTime(callTest.getLteReturnTime());
        mCdCallTest.setIsWifiCall(callTest.isWifiCall());

        mTrigger = RouteTrackerSetup.TRIGGER_CD_CALL_TEST_MASK;
    }

    public String getServiceState() {
        return mServiceState;
    }

    /**
     * Acts only once refresh has built the serving cell and does nothing before that. The extra
     * quality metrics are reset to MIN_VALUE, so the values refresh stored are lost.
     */
    public void setSignalStrength(int signalStrength, int signalStrengthLevel) {
        if (mConnectedCell != null) {
            mConnectedCell.setSignal(signalStrength, signalStrengthLevel, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    public boolean isScreenOn() {
        return mScreenState == SCREEN_STATE_ON ? true : false;
    }

    /**
     * Builds the <point> element in this order: time and optional tag attributes, trigger name,
     * the states, each optional section that exists, then the serving cell followed by the
     * neighbours inside <detected_cells>.
     */
    public String toXmlString() {
        StringBuffer output = new StringBuffer();
        output.append("<point time=\"" + mTime + "\" ");
        if (mTag != null && mTag.length() > 0) {
            output.append("tag=\"" + mTag + "\" ");
        }
        // A trigger that matches no single mask prints as an empty attribute.
        output.append("trigger=\"" + RouteTrackerSetup.triggerToString(mTrigger) + "\">");

        output.append("<service_state>" + mServiceState + "</service_state>");
        output.append("<call_state>" + mCallState + "</call_state>");

        if (mScreenState == SCREEN_STATE_ON) {
            output.append("<screen_on>true</screen_on>");
        } else if (mScreenState == SCREEN_STATE_OFF) {
            output.append("<screen_on>false</screen_on>");
        }

        if (mLocation != null) {
            output.append(mLocation.toXmlString());
        }
        if (mBattery != null) {
            output.append(mBattery.toXmlString());
        }
        if (mData != null) {
            output.append(mData.toXmlString());
        }
        if (mSpeedTest != null) {
            output.append(mSpeedTest.toXmlString());
        }
        if (mCdCallTest != null) {
            output.append(mCdCallTest.toXmlString());
        }

        output.append("<detected_cells>");
        if (mConnectedCell != null) {
            output.append(mConnectedCell.toXmlString());
        }
        for (int i = 0; i < mNeighbouringCells.size(); i++) {
            output.append(mNeighbouringCells.get(i).toXmlString());
        }
        output.append("</detected_cells>");

        output.append("</point>");
        return output.toString();
    }

    public long getTime() {
        return mTime;
    }

    public RouteLocation getRouteLocation() {
        return mLocation;
    }

    /**
     * A fix at exactly 0.0 latitude or longitude counts as no location.
     */
    public boolean hasLocation() {
        if (mLocation != null && mLocation.getLatitude() != 0.0 && mLocation.getLongitude() != 0.0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0.0 when mLocation is null, through the caught exception; getLongitude does the
     * same.
     */
    public double getLatitude() {
        try {
            return mLocation.getLatitude();
        } catch (Exception e) {
            return 0.0;
        }
    }

    public double getLongitude() {
        try {
            return mLocation.getLongitude();
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Returns 0 when refresh has not built a serving cell.
     */
    public int getSignal() {
        try {
            return mConnectedCell.getSignal();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 when there is no serving cell.
     */
    public int getSignalLevel() {
        try {
            return mConnectedCell.getSignalLevel();
        } catch (Exception e) {
            return -1;
        }
    }

    public long getmFrequency() {
        return mFrequency;
    }

    public void setmFrequency(long mFrequency) {
        this.mFrequency = mFrequency;
    }

    public int getTrigger() {
        return mTrigger;
    }

    public String getTag() {
        return mTag;
    }

    public RouteSpeedTest getSpeedtestResults() {
        return mSpeedTest;
    }

    /**
     * Returns 0 here, and false in getWifiConnected, until refresh has created mData.
     */
    public int getTechnologyType() {
        if (mData != null) {
            return mData.getTechnologyType();
        } else {
            return 0;
        }
    }

    public boolean getWifiConnected() {
        if (mData != null) {
            return mData.isWifiConnected();
        } else {
            return false;
        }
    }

    /**
     * Calls a public no-argument method by name and unboxes its result as an int.
     * Integer.MAX_VALUE is returned in four cases: obj is null; the method is missing or not
     * accessible; it throws; or it returns null or something that is not an Integer.
     */
    public int callMethodThroughReflection(Object obj, String methodName) {
        if (obj == null) {
            return Integer.MAX_VALUE;
        }
        int result = Integer.MAX_VALUE;
        try {
            Method method = obj.getClass().getMethod(methodName, (Class[]) null);
            if (method != null) {
                result = (Integer) method.invoke(obj, (Object[]) null);
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Replaces the location with a synthetic GPS fix stamped with the current time, accuracy 1.0,
     * and zero altitude, speed and bearing. Both provider-enabled flags are passed as false.
     */
    public void setLocationOverride(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(System.currentTimeMillis());
        l.setAccuracy(1.0f);
        l.setAltitude(0);
        l.setSpeed(0.0f);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(0.0f);
        mLocation = new RouteLocation(l, false, false);
    }

    public int getmRouteType() {
        return mRouteType;
    }

    public void setmRouteType(int routeType) {
        this.mRouteType = routeType;
    }

}
