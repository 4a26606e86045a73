/*
 * Holds one compact sample of radio state: cell identity, signal, technology, service, call and
 * data state, plus optional call quality figures. A point is built either live from a
 * DataCollection or restored from JSON, with string states mapped to small byte codes.
 * toJsonObject and toXmlString map the codes back to the same strings. MiniTracker uses
 * matchesPoint to skip readings that repeat the last stored point, and toJsonObject to log points
 * and build snapshot arrays whose "time", "call_state" and "technology" keys it reads back.
 */
package com.bralatro.mcc.api.minitracker;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import org.json.JSONObject;

public class MiniTrackerPoint {
    /**
     * Technology codes stored in mCellTechnology; 0 is also the field's default, so a point whose
     * technology was never recognised reports "unknown".
     */
    public static final byte TECH_UNKNOWN = 0;
    public static final byte TECH_2G = 2;
    public static final byte TECH_3G = 3;
    public static final byte TECH_4G = 4;

    /**
     * Service state codes; 0 is the field default, so an unmatched string leaves the state
     * unknown.
     */
    public static final byte SERVICE_STATE_UNKNOWN = 0;
    public static final byte SERVICE_STATE_IN_SERVICE = 1;
    public static final byte SERVICE_STATE_EMERGENCY_ONLY = 2;
    public static final byte SERVICE_STATE_OUT_OF_SERVICE = 3;
    public static final byte SERVICE_STATE_TELEPHONY_OFF = 4;

    /**
     * Call state codes; idle is 0 and the field default, so an absent or unmatched call state
     * reads as idle.
     */
    public static final byte CALL_STATE_IDLE = 0;
    public static final byte CALL_STATE_OFF_HOOK = 1;
    public static final byte CALL_STATE_RINGING = 2;

    /**
     * Mobile data state codes; unavailable is 0 and is also the fallback for any unmatched string.
     */
    public static final byte DATA_STATE_UNAVAILABLE = 0;
    public static final byte DATA_STATE_DISCONNECTED = 1;
    public static final byte DATA_STATE_DISCONNECTED_AVAILABLE = 2;
    public static final byte DATA_STATE_CONNECTED = 3;

    /**
     * -1 marks cell fields that were never filled; the timestamp starts at 0 and is written to
     * JSON only when it is not negative.
     */
    private long mTimestamp = 0;
    private int mCellId = -1;
    private int mCellLac = -1;
    /**
     * MCC and MNC arrive as ints and are narrowed to short by a cast, so values outside the short
     * range wrap rather than fail.
     */
    private short mCellMcc = -1;
    private short mCellMnc = -1;
    private byte mCellTechnology = 0;

    private short mSignalStrength = -1;

    private byte mServiceState = 0;
    private byte mCallState = 0;
    private byte mDataState = 0;

    /**
     * Double.MIN_VALUE, the smallest positive double, marks "no MOS"; both serialisers leave out
     * mos_score while it holds this value.
     */
    private double mCallMos = Double.MIN_VALUE;
    /**
     * Ping is written only when above 0, jitter when 0 or more, so a jitter of 0 is kept but a
     * ping of 0 is dropped.
     */
    private int mCallPing = -1;
    private int mCallPingJitter = -1;

    /**
     * A string that fails to parse is swallowed, leaving every field at its default: timestamp 0,
     * ids -1, all states 0.
     */
    public MiniTrackerPoint(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            init(json);
        } catch (Exception e) { }
    }

    public MiniTrackerPoint(JSONObject json) {
        init(json);
    }

    /**
     * Reads the required keys in order; a missing or mistyped key throws, is caught, and stops
     * parsing. Fields read before it keep their values and later ones stay at defaults. For
     * example, if "signal" is absent, time, cid, lac, mcc and mnc are set but technology stays
     * unknown and call state stays idle.
     */
    private void init(JSONObject json) {
        if (json != null) {
            try {
                mTimestamp = json.getLong("time");
                mCellId = json.getInt("cid");
                // "lac" wins over "tac". toJsonObject writes exactly one of them, so either key
                // restores into mCellLac.
                if (json.has("lac")){
                    mCellLac = json.getInt("lac");
                } else if (json.has("tac")){
                    mCellLac = json.getInt("tac");
                }
                mCellMcc = (short) json.getInt("mcc");
                mCellMnc = (short) json.getInt("mnc");

                mSignalStrength = (short) json.getInt("signal");

                // An unrecognised technology string such as "unknown" leaves TECH_UNKNOWN in
                // place.
                String tech = json.getString("technology");
                if (tech.equals("gsm")) {
                    mCellTechnology = TECH_2G;
                } else if (tech.equals("umts")) {
                    mCellTechnology = TECH_3G;
                } else if (tech.equals("lte")) {
                    mCellTechnology = TECH_4G;
                }

                String serviceState = json.getString("service_state");
                if (serviceState.equals("in_service")) {
                    mServiceState = SERVICE_STATE_IN_SERVICE;
                } else if (serviceState.equals("emergency_only")) {
                    mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
                } else if (serviceState.equals("out_of_service")) {
                    mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
                } else if (serviceState.equals("telephony_off")) {
                    mServiceState = SERVICE_STATE_TELEPHONY_OFF;
                } else {
                    mServiceState = SERVICE_STATE_UNKNOWN;
                }

                // An unmatched call state, including the "unknown" that toJsonObject can emit,
                // leaves the default idle code.
                String callState = json.getString("call_state");
                if (callState.equals("idle")) {
                    mCallState = CALL_STATE_IDLE;
                } else if (callState.equals("off_hook")) {
                    mCallState = CALL_STATE_OFF_HOOK;
                } else if (callState.equals("ringing")) {
                    mCallState = CALL_STATE_RINGING;
                }

                String dataState = json.getString("mobile_data_state");
                if (dataState.equals("connected")) {
                    mDataState = DATA_STATE_CONNECTED;
                } else if (dataState.equals("disconnected_available")) {
                    mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
                } else if (dataState.equals("disconnected")) {
                    mDataState = DATA_STATE_DISCONNECTED;
                } else {
                    mDataState = DATA_STATE_UNAVAILABLE;
                }

                // The optional call quality keys replace their sentinels only when present, so a
                // point without them keeps reporting "no value".
                if (json.has("mos_score")) {
                    mCallMos = json.getDouble("mos_score");
                }

                if (json.has("ping")) {
                    mCallPing = json.getInt("ping");
                }

                if (json.has("jitter")) {
                    mCallPingJitter = json.getInt("jitter");
                }

            } catch (Exception e) { }
        }
    }

    /**
     * The timestamp is the clock at construction, not a time taken from the collection. If any
     * accessor throws, later fields keep their defaults.
     */
    public MiniTrackerPoint(DataCollection dataCollection) {
        try {
            mTimestamp = BralatroTools.currentTimeMillis();
            mSignalStrength = (short) dataCollection.getInt("signal_strength");
            mCellId = dataCollection.getCid();
            // The LAC is read first for every technology and then replaced by the TAC when the
            // cell is LTE.
            mCellLac = dataCollection.getLac();
            mCellMnc = (short) dataCollection.getNetworkMnc();
            mCellMcc = (short) dataCollection.getNetworkMcc();

            // A missing cell type defaults to "unknown", which maps to TECH_UNKNOWN.
            String tech = dataCollection.getString("cell_location_type", "unknown");
            if (tech.equals("lte")) {
                mCellTechnology = TECH_4G;
                mCellLac = dataCollection.getTac();
            } else if (tech.equals("gsm")) {
                mCellTechnology = TECH_2G;
            } else if (tech.equals("umts")) {
                mCellTechnology = TECH_3G;
            } else {
                mCellTechnology = TECH_UNKNOWN;
            }

            // Unlike the JSON path, a service state string with no match leaves the field at its
            // default, which is also SERVICE_STATE_UNKNOWN.
            String serviceState = dataCollection.getString("service_state");
            if (serviceState == null) {
                mServiceState = SERVICE_STATE_UNKNOWN;
            } else if (serviceState.equals("in_service")) {
                mServiceState = SERVICE_STATE_IN_SERVICE;
            } else if (serviceState.equals("out_of_service")) {
                mServiceState = SERVICE_STATE_OUT_OF_SERVICE;
            } else if (serviceState.equals("emergency_only")) {
                mServiceState = SERVICE_STATE_EMERGENCY_ONLY;
            } else if (serviceState.equals("telephony_off")) {
                mServiceState = SERVICE_STATE_TELEPHONY_OFF;
            }

            String callState = dataCollection.getString("call_state");
            if (callState == null) {
                mCallState = CALL_STATE_IDLE;
            } else if (callState.equals("idle")) {
                mCallState =CALL_STATE_IDLE;
            } else if (callState.equals("off_hook")) {
                mCallState = CALL_STATE_OFF_HOOK;
            } else if (callState.equals("ringing")) {
                mCallState = CALL_STATE_RINGING;
            }

            // The data state is read from "json_mobile_data_state" here, while the JSON form uses
            // "mobile_data_state".
            String dataState = dataCollection.getString("json_mobile_data_state", null);
            if (dataState == null) {
                mDataState = DATA_STATE_UNAVAILABLE;
            } else if (dataState.equals("connected")) {
                mDataState = DATA_STATE_CONNECTED;
            } else if (dataState.equals("disconnected_available")) {
                mDataState = DATA_STATE_DISCONNECTED_AVAILABLE;
            } else if (dataState.equals("disconnected")) {
                mDataState = DATA_STATE_DISCONNECTED;
            } else {
                mDataState = DATA_STATE_UNAVAILABLE;
            }

        } catch (Exception e) { }
    }

    /**
     * Two points with the same timestamp always match, without any field comparison. Otherwise
     * they must agree on cid, lac, signal, service, call and data state and the three call
     * figures. Technology, MCC and MNC are not compared, so a change only in those counts as a
     * match. MOS is compared with ==, so a NaN MOS never equals itself. A null argument throws a
     * NullPointerException.
     */
    public boolean matchesPoint(MiniTrackerPoint point) {
        if (point.getTimestamp() != this.mTimestamp) {
            return (this.mCellId == point.getCellId() &&
                    this.mCellLac == point.getCellLac() &&
                    this.mSignalStrength == point.getSignalStrength() &&
                    this.mServiceState == point.getServiceState() &&
                    this.mCallState == point.getCallState() &&
                    this.mDataState == point.getDataState() &&
                    this.mCallMos == point.getCallMos() &&
                    this.mCallPing == point.getCallPing() &&
                    this.mCallPingJitter == point.getCallPingJitter());
        } else {
            return true;
        }
    }

    /**
     * Overwrites all three figures at once. Passing Double.MIN_VALUE, -1 and -1 puts them back to
     * the "no value" sentinels that the serialisers skip.
     */
    public void setCallStats(double callMos, int callPing, int callPingJitter) {
        mCallMos = callMos;
        mCallPing = callPing;
        mCallPingJitter = callPingJitter;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public int getCellId() {
        return mCellId;
    }

    public int getCellLac() {
        return mCellLac;
    }

    public int getServiceState() {
        return mServiceState;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * A negative timestamp makes toJsonObject leave out "time", while toXmlString still writes it.
     */
    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getCallState() {
        return mCallState;
    }

    public int getDataState() {
        return mDataState;
    }

    public double getCallMos() { return mCallMos; }

    public int getCallPing() {
        return mCallPing;
    }

    public int getCallPingJitter() {
        return mCallPingJitter;
    }

    /**
     * The area code goes under "tac" only for 4G and "lac" otherwise; for example, an LTE point
     * with area 1234 yields "tac":1234. If a put throws, the exception is logged and the partly
     * filled object is still returned.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("cid",mCellId);

            if (mCellTechnology==TECH_4G) {
                jsonObject.put("tac",mCellLac);
            } else {
                jsonObject.put("lac",mCellLac);
            }

            if (mTimestamp >= 0) {
                jsonObject.put("time",mTimestamp);
            }

            jsonObject.put("mcc", mCellMcc);
            jsonObject.put("mnc", mCellMnc);

            jsonObject.put("signal",mSignalStrength);

            if (mCellTechnology == TECH_2G) {
                jsonObject.put("technology","gsm");
            } else if (mCellTechnology == TECH_3G) {
                jsonObject.put("technology","umts");
            } else if (mCellTechnology == TECH_4G) {
                jsonObject.put("technology","lte");
            } else {
                jsonObject.put("technology","unknown");
            }

            if (mServiceState == SERVICE_STATE_IN_SERVICE) {
                jsonObject.put("service_state","in_service");
            } else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
                jsonObject.put("service_state","emergency_only");
            } else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
                jsonObject.put("service_state","out_of_service");
            } else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
                jsonObject.put("service_state","telephony_off");
            } else if (mServiceState == SERVICE_STATE_UNKNOWN) {
                jsonObject.put("service_state","unknown");
            }

            if (mCallState == CALL_STATE_IDLE) {
                jsonObject.put("call_state","idle");
            } else if (mCallState == CALL_STATE_OFF_HOOK) {
                jsonObject.put("call_state","off_hook");
            } else if (mCallState == CALL_STATE_RINGING) {
                jsonObject.put("call_state","ringing");
            } else {
                jsonObject.put("call_state","unknown");
            }

            // A data state code outside 0 to 3 leaves "mobile_data_state" out entirely.
            if(mDataState == DATA_STATE_UNAVAILABLE){
                jsonObject.put("mobile_data_state","unavailable");
            } else if (mDataState == DATA_STATE_CONNECTED) {
                jsonObject.put("mobile_data_state","connected");
            } else if (mDataState == DATA_STATE_DISCONNECTED) {
                jsonObject.put("mobile_data_state","disconnected");
            } else if (mDataState ==  DATA_STATE_DISCONNECTED_AVAILABLE) {
                jsonObject.put("mobile_data_state","disconnected_available");
            }

            // Infinite and NaN values are excluded here as well as the sentinel, because org.json
            // rejects non-finite doubles and would throw on put.
            if ((mCallMos!= Double.MIN_VALUE) && !Double.isInfinite(mCallMos) && !Double.isNaN(mCallMos)) {
                jsonObject.put("mos_score", mCallMos);
            }

            if (mCallPing > 0) {
                jsonObject.put("ping", mCallPing);
            }

            if (mCallPingJitter >= 0) {
                jsonObject.put("jitter", mCallPingJitter);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        return jsonObject;
    }

    /**
     * Writes the same fields and string vocabulary as toJsonObject, but in a different order, with
     * time always present. With createPointTag set, the fields are wrapped in a point element.
     * Values go in unescaped, which holds up only because every one is a number or a fixed word.
     */
    public String toXmlString(boolean createPointTag) {
        StringBuffer buffer = new StringBuffer();

        try {
            if (createPointTag) {
                buffer.append("<point>");
            }

            buffer.append("<time>"+mTimestamp+"</time>");

            buffer.append("<cid>"+mCellId+"</cid>");

            buffer.append("<mcc>"+mCellMcc+"</mcc>");
            buffer.append("<mnc>"+mCellMnc+"</mnc>");

            buffer.append("<signal>"+mSignalStrength+"</signal>");

            if (mCellTechnology==TECH_4G) {
                buffer.append("<tac>"+mCellLac+"</tac>");
            } else {
                buffer.append("<lac>"+mCellLac+"</lac>");
            }

            if (mCellTechnology == TECH_2G) {
                buffer.append("<technology>gsm</technology>");
            } else if (mCellTechnology == TECH_3G) {
                buffer.append("<technology>umts</technology>");
            } else if (mCellTechnology == TECH_4G) {
                buffer.append("<technology>lte</technology>");
            } else {
                buffer.append("<technology>unknown</technology>");
            }

            if (mServiceState == SERVICE_STATE_IN_SERVICE) {
                buffer.append("<service_state>in_service</service_state>");
            } else if (mServiceState == SERVICE_STATE_EMERGENCY_ONLY) {
                buffer.append("<service_state>emergency_only</service_state>");
            } else if (mServiceState == SERVICE_STATE_OUT_OF_SERVICE) {
                buffer.append("<service_state>out_of_service</service_state>");
            } else if (mServiceState == SERVICE_STATE_TELEPHONY_OFF) {
                buffer.append("<service_state>telephony_off</service_state>");
            } else if (mServiceState == SERVICE_STATE_UNKNOWN) {
                buffer.append("<service_state>unknown</service_state>");
            }

            if (mCallState == CALL_STATE_IDLE) {
                buffer.append("<call_state>idle</call_state>");
            } else if (mCallState == CALL_STATE_OFF_HOOK) {
                buffer.append("<call_state>off_hook</call_state>");
            } else if (mCallState == CALL_STATE_RINGING) {
                buffer.append("<call_state>ringing</call_state>");
            } else {
                buffer.append("<call_state>unknown</call_state>");
            }

            if(mDataState == DATA_STATE_UNAVAILABLE){
                buffer.append("<mobile_data_state>unavailable</mobile_data_state>");
            } else if (mDataState == DATA_STATE_CONNECTED) {
                buffer.append("<mobile_data_state>connected</mobile_data_state>");
            } else if (mDataState == DATA_STATE_DISCONNECTED) {
                buffer.append("<mobile_data_state>disconnected</mobile_data_state>");
            } else if (mDataState ==  DATA_STATE_DISCONNECTED_AVAILABLE) {
                buffer.append("<mobile_data_state>disconnected_available</mobile_data_state>");
            }

            // Unlike the JSON form, only the sentinel is skipped, so a NaN or infinite MOS is
            // written as Java's "NaN" or "Infinity" text.
            if (mCallMos != Double.MIN_VALUE) {
                buffer.append("<mos_score>"+mCallMos+"</mos_score>");
            }

            if (mCallPing > 0) {
                buffer.append("<ping>"+mCallPing+"</ping>");
            }

            if (mCallPingJitter >= 0) {
                buffer.append("<jitter>"+mCallPingJitter+"</jitter>");
            }

            if (createPointTag) {
                buffer.append("</point>");
            }

        } catch (Exception e){ }

        return buffer.toString();
    }
}
