package com.bralatro.mcc.api.wifimanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

// Handles wifi scan results and stores the discovered hotspots.
public class WifiMonitorManager {

	public static final String WIFI_NETWORK_STATE_CHANGED_ACTION = "com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION";
	public static final String EXTRA_CONNECTION_STATE = "connection_state";
	public static final String OPEN_HOTSPOT_AVAILABLE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION";
	public static final String OPEN_HOTSPOT_OUT_OF_RANGE_ACTION = "com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION";
	public static final String RECEIVE_NEW_WIFI_HOTSPOTS_ACTION = "com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION";

	public static final String EXTRA_SCAN_RESULT = "scan_result";

	private Context mContext;

	private WifiMonitorListeners mListeners;

	/**
	 * Receivers are registered as soon as the manager is built; shutdown or cancel unregisters
	 * them.
	 */
	public WifiMonitorManager(Context context) {
		this.mContext = context;
		this.mListeners = new WifiMonitorListeners(mContext, this);
		this.mListeners.init();
	}

	public void shutdown() {
		cancel();
	}

	public void cancel() {
		if (mListeners != null) {
			mListeners.destroy();
		}
	}

	/**
	 * Check to see if the required permissions are in place to use this class
	 * 
	 * @return true if both the wifi state and network state permissions are granted
	 */
	public static boolean hasRequiredPermissions(Context context) {
		return (BralatroTools.checkSelfPermission(context,
				android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
				&& (BralatroTools.checkSelfPermission(context,
						android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
	}

	public void callbackHotspotToConnectAvailable(ScanResult scanResult) {
		Intent wifiIntent = new Intent(OPEN_HOTSPOT_AVAILABLE_ACTION);
		wifiIntent.putExtra(EXTRA_SCAN_RESULT, scanResult);
		wifiIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(wifiIntent);
	}

	public void callbackHotspotOutOfRange() {
		Intent wifiIntent = new Intent(OPEN_HOTSPOT_OUT_OF_RANGE_ACTION);
		wifiIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(wifiIntent);
	}

	/**
	 * Called when Android returns results from a wifi scan.
	 *
	 * @param results New scan results
	 */
	public void callbackScanResultsAvailable(List<ScanResult> results) {

		try {

			// Without ACCESS_NETWORK_STATE the scan is dropped: nothing is stored and no broadcast
			// is sent.
			if (BralatroTools.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_NETWORK_STATE) !=
					PackageManager.PERMISSION_GRANTED) {

				return;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Wifi hotspot collection
			WifiHotspots wifiHotspotsCollection = WifiHotspots.getInstance(mContext);
			Hashtable<String, WifiHotspot> scanResults = new Hashtable<>();

			ScanResult bestOperatorSSIDFound = null;

			String operatorAPName = MccServiceSettings.getOperatorWifiName(mContext);
			// An unset operator name becomes the sentinel "none", which turns off operator
			// matching further down.
			if (operatorAPName == null || operatorAPName.length() == 0) {
				operatorAPName = "none";
			}

			// Keyed by lower-cased SSID, keeping only the strongest level. For example, "Cafe" at
			// -70 and "cafe" at -60 leave just the -60 entry. A result with a null SSID throws and
			// is skipped.
			Hashtable<String, ScanResult> hashtable = new Hashtable<String, ScanResult>();
			// iterate through the set of results; ignore duplicates from WifiScanResult
			for (ScanResult result : results) {
				try {
					String key = result.SSID.toLowerCase(Locale.US);
					if (hashtable.containsKey(key)) {
						// hashtable already contains this result; only add if its stronger
						if (hashtable.get(key).level < result.level) {
							hashtable.put(key, result);
						}
					} else {
						// Add the current scan result to the hashtable
						hashtable.put(result.SSID.toLowerCase(Locale.US), result);
					}
				} catch (Exception e) {
					// Do nothing
				}
			}

			// The context must be an MccService; otherwise the cast throws and the outer catch
			// drops the whole scan without broadcasting.
			MccService service = (MccService) mContext;

			String ssid = null;
			for (Enumeration<String> e = hashtable.keys(); e.hasMoreElements();) {

				ScanResult selectedResult = hashtable.get(e.nextElement());
				ssid = selectedResult.SSID.toLowerCase(Locale.US);

				// Only open networks are kept; WPA2 capability strings also contain "WPA".
				if (selectedResult.capabilities.contains("WPA") || selectedResult.capabilities.contains("WEP")) {
					continue;
				}

				WifiHotspot scannedHotspot = new WifiHotspot(selectedResult, service.getLocation());

				// A level of -150 or lower is treated as no usable reading.
				if (scannedHotspot.getSignalStrength() <= -150) {
					continue;
				}

				// Results are keyed by BSSID below, so a missing or all-zero BSSID is skipped.
				if (scannedHotspot.getBssid() == null || scannedHotspot.getBssid().equals("00:00:00:00:00:00")) {
					continue;
				}

				wifiHotspotsCollection.addWifiHotspot(scannedHotspot);
				scanResults.put(scannedHotspot.getBssid(), scannedHotspot);

				// Hotspots are recorded either way, but an operator hotspot is only offered while
				// wifi is not connected.
				if (wifiNetworkInfo.isConnected()) {
					continue;
				}

				if (operatorAPName.equals("none")) {
					continue;
				}

				// ssid and the operator name are both lower-cased, so the operator name matches
				// by substring regardless of case.
				if (!ssid.contains(operatorAPName.toLowerCase(Locale.US))) {
					continue;
				}

				if (bestOperatorSSIDFound != null) {
					// compare the signal strength if possible
					if (selectedResult.level > bestOperatorSSIDFound.level) {
						// this is a stronger signal than one we've already seen.
						// set it as the best result.
						bestOperatorSSIDFound = selectedResult;
					}
				} else {
					// We haven't seen an operator network yet, check to see if this result matches
					if (ssid.contains(operatorAPName.toLowerCase(Locale.US))) {
						// if it's the operator network, set it as the best result
						bestOperatorSSIDFound = selectedResult;
					}
				}
			}

			wifiHotspotsCollection.setLatestWifiScanResults(scanResults);
			wifiHotspotsCollection.saveCollection(mContext);

			// The open-hotspot broadcast goes out only for a matching operator SSID, the
			// out-of-range one otherwise; the new-hotspots broadcast follows every completed scan.
			if (bestOperatorSSIDFound != null) {
				callbackHotspotToConnectAvailable(bestOperatorSSIDFound);
			} else {
				callbackHotspotOutOfRange();
			}

			Intent i = new Intent(RECEIVE_NEW_WIFI_HOTSPOTS_ACTION);
			i.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(i);

		} catch (Exception e) {
			// do nowt.
		}
	}

	/**
	 * state must be non-null because its name, such as "CONNECTED", is put into the broadcast. An
	 * unknown hotspot is added only when its BSSID is real.
	 */
	public void callbackWifiNetworkStatusChanged(WifiInfo wifiInfo, NetworkInfo.DetailedState state) {

		if (state == DetailedState.CONNECTED) {
			WifiHotspots collection = WifiHotspots.getInstance(mContext);
			if (collection.containsHotspot(wifiInfo.getBSSID())) {
				WifiHotspot hotspot = collection.spotForKey(wifiInfo.getBSSID());
				hotspot.setHasConnected(true);
			} else {
				if (wifiInfo.getBSSID() != null) {
					if (!wifiInfo.getBSSID().equals("00:00:00:00:00:00")) {
						MccService mccService = (MccService) mContext;
						WifiHotspot spot = new WifiHotspot(wifiInfo, mccService.getLocation());
						spot.setHasConnected(true);
						collection.addWifiHotspot(spot);
					}
				}
			}
		}

		Intent i = new Intent(WIFI_NETWORK_STATE_CHANGED_ACTION);
		i.putExtra(EXTRA_CONNECTION_STATE, state.toString());
		i.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(i);
	}
}
