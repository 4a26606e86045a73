/*
 * Accumulates one reporting period of device usage: time spent discharging, charging and full with
 * the battery level change in each, screen-on and GPS-on time, and a table of per-service-state
 * usage keyed by service state. Each refresh method takes a new observation, reads the current
 * time from BralatroTools, closes any open interval by adding its length to a running total, and
 * opens a new interval by storing a start time. A start time of 0 means no interval is open. The
 * stop methods close open intervals at the end of a period, and toXmlString renders the totals.
 * toByteArray and fromByteArray store and restore the whole state, including open start times, in
 * one fixed field order; the copy constructor keeps totals but drops open intervals.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TimeZone;

public class DataUsageReport implements Serializable, BralatroStorable {
    private static final long serialVersionUID = -9110814703819685491L;
    /**
     * Each battery state (discharging, charging, full) keeps a start time, which is 0 when not in
     * that state, and a total in milliseconds. Charging and discharging also keep the level at
     * which the state began and a running sum of level change.
     */
    private long mBatteryChargingDelta;
    private long mBatteryChargingStartLevel;
    private long mBatteryChargingStartTime;
    private long mBatteryChargingTotalTime;
    private long mBatteryDischargeDelta;
    private long mBatteryDischargeStartLevel;
    private long mBatteryDischargeStartTime;
    private long mBatteryDischargeTotalTime;
    private long mBatteryFullStartTime;
    private long mBatteryFullTotalTime;
    /**
     * Holds -1 until the first refreshBatteryState call stores that call's level; toXmlString
     * writes it as 0 while it is still -1.
     */
    private int mBatteryStartLevel;
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    private long mGpsOnStartTime;
    private long mGpsOnTotalTime;
    private long mScreenOnStartTime;
    private long mScreenOnTotalTime;
    /**
     * Public and returned directly by getServiceStateUsages, so callers share this table with the
     * report; refreshServiceState adds entries, and both the XML and byte forms write every entry.
     */
    public Hashtable<Integer, ServiceStateUsage> mServiceUsages;
    /**
     * Milliseconds from BralatroTools at construction; the copy constructor and fromByteArray
     * carry it over, so a copy reports the same period start.
     */
    public long mStartDate;
    public String mUid;

    public long getStartDate() {
        return this.mStartDate;
    }

    public String getUid() {
        return this.mUid;
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    /**
     * True only while an on interval is open; stopScreenTiming adds elapsed time but leaves the
     * start time set, so this stays true after it.
     */
    public boolean isScreenOn() {
        return this.mScreenOnStartTime > 0;
    }

    /**
     * Same rule as isScreenOn, applied to the GPS start time.
     */
    public boolean isGpsOn() {
        return this.mGpsOnStartTime > 0;
    }

    /**
     * Hashtable.get returns null when no entry exists for that service state.
     */
    public ServiceStateUsage getServiceStateUsage(int serviceState) {
        return this.mServiceUsages.get(Integer.valueOf(serviceState));
    }

    /**
     * Returns the live table, not a copy, so changes made through it change this report.
     */
    public Hashtable<Integer, ServiceStateUsage> getServiceStateUsages() {
        return this.mServiceUsages;
    }

    /**
     * mStartDate is taken from BralatroTools.currentTimeMillis(). mBatteryStartLevel starts at -1
     * so that the first battery report records the level.
     */
    public DataUsageReport() {
        this.mStartDate = 0;
        this.mBatteryDischargeStartTime = 0;
        this.mBatteryDischargeTotalTime = 0;
        this.mBatteryDischargeStartLevel = 0;
        this.mBatteryDischargeDelta = 0;
        this.mBatteryChargingStartTime = 0;
        this.mBatteryChargingTotalTime = 0;
        this.mBatteryChargingStartLevel = 0;
        this.mBatteryChargingDelta = 0;
        this.mBatteryFullStartTime = 0;
        this.mBatteryFullTotalTime = 0;
        this.mScreenOnStartTime = 0;
        this.mScreenOnTotalTime = 0;
        this.mGpsOnStartTime = 0;
        this.mGpsOnTotalTime = 0;
        // The table starts empty; entries appear only through refreshServiceState, the copy
        // constructor or fromByteArray.
        this.mServiceUsages = new Hashtable();
        this.mStartDate = BralatroTools.currentTimeMillis();
        this.mBatteryDischargeStartTime = 0;
        this.mBatteryDischargeTotalTime = 0;
        this.mBatteryDischargeStartLevel = 0;
        this.mBatteryDischargeDelta = 0;
        this.mBatteryChargingStartTime = 0;
        this.mBatteryChargingTotalTime = 0;
        this.mBatteryChargingStartLevel = 0;
        this.mBatteryChargingDelta = 0;
        this.mBatteryFullStartTime = 0;
        this.mBatteryFullTotalTime = 0;
        this.mScreenOnTotalTime = 0;
        this.mScreenOnStartTime = 0;
        this.mBatteryStartLevel = -1;
        this.mGpsOnTotalTime = 0;
        this.mGpsOnStartTime = 0;
    }

    /**
     * Copies totals, deltas, uid, start date and battery start level, but sets every start time
     * and start level to 0. The copy therefore has no open interval, and isScreenOn and isGpsOn
     * return false on it even if they were true on the source.
     */
    public DataUsageReport(DataUsageReport toCopy) {
        this.mStartDate = 0;
        this.mBatteryDischargeStartTime = 0;
        this.mBatteryDischargeTotalTime = 0;
        this.mBatteryDischargeStartLevel = 0;
        this.mBatteryDischargeDelta = 0;
        this.mBatteryChargingStartTime = 0;
        this.mBatteryChargingTotalTime = 0;
        this.mBatteryChargingStartLevel = 0;
        this.mBatteryChargingDelta = 0;
        this.mBatteryFullStartTime = 0;
        this.mBatteryFullTotalTime = 0;
        this.mScreenOnStartTime = 0;
        this.mScreenOnTotalTime = 0;
        this.mGpsOnStartTime = 0;
        this.mGpsOnTotalTime = 0;
        this.mServiceUsages = new Hashtable();
        this.mStartDate = toCopy.mStartDate;
        this.mUid = toCopy.mUid;
        this.mBatteryDischargeStartTime = 0;
        this.mBatteryDischargeTotalTime = toCopy.mBatteryDischargeTotalTime;
        this.mBatteryDischargeStartLevel = 0;
        this.mBatteryDischargeDelta = toCopy.mBatteryDischargeDelta;
        this.mBatteryChargingStartTime = 0;
        this.mBatteryChargingTotalTime = toCopy.mBatteryChargingTotalTime;
        this.mBatteryChargingStartLevel = 0;
        this.mBatteryChargingDelta = toCopy.mBatteryChargingDelta;
        this.mBatteryFullStartTime = 0;
        this.mBatteryFullTotalTime = toCopy.mBatteryFullTotalTime;
        // Copied as is, so a source that never saw a battery report still has -1 and will take its
        // level from the next report.
        this.mBatteryStartLevel = toCopy.mBatteryStartLevel;
        this.mScreenOnTotalTime = toCopy.mScreenOnTotalTime;
        this.mScreenOnStartTime = 0;
        this.mGpsOnTotalTime = toCopy.mGpsOnTotalTime;
        this.mGpsOnStartTime = 0;
        // Each entry is put under the same key as a new ServiceStateUsage built from the source
        // entry, rather than the source object itself.
        Enumeration<Integer> keys = toCopy.mServiceUsages.keys();
        while (keys.hasMoreElements()) {
            Integer ss = keys.nextElement();
            ServiceStateUsage usage = toCopy.mServiceUsages.get(ss);
            this.mServiceUsages.put(ss, new ServiceStateUsage(usage));
        }
    }

    /**
     * Defaults are set first and fromByteArray then overwrites them; a field keeps its default
     * here if reading stops with an exception before that field is reached.
     */
    public DataUsageReport(byte[] bytes) {
        this.mStartDate = 0;
        this.mBatteryDischargeStartTime = 0;
        this.mBatteryDischargeTotalTime = 0;
        this.mBatteryDischargeStartLevel = 0;
        this.mBatteryDischargeDelta = 0;
        this.mBatteryChargingStartTime = 0;
        this.mBatteryChargingTotalTime = 0;
        this.mBatteryChargingStartLevel = 0;
        this.mBatteryChargingDelta = 0;
        this.mBatteryFullStartTime = 0;
        this.mBatteryFullTotalTime = 0;
        this.mBatteryStartLevel = -1;
        this.mScreenOnStartTime = 0;
        this.mScreenOnTotalTime = 0;
        this.mGpsOnStartTime = 0;
        this.mGpsOnTotalTime = 0;
        fromByteArray(bytes);
    }

    /**
     * Takes the current service state plus cell and bearer data, and feeds them to the usage entry
     * for that state, creating the entry if needed. When location is null, cell id and lac are
     * both passed as 0.
     */
    public void refreshServiceState(Context context, int serviceState, GsmCellLocation location, int mcc, int mnc, DataMonitorNetworkInfo cellBearerInfo, DataMonitorNetworkInfo wlanBearerInfo, boolean mobileDataEnabled) {
        int cellId = 0;
        int locCellId = 0;
        int lac = 0;
        // One timestamp is shared by every stop and refresh below, so the interval that ends on
        // one entry and the one that begins on another meet at the same instant.
        long timestamp = BralatroTools.currentTimeMillis();
        if (location != null) {
            cellId = location.getCid();
            lac = location.getLac();
            // For every network type other than 13 the cell id is cut to its low 16 bits, e.g. a
            // cid of 1715004 becomes 11068. For type 13 the full cid is kept and lac is forced to
            // 0. Outside that branch lac carries the value of getLac().
            if (BralatroNetworkTools.getNetworkType(context, BralatroNetworkTools.getTelephonyManager(context)) != TelephonyManager.NETWORK_TYPE_LTE) {
                locCellId = cellId & 65535;
            } else {
                lac = 0;
                locCellId = cellId;
            }
        }
        // A negative service state leaves the table untouched; only the location fields above are
        // read.
        if (serviceState >= 0) {
            boolean found = false;
            Enumeration<Integer> keys = this.mServiceUsages.keys();
            // Every entry is visited: the one whose own service state equals the argument is
            // refreshed, and each other entry is stopped at the same timestamp. Matching uses
            // getServiceState, not the table key.
            while (keys.hasMoreElements()) {
                Integer ss = keys.nextElement();
                ServiceStateUsage usage = this.mServiceUsages.get(ss);
                if (usage != null) {
                    if (usage.getServiceState() == serviceState) {
                        found = true;
                        usage.refreshServiceState(timestamp, context, serviceState, locCellId, lac, mcc, mnc, cellBearerInfo, wlanBearerInfo, mobileDataEnabled);
                    } else {
                        usage.stopService(timestamp);
                    }
                }
            }
            // With no matching entry, a new one is created, refreshed with the same arguments and
            // stored under serviceState as its key.
            if (!found) {
                ServiceStateUsage newUsage = new ServiceStateUsage(serviceState);
                newUsage.refreshServiceState(timestamp, context, serviceState, locCellId, lac, mcc, mnc, cellBearerInfo, wlanBearerInfo, mobileDataEnabled);
                this.mServiceUsages.put(new Integer(serviceState), newUsage);
            }
        }
    }

    /**
     * Moves between the three battery states. Entering a state opens its interval only if it is
     * not already open, and closes the other states' intervals into their totals. Example:
     * CHARGING at level 40 at t=1000, then FULL at level 100 at t=5000, adds 4000 to the charging
     * total, adds 60 to the charging delta and opens the full interval at 5000.
     */
    public void refreshBatteryState(int level, int status) {
        long timestamp = BralatroTools.currentTimeMillis();
        // Only the first call of a report sets the start level, because afterwards it is no longer
        // -1.
        if (this.mBatteryStartLevel == -1) {
            this.mBatteryStartLevel = level;
        }
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                // Repeated CHARGING reports keep the first start time and level, so the interval
                // is not restarted by each report.
                if (this.mBatteryChargingStartTime == 0) {
                    this.mBatteryChargingStartTime = timestamp;
                    this.mBatteryChargingStartLevel = (long) level;
                }
                // Intervals are added only when both times are positive and the start is before
                // now, so an unopened state (start 0) or an equal timestamp adds nothing.
                if (timestamp > 0 && this.mBatteryFullStartTime > 0 && this.mBatteryFullStartTime < timestamp) {
                    this.mBatteryFullTotalTime += timestamp - this.mBatteryFullStartTime;
                }
                this.mBatteryFullStartTime = 0;
                if (timestamp > 0 && this.mBatteryDischargeStartTime > 0 && this.mBatteryDischargeStartTime < timestamp) {
                    this.mBatteryDischargeTotalTime += timestamp - this.mBatteryDischargeStartTime;
                }
                this.mBatteryDischargeStartTime = 0;
                // Only a drop in level counts toward the discharge delta. Example: discharging
                // began at 80 and charging now starts at 65, which adds 15; a start level of 0 is
                // read as no open interval, so nothing is added.
                if (this.mBatteryDischargeStartLevel > 0 && this.mBatteryDischargeStartLevel - ((long) level) > 0) {
                    this.mBatteryDischargeDelta += this.mBatteryDischargeStartLevel - ((long) level);
                }
                this.mBatteryDischargeStartLevel = 0;
                break;
            // FULL closes both the charging and discharging intervals and their level deltas; it
            // keeps no level of its own.
            case BatteryManager.BATTERY_STATUS_FULL:
                if (this.mBatteryFullStartTime == 0) {
                    this.mBatteryFullStartTime = timestamp;
                }
                if (timestamp > 0 && this.mBatteryChargingStartTime > 0 && this.mBatteryChargingStartTime < timestamp) {
                    this.mBatteryChargingTotalTime += timestamp - this.mBatteryChargingStartTime;
                }
                this.mBatteryChargingStartTime = 0;
                // Only a rise counts toward the charging delta; a charging start level of 0 is
                // read as not charging.
                if (this.mBatteryChargingStartLevel > 0 && ((long) level) - this.mBatteryChargingStartLevel > 0) {
                    this.mBatteryChargingDelta += ((long) level) - this.mBatteryChargingStartLevel;
                }
                this.mBatteryChargingStartLevel = 0;
                if (timestamp > 0 && this.mBatteryDischargeStartTime > 0 && this.mBatteryDischargeStartTime < timestamp) {
                    this.mBatteryDischargeTotalTime += timestamp - this.mBatteryDischargeStartTime;
                }
                this.mBatteryDischargeStartTime = 0;
                if (this.mBatteryDischargeStartLevel > 0 && this.mBatteryDischargeStartLevel - ((long) level) > 0) {
                    this.mBatteryDischargeDelta += this.mBatteryDischargeStartLevel - ((long) level);
                }
                this.mBatteryDischargeStartLevel = 0;
                break;
            // NOT_CHARGING is handled exactly like DISCHARGING, so both add to the discharge total
            // and delta.
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                if (this.mBatteryDischargeStartTime == 0) {
                    this.mBatteryDischargeStartTime = timestamp;
                    this.mBatteryDischargeStartLevel = (long) level;
                }
                if (timestamp > 0 && this.mBatteryFullStartTime > 0 && this.mBatteryFullStartTime < timestamp) {
                    this.mBatteryFullTotalTime += timestamp - this.mBatteryFullStartTime;
                }
                this.mBatteryFullStartTime = 0;
                if (timestamp > 0 && this.mBatteryChargingStartTime > 0 && this.mBatteryChargingStartTime < timestamp) {
                    this.mBatteryChargingTotalTime += timestamp - this.mBatteryChargingStartTime;
                }
                this.mBatteryChargingStartTime = 0;
                if (this.mBatteryChargingStartLevel > 0 && ((long) level) - this.mBatteryChargingStartLevel > 0) {
                    this.mBatteryChargingDelta += ((long) level) - this.mBatteryChargingStartLevel;
                }
                this.mBatteryChargingStartLevel = 0;
                break;
            // Any other status (for example unknown) changes nothing here beyond the first-call
            // start level above.
            default:
        }
    }

    /**
     * A screen-on report while already on closes the running interval and opens a new one at now,
     * so repeats do not double count. Example: on at 1000, on at 3000 adds 2000 and restarts at
     * 3000; off at 4000 adds 1000 and clears the start.
     */
    public void refreshScreenOn(boolean screenOn) {
        long timestamp = BralatroTools.currentTimeMillis();
        if (screenOn) {
            if (this.mScreenOnStartTime > 0 && this.mScreenOnStartTime < timestamp) {
                this.mScreenOnTotalTime += timestamp - this.mScreenOnStartTime;
            }
            this.mScreenOnStartTime = timestamp;
            return;
        }
        // An off report closes any open interval and sets the start to 0, so isScreenOn becomes
        // false.
        if (this.mScreenOnStartTime > 0 && this.mScreenOnStartTime < timestamp) {
            this.mScreenOnTotalTime += timestamp - this.mScreenOnStartTime;
        }
        this.mScreenOnStartTime = 0;
    }

    /**
     * Adds the open interval to the total but does not reset mScreenOnStartTime.
     */
    public void stopScreenTiming() {
        long timestamp = BralatroTools.currentTimeMillis();
        if (this.mScreenOnStartTime > 0 && this.mScreenOnStartTime < timestamp) {
            this.mScreenOnTotalTime += timestamp - this.mScreenOnStartTime;
        }
    }

    /**
     * Same interval rules as refreshScreenOn, applied to GPS: on restarts the interval after
     * adding elapsed time, and off adds elapsed time and clears the start.
     */
    public void refreshGpsOn(boolean isOn) {
        long timestamp = BralatroTools.currentTimeMillis();
        if (isOn) {
            if (this.mGpsOnStartTime > 0 && this.mGpsOnStartTime < timestamp) {
                this.mGpsOnTotalTime += timestamp - this.mGpsOnStartTime;
            }
            this.mGpsOnStartTime = timestamp;
            return;
        }
        if (this.mGpsOnStartTime > 0 && this.mGpsOnStartTime < timestamp) {
            this.mGpsOnTotalTime += timestamp - this.mGpsOnStartTime;
        }
        this.mGpsOnStartTime = 0;
    }

    /**
     * Adds the open GPS interval to the total without clearing mGpsOnStartTime.
     */
    public void stopGpsTiming() {
        long timestamp = BralatroTools.currentTimeMillis();
        if (this.mGpsOnStartTime > 0 && this.mGpsOnStartTime < timestamp) {
            this.mGpsOnTotalTime += timestamp - this.mGpsOnStartTime;
        }
    }

    /**
     * Closes all three battery intervals at now, using the given level to settle the open charging
     * and discharging deltas. Unlike refreshBatteryState it does not check that the timestamp is
     * positive; the start-before-now test still applies.
     */
    public void stopBatteryCollection(int level) {
        long timestamp = BralatroTools.currentTimeMillis();
        if (this.mBatteryChargingStartTime > 0 && this.mBatteryChargingStartTime < timestamp) {
            this.mBatteryChargingTotalTime += timestamp - this.mBatteryChargingStartTime;
        }
        this.mBatteryChargingStartTime = 0;
        // The start level is cleared only if it was set; the delta is added only when the level
        // moved in the expected direction, up for charging and down for discharging.
        if (this.mBatteryChargingStartLevel > 0) {
            if (((long) level) - this.mBatteryChargingStartLevel > 0) {
                this.mBatteryChargingDelta += ((long) level) - this.mBatteryChargingStartLevel;
            }
            this.mBatteryChargingStartLevel = 0;
        }
        if (this.mBatteryDischargeStartTime > 0 && this.mBatteryDischargeStartTime < timestamp) {
            this.mBatteryDischargeTotalTime += timestamp - this.mBatteryDischargeStartTime;
        }
        this.mBatteryDischargeStartTime = 0;
        if (this.mBatteryDischargeStartLevel > 0) {
            if (this.mBatteryDischargeStartLevel - ((long) level) > 0) {
                this.mBatteryDischargeDelta += this.mBatteryDischargeStartLevel - ((long) level);
            }
            this.mBatteryDischargeStartLevel = 0;
        }
        if (this.mBatteryFullStartTime > 0 && this.mBatteryFullStartTime < timestamp) {
            this.mBatteryFullTotalTime += timestamp - this.mBatteryFullStartTime;
        }
        this.mBatteryFullStartTime = 0;
    }

    /**
     * Stops each entry at one shared timestamp; entries remain in the table, so their totals still
     * appear in the XML and byte forms.
     */
    public void stopAllConnections() {
        long timestamp = BralatroTools.currentTimeMillis();
        Enumeration<Integer> keys = this.mServiceUsages.keys();
        while (keys.hasMoreElements()) {
            Integer ss = keys.nextElement();
            ServiceStateUsage usage = this.mServiceUsages.get(ss);
            if (usage != null) {
                usage.stopService(timestamp);
            }
        }
    }

    /**
     * Builds the report XML from the totals; uid comes from the parameter, not mUid. end_date is
     * the time of this call, so a report rendered twice has two different end dates.
     */
    public String toXmlString(String uid) {
        StringBuilder buff = new StringBuilder();
        buff.append("<report>\n");
        buff.append("<start_date>").append(this.mStartDate).append("</start_date>\n");
        buff.append("<end_date>").append(BralatroTools.currentTimeMillis()).append("</end_date>\n");
        // Offset in milliseconds of the default time zone from UTC at the current instant,
        // including any daylight saving time then in force.
        buff.append("<time_offset>").append(TimeZone.getDefault().getOffset(System.currentTimeMillis())).append("</time_offset>\n");
        buff.append("<uid>").append(uid).append("</uid>\n");
        buff.append("<discharging_delta>").append(this.mBatteryDischargeDelta).append("</discharging_delta>\n");
        buff.append("<discharging_duration>");
        // Negative totals are written as 0, while the delta elements above are written unclamped.
        buff.append(this.mBatteryDischargeTotalTime < 0 ? "0" : Long.valueOf(this.mBatteryDischargeTotalTime));
        buff.append("</discharging_duration>\n");
        buff.append("<charging_delta>").append(this.mBatteryChargingDelta).append("</charging_delta>\n");
        buff.append("<charging_duration>");
        buff.append(this.mBatteryChargingTotalTime < 0 ? "0" : Long.valueOf(this.mBatteryChargingTotalTime));
        buff.append("</charging_duration>\n");
        buff.append("<full_duration>");
        buff.append(this.mBatteryFullTotalTime < 0 ? "0" : Long.valueOf(this.mBatteryFullTotalTime));
        buff.append("</full_duration>\n");
        buff.append("<battery_start_level>");
        // A start level still at -1, meaning no battery report was received, is written as 0.
        buff.append(this.mBatteryStartLevel < 0 ? "0" : Integer.valueOf(this.mBatteryStartLevel));
        buff.append("</battery_start_level>\n");
        buff.append("<screen_on_duration>");
        buff.append(this.mScreenOnTotalTime < 0 ? "0" : Long.valueOf(this.mScreenOnTotalTime));
        buff.append("</screen_on_duration>\n");
        buff.append("<gps_on_duration>");
        buff.append(this.mGpsOnTotalTime < 0 ? "0" : Long.valueOf(this.mGpsOnTotalTime));
        buff.append("</gps_on_duration>\n");
        buff.append("<services>\n");
        if (this.mServiceUsages != null) {
            // Each entry renders itself, given its table key as the service state.
            for (Integer ss : this.mServiceUsages.keySet()) {
                buff.append(this.mServiceUsages.get(ss).toXmlString(ss.intValue()));
            }
        }
        buff.append("</services>\n");
        buff.append("</report>\n");
        return buff.toString();
    }

    /**
     * Writes fields in a fixed order that fromByteArray reads back in the same order, so any
     * change here must be mirrored there. Any exception, for example writeUTF on a null mUid, is
     * logged and null is returned.
     */
    @Override
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Open start times and start levels are written too, so a restored report resumes
            // intervals that were open when it was stored.
            dos.writeUTF(this.mUid);
            dos.writeLong(this.mStartDate);
            dos.writeLong(this.mBatteryDischargeStartTime);
            dos.writeLong(this.mBatteryDischargeTotalTime);
            dos.writeLong(this.mBatteryDischargeStartLevel);
            dos.writeLong(this.mBatteryDischargeDelta);
            dos.writeLong(this.mBatteryChargingStartTime);
            dos.writeLong(this.mBatteryChargingTotalTime);
            dos.writeLong(this.mBatteryChargingStartLevel);
            dos.writeLong(this.mBatteryChargingDelta);
            dos.writeLong(this.mBatteryFullStartTime);
            dos.writeLong(this.mBatteryFullTotalTime);
            dos.writeInt(this.mBatteryStartLevel);
            dos.writeLong(this.mScreenOnStartTime);
            dos.writeLong(this.mScreenOnTotalTime);
            // Each service entry is written as key int, length int, then that many bytes, so the
            // reader knows how much to pass to each entry's constructor; a null table is written
            // as a count of 0.
            if (this.mServiceUsages != null) {
                Set<Integer> ssKeys = this.mServiceUsages.keySet();
                dos.writeInt(ssKeys.size());
                for (Integer ss : ssKeys) {
                    dos.writeInt(ss.intValue());
                    byte[] usageBytes = this.mServiceUsages.get(ss).toByteArray();
                    dos.writeInt(usageBytes.length);
                    dos.write(usageBytes);
                }
            } else {
                dos.writeInt(0);
            }
            // GPS fields come after the service block, not next to the screen fields; the reader
            // relies on this position.
            dos.writeLong(this.mGpsOnStartTime);
            dos.writeLong(this.mGpsOnTotalTime);
            return baos.toByteArray();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            return null;
        }
    }

    /**
     * Replaces this report's state with the fields read in the order toByteArray writes them. On
     * an exception it logs and returns, and fields read before the failure keep their new values.
     */
    @Override
    public void fromByteArray(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            this.mUid = dis.readUTF();
            this.mStartDate = dis.readLong();
            this.mBatteryDischargeStartTime = dis.readLong();
            this.mBatteryDischargeTotalTime = dis.readLong();
            this.mBatteryDischargeStartLevel = dis.readLong();
            this.mBatteryDischargeDelta = dis.readLong();
            this.mBatteryChargingStartTime = dis.readLong();
            this.mBatteryChargingTotalTime = dis.readLong();
            this.mBatteryChargingStartLevel = dis.readLong();
            this.mBatteryChargingDelta = dis.readLong();
            this.mBatteryFullStartTime = dis.readLong();
            this.mBatteryFullTotalTime = dis.readLong();
            this.mBatteryStartLevel = dis.readInt();
            this.mScreenOnStartTime = dis.readLong();
            this.mScreenOnTotalTime = dis.readLong();
            // The table is replaced by a new one, so entries already held are discarded even if
            // the count is 0.
            int count = dis.readInt();
            this.mServiceUsages = new Hashtable();
            for (int i = 0; i < count; i++) {
                Integer ss = Integer.valueOf(dis.readInt());
                // The length prefix sizes the buffer for one entry's bytes, which are then given
                // to a new ServiceStateUsage under the stored key.
                byte[] b = new byte[dis.readInt()];
                dis.read(b);
                this.mServiceUsages.put(ss, new ServiceStateUsage(b));
            }
            // Read last, matching where toByteArray wrote them after the service block.
            this.mGpsOnStartTime = dis.readLong();
            this.mGpsOnTotalTime = dis.readLong();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
