package com.bralatro.mcc.api.datamonitor;

import android.net.NetworkInfo;

/**
 * The parts of a NetworkInfo the data monitor uses. Kept separate from NetworkInfo so the
 * manager can substitute its own values, for example mobile data reported as disconnected while
 * a call is in progress on GPRS/EDGE.
 */
public class DataMonitorNetworkInfo {

	private boolean mAvailable;
	private boolean mConnected;
	private int mSubtype;

	public DataMonitorNetworkInfo(NetworkInfo networkInfo) {
		this(networkInfo.isAvailable(), networkInfo.isConnected(), networkInfo.getSubtype());
	}

	public DataMonitorNetworkInfo(boolean available, boolean connected, int subtype) {
		mAvailable = available;
		mConnected = connected;
		mSubtype = subtype;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * The network subtype, a TelephonyManager.NETWORK_TYPE_* value for mobile networks.
	 */
	public int getSubtype() {
		return mSubtype;
	}
}
