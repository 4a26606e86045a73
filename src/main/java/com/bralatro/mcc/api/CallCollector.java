/*
 * Tracks phone calls as AlertEvent records, labels each one as a normal call, dropped call, call
 * setup failure or problem call, and hands it to a CallCollectorListener. callStateChanged drives
 * the flow: a change into off hook opens an event in callStarted, and a change into idle closes it
 * in processCallEnd. processCallEnd either labels and reports the event at once or leaves it held
 * for a delayed report on a main-looper Handler. While an event is held, serviceStateChanged,
 * cellChanged, outgoingNumberChanged and locationUpdated can amend or relabel it. Ended events
 * reach the listener through registerCallAlert, which cancels any pending delayed report and then
 * clears the held event. The event-handling entry points are synchronized on the instance because
 * they share mCallAlertEvent, the call-state fields and the last-alert timestamps.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.Locale;

/**
 * Holds a Context only to read settings, airplane mode and telephony data. Reports from
 * callStarted and registerCallAlert are skipped while no listener is set.
 */
public class CallCollector {

    /**
     * Duration limit in milliseconds used by serviceStateChanged: while the classify-setup-failure
     * setting is on, an event shorter than this that loses service is labeled a setup failure
     * rather than a drop.
     */
    public static final int CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD = 10000;

    /**
     * Duration limit in milliseconds used by processCallEnd: an outgoing, non-WiFi call lasting at
     * most this long from start to end is checked for a setup failure; exactly 5000 still
     * qualifies because the comparison is <=.
     */
    public static final int CALL_SETUP_FAILURE_DURATION_THRESHOLD = 5000;

    /**
     * Codes in the 1000 range are stored under modem_error_code on dropped calls; 1001 comes from
     * determineModemErrorCode, and 1004 and 1005 come from serviceStateChanged.
     */
    public static final int MODEM_ERROR_CODE_LOW_SIGNAL_DROP = 1001;
    public static final int MODEM_ERROR_CODE_INVALID_CELL = 1003;
    public static final int MODEM_ERROR_CODE_NO_SERVICE = 1004;
    public static final int MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK = 1005;

    /**
     * Codes in the 2000 range mark call setup failures: 2001 and 2002 are set in processCallEnd,
     * and 2004 and 2005 in serviceStateChanged.
     */
    public static final int MODEM_ERROR_CODE_CSF_LTE_FALLBACK = 2001;
    public static final int MODEM_ERROR_CODE_CSF_INVALID_CELL = 2002;
    public static final int MODEM_ERROR_CODE_CSF_LOW_SIGNAL_DROP = 2003;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE = 2004;
    public static final int MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK = 2005;

    /**
     * 3002 is returned by determineModemErrorCode for a low signal when the DataCollector flag is
     * set, and processCallEnd turns it into a problem call rather than a drop; 3004 marks a
     * problem call after a late loss of service.
     */
    public static final int MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP = 3002;
    public static final int MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE = 3004;

    /**
     * Codes returned by determineModemErrorCode when its incomingNumber argument carries one of
     * four reason strings instead of a number; none of them is 3002 and all are non-negative, so
     * processCallEnd reports each such call as dropped.
     */
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_GENERAL = 9;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION = 2;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE = 11;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL = 13;
    public static final int MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR = 23;

    /**
     * The call event currently held. It is set by callStarted or replaced by cellChanged, and it
     * is cleared only by registerCallAlert once the event has finished, or by reset.
     */
    private AlertEvent mCallAlertEvent = null;

    /* Debug event only - pre call event */
    private AlertEvent mRingingCallAlertEvent = null;

    /**
     * Alert types handed to the listener; registerCallAlert maps event end subtypes onto 5, 6 and
     * 7, and 8 is used only for the debug ringing event.
     */
    public static final int DROPPED_CALL_ALERT = 5;
    public static final int PROBLEM_CALL_ALERT = 7;
    public static final int CALL_ALERT = 6;
    public static final int RINGING_CALL_ALERT = 8;

    /**
     * Times of the most recently labeled dropped and problem calls. serviceStateChanged stores the
     * event's start time here, while processCallEnd stores the time the call ended.
     */
    private long mLastDropCallAlertTimestamp = 0;
    private long mLastProblemCallAlertTimestamp = 0;

    /**
     * Start time of the last ended call event; getLastCallAlertTimestamp prefers the start time of
     * a held event over this value.
     */
    private long mLastCallAlertTimestamp = 0;

    /**
     * Set to the event's start time for a setup failure found in serviceStateChanged, and to the
     * end time for one found in processCallEnd.
     */
    private long mLastCallSetupFailureAlertTimestamp = 0;

    /**
     * Window in milliseconds after the event's start collection within which an LTE-to-non-LTE
     * cell change counts as the fallback that cellChanged records.
     */
    public static final int LTE_CSFB_VOLTE_THRESHOLD = 15000;

    /**
     * Last state passed to callStateChanged. Only a change into OFFHOOK or into IDLE triggers
     * work, so a repeated identical state is ignored.
     */
    private int mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Call times in milliseconds from BralatroTools.currentTimeMillis; their difference gives
     * dropped_call_duration. Both are -1 before the first call and 0 after reset.
     */
    private long mCurrentCallEndTime = -1;
    private long mCurrentCallStartTime = -1;
    /**
     * Set by setInternalOutgoingNumber and cleared by setInternalIncomingNumber. callStarted uses
     * these for redial counting, and processCallEnd checks only outgoing calls for setup failure.
     */
    private boolean mCurrentCallIsOutgoing = false;
    private String mCurrentCallOutgoingNumber = "";
    /**
     * Read from is_wifi_calling_active at call start. While it is true, service loss and cell
     * changes are ignored and the ended call is reported without any failure labeling.
     */
    private boolean mCurrentCallIsWifiCall = false;

    /**
     * Redial tracking: consecutive outgoing calls to the same number within
     * ALERT_REDIAL_ATTEMPT_THRESHOLD raise the count, which is stored as redial_attempts.
     */
    private int mRedialAttempts = 0;
    private String mRedialOutgoingNumber = "";
    private long mLastRedialAttemptTimestamp = 0;

    private Context mContext = null;

    private CallCollectorListener mListener = null;

    /**
     * Per-call sampler, started in callStarted when the setting is on and cancelled when the call
     * ends or a newer sampler replaces it.
     */
    private CallCollectorPingSampler mCallPingSampler = null;

    public CallCollector(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when both WAKE_LOCK and ACCESS_NETWORK_STATE are granted;
     * ACCESS_COARSE_LOCATION, which processCallEnd checks before reading the cell id, is not part
     * of this test.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED || BralatroTools
                .checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    public void setListener(CallCollectorListener listener) {
        mListener = listener;
    }

    /**
     * Drops the held event without reporting it and returns to idle, so the next OFFHOOK state
     * opens a fresh event. Redial, timestamp and WiFi fields are left as they are.
     */
    public void reset() {
        mCallAlertEvent = null;
        mCurrentCallState = TelephonyManager.CALL_STATE_IDLE;
        mCurrentCallStartTime = 0;
        mCurrentCallEndTime = 0;
    }

    /**
     * Answers only for CALL_ALERT: true once the held event has run for at least
     * ALERT_DURATION_THRESHOLD. Any other type, no held event or an exception gives false.
     */
    public synchronized boolean hasAlertStarted(int type) {
        try {
            if (type == CALL_ALERT && mCallAlertEvent != null) {
                return mCallAlertEvent.getRunningDuration() >= MccServiceSettings.ALERT_DURATION_THRESHOLD;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Telephony off or airplane mode resets the collector. A loss of service (out_of_service or
     * emergency_only) with a held, non-WiFi event either ends a call still in progress or relabels
     * one that already ended. In both cases the event then goes to registerCallAlert.
     */
    public synchronized void serviceStateChanged(DataCollection dataCollection) {
        long now = BralatroTools.currentTimeMillis();
        String serviceState = dataCollection.getString("service_state");

        // Event is irrelevant
        if (serviceState == null) {
            return;
        }

        try {
            if (serviceState.equals("telephony_off") || inAirplaneMode()) {
                BralatroTools.log(getClass().getName(), "serviceStateChanged: telephony_off");
                reset();
                return;
            }
        } catch (Exception e) {
        }

        if (serviceState.equals("out_of_service") || serviceState.equals("emergency_only")) {
            if (mCallAlertEvent != null) {
                /* If call is in progress for WiFi call, ignore out of service event */
                if (mCurrentCallIsWifiCall) {
                    return;
                }

                if (!mCallAlertEvent.hasFinished()) {
                    // Service was lost while the call was still in progress
                    mCurrentCallEndTime = now;
                    mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();
                    String cellLocationType = dataCollection.getString("cell_location_type");
                    // A missing, empty, gsm or unknown cell location type forces network_type to
                    // Unknown in the end data; callStarted and processCallEnd apply the same rule.
                    if (cellLocationType == null || cellLocationType.length() == 0
                            || cellLocationType.equalsIgnoreCase("gsm") || cellLocationType.equalsIgnoreCase("unknown")) {
                        dataCollection.putString("network_type", "Unknown");
                    }
                    // The end time is set to now because the call is still off hook, so the
                    // recorded duration runs from callStarted to the loss of service.
                    dataCollection.putLong("dropped_call_duration", mCurrentCallEndTime - mCurrentCallStartTime);
                    mCallAlertEvent.endEvent(dataCollection);
                    long alertEventDuration = mCallAlertEvent.getDuration();
                    // On handsets flagged by handsetReportsIncorrectOutOfService, the event is
                    // still ended and reported but keeps whatever label it had.
                    if (!handsetReportsIncorrectOutOfService()) {
                        // Example: an 8000 event that loses service is tagged
                        // CSF_NO_SERVICE_OFF_HOOK with EVENT_SUBTYPE_CALL_SETUP_FAILURE. A 12000
                        // event gets NO_SERVICE_OFF_HOOK with EVENT_SUBTYPE_DROPPED_CALL. The 10000
                        // limit applies only while the classify-setup-failure setting is on.
                        if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && alertEventDuration < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE);
                        } else {
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK, false);
                            mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_DROPPED_CALL);
                        }
                    }
                } else {
                    // The call ended earlier and is still held, which is the case while
                    // processCallEnd's delayed report is pending; delta is the gap from that end
                    // to the loss of service. Example with the setting on: a 6000 ms event with
                    // delta under ALERT_DROPPED_CALL_THRESHOLD gets 2004, a 15000 ms event gets
                    // 1004, a delta between the two thresholds gets 3004, and a larger delta
                    // leaves the label unchanged.
                    long delta = now - mCallAlertEvent.getEndTime();
                    long alertEventDuration = mCallAlertEvent.getDuration();
                    if (!handsetReportsIncorrectOutOfService()) {
                        if (delta < MccServiceSettings.ALERT_DROPPED_CALL_THRESHOLD) {
                            if (MccServiceSettings.getClassifyCallSetupFailure(mContext) && alertEventDuration < CALL_SETUP_FAILURE_NO_SERVICE_DURATION_THRESHOLD) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_NO_SERVICE, false);
                                mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE);
                                mLastCallSetupFailureAlertTimestamp = mCallAlertEvent.getStartTime();
                            } else {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_NO_SERVICE, false);
                                mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_DROPPED_CALL);
                                mLastDropCallAlertTimestamp = mCallAlertEvent.getStartTime();
                            }
                        } else if (delta < MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD) {
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_PROBLEM_NO_SERIVCE, false);
                            mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_PROBLEM_CALL);
                            mLastProblemCallAlertTimestamp = mCallAlertEvent.getStartTime();
                        }
                    }
                }

                // Reports the event now and removes the pending delayed report, so a late loss of
                // service is reported once, with its new label.
                registerCallAlert();
            }
        }
    }

    /**
     * When a held, unfinished, non-WiFi event started on an LTE cell and the new cell is not LTE,
     * within LTE_CSFB_VOLTE_THRESHOLD of the start, the event is replaced by one whose start data
     * is this cell change. The original start timestamp, the redial count, the call number and the
     * gap (json_call_csfb_time) are carried over.
     */
    public synchronized void cellChanged(DataCollection dataCollection) {
        try {
            if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {
                /* If call is in progress for WiFi call, ignore cell changed */
                if (mCurrentCallIsWifiCall) {
                    return;
                }

                DataCollection startCollection = mCallAlertEvent.getStartDataCollection();
                // A null cell_location_type in either collection throws here, and the catch leaves
                // the event unchanged.
                if (!dataCollection.getString("cell_location_type").equalsIgnoreCase("lte") &&
                        startCollection.getString("cell_location_type").equalsIgnoreCase("lte")) {
                    // LTE => non-LTE cell handover
                    if (!mCallAlertEvent.getStartDataCollection().containsKey("json_call_csfb_time")) {
                        long now = dataCollection.getTimestamp();
                        long startTime = startCollection.getTimestamp();
                        // Example: a start collection at 1000 and this change at 5000 give delta
                        // 4000, under 15000, so the event is replaced; a change at 17000 gives
                        // 16000 and nothing happens.
                        long delta = now - startTime;

                        int redialAttempts = mCallAlertEvent.getStartDataCollection().getInt("redial_attempts", 0);

                        if (delta < LTE_CSFB_VOLTE_THRESHOLD) {
                            // CSFB occurred
                            long originalStartTime = startCollection.getTimestamp();
                            String incomingNumber = startCollection.getString("json_call_incoming_number", null);
                            String outgoingNumber = startCollection.getString("json_call_outgoing_number", null);

                            // The listener is not told about the replacement; callEventStarted was
                            // called only for the event created in callStarted.
                            mCallAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_CALL, dataCollection);
                            mCallAlertEvent.getStartDataCollection().putString("json_call_type", "call_start", false);
                            mCallAlertEvent.getStartDataCollection().putLong("json_call_csfb_time", delta, false);
                            mCallAlertEvent.getStartDataCollection().putInt("redial_attempts", redialAttempts, false);
                            // time_stamp is overwritten with the first event's timestamp, so the
                            // start data keeps it rather than the handover's.
                            mCallAlertEvent.getStartDataCollection().putLong("time_stamp", originalStartTime, false);
                            // An incoming number takes precedence; the outgoing one is copied only
                            // when no incoming number was stored.
                            if (incomingNumber != null) {
                                mCallAlertEvent.getStartDataCollection().putString("json_call_incoming_number", incomingNumber);
                            } else if (outgoingNumber != null) {
                                mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", outgoingNumber);
                            }

                            BralatroTools.log(getClass().getName(), "CSFB Time = " + delta + " originalStartTime=" + originalStartTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overrides the number on a held, unfinished event and removes any incoming number, so
     * processCallEnd and cellChanged copy this number into later data. Null or empty numbers and
     * finished events are ignored.
     */
    public synchronized void outgoingNumberChanged(String outgoingNumber) {
        try {
            if (outgoingNumber != null && outgoingNumber.length() > 0 &&
                    mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {
                mCallAlertEvent.getStartDataCollection().putString("json_call_outgoing_number", outgoingNumber, false);
                mCallAlertEvent.getStartDataCollection().remove("json_call_incoming_number");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only updates the fields used for redial counting and setup-failure checks; the event's
     * number keys come from the data collections.
     */
    public synchronized void setInternalOutgoingNumber(String outgoingNumber) {
        mCurrentCallOutgoingNumber = outgoingNumber;
        mCurrentCallIsOutgoing = true;
    }

    public synchronized void setInternalIncomingNumber(String incomingNumber) {
        // We have a incoming call - reset the number being called
        mCurrentCallOutgoingNumber = "";
        mCurrentCallIsOutgoing = false;
    }

    /**
     * First cancels any pending delayed run of itself. Then, only if the held event has finished,
     * it copies any fallback time into the end data, reports a new AlertEvent built from it with
     * the type chosen below, and clears the held event even when no listener is set. An unfinished
     * event is left in place.
     */
    public synchronized void registerCallAlert() {
        try {
            if (mQueueCallEventsHandler != null && mQueueCallEventRunnable != null) {
                mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
            }
            if (mCallAlertEvent != null && mCallAlertEvent.hasFinished()) {

                if (mListener != null) {
                    /* Check for a CSFB time */
                    long jsonCallCSFBTime = mCallAlertEvent.getStartDataCollection().getLong("json_call_csfb_time", -1);
                    // cellChanged never records a fallback time on some calls, so the default of
                    // -1 is read and only positive times are copied.
                    if (jsonCallCSFBTime > 0) {
                        mCallAlertEvent.getEndDataCollection().putLong("json_call_csfb_time", jsonCallCSFBTime, false);
                    }

                    // End types EVENT_SUBTYPE_DROPPED_CALL and EVENT_SUBTYPE_CALL_SETUP_FAILURE
                    // both reach the listener as DROPPED_CALL_ALERT. Only EVENT_SUBTYPE_PROBLEM_CALL
                    // becomes PROBLEM_CALL_ALERT, and every other type becomes CALL_ALERT.
                    if (mCallAlertEvent.getEndType() == DataCollection.EVENT_SUBTYPE_DROPPED_CALL) {
                        BralatroTools.log(getClass().getName(), "Dropped call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), DROPPED_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == DataCollection.EVENT_SUBTYPE_PROBLEM_CALL) {
                        BralatroTools.log(getClass().getName(), "Problem call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), PROBLEM_CALL_ALERT);
                    } else if (mCallAlertEvent.getEndType() == DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
                        BralatroTools.log(getClass().getName(), "Call setup failure registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), DROPPED_CALL_ALERT);
                    } else {
                        BralatroTools.log(getClass().getName(), "Normal call registered");
                        mListener.callEventEnded(new AlertEvent(mCallAlertEvent), CALL_ALERT);
                    }
                }

                mCallAlertEvent = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A transition into OFFHOOK starts a call, and a transition into IDLE from ringing or off hook
     * ends one. The new state is stored last, so the next call compares against it.
     */
    public synchronized void callStateChanged(int state, DataCollection dataCollection, String incomingNumber) {
        // In debug mode, a separate ringing event runs from the first RINGING state to the next
        // other state and is reported as RINGING_CALL_ALERT.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mRingingCallAlertEvent == null) {
                    mRingingCallAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_RINGING_CALL, dataCollection);
                }
            } else {
                if (mRingingCallAlertEvent != null) {
                    mRingingCallAlertEvent.endEvent(dataCollection);
                    mListener.callEventEnded(new AlertEvent(mRingingCallAlertEvent), RINGING_CALL_ALERT);
                    mRingingCallAlertEvent = null;
                }
            }
        }

        if (state == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            callStarted(dataCollection);
        } else if (state == TelephonyManager.CALL_STATE_IDLE && mCurrentCallState != TelephonyManager.CALL_STATE_IDLE) {
            callEnded(dataCollection, incomingNumber);
        }

        mCurrentCallState = state;
    }

    /**
     * Updates the redial counter, stamps the call start, flushes any held event that has already
     * finished, and opens a new CALL_ALERT event unless an unfinished one is still held. Redial
     * example: an outgoing call to a number ends at time T; another call to the same number before
     * T plus ALERT_REDIAL_ATTEMPT_THRESHOLD raises the count from 0 to 1, because processCallEnd
     * moves the reference time to the end of each call.
     */
    private void callStarted(DataCollection dataCollection) {
        try {
            long now = BralatroTools.currentTimeMillis();

            // Redial attempt counter
            if (mCurrentCallIsOutgoing) {
                if (mCurrentCallOutgoingNumber.equals(mRedialOutgoingNumber) &&
                        (now - mLastRedialAttemptTimestamp) < MccServiceSettings.ALERT_REDIAL_ATTEMPT_THRESHOLD) {
                    mRedialAttempts++;
                    mLastRedialAttemptTimestamp = now;
                } else {
                    mRedialOutgoingNumber = mCurrentCallOutgoingNumber;
                    mLastRedialAttemptTimestamp = now;
                    mRedialAttempts = 0;
                }
            } else {
                // Any incoming call clears the redial run.
                mRedialAttempts = 0;
                mRedialOutgoingNumber = "";
                mLastRedialAttemptTimestamp = 0;
            }

            // The count is written before the event is created, so it lands in the new event's
            // start data.
            dataCollection.putInt("redial_attempts", mRedialAttempts);

            // End the previous call
            mCurrentCallStartTime = now;
            mCurrentCallIsWifiCall = dataCollection.getBoolean("is_wifi_calling_active");

            // Reports a previous call whose delayed report is still pending, so that call is not
            // held across the new one.
            registerCallAlert();

            // If the previous event is still unfinished, it stays held, and no new event or
            // sampler is started for this call.
            if (mCallAlertEvent == null) {
                String cellLocationType = dataCollection.getString("cell_location_type");
                if (cellLocationType == null || cellLocationType.length() == 0
                        || cellLocationType.equalsIgnoreCase("gsm") || cellLocationType.equalsIgnoreCase("unknown")) {
                    dataCollection.putString("network_type", "Unknown");
                }
                dataCollection.putString("json_call_type", "call_start");
                if (mCurrentCallIsWifiCall) {
                    dataCollection.putBoolean("json_is_wifi_call", true);
                }
                // incoming_number wins over outgoing_number, so at most one number key is copied
                // into the event.
                String incomingNumber = dataCollection.getString("incoming_number", null);
                if (incomingNumber != null) {
                    dataCollection.putString("json_call_incoming_number", incomingNumber);
                } else {
                    String outgoingNumber = dataCollection.getString("outgoing_number", null);
                    if (outgoingNumber != null) {
                        dataCollection.putString("json_call_outgoing_number", outgoingNumber);
                    }
                }
                mCallAlertEvent = new AlertEvent(DataCollection.EVENT_SUBTYPE_CALL, dataCollection);
                if (mListener != null) {
                    mListener.callEventStarted(mCallAlertEvent, CALL_ALERT);
                }

                // Any sampler still referenced from an earlier call is cancelled before a new one
                // is built from the current settings and given the same listener.
                if (MccServiceSettings.getCallMosTestingEnabled(mContext)) {
                    if (null != mCallPingSampler) {
                        mCallPingSampler.cancel();
                    }

                    String callMosTestingUrl = MccServiceSettings.getCallMosTestingUrl(mContext);

                    long startDelay = MccServiceSettings.getCallMosTestingStartDelay(mContext);
                    long sampleInterval = MccServiceSettings.getCallMosTestingSampleInterval(mContext);

                    long pingLimit = MccServiceSettings.getCallMosTestingSampleMaxPings(mContext);
                    long maxPingTime = MccServiceSettings.getCallMosTestingSampleMaxTime(mContext);
                    long callMosTestingMaxDuration = MccServiceSettings.getCallMosTestingMaxDuration(mContext);
                    long interPingDelay = MccServiceSettings.getCallMosTestingInterPingDelay(mContext);

                    mCallPingSampler = new CallCollectorPingSampler(mContext, startDelay, sampleInterval,
                            callMosTestingUrl, interPingDelay, pingLimit, maxPingTime, callMosTestingMaxDuration);
                    mCallPingSampler.setListener(mListener);
                    mCallPingSampler.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the call and then cancels the sampler, so sampling stops even when processCallEnd
     * returns early or swallows an exception.
     */
    private void callEnded(DataCollection dataCollection, String incomingNumber) {
        processCallEnd(dataCollection, incomingNumber);

        if (null != mCallPingSampler) {
            mCallPingSampler.cancel();
        }
    }

    /**
     * A short outgoing cellular call may be labeled a setup failure and reported at once.
     * Otherwise the modem error code decides: WiFi calls are reported as they are, a non-negative
     * code labels the call dropped or problem and reports it, and a negative code defers the
     * report to a main-looper Handler, during which serviceStateChanged can still relabel the
     * call.
     */
    private void processCallEnd(DataCollection dataCollection, String incomingNumber) {
        try {
            long now = BralatroTools.currentTimeMillis();
            mCurrentCallEndTime = now;
            // The redial window is measured from the end of this call, not from its start.
            mLastRedialAttemptTimestamp = mCurrentCallEndTime;

            long duration = mCurrentCallEndTime - mCurrentCallStartTime;
            // dropped_call_duration is written on every transition to idle, whether or not an
            // event is labeled.
            dataCollection.putLong("dropped_call_duration", duration);

            if (mCallAlertEvent != null && !mCallAlertEvent.hasFinished()) {

                String endCellLocationType = dataCollection.getString("cell_location_type");

                if (endCellLocationType == null || endCellLocationType.length() == 0
                        || endCellLocationType.equalsIgnoreCase("gsm") || endCellLocationType.equalsIgnoreCase("unknown")) {
                    dataCollection.putString("network_type", "Unknown");
                }

                if (mCurrentCallIsWifiCall) {
                    dataCollection.putBoolean("json_is_wifi_call", true);
                }

                // Number keys are copied from the start data, incoming first, so the end data
                // names the same party.
                String incomingCallNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_incoming_number", null);
                if (incomingCallNumber != null) {
                    dataCollection.putString("json_call_incoming_number", incomingCallNumber);
                } else {
                    String outgoingCallNumber = mCallAlertEvent.getStartDataCollection().getString("json_call_outgoing_number", null);
                    if (outgoingCallNumber != null) {
                        dataCollection.putString("json_call_outgoing_number", outgoingCallNumber);
                    }
                }

                // Setup-failure labeling runs only when endEvent reports success; otherwise the
                // event falls through to the modem error check below.
                if (mCallAlertEvent.endEvent(dataCollection)) {
                    mLastCallAlertTimestamp = mCallAlertEvent.getStartTime();

                    if (mQueueCallEventsHandler != null) {
                        mQueueCallEventsHandler.removeCallbacks(mQueueCallEventRunnable);
                    }

                    // Setup-failure check: the call must be cellular and outgoing, the setting
                    // must be on, and the call must last at most
                    // CALL_SETUP_FAILURE_DURATION_THRESHOLD. Example: a 4000 ms outgoing call
                    // qualifies, while a 6000 ms call or any incoming call does not.
                    if (!mCurrentCallIsWifiCall && MccServiceSettings.getClassifyCallSetupFailure(mContext)
                            && duration <= CALL_SETUP_FAILURE_DURATION_THRESHOLD && mCurrentCallIsOutgoing) {
                        String startCellLocationType = mCallAlertEvent.getStartDataCollection().getString("cell_location_type");
                        // cid stays 0 when the permission is missing, the location is not a
                        // GsmCellLocation or the lookup throws, and 0 leads to the invalid-cell
                        // label below.
                        int cid = 0;
                        try {
                            BralatroTelephonyManager bralatroTelephonyManager = BralatroNetworkTools.getTelephonyManager(mContext);
                            // Reading the cell location requires ACCESS_COARSE_LOCATION
                            if (BralatroTools.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                CellLocation cellLocation = bralatroTelephonyManager.getCellLocation();
                                if (cellLocation instanceof GsmCellLocation) {
                                    cid = ((GsmCellLocation) cellLocation).getCid();
                                }
                            }
                        } catch (Exception e) {
                        }
                        // When getOperatorSupportsVolte returns false and the call both started
                        // and ended on LTE, the failure is labeled 2001, and the invalid-cell test
                        // is not reached.
                        if (!MccServiceSettings.getOperatorSupportsVolte(mContext) &&
                                (startCellLocationType != null && startCellLocationType.equalsIgnoreCase("lte")) &&
                                (endCellLocationType != null && endCellLocationType.equalsIgnoreCase("lte"))) {
                            mLastCallSetupFailureAlertTimestamp = now;
                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_LTE_FALLBACK, false);
                                mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE);
                            }
                            mCurrentCallEndTime = 0;
                            registerCallAlert();
                            return;
                        } else if ((cid <= 0 || cid == 65535)) {
                            mLastCallSetupFailureAlertTimestamp = now;
                            if (mCallAlertEvent != null) {
                                mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_CSF_INVALID_CELL, false);
                                mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE);
                            }
                            mCurrentCallEndTime = 0;
                            registerCallAlert();
                            return;
                        }
                    }
                }
            }

            if (mCallAlertEvent != null) {
                // A negative result means neither a reason string nor a low signal was found.
                int modemErrorCode = determineModemErrorCode(dataCollection, incomingNumber, now);
                if (mCurrentCallIsWifiCall) {
                    registerCallAlert();
                } else if (modemErrorCode >= 0) {
                    // A code of 3002 is reported as a problem call with EVENT_SUBTYPE_PROBLEM_CALL.
                    // Any other non-negative code is reported as a dropped call with
                    // EVENT_SUBTYPE_DROPPED_CALL.
                    mCurrentCallEndTime = 0;
                    // Example: a low signal on a device with the DataCollector flag gives 3002, a
                    // problem call; the same signal elsewhere gives 1001, a dropped call; a reason
                    // of congestion gives 2, also dropped.
                    if (modemErrorCode == MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP) {
                        mLastProblemCallAlertTimestamp = now;
                        if (mCallAlertEvent != null) {
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP, false);
                            mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_PROBLEM_CALL);
                        }
                    } else {
                        mLastDropCallAlertTimestamp = now;
                        if (mCallAlertEvent != null) {
                            mCallAlertEvent.getStartDataCollection().putInt("modem_error_code", modemErrorCode, false);
                            mCallAlertEvent.getEndDataCollection().putInt("modem_error_code", modemErrorCode, false);
                            mCallAlertEvent.setEndAlertSubtype(DataCollection.EVENT_SUBTYPE_DROPPED_CALL);
                        }
                    }
                    registerCallAlert();
                } else {
                    // The Handler is created on first use, on the main looper, so the delayed
                    // registerCallAlert runs there.
                    if (mQueueCallEventsHandler == null) {
                        mQueueCallEventsHandler = new Handler(Looper.getMainLooper());
                    }

                    // The delay is ALERT_PROBLEM_CALL_THRESHOLD plus 2000 ms, longer than the
                    // widest gap that serviceStateChanged relabels. A loss of service within that
                    // gap is therefore handled before this report fires. A new call start or a
                    // loss of service reports the event sooner and removes this callback.
                    mQueueCallEventsHandler.postDelayed(mQueueCallEventRunnable,
                            MccServiceSettings.ALERT_PROBLEM_CALL_THRESHOLD + 2000);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps the end of a call to a code, or to -1 when there is nothing to report. The
     * incomingNumber argument is first read as a reason string. With no reason, and on handsets
     * not flagged by handsetReportsIncorrectSignalStrength, a weak signal gives 1001 or 3002. An
     * exception returns whatever code had been set so far.
     */
    private int determineModemErrorCode(DataCollection dataCollection, String incomingNumber, long now) {
        int modemErrorCode = -1;
        try {
            if (incomingNumber != null && (incomingNumber.equals("lost_signal") || incomingNumber.equals("out_of_service") ||
                    incomingNumber.equals("congestion") || incomingNumber.equals("icc_error"))) {
                modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_GENERAL;

                if (incomingNumber.equals("lost_signal")) {
                    modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_LOST_SIGNAL;
                } else if (incomingNumber.equals("out_of_service")) {
                    modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_OUT_OF_SERVICE;
                } else if (incomingNumber.equals("congestion")) {
                    modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_CONGESTION;
                } else if (incomingNumber.equals("icc_error")) {
                    modemErrorCode = MODEM_ERROR_CODE_LOG_GENERATED_ICC_ERROR;
                }
            }

            if (modemErrorCode == -1) {
                if (handsetReportsIncorrectSignalStrength()) {
                    // Don't check signal strength as it is unreliable
                } else {
                    int signalStrength = dataCollection.getInt("signal_strength");
                    String networkType = dataCollection.getString("network_type", "Unknown");
                    // A null cell_location_type throws on equals below, and the method then
                    // returns -1.
                    String locationType = dataCollection.getString("cell_location_type");
                    // Example: -110 on an LTE cell is above -111 and gives -1; the same -110 on a
                    // gsm or unknown cell, or on GPRS or EDGE, is at or below -109 and counts as
                    // low. A reading of -1 also counts as low.
                    int lowSignalLimit = -111;
                    if (locationType.equals("gsm") || locationType.equals("unknown")
                            || networkType.equals("GPRS") || networkType.equals("EDGE")) {
                        lowSignalLimit = -109;
                    }
                    if (signalStrength <= lowSignalLimit || signalStrength == -1) {
                        if (DataCollector.deviceHasSamsungSignalStrengthBug) {
                            modemErrorCode = MODEM_ERROR_CODE_SAMSUNG_LOW_SIGNAL_DROP;
                        } else {
                            modemErrorCode = MODEM_ERROR_CODE_LOW_SIGNAL_DROP;
                        }
                    }
                }
            }

            return modemErrorCode;
        } catch (Exception e) {
        }

        return modemErrorCode;
    }

    /**
     * Created lazily in processCallEnd; registerCallAlert removes the pending runnable before each
     * report.
     */
    private Handler mQueueCallEventsHandler;
    /**
     * Posted with a delay by processCallEnd; calling registerCallAlert takes the same instance
     * lock as the other synchronized methods.
     */
    private Runnable mQueueCallEventRunnable = new Runnable() {
        @Override
        public void run() {
            registerCallAlert();
        }
    };

    /**
     * Updates the start location of the held event, whether finished or not; without a held event,
     * the location is dropped.
     */
    public synchronized void locationUpdated(Location location) {
        try {
            if (mCallAlertEvent != null) {
                mCallAlertEvent.updateStartLocation(location);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the airplane-mode flag from Settings.System before API 17 and from Settings.Global
     * from API 17 on, treating a missing value or any exception as off.
     */
    public boolean inAirplaneMode() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return android.provider.Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Each getter returns a time in milliseconds as stored by the labeling code, or 0 after its
     * clear method.
     */
    public long getLastDroppedCallAlertTimestamp() {
        return mLastDropCallAlertTimestamp;
    }

    public void clearLastDroppedCallAlertTimestamp() {
        mLastDropCallAlertTimestamp = 0;
    }

    public long getLastProblemCallAlertTimestamp() {
        return mLastProblemCallAlertTimestamp;
    }

    public void clearLastProblemCallAlertTimestamp() {
        mLastProblemCallAlertTimestamp = 0;
    }

    /**
     * Returns the held event's start time while one exists, even during a call still in progress,
     * and otherwise the start of the last ended call.
     */
    public long getLastCallAlertTimestamp() {
        if (mCallAlertEvent != null) {
            return mCallAlertEvent.getStartTime();
        }
        return mLastCallAlertTimestamp;
    }

    public void clearLastCallAlertTimestamp() {
        mLastCallAlertTimestamp = 0;
    }

    public long getLastCallSetupFailureAlertTimestamp() {
        return mLastCallSetupFailureAlertTimestamp;
    }

    public void clearLastCallSetupFailureAlertTimestamp() {
        mLastCallSetupFailureAlertTimestamp = 0;
    }

    /**
     * Matches the device manufacturer case-insensitively against three names, then matches the
     * model, lowercased with Locale.US, against fixed prefixes. For the first name, any model
     * starting with p matches. True makes determineModemErrorCode skip the signal-strength check.
     */
    public boolean handsetReportsIncorrectSignalStrength() {
        try {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                String model = Build.MODEL.toLowerCase(Locale.US);
                if (model.startsWith("huawei p") || model.startsWith("p")
                        || model.startsWith("h60") || model.contains("mate")) {
                    return true;
                }
            } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String model = Build.MODEL.toLowerCase(Locale.US);

                if (model.startsWith("sm-a500") || model.startsWith("sm-a300") || model.startsWith("sm-a510")
                        || model.startsWith("sm-a310") || model.startsWith("sm-g900fd")) {
                    return true;
                }
            } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String model = Build.MODEL.toLowerCase(Locale.US);

                if (model.startsWith("c6603") || model.startsWith("c6602")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Uses the same model prefixes as the second and third manufacturer groups in
     * handsetReportsIncorrectSignalStrength. True makes serviceStateChanged end and report events
     * without the no-service labels.
     */
    public boolean handsetReportsIncorrectOutOfService() {
        try {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                String model = Build.MODEL.toLowerCase(Locale.US);

                if (model.startsWith("sm-a500") || model.startsWith("sm-a300") || model.startsWith("sm-a510")
                        || model.startsWith("sm-a310") || model.startsWith("sm-g900fd")) {
                    return true;
                }
            } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("sony")) {
                String model = Build.MODEL.toLowerCase(Locale.US);

                if (model.startsWith("c6603") || model.startsWith("c6602")) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }
}
