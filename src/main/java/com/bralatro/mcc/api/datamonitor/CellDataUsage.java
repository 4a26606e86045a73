/*
 * Tracks time and per-technology usage for one cell, identified by cell ID, LAC, MCC and MNC. A
 * caller passes network snapshots to refreshCellConnection. It works out the current mobile
 * technology name, starts the cell clock if it is idle, and refreshes the DataInterfaceUsage entry
 * with that name. Every other entry is stopped, and a new entry is created when none matches.
 * stopAllDataConnections folds the running clock into mTotalCellTime and stops every entry. The
 * whole state can be deep-copied, written as XML, or saved to and rebuilt from a byte layout that
 * nests each entry's own bytes.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class CellDataUsage implements Serializable, BralatroStorable {

    private static final long serialVersionUID = -9111020955122141856L;
    public int mMCCInfo;
    public int mMNCInfo;
    public int mLacInfo;
    public int mCellID;
    /**
     * Keyed by a name taken from DataUsage.NETWORK_TYPES, or "Unknown" when no subtype resolves;
     * at most one entry is refreshed per call, the rest are stopped.
     */
    public Hashtable<String, DataInterfaceUsage> mMobileTechnologyUsage;
    /**
     * Sum of closed cell intervals, in the same units as the time arguments; an interval still
     * running is not included until stopAllDataConnections closes it.
     */
    public long mTotalCellTime;
    public String mUid = "";
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    /**
     * Zero means the cell clock is not running. refreshCellConnection sets it only when it is
     * zero, and stopAllDataConnections clears it.
     */
    public long mCellStartTime;

    public CellDataUsage(int cellID, int lac, int mcc, int mnc) {
        mCellID = cellID;
        mLacInfo = lac;
        mMCCInfo = mcc;
        mMNCInfo = mnc;
        mTotalCellTime = 0;
        mCellStartTime = 0;
        mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
    }

    /**
     * Builds a copy whose map holds new DataInterfaceUsage objects made by that class's copy
     * constructor, so the two maps share no entry objects.
     */
    public CellDataUsage(CellDataUsage cellDataUsage) {
        mUid = cellDataUsage.mUid;
        mCellStartTime = cellDataUsage.mCellStartTime;
        mTotalCellTime = cellDataUsage.mTotalCellTime;
        mCellID = cellDataUsage.mCellID;
        mLacInfo = cellDataUsage.mLacInfo;
        mMCCInfo = cellDataUsage.mMCCInfo;
        mMNCInfo = cellDataUsage.mMNCInfo;
        mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
        Enumeration<String> technologies = cellDataUsage.mMobileTechnologyUsage.keys();
        String key;
        DataInterfaceUsage technologyUsage;
        while (technologies.hasMoreElements()) {
            key = new String(technologies.nextElement());
            technologyUsage = cellDataUsage.mMobileTechnologyUsage.get(key);
            mMobileTechnologyUsage.put(key, new DataInterfaceUsage(technologyUsage));
        }
    }

    /**
     * All fields come from fromByteArray. If reading fails before the entry count, that method
     * logs the error and the map stays null.
     */
    public CellDataUsage(byte[] data) {
        fromByteArray(data);
    }

    /**
     * Only a running clock that started before time adds to the total: start 1000 and time 1600
     * add 600. A zero time or a later start adds nothing, but the clock is still reset to zero and
     * every entry is stopped with the same time.
     */
    public synchronized void stopAllDataConnections(long time) {
        if (time > 0 && mCellStartTime > 0 && mCellStartTime < time) {
            mTotalCellTime += time - mCellStartTime;
        }
        mCellStartTime = 0;
        Iterator<String> it = mMobileTechnologyUsage.keySet().iterator();
        String technology;
        DataInterfaceUsage technologyUsage;
        while (it.hasNext()) {
            technology = it.next();
            technologyUsage = mMobileTechnologyUsage.get(technology);
            if (mMobileTechnologyUsage != null) {
                technologyUsage.stopInterfaceConnection(time);
            }
        }
    }

    public synchronized void refreshCellConnection(long time, Context context, DataMonitorNetworkInfo mobileNetworkInfo, DataMonitorNetworkInfo wifiNetworkInfo, boolean isConnectionEnabled) {
        int subtype = 0;
        String currentMobileConnectionType = "Unknown";
        boolean found = false;
        if (mobileNetworkInfo != null) {
            subtype = mobileNetworkInfo.getSubtype();
        }
        // A subtype from 1 to length-1 indexes NETWORK_TYPES directly. Zero, a negative value or
        // an out-of-range value falls back to the telephony network type, which also accepts index
        // 0.
        if (subtype > 0 && subtype < DataUsage.NETWORK_TYPES.length) {
            currentMobileConnectionType = DataUsage.NETWORK_TYPES[subtype];
        } else {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(context);
            subtype = BralatroNetworkTools.getNetworkType(context, telephonyManager);
            if (subtype >= 0 && subtype < DataUsage.NETWORK_TYPES.length) {
                currentMobileConnectionType = DataUsage.NETWORK_TYPES[subtype];
            }
        }
        // Restarts the cell clock only after a stop, so repeated refreshes keep the first start
        // time.
        if (mCellStartTime == 0) {
            mCellStartTime = time;
        }

        // With no mobile snapshot, no entry is refreshed or stopped, so entries keep the state of
        // the previous call.
        if (mobileNetworkInfo != null) {
            Enumeration<String> keys = mMobileTechnologyUsage.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                DataInterfaceUsage technologyUsage = mMobileTechnologyUsage.get(key);
                if (technologyUsage != null) {
                    // Only the entry whose key equals the resolved name is refreshed. Stopping all
                    // the others means only the current technology accrues time.
                    if (key.equals(currentMobileConnectionType)) {
                        found = true;
                        technologyUsage.refreshMobileConnection(time, context, mobileNetworkInfo, wifiNetworkInfo, isConnectionEnabled);
                    } else {
                        technologyUsage.stopInterfaceConnection(time);
                    }
                }
            }
            // A newly seen technology gets an entry started at this time and refreshed at once, so
            // it counts from this same call.
            if (!found) {
                DataInterfaceUsage technologyUsage = new DataInterfaceUsage(time, currentMobileConnectionType, context);
                technologyUsage.refreshMobileConnection(time, context, mobileNetworkInfo, wifiNetworkInfo, isConnectionEnabled);
                mMobileTechnologyUsage.put(currentMobileConnectionType, technologyUsage);
            }
        }
    }

    public DataInterfaceUsage getMobileTechnolgyUsage(String currentMobileConnectionType) {
        return mMobileTechnologyUsage.get(currentMobileConnectionType);
    }

    /**
     * Returns the live map, so changes made by the caller affect this object.
     */
    public Hashtable<String, DataInterfaceUsage> getMobileTechnolgyUsages() {
        return mMobileTechnologyUsage;
    }

    public synchronized String getUid() {
        return mUid;
    }

    public synchronized void setUid(String uid) {
        mUid = uid;
    }


    /**
     * Emits the cell attributes and total time, then each technology's XML in map order, passing
     * methodUsed down unchanged.
     */
    public String toXmlString(int methodUsed) {
        StringBuilder cellUsageBB = new StringBuilder();
        cellUsageBB.append("<cell");
        cellUsageBB.append(" cid=\"" + mCellID + "\"");
        cellUsageBB.append(" lac=\"" + mLacInfo + "\"");
        cellUsageBB.append(" mcc=\"" + mMCCInfo + "\"");
        cellUsageBB.append(" mnc=\"" + mMNCInfo + "\"");
        cellUsageBB.append(">\n");
        cellUsageBB.append("<connection_time>" + mTotalCellTime + "</connection_time>\n");
        cellUsageBB.append("<technologies>\n");

        if (mMobileTechnologyUsage != null) {
            Iterator<String> it = mMobileTechnologyUsage.keySet().iterator();
            String technology;
            DataInterfaceUsage technologyUsage;
            while (it.hasNext()) {
                technology = it.next();
                technologyUsage = mMobileTechnologyUsage.get(technology);
                cellUsageBB.append(technologyUsage.toXmlString(methodUsed));
            }
        }
        cellUsageBB.append("</technologies>\n");
        cellUsageBB.append("</cell>\n");
        return cellUsageBB.toString();
    }

    /**
     * Layout: UTF uid, start and total longs, four ints, then an entry count and, per entry, a UTF
     * key, a byte length and that entry's bytes. fromByteArray reads in exactly this order. On an
     * exception the error is logged and null is returned.
     */
    @Override
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(arrayOut);
            out.writeUTF(mUid);
            out.writeLong(mCellStartTime);
            out.writeLong(mTotalCellTime);
            out.writeInt(mCellID);
            out.writeInt(mLacInfo);
            out.writeInt(mMCCInfo);
            out.writeInt(mMNCInfo);
            if (mMobileTechnologyUsage != null) {
                Set<String> mobileTechnologies = mMobileTechnologyUsage.keySet();
                out.writeInt(mobileTechnologies.size());
                for (String key : mobileTechnologies) {
                    out.writeUTF(key);
                    byte[] data = mMobileTechnologyUsage.get(key).toByteArray();
                    out.writeInt(data.length);
                    out.write(data);
                }
            } else {
                out.writeInt(0);
            }
            return arrayOut.toByteArray();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return null;
    }

    /**
     * Reads the layout written by toByteArray, replacing the map with a new one rebuilt from the
     * nested entry bytes.
     */
    @Override
    public void fromByteArray(byte[] param) {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(param);
            DataInputStream in = new DataInputStream(arrayIn);
            mUid = in.readUTF();
            mCellStartTime = in.readLong();
            mTotalCellTime = in.readLong();
            mCellID = in.readInt();
            mLacInfo = in.readInt();
            mMCCInfo = in.readInt();
            mMNCInfo = in.readInt();
            int size = in.readInt();
            mMobileTechnologyUsage = new Hashtable<String, DataInterfaceUsage>();
            for (int count = 0; count < size; count++) {
                String key = in.readUTF();
                // The length prefix sizes the buffer for one entry's bytes before they are passed
                // to the DataInterfaceUsage byte constructor.
                byte[] data = new byte[in.readInt()];
                in.read(data);
                mMobileTechnologyUsage.put(key, new DataInterfaceUsage(data));
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
}
