/*
 * Reports which of the app's requested runtime permissions are granted, collapsed into short
 * category labels, and offers helpers for checking permission arrays and grant results.
 * permissionsState reads the package's requested permissions, checks each one with ContextCompat
 * and fills one shared PermissionsList. It refreshes that list at most once every 3000 ms, and
 * calls inside that window get the list unchanged. The permission groups combine into
 * corePermissions and problemReportPermissions, whose contents are fixed when the companion
 * initializes. The checks that take no Context go through AppContext.context.
 */
package com.bralatro.mcc.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.mcc.api.types.PermissionsList

class Permissions {

    companion object {

        /**
         * The timestamp starts at zero, so the first call always runs a refresh.
         */
        private var PERMISSION_STATE_CACHE_TIMESTAMP = 0L
        /**
         * Milliseconds that must pass after the last refresh before permissionsState rebuilds its
         * list.
         */
        private const val MIN_PERMISSION_REQUEST_INTERVAL = 3000
        /**
         * The same instance is returned from every call, and each refresh fills it anew.
         */
        private val permissionsStateList = PermissionsList()

        /**
         * True once the current time is at least the last refresh time plus the interval; e.g.
         * after a refresh at t=10000, calls before t=13000 reuse the cached list and a call at
         * 13000 refreshes it.
         */
        private val permissionThresholdReached: Boolean
            get() = (System.currentTimeMillis() >= PERMISSION_STATE_CACHE_TIMESTAMP + MIN_PERMISSION_REQUEST_INTERVAL)

        /**
         * Extension on Context, so the package manager and package name come from the receiver; it
         * returns the shared list itself, so a caller holding it sees it change on a later
         * refresh.
         */
        fun Context.permissionsState(): PermissionsList {
            // Only refresh the cached state once the minimum interval has passed
            if (permissionThresholdReached) {
                // The timestamp is set before the rebuild, so the interval counts from the start
                // of this refresh.
                PERMISSION_STATE_CACHE_TIMESTAMP = System.currentTimeMillis()
                // Cleared first so that labels from an earlier refresh do not stay when a
                // permission has since been revoked.
                permissionsStateList.clear()
                val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                val permissions = info.requestedPermissions
                for (permission in permissions) {
                    val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
                    // Permissions not named in any branch are skipped; within a group each granted
                    // member calls add with the same label, e.g. granted READ_SMS and SEND_SMS
                    // both add "sms".
                    when (permission) {
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.SEND_SMS -> {
                            // A denied permission adds nothing, so a label appears only when at
                            // least one permission of its group is granted.
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionsStateList.add(SMS_PERMISSION_FOR_JSON_DISPlAY)
                            }
                        }

                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION -> {
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionsStateList.add(LOCATION_PERMISSION_FOR_JSON_DISPlAY)
                            }
                        }

                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionsStateList.add(STORAGE_PERMISSION_FOR_JSON_DISPlAY)
                            }
                        }

                        Manifest.permission.READ_PHONE_STATE -> {
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionsStateList.add(TELEPHONY_PERMISSION_FOR_JSON_DISPlAY)
                            }
                        }

                        Manifest.permission.READ_CALL_LOG -> {
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                permissionsStateList.add(CALL_LOGS_PERMISSION_FOR_JSON_DISPlAY)
                            }
                        }
                    }
                }
            }

            // Inside the interval this returns the list as the last refresh left it, without
            // checking any permission again.
            return permissionsStateList
        }

        @JvmStatic
        val callLogsPermission = arrayOf(
            BralatroPermission.READ_PHONE_STATE,
        )

        @JvmStatic
        val locationPermissions = arrayOf(
            BralatroPermission.ACCESS_COARSE_LOCATION,
            BralatroPermission.ACCESS_FINE_LOCATION
        )

        @JvmStatic
        val telephonyPermission = arrayOf(
            BralatroPermission.READ_PHONE_STATE
        )

        @JvmStatic
        val smsPermissions = arrayOf(
            BralatroPermission.SEND_SMS,
            BralatroPermission.READ_SMS,
            BralatroPermission.RECEIVE_SMS
        )

        @JvmStatic
        val storagePermissions = arrayOf(
            BralatroPermission.READ_EXTERNAL_STORAGE,
            BralatroPermission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Chosen once when the companion initializes: with MccServiceSettings.DEBUG_MODE_ENABLED
         * it holds location, telephony and storage (five entries), otherwise location and
         * telephony (three entries).
         */
        @JvmStatic
        val corePermissions = if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            locationPermissions + telephonyPermission + storagePermissions
        } else {
            locationPermissions + telephonyPermission
        }

        /**
         * Holds the same three entries as the non-debug corePermissions, whatever the debug
         * setting.
         */
        @JvmStatic
        val problemReportPermissions = locationPermissions + telephonyPermission

        /**
         * Property form for callers without a Context; each read goes through the same cached
         * refresh, using AppContext.context.
         */
        @JvmStatic
        val permissionsState: PermissionsList
            get() {
                return AppContext.context.permissionsState()
            }

        @JvmStatic
        fun BralatroPermission.hasPermission(): Boolean {
            return ContextCompat.checkSelfPermission(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Stops at the first denied entry, logs its permission string and returns false; an empty
         * array returns true and logs the all-granted message.
         */
        @JvmStatic
        fun Array<BralatroPermission>.hasPermissions(): Boolean {
            for (permission in this) {
                if (ContextCompat.checkSelfPermission(AppContext.context, permission.permission) != PackageManager.PERMISSION_GRANTED) {
                    BralatroTools.log("Permissions", "Permission denied: ${permission.permission}")
                    return false
                }
            }
            BralatroTools.log("Permissions", "All checked permissions granted")
            return true
        }

        @JvmStatic
        fun IntArray.areAllPermissionsGranted(): Boolean {
            for (result in this) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        /**
         * Same test as areAllPermissionsGranted, but it logs the first failing code, e.g. -1 for
         * PERMISSION_DENIED.
         */
        @JvmStatic
        fun IntArray.hasPermissions(): Boolean {
            for (result in this) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    BralatroTools.log("Permissions", "Permission denied: $result")
                    return false
                }
            }
            BralatroTools.log("Permissions", "All checked permissions granted")
            return true
        }

        /**
         * Since hasPermissions logs, this negation writes the same log messages.
         */
        @JvmStatic
        fun Array<BralatroPermission>.doesNotHavePermissions(): Boolean {
            return !hasPermissions()
        }

        /**
         * Collects each entry's name property, not its permission string, keeping array order.
         */
        @JvmStatic
        val Array<BralatroPermission>.asStringArray: Array<String>
            get() {
                val permissionsArray = arrayListOf<String>()
                for (permission in this) {
                    permissionsArray.add(permission.name)
                }
                return permissionsArray.toTypedArray()
            }

        @JvmStatic
        fun Array<BralatroPermission>.isNotEmpty(): Boolean {
            return this.size != 0
        }

        @JvmStatic
        fun Array<BralatroPermission>.isEmpty(): Boolean {
            return this.size == 0
        }

        /**
         * Labels written into permissionsStateList, one for each permission group.
         */
        private const val SMS_PERMISSION_FOR_JSON_DISPlAY = "sms"
        private const val STORAGE_PERMISSION_FOR_JSON_DISPlAY = "storage"
        private const val LOCATION_PERMISSION_FOR_JSON_DISPlAY = "location"
        private const val TELEPHONY_PERMISSION_FOR_JSON_DISPlAY = "telephony"
        private const val CALL_LOGS_PERMISSION_FOR_JSON_DISPlAY = "call_logs"
    }
}
