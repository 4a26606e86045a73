package com.bralatro.mcc.api

import android.app.ActivityManager
import android.content.Context
import com.bralatro.mcc.api.extensionfunctions.debugToast
import com.bralatro.mcc.api.tools.BralatroLogger

class RamChecker {

    companion object {

        @JvmStatic
        @JvmOverloads
        fun isNotLowRamDevice(context: Context, ramSizeToCheckInBytes: Long = 2147483648L): Boolean = !isLowRamDevice(context, ramSizeToCheckInBytes)

        /**
         * Returns true when total RAM is at most 1 GiB or at most ramSizeToCheckInBytes (2 GiB by
         * default), and false otherwise.
         */
        @JvmStatic
        @JvmOverloads
        fun isLowRamDevice(context: Context, ramSizeToCheckInBytes: Long = 2147483648L): Boolean {
            // don't collect data if device has 1GB of RAM or less
            if (isDeviceLessRamThan(1073741825L, context)) {
                BralatroLogger.getInstance().log("MccService", "Device has 1GB of RAM or less. Service should not be started")
                return true
            }
            // limit number of metrics we collect if device has 2GB of RAM or less
            if (isDeviceLessRamThan(ramSizeToCheckInBytes + 1, context)) {
                BralatroLogger.getInstance().log("MccService", "Device has 2GB of RAM or less. Number of data points collected will be limited")
                return true
            }
            BralatroLogger.getInstance().log("MccService", "Device has more than 2GB of RAM. Data points will be collected as normal")
            return false
        }

        @JvmStatic
        fun isDeviceLessRamThan(compareValueInBytes: Long, context: Context): Boolean {
            val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo().also { actManager.getMemoryInfo(it) }
            val totalMemory: Long = memInfo.totalMem

            // Any exception from the debug toast is discarded so the RAM comparison still returns.
            try {
                context.debugToast("total RAM on device is: $totalMemory")
            } catch (e: Exception) {
            }

            // A strict comparison, so a total equal to the threshold is not "less".
            return totalMemory < compareValueInBytes
        }

    }

}
