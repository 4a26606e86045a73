/*
 * Pairs a start and an end DataCollection into one alert, tagging each with its alert start or end
 * event type and its subtype. The constructor copies the start data, and endEvent later copies the
 * end data, links the two by uid and, for call and auto events, writes the duration into both.
 * Until endEvent succeeds the end collection is null, so the end getters return null or 0. The
 * location methods compare a fix's time and accuracy with the collection's "time_stamp" and the
 * MccServiceSettings thresholds to decide whether the alert can be queued or a fix replaced.
 */
package com.bralatro.mcc.api.types;

import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class AlertEvent implements Serializable {

    private static final long serialVersionUID = -2330219138771585811L;
    /**
     * Start subtype; it is -1 until a constructor sets it, and it is the index used by
     * getTypeString.
     */
    private int                 mType                   = -1;
    /**
     * Subtype given to the end collection; it starts equal to mType but can diverge through
     * setEndAlertSubtype.
     */
    private int                 mEndType                = -1;
    private DataCollection      startDataCollection     = null;
    private DataCollection      endDataCollection       = null;
    /**
     * Set only by a successful endEvent; it blocks a second end unless override is passed.
     */
    private boolean             mEventFinished          = false;

    public AlertEvent(int type, DataCollection startEvent) {
        super();
        this.mEndType = type;
        this.mType = type;
        // Works on a copy, so tagging it leaves the caller's collection untouched.
        this.startDataCollection = new DataCollection(startEvent);
        this.startDataCollection.setEventType(DataCollection.EVENT_TYPE_ALERT_START, this.mType);
        this.mEventFinished = false;
    }

    /**
     * Copies the type, the end type and the finished flag, and builds new DataCollections from the
     * non-null start and end collections so the copy does not share them with the source.
     */
    public AlertEvent(AlertEvent event) {
        this.mType = event.getType();
        this.mEndType = event.getEndType();
        this.mEventFinished = event.hasFinished();

        if (event.getStartDataCollection()==null) startDataCollection = null;
        else startDataCollection = new DataCollection(event.getStartDataCollection());

        if (event.getEndDataCollection()==null) this.endDataCollection = null;
        else this.endDataCollection = new DataCollection(event.getEndDataCollection());
    }

    /**
     * The end side is retagged only if the end collection already exists; otherwise the subtype is
     * applied when endEvent builds it.
     */
    public void setAlertSubtype(int subtype) {
        setStartAlertSubtype(subtype);
        setEndAlertSubtype(subtype);
    }

    public void setStartAlertSubtype(int subtype) {
        this.mType = subtype;
        if (startDataCollection!=null) this.startDataCollection.setEventType(DataCollection.EVENT_TYPE_ALERT_START,this.mType);
    }

    public void setEndAlertSubtype(int subtype) {
        this.mEndType = subtype;
        if (endDataCollection!=null) this.endDataCollection.setEventType(DataCollection.EVENT_TYPE_ALERT_END,this.mEndType);
    }

    public int getEndType() {
        return mEndType;
    }

    public boolean endEvent(DataCollection endData) {
        return endEvent(endData,false);
    }

    /**
     * Returns false and changes nothing when there is no start, or when the alert is finished and
     * override is false; with override true a finished alert gets a new end collection.
     */
    public boolean endEvent(DataCollection endData, boolean override) {
        if (startDataCollection == null || (!override && mEventFinished)) return false;

        // Falls back to the start subtype when the end subtype was set to -1.
        if (mEndType == -1) mEndType = mType;

        // When overriding, keep the timestamp of the previous end event
        long nReplaceEndTime = -1;
        if (override) {
            // With no earlier end, -1 leaves the new end's own timestamp in place.
            if (endDataCollection!=null) nReplaceEndTime = endDataCollection.getLong("time_stamp");
            else nReplaceEndTime = -1;
        }

        endDataCollection = new DataCollection(endData);
        endDataCollection.setEventType(DataCollection.EVENT_TYPE_ALERT_END, mEndType);
        endDataCollection.setAssociatedUid(startDataCollection.getUid());

        if (nReplaceEndTime!=-1) endDataCollection.putLong("time_stamp",nReplaceEndTime,false);

        // Both times come from "time_stamp"; e.g. start 1000 and end 61000 give 60000, which is
        // written below under the call or auto duration key in both collections.
        long nDuration = getEndTime() - getStartTime();

        if (endDataCollection.containsKey("json_call_type")) {
            // Only durations that fit an int are written; the associated uids are set either way.
            if (nDuration<=Integer.MAX_VALUE) {
                endDataCollection.putLong("json_call_duration", nDuration, false);
                startDataCollection.putLong("json_call_duration", nDuration, false);
            }
            // Call and auto events get a two-way uid link; other end collections only point back
            // to the start.
            startDataCollection.setAssociatedUid(endDataCollection.getUid());
        } else if (endDataCollection.containsKey("json_auto_event_type")) {
            if (nDuration<=Integer.MAX_VALUE) {
                endDataCollection.putLong("json_auto_duration", nDuration, false);
                startDataCollection.putLong("json_auto_duration", nDuration, false);
            }
            startDataCollection.setAssociatedUid(endDataCollection.getUid());
        }

        mEventFinished = true;
        return true;
    }

    public DataCollection getEndDataCollection() {
        return endDataCollection;
    }

    public DataCollection getStartDataCollection() {
        return startDataCollection;
    }

    /**
     * Any exception, such as a null start collection, yields null instead of being thrown.
     */
    public Location getStartLocation() {
        Location nLoc = null;
        try {
            nLoc = startDataCollection.getBestLocation();;
        } catch (Exception ex) {}
        return nLoc;
    }

    public String getStartUid() {
        String nUid = null;
        try {
            nUid = startDataCollection.getUid();
        } catch (Exception ex) {}
        return nUid;
    }

    public String getEndUid() {
        String nUid = null;
        try {
            nUid = endDataCollection.getUid();
        } catch (Exception ex) {}
        return nUid;
    }

    /**
     * True only when the start's best location has a fix time within the age threshold of
     * "time_stamp", earlier or later, and an accuracy within the accuracy threshold. No location
     * gives false; an exception is logged and gives false.
     */
    public boolean isValidToEnqueue() {
        boolean bResult = false;
        try {
            //Check 1-> StartEvent if it has location and is it accurate
            long nDcTime = startDataCollection.getLong("time_stamp");
            Location nLoc = startDataCollection.getBestLocation();
            if (nLoc==null) return bResult;
            long nLocTime = nLoc.getTime();

            long nTimeDiff = Math.abs(nDcTime - nLocTime);
            float accuracy = nLoc.getAccuracy();

            if (nTimeDiff<=MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD && accuracy<=MccServiceSettings.ALERT_LOCATION_ACCURACY_THRESHOLD) {
                bResult = true;
            }
        } catch (Exception ex) {
            BralatroTools.logException(this.getClass().getName(), ex);
            //NOP
        }
        return bResult;
    }

    /**
     * With no stored location the new fix is always taken. A stored fix older than the timestamp
     * by more than the threshold is stale, and any new fix within the threshold of the timestamp
     * replaces it, even a less accurate one. Otherwise the new fix must also be within the
     * threshold and have a smaller accuracy value. Exceptions are logged and return false.
     */
    public boolean updateStartLocation(Location location) {
        boolean bResult = false;
        try {
            long nDcTime = startDataCollection.getLong("time_stamp");
            long nLocTime = 0;

            Location nLoc = startDataCollection.getBestLocation();
            if (nLoc==null) {
                bResult = true;
            } else {
                nLocTime = nLoc.getTime();
                // Only a fix earlier than the timestamp counts as stale; a fix taken after it goes
                // to the accuracy comparison.
                if ((nDcTime - nLocTime)>MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    if (Math.abs(location.getTime() - nDcTime) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        bResult = true;
                    }
                } else {
                    if (Math.abs(location.getTime() - nDcTime) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        if (location.getAccuracy() < nLoc.getAccuracy()) bResult = true;
                    }
                }
            }

            if (bResult) startDataCollection.setLocation(location,false);
        } catch (Exception ex) {
            BralatroTools.logException(this.getClass().getName(), ex);
            //NOP
        }
        return bResult;
    }

    /**
     * Same rules as updateStartLocation, applied to the end collection; before endEvent the null
     * end collection throws, which is logged and returns false.
     */
    public boolean updateEndLocation(Location location) {
        boolean bResult = false;
        try {
            long nDcTime = endDataCollection.getLong("time_stamp");
            long nLocTime = 0;

            Location nLoc = endDataCollection.getBestLocation();
            if (nLoc==null) {
                bResult = true;
            } else {
                nLocTime = nLoc.getTime();
                if ((nDcTime - nLocTime)>MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                    if (Math.abs(location.getTime() - nDcTime) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        bResult = true;
                    }
                } else {
                    if (Math.abs(location.getTime() - nDcTime) < MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD) {
                        if (location.getAccuracy() < nLoc.getAccuracy()) bResult = true;
                    }
                }
            }

            if (bResult) endDataCollection.setLocation(location,false);
        } catch (Exception ex) {
            BralatroTools.logException(this.getClass().getName(), ex);
            //NOP
        }
        return bResult;
    }

    public long getStartTime() {
        long nTime = 0;
        try {
            nTime = startDataCollection.getLong("time_stamp");
        } catch (Exception ex) {
            //NOP
        }
        return nTime;
    }

    public long getEndTime() {
        long nTime = 0;
        try {
            nTime = endDataCollection.getLong("time_stamp");
        } catch (Exception ex) {
            //NOP
        }
        return nTime;
    }

    public int getType() {
        return mType;
    }

    /**
     * A -1 or out-of-range subtype throws inside the lookup and falls through to "Unknown".
     */
    public String getTypeString() {
        try {
            return DataCollection.EVENT_SUBTYPES[mType];
        } catch (Exception ex) {
            //NOP
        }
        return "Unknown";
    }

    /**
     * Returns 0 until both collections exist, e.g. before endEvent.
     */
    public long getDuration() {
        long duration = 0;
        try {
            if (startDataCollection!=null && endDataCollection!=null) {
                long nStartTime = startDataCollection.getLong("time_stamp");
                long nEndTime = endDataCollection.getLong("time_stamp");
                duration = nEndTime - nStartTime;
            }
        } catch (Exception ex) {
            //NOP
        }
        return duration;
    }

    /**
     * Elapsed time from the start timestamp to BralatroTools' current time, usable while the alert
     * is still open.
     */
    public long getRunningDuration() {
        long duration = 0;
        try {
            if (startDataCollection!=null) {
                long nStartTime = startDataCollection.getLong("time_stamp");
                long nCurrentTime = BralatroTools.currentTimeMillis();
                duration = nCurrentTime - nStartTime;
            }
        } catch (Exception ex) {
            //NOP
        }
        return duration;
    }

    public boolean hasFinished() {
        return mEventFinished;
    }
}
