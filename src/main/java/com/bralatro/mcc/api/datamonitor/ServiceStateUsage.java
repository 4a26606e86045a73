/*
 * Accumulates how long the phone spends in one telephony service state and keeps one CellDataUsage
 * per cell, keyed by "cellId_lac". refreshServiceState starts the service timer if it is not
 * running, refreshes the current cell's connections and stops the data connections of every other
 * cell. stopService adds the elapsed time to the total and stops the connections in all cells. A
 * start time of 0 means the timer is not running. The totals are written out as a service XML
 * element and stored in a length-prefixed byte layout that toByteArray and fromByteArray share.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;
import android.telephony.ServiceState;

import com.bralatro.mcc.api.tools.BralatroStorable;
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

public class ServiceStateUsage implements Serializable, BralatroStorable {
	private static final long serialVersionUID = 3342911086196986557L;

	public int mServiceState;
	public Hashtable<String, CellDataUsage> mCellUsages;
	public long mTotalServiceTime;
	/**
	 * This is the absolute time the current service period began; 0 means no period is open.
	 */
	public long mStartServiceTime;

	public ServiceStateUsage(byte[] bytes) {
		this.fromByteArray(bytes);
	}

	public ServiceStateUsage(ServiceStateUsage usage) {
		this.mServiceState = usage.mServiceState;
		// A fresh table is built and each cell is wrapped in a new CellDataUsage, so the two
		// tables hold different cell objects.
		this.mCellUsages = new Hashtable<String, CellDataUsage>();
		this.mTotalServiceTime = usage.mTotalServiceTime;
		this.mStartServiceTime = usage.mStartServiceTime;

		Enumeration<String> keys = usage.mCellUsages.keys();
		while (keys.hasMoreElements()) {
			String key = new String(keys.nextElement());
			CellDataUsage cellUsage = usage.mCellUsages.get(key);
			mCellUsages.put(key, new CellDataUsage(cellUsage));
		}
	}

	public ServiceStateUsage(int serviceState) {
		this.mServiceState = serviceState;
		this.mCellUsages = new Hashtable<String, CellDataUsage>();
		this.mTotalServiceTime = 0;
		this.mStartServiceTime = 0;
	}

	public int getServiceState() {
		return mServiceState;
	}

	public synchronized void stopService(long time) {
		// update the service time (from start till the service is stopped)
		if (time > 0 && mStartServiceTime > 0 && mStartServiceTime < time) {
			this.mTotalServiceTime += (time - mStartServiceTime);
		}
		// The start is cleared in every case, so the next refreshServiceState opens a new period
		// instead of counting the gap.
		mStartServiceTime = 0;

		// propagate to the connections
		Iterator<String> iter = mCellUsages.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			CellDataUsage cellUsage = mCellUsages.get(key);
			if (cellUsage == null) {
				continue;
			}
			
			// Every cell's connections are stopped with the same time, so the cells close at the
			// same moment as the service period.
			cellUsage.stopAllDataConnections(time);
		}
	}

	public synchronized void refreshServiceState(long absTime, Context context, int serviceState, int cellId, int lac, int mcc, int mnc, DataMonitorNetworkInfo mobileNetworkInfo, DataMonitorNetworkInfo wifiNetworkInfo, boolean isConnectionEnabled) {
		boolean cellFound = false;
		// Cells are identified by cell id and location area code; for example, cellId 1234 and lac
		// 56 give the key "1234_56".
		String key = cellId + "_" + lac;
		
		// Only the first refresh after a stop, or after creation, sets the start, so later
		// refreshes do not move it.
		if (this.mStartServiceTime == 0) {
			this.mStartServiceTime = absTime;
		}

		Enumeration<String> keys = mCellUsages.keys();
		while (keys.hasMoreElements()) {
			String currentKey = keys.nextElement();
			CellDataUsage cellUsage = mCellUsages.get(currentKey);
			if (cellUsage == null) {
				continue;
			}

			if (currentKey.equals(key)) {
				// we found the object in the current HashTable
				cellUsage.refreshCellConnection(absTime, context, mobileNetworkInfo, wifiNetworkInfo, isConnectionEnabled);
				cellFound = true;
			}
			else {
				//end the connection because we've changed network
				cellUsage.stopAllDataConnections(absTime);
			}
		}
		
		// The new cell is added only after the loop has finished walking the table. mcc and mnc
		// are used only here, when a cell is first seen.
		if(!cellFound) {
			// we need to create a new object in the HashTable
			CellDataUsage cellUsage = new CellDataUsage(cellId, lac, mcc, mnc);
			cellUsage.refreshCellConnection(absTime, context, mobileNetworkInfo, wifiNetworkInfo, isConnectionEnabled);
			mCellUsages.put(key, cellUsage);
		}
	}

	public CellDataUsage getCellDataUsage(int mcc, int mnc) {
		String key = mcc + "_" + mnc;
		return mCellUsages.get(new String(key));
	}

	public Hashtable<String, CellDataUsage> getCellDataUsages() {
		return this.mCellUsages;
	}

	// ////////////////////////////////////////////////////
	// Methods to convert to XML
	// ////////////////////////////////////////////////////

	public String toXmlString(int type) {
		StringBuilder xmlString = new StringBuilder();
		xmlString.append("<service ");
		xmlString.append("type=\"");
		// Each handled state writes its total time. Only the in-service, out-of-service and
		// emergency-only states also list cells, and each cell is written by its own toXmlString
		// with the same type argument.
		switch (mServiceState) {
		case ServiceState.STATE_IN_SERVICE: {
			xmlString.append("IN_SERVICE");
			xmlString.append("\">\n");
			xmlString.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
			xmlString.append("<cells>\n");
			if (this.mCellUsages != null) {
				Iterator<String> iter = mCellUsages.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					xmlString.append(mCellUsages.get(key).toXmlString(type));
				}
			}
			xmlString.append("</cells>\n");
			break;
		}
		case ServiceState.STATE_OUT_OF_SERVICE: {
			xmlString.append("OUT_OF_SERVICE");
			xmlString.append("\"");
			xmlString.append(">\n");
			xmlString.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
			xmlString.append("<cells>\n");
			if (this.mCellUsages != null) {
				Iterator<String> iter = mCellUsages.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					xmlString.append(mCellUsages.get(key).toXmlString(type));
				}
			}
			xmlString.append("</cells>\n");
			break;
		}
		case ServiceState.STATE_EMERGENCY_ONLY: {
			xmlString.append("EMERGENCY_ONLY");
			xmlString.append("\"");
			xmlString.append(">\n");
			xmlString.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
			xmlString.append("<cells>\n");
			if (this.mCellUsages != null) {
				Iterator<String> iter = mCellUsages.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					xmlString.append(mCellUsages.get(key).toXmlString(type));
					xmlString.append("<!--THIS IS EMPTY BECAUSE THERE IS NO DATA FOR EMERGENCY ONLY-->\n");
				}
			}
			xmlString.append("</cells>\n");
			break;
		}
		case ServiceState.STATE_POWER_OFF: {
			xmlString.append("FLIGHT_MODE");
			xmlString.append("\"");
			xmlString.append(">\n");
			xmlString.append("<connection_time>" + mTotalServiceTime + "</connection_time>\n");
			break;
		}
		}
		xmlString.append("</service>\n");
		return xmlString.toString();
	}

	public byte[] toByteArray() {
		byte[] retBytes = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			// The layout is start time, total time, state and cell count, then for each cell its
			// key, the byte length of its data and the data itself. fromByteArray reads the same
			// order.
			dataOut.writeLong(this.mStartServiceTime);
			dataOut.writeLong(this.mTotalServiceTime);
			dataOut.writeInt(this.mServiceState);
			if (this.mCellUsages != null) {
				Set<String> keys = mCellUsages.keySet();
				dataOut.writeInt(keys.size());
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					dataOut.writeUTF(key);

					// If a cell returns null from toByteArray, reading its length throws, and the
					// catch makes the whole result null.
					byte[] cellUsageBytes = this.mCellUsages.get(key).toByteArray();
					dataOut.writeInt(cellUsageBytes.length);
					dataOut.write(cellUsageBytes);
				}
			} else {
				// A null table is stored as zero cells and reads back as an empty table.
				dataOut.writeInt(0);
			}
			retBytes = byteOut.toByteArray();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			retBytes = null;
		}
		return retBytes;
	}

	public void fromByteArray(byte[] bytes) {
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
			DataInputStream dataIn = new DataInputStream(byteIn);
			this.mStartServiceTime = dataIn.readLong();
			this.mTotalServiceTime = dataIn.readLong();
			this.mServiceState = dataIn.readInt();

			int numCellUsages = dataIn.readInt();
			// The table is replaced only after the count has been read, so an array too short to
			// reach the count leaves the table as it was, which is null when the object is built
			// from bytes.
			this.mCellUsages = new Hashtable<String, CellDataUsage>();
			for (int i=0;i<numCellUsages;i++) {
				String cellKey = dataIn.readUTF();
				// The length prefix tells how many bytes belong to this cell before the next key
				// starts.
				int len = dataIn.readInt();
				byte[] cellBytes = new byte[len];
				dataIn.read(cellBytes);
				mCellUsages.put(cellKey, new CellDataUsage(cellBytes));
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
}
