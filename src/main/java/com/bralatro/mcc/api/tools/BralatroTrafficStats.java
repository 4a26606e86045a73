package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

/**
 * Byte counters from android.net.TrafficStats. A counter the platform does not support reads
 * TrafficStats.UNSUPPORTED (-1).
 */
public class BralatroTrafficStats {

    public static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    /**
     * @return [0] bytes received and [1] bytes sent by the uid, each -1 if unavailable
     */
    public static long[] getUidRxTxBytes(int uid) {
        return new long[] {TrafficStats.getUidRxBytes(uid), TrafficStats.getUidTxBytes(uid)};
    }

    /**
     * @return the uid of the installed package, or -1 if it is not installed
     */
    public static int getUidForPackage(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
