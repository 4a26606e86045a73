/*
 * Captures one access point from a Wi-Fi ScanResult, with its BSSID, SSID, level, frequency, a
 * coarse security class and whether it is the connected network, and serialises it to JSON.
 */
package com.bralatro.mcc.api.types;

import android.net.wifi.ScanResult;

import java.io.Serializable;

import org.json.JSONObject;

public class WifiScan implements Serializable {

    private static final long serialVersionUID = -789402996533633425L;
    public String mBssid;
    public String mSsid;
    public int mFreq;
    public int mSignal;
    /**
     * Stays "unknown" when the scan result has no capabilities string.
     */
    public String mSecurity = "unknown";
    public boolean mIsConnected = false;

    public WifiScan () {

    }

    public WifiScan (ScanResult result, boolean isConnected) {
        mBssid = result.BSSID;
        mSsid = result.SSID;
        mSignal = result.level;
        mFreq = result.frequency;
        if (result.capabilities!=null) {
            // WPA is checked first, so a capabilities string that names both WPA and WEP is
            // classed "wpa"; one that names neither is "open".
            if (result.capabilities.contains("WPA"))
                mSecurity = "wpa";
            else if (result.capabilities.contains("WEP"))
                mSecurity = "wep";
            else
                mSecurity = "open";
        }
        mIsConnected = isConnected;
    }

    public WifiScan(WifiScan other) {
        this.mBssid = other.mBssid;
        this.mSsid = other.mSsid;
        this.mFreq = other.mFreq;
        this.mSignal = other.mSignal;
        this.mSecurity = other.mSecurity;
        this.mIsConnected = other.mIsConnected;
    }

    @Override
    public String toString() {
        return toPrintableString();
    }

    /**
     * Puts every field as it stands, with the frequency under "frequency_band".
     */
    public JSONObject toJsonObject() {
        JSONObject nJObj = new JSONObject();

        try {
            nJObj.put("signal", mSignal);
            nJObj.put("frequency_band", mFreq);
            nJObj.put("bssid", mBssid);
            nJObj.put("ssid", mSsid);
            nJObj.put("security", mSecurity);
            nJObj.put("is_connected", mIsConnected);
        } catch (Exception ex) {
            //NOP
        }

        return nJObj;
    }

    /**
     * Always returns an empty string, so toString is empty too.
     */
    public String toPrintableString() {
        return "";
    }
}
