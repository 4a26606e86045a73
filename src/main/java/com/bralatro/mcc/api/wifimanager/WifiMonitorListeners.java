/*
 * Registers one receiver for the system's wifi scan-result and network-state broadcasts and
 * forwards each event to the WifiMonitorManager given at construction. Call init before destroy,
 * since destroy unregisters the receiver that init created. Events are dropped whenever
 * ACCESS_WIFI_STATE is not granted at the moment a broadcast arrives.
 */
package com.bralatro.mcc.api.wifimanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.List;

public class WifiMonitorListeners {

	private Context mContext;

	private WifiMonitorBroadcastReceiver mBroadcastReceiver;

	private WifiMonitorManager mWifiMonitorManager;

	public WifiMonitorListeners(Context context, WifiMonitorManager wifiMonitorManager) {
		this.mContext = context;
		this.mWifiMonitorManager = wifiMonitorManager;
	}

	public void init() {
		try {
			// One receiver instance serves both filters, so the single unregisterReceiver call in
			// destroy removes both registrations.
			mBroadcastReceiver = new WifiMonitorBroadcastReceiver();
			// register scan result broadcast receiver
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// register wifi state change broadcast receiver
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(
					WifiManager.NETWORK_STATE_CHANGED_ACTION));
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	public void destroy() {
		// Exceptions are swallowed, so calling destroy twice, or after an init that failed, has no
		// visible effect.
		try {
			// unregister the broadcast receiver
			mContext.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {
			// do nothing.
		}
	}

	private class WifiMonitorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Permission is checked on every broadcast rather than only at registration, so a
			// revoked grant silently stops forwarding.
			if (BralatroTools.checkSelfPermission(context,
					android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

					WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					// Scan results are read from the system wifi service, not from the intent.
					List<ScanResult> results = wifiManager.getScanResults();
					mWifiMonitorManager.callbackScanResultsAvailable(results);
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo networkInfo = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					// If the intent lacks the NetworkInfo extra, getDetailedState throws and the
					// exception is logged, so the manager gets no state change.
					try {
						WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						mWifiMonitorManager.callbackWifiNetworkStatusChanged(wifiInfo,
								networkInfo.getDetailedState());
					} catch (Exception e) {
						BralatroLogger.getInstance().logException(getClass().getName(), e);
					}
				}
			}
		}
	}
}
