package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Connectivity, SIM and location provider state. Each check logs a failure (for example a missing
 * permission) and then reports the negative answer.
 */
public class BralatroNetworkTools {

    private static final String TAG = "BralatroNetworkTools";

    /**
     * The shared BralatroTelephonyManager; the context is used only when it is first created.
     */
    public static BralatroTelephonyManager getTelephonyManager(Context context) {
        return BralatroTelephonyManager.getInstance(context);
    }

    /**
     * @return the TelephonyManager.NETWORK_TYPE_* of the collection SIM
     */
    public static int getNetworkType(Context context, BralatroTelephonyManager telephonyManager) {
        try {
            return telephonyManager.getNetworkType();
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean hasDataConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return the TelephonyManager.NETWORK_TYPE_* of the mobile data connection in use, or
     *         NETWORK_TYPE_UNKNOWN when mobile data is not the active connection
     */
    public static int getMobileDataConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtype();
        }
        return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return false;
        }
    }

    /**
     * True when the collection SIM is ready for use.
     */
    public static boolean isSimPresent(Context context) {
        try {
            return getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return false;
        }
    }

    public static boolean isGpsEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @return the APN of the mobile data connection (its NetworkInfo extra info), or null
     */
    public static String getApnName(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return (info == null) ? null : info.getExtraInfo();
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return null;
        }
    }

    /**
     * True when voice goes over Wi-Fi, i.e. the voice network type is IWLAN.
     */
    public static boolean isWifiCallingActive(BralatroTelephonyManager telephonyManager) {
        try {
            return telephonyManager.getVoiceNetworkType() == TelephonyManager.NETWORK_TYPE_IWLAN;
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return null;
        }
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(provider);
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return false;
        }
    }
}
