/*
 * Turns Android integer status codes into readable labels. Each getter uses the int as an index
 * into its array and falls back to a default when the value is negative or past the end, usually
 * "Unknown (n)" so the raw code is kept. NetworkInfo states are matched by equality instead of by
 * index.
 */
package com.bralatro.mcc.api;

import android.net.NetworkInfo;

public class DataCollectorStrings {

	/**
	 * Has no getter in this class; a connection type value is its index here, e.g. 1 is "WIFI".
	 */
	public final static String[] NETWORK_CONNECTION_TYPES = {"Mobile", "WIFI",
		"Mobile (MMS)", "Mobile (SUPL)", "Mobile (DUN)", 
		"Mobile (HIPRI)", "WIMAX", "Bluetooth", "Dummy", "Ethernet" };
	
	private final static String[] CALL_STATES = { "idle", "ringing", "off_hook" };
	
	/**
	 * E.g. 2 gives "off_hook" and 5 gives "Unknown (5)".
	 */
	public static String getCallStateString(int state) {
		String string = "Unknown (" + state + ")";
		if ((state >= 0) && (state < CALL_STATES.length)) {
			string = CALL_STATES[state];
		}
		return string;
	}

	private final static String[] DATA_DIRECTIONS = { "No traffic", "Receiving data", "Sending data", 
		"Sending & receiving data", "Data connection active, physical link down" };
	public static String getDataDirectionString(int dataDirection) {
		String string = "Unknown (" + dataDirection + ")";
		if ((dataDirection >= 0) && (dataDirection < DATA_DIRECTIONS.length)) {
			string = DATA_DIRECTIONS[dataDirection];
		}
		return string;
	}

	private final static String[] CONNECTION_STATES = { "disconnected", "connecting", "connected", "suspended" };
	public static String getDataConnectionStateString(int dataConnectionState) {
		String string = "Unknown (" + dataConnectionState + ")";
		if ((dataConnectionState >= 0) && (dataConnectionState < CONNECTION_STATES.length)) {
			string = CONNECTION_STATES[dataConnectionState];
		}
		return string;
	}
	
	/**
	 * The index is the network type value, e.g. 13 gives "LTE"; values from 16 upward fall back to
	 * "Unknown (n)".
	 */
	private final static String[] NETWORK_TYPES = { "Unknown", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO rev. 0", 
		"EVDO rev. A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO rev. B", "LTE", "eHRPD", "HSPAP" };
	public static String getNetworkTypeString(int networkType) {
		String string = "Unknown (" + networkType + ")";
		if ((networkType >= 0) && (networkType < NETWORK_TYPES.length)) {
			string = NETWORK_TYPES[networkType];
		}
		return string;
	}
	
	private final static String[] SIM_STATES = { "unknown", "absent", "pin_required", "puk_required", "network_locked", "ready" };
	public static String getSimStateString(int simState) {
		String string = "Unknown (" + simState + ")";
		if ((simState >= 0) && (simState < SIM_STATES.length)) {
			string = SIM_STATES[simState];
		}
		return string;
	}
	
	private final static String[] SERVICE_STATES = { "in_service", "out_of_service", "emergency_only", "telephony_off" };
	public static String getServiceStateString(int serviceState) {
		String string = "Unknown (" + serviceState + ")";
		if ((serviceState >= 0) && (serviceState < SERVICE_STATES.length)) {
			string = SERVICE_STATES[serviceState];
		}
		return string;
	}
	
	/**
	 * Index 0 is "error", so a battery status of 2 reads "charging".
	 */
	private final static String[] BATTERY_STATUS = { "error", "unknown", "charging", "discharging", "not_charging", "full" };
	public static String getBatteryStateString(int batteryStatus) {
		String string = "Unknown (" + batteryStatus + ")";
		if ((batteryStatus >= 0) && (batteryStatus < BATTERY_STATUS.length)) {
			string = BATTERY_STATUS[batteryStatus];
		}
		return string;
	}
	
	private final static String[] BATTERY_AC_STATUS = { "unplugged", "ac_power", "usb" };
	/**
	 * Out-of-range values give "Unplugged", capitalised unlike index 0's "unplugged", and the raw
	 * value is not kept.
	 */
	public static String getBatteryACStatusString(int batteryStatus) {
		String string = "Unplugged";
		if ((batteryStatus >= 0) && (batteryStatus < BATTERY_AC_STATUS.length)) {
			string = BATTERY_AC_STATUS[batteryStatus];
		}
		return string;
	}
	
	/**
	 * state must not be null, since equals is called on it; DISCONNECTED and any other unlisted
	 * state give "disconnected".
	 */
	public static String getNetworkInfoStateString(NetworkInfo.State state) {
		String string = "disconnected";
		if (state.equals(NetworkInfo.State.CONNECTED)) {
			string = "connected";
		}
		else if (state.equals(NetworkInfo.State.CONNECTING)) {
			string = "connecting";
		}
		else if (state.equals(NetworkInfo.State.DISCONNECTING)) {
			string = "disconnecting";
		}
		else if (state.equals(NetworkInfo.State.SUSPENDED)) {
			string = "suspended";
		}
		
		return string;
	}
	
	public final static String[] PREFERRED_NETWORK_MODES = { "GSM_WCDMA", "GSM_ONLY", "WCDMA_ONLY", "GSM_UMTS", "CDMA", "CDMA_NO_EVDO", "EVDO_NO_CDMA", "GLOBAL", "LTE_CDMA_EVDO",
		"LTE_GSM_WCDMA", "LTE_CDMA_EVDO_GSM_WCDMA", "LTE_ONLY", "LTE_WCDMA" };
	
	/**
	 * Out-of-range modes give "UNKNOWN"; e.g. 11 gives "LTE_ONLY".
	 */
	public static String getPreferredNetworkModeString(int preferredNetworkMode) {
		String string = "UNKNOWN";
		if ((preferredNetworkMode < PREFERRED_NETWORK_MODES.length) && (preferredNetworkMode >= 0)) {
			string = PREFERRED_NETWORK_MODES[preferredNetworkMode];
		}
		return string;
	}
}
