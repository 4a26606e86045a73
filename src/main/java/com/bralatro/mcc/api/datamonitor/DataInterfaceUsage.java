/*
 * Holds usage for one mobile technology within a cell: a running time total, DataUsage records
 * keyed by network type constant, and a separate record of time without mobile availability.
 * refreshMobileConnection takes mobile and Wi-Fi snapshots and drives each record's disabled,
 * availability and connection start and stop calls. stopInterfaceConnection closes the technology
 * clock and stops every record. CellDataUsage creates these objects and calls refresh or stop on
 * them. The totals, the XML output and the byte serialization all read the same fields.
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

public class DataInterfaceUsage implements Serializable, BralatroStorable {

    private static final long serialVersionUID = -7738840001416029881L;

    /**
     * Keyed by DataUsage.NETWORK_TYPE_MOBILE or NETWORK_TYPE_WIFI. Entries are created lazily by
     * refreshMobileConnection the first time a non-null snapshot of that kind arrives.
     */
    public Hashtable<Integer, DataUsage> mDataUsages;

    /**
     * Written as the technology label in the XML and byte output, and used to label a fresh
     * no-data record.
     */
    public String mCurrentMobileConnectionType;

    /**
     * Zero means the technology clock is stopped; refreshMobileConnection restarts it and
     * stopInterfaceConnection clears it.
     */
    public long mStartTechnologyTime;

    public long mTotalTechnologyTime;

    /**
     * Kept outside mDataUsages and reported only as no_data_time in the XML.
     */
    public DataUsage mNoDataUsage;

    /**
     * Starts the technology clock at time. The map stays empty until the first refresh adds mobile
     * or Wi-Fi records.
     */
    public DataInterfaceUsage(long time, String mobileConnectionType, Context context) {
        mCurrentMobileConnectionType = mobileConnectionType;
        mStartTechnologyTime = time;
        mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
        mDataUsages = new Hashtable<Integer, DataUsage>();

    }

    /**
     * Copies the scalar fields and builds every DataUsage, including the no-data record, with its
     * copy constructor into a new map.
     */
    public DataInterfaceUsage(DataInterfaceUsage dataInterfaceUsage) {
        mCurrentMobileConnectionType = dataInterfaceUsage.mCurrentMobileConnectionType;
        mStartTechnologyTime = dataInterfaceUsage.mStartTechnologyTime;
        mTotalTechnologyTime = dataInterfaceUsage.mTotalTechnologyTime;
        mNoDataUsage = new DataUsage(dataInterfaceUsage.mNoDataUsage);
        mDataUsages = new Hashtable<Integer, DataUsage>();
        Enumeration<Integer> networkTypes = dataInterfaceUsage.mDataUsages.keys();
        Integer key;
        DataUsage dataUsage;
        while (networkTypes.hasMoreElements()) {
            key = networkTypes.nextElement();
            dataUsage = dataInterfaceUsage.mDataUsages.get(key);
            mDataUsages.put(key, new DataUsage(dataUsage));
        }
    }

    /**
     * All fields come from fromByteArray; a read failure is logged and leaves later fields unset.
     */
    public DataInterfaceUsage(byte[] data) {
        fromByteArray(data);
    }

    public synchronized void refreshMobileConnection(long time, Context context, DataMonitorNetworkInfo mobileNetworkInfo, DataMonitorNetworkInfo wifiNetworkInfo,
                                                     boolean isConnectionEnabled) {
        if (mStartTechnologyTime == 0) {
            mStartTechnologyTime = time;
        }
        DataUsage dataUsage = null;
        if (mobileNetworkInfo != null) {
            dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
            if (dataUsage == null) {
                // The label is fixed when the mobile record is first created. A later subtype
                // change on the same object does not rename it.
                String currentMobileConnectionType = "UNKNOWN";
                int subtype = mobileNetworkInfo.getSubtype();
                if (subtype > 0 && subtype < DataUsage.NETWORK_TYPES.length) {
                    currentMobileConnectionType = DataUsage.NETWORK_TYPES[subtype];
                } else {
                    BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(context);
                    subtype = BralatroNetworkTools.getNetworkType(context, telephonyManager);
                    if (subtype >= 0 && subtype < DataUsage.NETWORK_TYPES.length) {
                        currentMobileConnectionType = DataUsage.NETWORK_TYPES[subtype];
                    }
                }

                dataUsage = new DataUsage(DataUsage.NETWORK_TYPE_MOBILE, currentMobileConnectionType);
                mDataUsages.put(DataUsage.NETWORK_TYPE_MOBILE, dataUsage);
            }

            // The disabled state is tracked on its own, separately from availability and
            // connection, and is updated on every mobile refresh.
            if (!isConnectionEnabled) {
                dataUsage.disabledStart(time);
            } else {
                dataUsage.disabledStop(time);
            }

            // An available network starts availability and then starts or stops the connection
            // from isConnected. An unavailable one stops both.
            if (mobileNetworkInfo.isAvailable()) {
                dataUsage.availabilityStart(time);
                if (mobileNetworkInfo.isConnected()) {
                    dataUsage.connectionStart(time, context, DataUsage.NETWORK_TYPE_MOBILE);
                } else {
                    dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_MOBILE);
                }
            } else {
                dataUsage.availabilityStop(time);
                dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_MOBILE);
            }
        } else {
            // A missing mobile snapshot counts as unavailable, but only for a record that already
            // exists; none is created.
            dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
            if (dataUsage != null) {
                dataUsage.availabilityStop(time);
                dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_MOBILE);
            }
        }

        if (wifiNetworkInfo != null) {
            dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
            if (dataUsage == null) {
                dataUsage = new DataUsage(DataUsage.NETWORK_TYPE_WIFI, "WIFI");
                mDataUsages.put(DataUsage.NETWORK_TYPE_WIFI, dataUsage);
            }
            // Wi-Fi availability comes from BralatroNetworkTools.isWifiEnabled rather than from
            // the snapshot; isConnected on the snapshot then decides the connection.
            if (BralatroNetworkTools.isWifiEnabled(context)) {
                dataUsage.availabilityStart(time);
                if (wifiNetworkInfo.isConnected()) {
                    dataUsage.connectionStart(time, context, DataUsage.NETWORK_TYPE_WIFI);
                } else {
                    dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_WIFI);
                }
            } else {
                dataUsage.availabilityStop(time);
                dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_WIFI);
            }
        } else {
            dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
            if (dataUsage != null) {
                dataUsage.availabilityStop(time);
                dataUsage.connectionStop(time, DataUsage.NETWORK_TYPE_WIFI);
            }
        }
        // The no-data clock runs while the mobile network is unavailable and stops once it is
        // available. A null mobile snapshot leaves it unchanged.
        if (mobileNetworkInfo != null) {
            if (!mobileNetworkInfo.isAvailable()) {
                mNoDataUsage.connectionStart(time, context, DataUsage.NETWORK_NO_DATA);
            } else {
                mNoDataUsage.connectionStop(time, DataUsage.NETWORK_NO_DATA);
            }
        }
    }

    /**
     * Start 2000 and time 2500 add 500 to the total. The clock is reset to zero either way, and
     * every record's availability, connection and disabled intervals are closed at time.
     */
    public synchronized void stopInterfaceConnection(long time) {
        if (time > 0 && (mStartTechnologyTime > 0 & mStartTechnologyTime < time)) {
            mTotalTechnologyTime += time - mStartTechnologyTime;
        }
        mStartTechnologyTime = 0;

        for (Integer key : mDataUsages.keySet()) {
            DataUsage dataUsage = mDataUsages.get(key);
            if (dataUsage != null) {
                dataUsage.availabilityStop(time);
                // Each record is stopped under its own type as returned by getTypeMobile, so
                // mobile and Wi-Fi records each close their own interval.
                dataUsage.connectionStop(time, dataUsage.getTypeMobile());
                dataUsage.disabledStop(time);
            }
        }
        mNoDataUsage.connectionStop(time, DataUsage.NETWORK_NO_DATA);
    }

    /**
     * This and the following three getters return 0 when the record for that network type has
     * never been created.
     */
    public long getWiFiTotalDownload() {
        long result = 0;
        DataUsage dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
        if (dataUsage != null) {
            result += dataUsage.getTotalDownload();
        }
        return result;
    }

    public long getWiFiTotalUpload() {
        long result = 0;
        DataUsage dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_WIFI);
        if (dataUsage != null) {
            result += dataUsage.getTotalUpload();
        }
        return result;
    }

    public long getMobileTotalDownload() {
        long result = 0;
        DataUsage dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
        if (dataUsage != null) {
            result += dataUsage.getTotalDownload();
        }
        return result;
    }

    public long getMobileTotalUpload() {
        long result = 0;
        DataUsage dataUsage = mDataUsages.get(DataUsage.NETWORK_TYPE_MOBILE);
        if (dataUsage != null) {
            result += dataUsage.getTotalUpload();
        }
        return result;
    }

    public Hashtable<Integer, DataUsage> getDataUsages() {
        return mDataUsages;
    }

    public DataUsage getNoDataUsage() {
        return mNoDataUsage;
    }

    public String toXmlString(int methodUsed) {

        StringBuilder technologyXml = new StringBuilder();
        technologyXml.append("<technology type=\"" + mCurrentMobileConnectionType + "\">\n");
        technologyXml.append("<connection_time>" + mTotalTechnologyTime + "</connection_time>\n");

        long totalNoDataTime = 0;
        // Adds the closed no-data total to the current elapsed time, so an interval that is still
        // running appears in the output.
        if (getNoDataUsage() != null) totalNoDataTime += getNoDataUsage().getTotalConnectionTime() + getNoDataUsage().getCurrentElapsedTime();
        technologyXml.append("<no_data_time>");
        technologyXml.append(Long.toString(totalNoDataTime));
        technologyXml.append("</no_data_time>\n");

        technologyXml.append("<data_connections>\n");
        // Mode 0 writes every record. Mode 1 skips records keyed as mobile or no-data. Any other
        // value writes an empty data_connections element.
        if (methodUsed == 0) {
            if (mDataUsages != null) {
                Iterator<Integer> it = mDataUsages.keySet().iterator();
                Integer key;
                DataUsage dataUsage;
                while (it.hasNext()) {
                    key = it.next();
                    dataUsage = mDataUsages.get(key);
                    technologyXml.append(dataUsage.toXmlString(methodUsed));
                }
            }
        }
        if (methodUsed == 1) {
            if (mDataUsages != null) {
                Iterator<Integer> it = mDataUsages.keySet().iterator();
                Integer key;
                DataUsage dataUsage;
                while (it.hasNext()) {
                    key = it.next();
                    if (key != DataUsage.NETWORK_TYPE_MOBILE && key != DataUsage.NETWORK_NO_DATA) {
                        dataUsage = mDataUsages.get(key);
                        technologyXml.append(dataUsage.toXmlString(methodUsed));
                    }
                }
            }
        }
        technologyXml.append("</data_connections>\n");
        technologyXml.append("</technology>\n");
        return technologyXml.toString();
    }

    public String getMobileConnectionType() {
        return mCurrentMobileConnectionType;
    }

    /**
     * Layout: UTF label, start and total longs, no-data length and bytes (length 0 if absent),
     * then a record count and, per record, an int key, a length and the record's bytes.
     */
    @Override
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(arrayOut);
            out.writeUTF(mCurrentMobileConnectionType);
            out.writeLong(mStartTechnologyTime);
            out.writeLong(mTotalTechnologyTime);
            if (mNoDataUsage != null) {
                byte[] noDataUsageData = mNoDataUsage.toByteArray();
                out.writeInt(noDataUsageData.length);
                out.write(noDataUsageData);
            } else {
                out.writeInt(0);
            }
            if (mDataUsages != null) {
                Set<Integer> networks = mDataUsages.keySet();
                out.writeInt(networks.size());
                for (Integer key : networks) {
                    out.writeInt(key);
                    byte[] data = mDataUsages.get(key).toByteArray();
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

    @Override
    public void fromByteArray(byte[] param) {
        try {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream(param);
            DataInputStream in = new DataInputStream(arrayIn);
            mCurrentMobileConnectionType = in.readUTF();
            mStartTechnologyTime = in.readLong();
            mTotalTechnologyTime = in.readLong();
            int size = in.readInt();
            // A zero length rebuilds an empty no-data record instead of leaving it null, so the
            // refresh and stop methods can call it directly.
            if (size > 0) {
                byte[] noData = new byte[size];
                in.read(noData);
                mNoDataUsage = new DataUsage(noData);
            } else {
                mNoDataUsage = new DataUsage(DataUsage.NETWORK_NO_DATA, mCurrentMobileConnectionType);
            }

            // The second count gives the number of keyed records. Each is read as a key, a length
            // prefix and that many bytes for the DataUsage byte constructor.
            size = in.readInt();
            mDataUsages = new Hashtable<Integer, DataUsage>();
            for (int count = 0; count < size; count++) {
                Integer key = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.read(data);
                mDataUsages.put(key, new DataUsage(data));
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }


}
