/*
 * Builds a WifiConfiguration for a network name, registers it with the platform WifiManager and
 * switches the device onto it. Both public entry points follow the same sequence. First they check
 * ACCESS_WIFI_STATE and CHANGE_WIFI_STATE and pick security settings from the capabilities string.
 * Then they add the network, look it up again by quoted SSID among the configured networks, and
 * enable it. The result is true only once a matching configured entry was found and enabled;
 * missing permissions, no match or any exception give false.
 */
package com.bralatro.mcc.api.wifimanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.List;

public class BralatroWifiTools {

    /**
     * A stored hotspot supplies no password and an empty capabilities string is passed, so neither
     * the WEP nor the WPA branch matches and the network is configured as open, with key
     * management NONE.
     */
    public static boolean attemptToConnect(Context context, WifiHotspot wifiHotspot) {
        return connectToWifi(context, wifiHotspot.getSsid(), "", null);
    }

    public static boolean attemptToConnect(Context context, ScanResult scanResult)
    {
        // Passes no password; the security branch is still chosen from the scan result's
        // capabilities.
        return attemptToConnect(context, scanResult, null);
    }

    public static boolean attemptToConnect(Context context, ScanResult scanResult, String password)
    {
        try
        {
            if (BralatroTools.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    && BralatroTools.checkSelfPermission(context, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration expects a plain-text SSID wrapped in double quotes, and the
                // same quoted form is used below to find the entry again after adding it.
                conf.SSID = "\"" + scanResult.SSID + "\"";

                if(scanResult.capabilities.contains("WEP"))
                {
                    // A quoted WEP key is read as ASCII text rather than hex; it goes in slot 0,
                    // which wepTxKeyIndex then selects for transmitting.
                    conf.wepKeys[0] = "\"" + password + "\"";
                    conf.wepTxKeyIndex = 0;
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                }
                else
                {
                    // Checked only after WEP, so any capabilities string mentioning WPA, including
                    // WPA2 or mixed modes, gets a pre-shared key.
                    if(scanResult.capabilities.contains("WPA"))
                    {
                        // WPA or WPA2
                        conf.preSharedKey = "\""+ password +"\"";
                    }
                    else
                    {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }
                }

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.addNetwork(conf);

                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                // The first configured entry with the same quoted SSID is used, which can be a
                // profile saved earlier rather than the one just added.
                for( WifiConfiguration i : list ) {
                    if (i.SSID != null && i.SSID.equals("\"" + scanResult.SSID + "\"")) {
                        wifiManager.disconnect();
                        // Passing true disables the other configured networks so the device tries
                        // this one; the disconnect before and reconnect after force the switch.
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including one thrown by the platform calls, is logged and falls through
            // to false.
            BralatroTools.logException("BralatroWifiTools", e);
        }
        return false;
    }

    /**
     * Same sequence as the ScanResult overload, driven by a plain SSID and capabilities string;
     * capabilities must not be null because contains is called on it.
     */
    private static boolean connectToWifi(Context context, String ssid, String capabilities, String password)
    {
        try
        {
            if (BralatroTools.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                    && BralatroTools.checkSelfPermission(context, android.Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + ssid + "\"";

                if(capabilities.contains("WEP"))
                {
                    conf.wepKeys[0] = "\"" + password + "\"";
                    conf.wepTxKeyIndex = 0;
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                }
                else
                {
                    if(capabilities.contains("WPA"))
                    {
                        // WPA or WPA2
                        conf.preSharedKey = "\""+ password +"\"";
                    }
                    else
                    {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    }
                }

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.addNetwork(conf);

                List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                for( WifiConfiguration i : list ) {
                    if (i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(i.networkId, true);
                        wifiManager.reconnect();
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException("BralatroWifiTools", e);
        }
        return false;
    }
}
