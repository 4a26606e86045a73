/*
 * Tracks the mobile bytes one app UID receives and sends, one connection at a time.
 * connectionStart takes a snapshot of the UID's receive and transmit counters. connectionEnded
 * adds the growth since that snapshot to the running totals and clears the snapshot, so the two
 * calls must be made in that order for each connection. A value of -1 in both start fields means
 * no snapshot is held. The totals are reported as an XML element and stored in a fixed-order byte
 * layout that toByteArray writes and fromByteArray reads back.
 */
package com.bralatro.mcc.api.datamonitor;

import android.net.TrafficStats;
import android.os.Build;

import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

public class PackageDataUsage implements Serializable, BralatroStorable {
	private static final long serialVersionUID = -7267673472214990763L;
	public int mUid = 0;
	/**
	 * -1 marks that no connection is open; connectionStart fills both start fields and
	 * connectionEnded resets both to -1.
	 */
	public long mDownloadAmountStart = -1;
	public long mUploadAmountStart = -1;
	/**
	 * These are running sums over all closed connections. A total can go negative if a counter
	 * drops between start and end, and the getters then report it as 0.
	 */
	public long mTotalDownloadAmount = 0;
	public long mTotalUploadAmout = 0;
	public String mPackageName;
	public String mApplicationName;

	public PackageDataUsage(PackageDataUsage usage) {
		// new String on a null name throws NullPointerException, so the source object must have
		// both names set.
		this.mPackageName = new String(usage.mPackageName);
		this.mApplicationName = new String(usage.mApplicationName);
		this.mUid = usage.mUid;
		this.mDownloadAmountStart = usage.mDownloadAmountStart;
		this.mUploadAmountStart = usage.mUploadAmountStart;
		this.mTotalDownloadAmount = usage.mTotalDownloadAmount;
		this.mTotalUploadAmout = usage.mTotalUploadAmout;
	}

	public PackageDataUsage(String packageName, String applicationName, int uid) {
		this.mPackageName = packageName;
		this.mApplicationName = applicationName;
		this.mTotalDownloadAmount = 0;
		this.mTotalUploadAmout = 0;
		this.mUid = uid;
	}
	
	/**
	 * Any field left unread because of a short or bad array keeps its initial value: uid 0, both
	 * starts -1, both totals 0, and null names.
	 */
	public PackageDataUsage(byte[] bytes) {
		this.fromByteArray(bytes);
	}
	
	public boolean isValid() {
		//we test if it was actually possible to get the 
		//byte counts for use. If it was not then we want to
		//mark this as invalid.
		long[] bytes = BralatroTrafficStats.getUidRxTxBytes(mUid);
		// This checks a fresh counter read rather than the stored snapshot, so it can be called at
		// any time without changing state.
		return (bytes[0] != TrafficStats.UNSUPPORTED && bytes[1] != TrafficStats.UNSUPPORTED)? true : false;
	}
	
	public boolean connectionStart() {
		// A snapshot is taken only when none is held, so repeated calls during one connection keep
		// the first baseline. TrafficStats.UNSUPPORTED is -1, the same as the no-snapshot marker,
		// so an unsupported read leaves the object unstarted and the next call tries again.
		if (this.mDownloadAmountStart == -1 && this.mUploadAmountStart == -1) {
			long[] bytes = BralatroTrafficStats.getUidRxTxBytes(this.mUid);
			this.mDownloadAmountStart = bytes[0];
			this.mUploadAmountStart = bytes[1];
		}
		return (this.mDownloadAmountStart != TrafficStats.UNSUPPORTED && this.mUploadAmountStart != TrafficStats.UNSUPPORTED)? true : false;
	}
	
	public String toString() {
		return(
				this.mPackageName + ": " +
				this.mTotalDownloadAmount + "/" + 
				this.mTotalUploadAmout + " (" +
				this.mDownloadAmountStart + "/" +
				this.mUploadAmountStart + ")"
				);
	}
	
	/**
	 * Adds the bytes transferred since the connection started to the totals
	 * and resets the start counters. Nothing is counted for an unknown UID
	 * (99999) or when no start counters were taken.
	 */
	public void connectionEnded() {
		if ((this.mUid != DataUsage.OS_SERVICES) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)) {
			if (this.mDownloadAmountStart > -1 && this.mUploadAmountStart > -1) {
				// Example: a start of 1000 and a current counter of 1500 add 500 bytes to the
				// download total.
				long download =  TrafficStats.getUidRxBytes(this.mUid) - this.mDownloadAmountStart;
				long upload = TrafficStats.getUidTxBytes(this.mUid) - this.mUploadAmountStart;
				this.mTotalDownloadAmount += download;
				this.mTotalUploadAmout += upload;
				this.mUploadAmountStart = -1;
				this.mDownloadAmountStart = -1;
			}
		}
	}
	
	public String toXMLString() {
		String returnXML = "";
		
		// An app with no traffic in either direction produces an empty string and is left out of
		// the report.
		if (this.getTotalDownloadAmount() > 0 || this.getTotalUploadAmout() > 0) {
			returnXML = "<application_usage"+
								" package_name=\"" + this.makeXmlSafe(this.getPackageName()) + "\""+
								" application_name=\"" + this.makeXmlSafe(this.getApplicationName()) + "\""+
								" download=\"" + this.getTotalDownloadAmount() + "\""+
								" upload=\"" + this.getTotalUploadAmout() + "\"/>\n";
		}
		return returnXML;
	}
	
	public String makeXmlSafe(String value) {
		// The ampersand must be replaced first. If it came later, the entities added here would be
		// escaped again, so "<" would become "&amp;lt;".
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("\"", "&quot;");
		value = value.replace("'", "&apos;");
		return value;
	}

	public String getPackageName() {
		return mPackageName;
	}
	public String getApplicationName() {
		return mApplicationName;
	}
	public int getmUid() {
		return mUid;
	}
	public long getDownloadAmountStart() {
		return mDownloadAmountStart;
	}
	public long getUploadAmountStart() {
		return mUploadAmountStart;
	}
	public long getTotalDownloadAmount() {
		// A negative running total is reported as 0; the raw field itself is not changed.
		return (mTotalDownloadAmount < 0) ? 0 : mTotalDownloadAmount;
	}
	public void setTotalDownloadAmount(long totalDownloadAmount) {
		this.mTotalDownloadAmount = totalDownloadAmount;
	}
	public long getTotalUploadAmout() {
		return (mTotalUploadAmout < 0) ? 0 : mTotalUploadAmout;
	}
	public void setTotalUploadAmout(long totalUploadAmout) {
		this.mTotalUploadAmout = totalUploadAmout;
	}

	public byte[] toByteArray() {
		byte[] retBytes = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			// The field order here must match fromByteArray exactly. writeUTF throws on a null
			// name or on a name longer than 65535 encoded bytes, and the catch then logs the error
			// and returns null.
			dataOut.writeUTF(this.mPackageName);
			dataOut.writeUTF(this.mApplicationName);
			dataOut.writeInt(this.mUid);
			dataOut.writeLong(this.mDownloadAmountStart);
			dataOut.writeLong(this.mUploadAmountStart);
			dataOut.writeLong(this.mTotalDownloadAmount);
			dataOut.writeLong(this.mTotalUploadAmout);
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
			// Fields are read in the order toByteArray writes them. On failure the exception is
			// only logged, and any fields read before the error keep their new values.
			this.mPackageName = dataIn.readUTF();
			this.mApplicationName = dataIn.readUTF();
			this.mUid = dataIn.readInt();
			this.mDownloadAmountStart = dataIn.readLong();
			this.mUploadAmountStart = dataIn.readLong();
			this.mTotalDownloadAmount = dataIn.readLong();
			this.mTotalUploadAmout = dataIn.readLong();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
}
