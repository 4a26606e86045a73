/*
 * Holds one observed Wi-Fi access point: its SSID, BSSID, raw RSSI, a 0 to 4 signal bar level,
 * when it was seen, whether a connection was made and where it was recorded. Instances come from a
 * scan result, from the current connection's WifiInfo, or from a JSON object produced by
 * convertToJson. The setters used by that parser are private, so outside code can change only the
 * connected flag. Instances are also Java-serializable so whole collections of them can be stored.
 */
package com.bralatro.mcc.api.wifimanager;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiHotspot implements Serializable {
	
	/**
	 * Java serialization compares this value when reading stored instances back, so it has to stay
	 * the same for previously saved data to load.
	 */
	private static final long serialVersionUID = -6237788206675799202L;

	private long mLastSeen = 0;
	private String mSsid = "";
	private String mBssid = "";
	private int mSignalLevel = 0;
    private int mSignalStrength = 0;
	private boolean mHasConnected = false;
	
	private double mLocationLatitude = 0.0D;
	private double mLocationLongitude = 0.0D;
	private float mLocationAccuracy = 0.0F;
	private String mLocationProvider = "";
    /**
     * Only the ScanResult constructor fills this; the other construction paths leave it null,
     * which getCapabilities reports as an empty string.
     */
    private String mCapabilities = null;

	public WifiHotspot() {}
	
	public WifiHotspot(ScanResult scanResult, android.location.Location location)
	{
		this.mSsid = scanResult.SSID;
		this.mBssid = scanResult.BSSID;
        this.mSignalStrength = scanResult.level;
		// Maps the RSSI in dBm onto 5 buckets, 0 to 4, which is why toString shows the level out
		// of 4.
		this.mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// ScanResult.timestamp is microseconds since boot and exists from API 17. Wall-clock
			// now minus time since boot gives the boot instant, and adding timestamp/1000 turns
			// the sighting into wall-clock milliseconds. Example: now 1,000,000 ms, uptime 600,000
			// ms and timestamp 590,000,000 µs give 400,000 + 590,000 = 990,000, ten seconds ago.
			this.mLastSeen = System.currentTimeMillis() - SystemClock.elapsedRealtime() + scanResult.timestamp/1000;
		}
		else
		{
			this.mLastSeen = BralatroTools.currentTimeMillis();
		}
		this.mHasConnected = false;
		
		// Without a location the coordinates stay 0.0 with an empty provider.
		if (location!=null) {
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}

        mCapabilities = scanResult.capabilities;
	}

	public WifiHotspot(WifiInfo wifiInfo, Location location)
	{
		// WifiInfo.getSSID can return the name wrapped in double quotes, unlike ScanResult.SSID,
		// so hotspots from the two constructors may hold differently formatted SSIDs.
		this.mSsid = wifiInfo.getSSID();
		this.mBssid = wifiInfo.getBSSID();
        this.mSignalStrength = wifiInfo.getRssi();
		this.mSignalLevel = WifiManager.calculateSignalLevel(mSignalStrength, 5);
		// WifiInfo describes the current connection, so the moment of construction is used as the
		// sighting time.
		this.mLastSeen = System.currentTimeMillis();
		this.mHasConnected = false;
		
		if (location!=null) {
			mLocationLatitude = location.getLatitude();
			mLocationLongitude = location.getLongitude();
			mLocationAccuracy = location.getAccuracy();
			mLocationProvider = location.getProvider();
		}
	}
	
	public static WifiHotspot convertToWifiHotspot(String serialisedWifiHotspot) {
		try {
			
			JSONObject wifiHotspot = new JSONObject(serialisedWifiHotspot);
			
			// All ten keys written by convertToJson must be present, otherwise null is returned;
			// capabilities is not among them, so a parsed hotspot reports empty capabilities.
			if (!wifiHotspot.has("ssid") 
					|| !wifiHotspot.has("bssid") 
					|| !wifiHotspot.has("signal_strength") 
                    || !wifiHotspot.has("signal_lvl")
					|| !wifiHotspot.has("seen")
					|| !wifiHotspot.has("has_connected")
					|| !wifiHotspot.has("lat")
					|| !wifiHotspot.has("lon")
					|| !wifiHotspot.has("acc")
					|| !wifiHotspot.has("provider")
					) return null;
			
			WifiHotspot newWifiHotspot = new WifiHotspot();
			
			newWifiHotspot.setSsid(wifiHotspot.getString("ssid"));
			newWifiHotspot.setBssid(wifiHotspot.getString("bssid"));
			newWifiHotspot.setSignalLevel(wifiHotspot.getInt("signal_lvl"));
            newWifiHotspot.setSignalStrength(wifiHotspot.getInt("signal_strength"));
			newWifiHotspot.setLastSeen(wifiHotspot.getLong("seen"));
			newWifiHotspot.setHasConnected(wifiHotspot.getBoolean("has_connected"));
			
			newWifiHotspot.setLocationLatitude(wifiHotspot.getDouble("lat"));
			newWifiHotspot.setLocationLongitude(wifiHotspot.getDouble("lon"));
			// Accuracy is written as a float, read back as a double and narrowed again.
			newWifiHotspot.setLocationAccuracy((float) wifiHotspot.getDouble("acc"));
			newWifiHotspot.setLocationProvider(wifiHotspot.getString("provider"));
			
			return newWifiHotspot;
		}
		catch(Exception ex) {
			// Malformed JSON or a value of the wrong type ends here and yields null.
			ex.printStackTrace();
		}
		return null;
	}
	
	private void setSignalLevel(int mSignalLevel) {
		this.mSignalLevel = mSignalLevel;
	}

	private void setLocationLatitude(double mLocationLatitude) {
		this.mLocationLatitude = mLocationLatitude;
	}

	private void setLocationLongitude(double mLocationLongitude) {
		this.mLocationLongitude = mLocationLongitude;
	}

	private void setLocationAccuracy(float mLocationAccuracy) {
		this.mLocationAccuracy = mLocationAccuracy;
	}

	private void setLocationProvider(String mLocationProvider) {
		this.mLocationProvider = mLocationProvider;
	}

	public void setHasConnected(boolean hasConnected) {
		this.mHasConnected = hasConnected;
	}

	public String getBssid() {
		return mBssid;
	}

	private void setBssid(String mBssid) {
		this.mBssid = mBssid;
	}

	public long getLastSeen() {
		return mLastSeen;
	}

	private void setLastSeen(long mLastSeen) {
		this.mLastSeen = mLastSeen;
	}

	public String getSsid() {
		return mSsid;
	}

	private void setSsid(String mSsid) {
		this.mSsid = mSsid;
	}

	public int getSignaLevel() {
		return mSignalLevel;
	}

    public int getSignalStrength() {
        return mSignalStrength;
    }

    private void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
    }

    public boolean hasConnected() {
		return mHasConnected;
	}

	/**
	 * Builds a new Location on every call, so the result is never null and callers get their own
	 * object; a hotspot recorded without a location yields 0.0, 0.0 with accuracy 0 and an empty
	 * provider.
	 */
	public Location getLocation() {
		android.location.Location location = new android.location.Location(mLocationProvider);
		location.setLatitude(mLocationLatitude);
		location.setLongitude(mLocationLongitude);
		location.setAccuracy(mLocationAccuracy);
		
		return location;
	}

	/**
	 * Writes the same ten keys that convertToWifiHotspot requires, so the output parses back to
	 * the same fields apart from capabilities; null comes back only if a put throws.
	 */
	public JSONObject convertToJson() {
		try {
			JSONObject wifiHotspot = new JSONObject();
			wifiHotspot.put("ssid", mSsid);
			wifiHotspot.put("bssid", mBssid);
            wifiHotspot.put("signal_strength", mSignalStrength);
			wifiHotspot.put("signal_lvl", mSignalLevel);
			wifiHotspot.put("seen", mLastSeen);
			wifiHotspot.put("has_connected", mHasConnected);
			wifiHotspot.put("lat", mLocationLatitude);
			wifiHotspot.put("lon", mLocationLongitude);
			wifiHotspot.put("acc", mLocationAccuracy);
			wifiHotspot.put("provider", mLocationProvider);

			return wifiHotspot;
		}
		catch(JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}

    @Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		// Coordinates are cut to three decimals for display only; the stored values keep full
		// precision.
		DecimalFormat df = new DecimalFormat("0.000");
		
		buffer.append(mSsid).append("\n")
		.append(mBssid).append("\n")
		.append(mSignalStrength + "dBm (" + mSignalLevel + "/4)").append("\n")
		.append(df.format(mLocationLatitude) + "," + df.format(mLocationLongitude) + " (" + mLocationAccuracy + "m)").append("\n")
		.append("Seen: " + BralatroTools.utcToWordyTimestamp(mLastSeen)).append("\n")
		.append("Connected: " + (mHasConnected ? "Yes" : "No")).append("\n");
		
		return buffer.toString();
	}

    public String getCapabilities() {
        return mCapabilities == null ? "" : mCapabilities;
    }

}
