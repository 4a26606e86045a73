@file:JvmName("MccPermissions")

package com.bralatro.datalogger.tools

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.bralatro.datalogger.R
import com.bralatro.datalogger.ui.fragments.UITools
import com.bralatro.mcc.api.BralatroPermission
import com.bralatro.mcc.api.Permissions
import com.bralatro.mcc.api.asStringArray

/**
 * Each request code is distinct so onRequestPermissionsResult can tell which request is being
 * answered.
 */
const val DEFAULT_PERMISSIONS_REQUEST_CODE = 0
const val CORE_PERMISSIONS_REQUEST_CODE = 1
const val WELCOME_CORE_PERMISSIONS_REQUEST_CODE = 2

/**
 * Returns the permissions needed to execute the Report a Problem action
 */
fun getReportAProblemPermissions(): Array<BralatroPermission> {
    return Permissions.problemReportPermissions
}

/**
 * Action ids 0 and 10 both map to the problem-report permissions. Any other id gets an empty
 * array.
 */
fun getPermissionsForActionId(actionId: Int): Array<BralatroPermission> {
    return when (actionId) {
        0, 10 -> getReportAProblemPermissions()
        else -> {
            arrayOf()
        }
    }
}

/**
 * Requests a list of [BralatroPermission] to be granted to this application.
 *
 * [activity] The activity requesting the permissions.
 *
 * [permissions] List of permissions to request of this application
 *
 * [requestCode] An application-specific integer code to check against in onRequestPermissionsResult()
 */
@JvmOverloads
fun requestPermissions(
    permissions: Array<BralatroPermission>,
    activity: Activity,
    requestCode: Int = DEFAULT_PERMISSIONS_REQUEST_CODE
) {
    ActivityCompat.requestPermissions(
        activity,
        permissions.asStringArray,
        requestCode
    )
    Log.d("MccPermissions", "Requested permissions")
}

/**
 * The result goes to the fragment's onRequestPermissionsResult, not the activity's.
 */
@JvmOverloads
fun requestPermissions(
    permissions: Array<BralatroPermission>,
    fragment: Fragment,
    requestCode: Int = DEFAULT_PERMISSIONS_REQUEST_CODE
) {
    fragment.requestPermissions(
        permissions.asStringArray,
        requestCode
    )
    Log.d("MccPermissions", "Requested permissions")
}

/**
 * Returns true if a rationale should be shown for either location permission, false otherwise
 */
fun shouldShowCorePermissionRationale(
    fragmentActivity: FragmentActivity
): Boolean {
    // A rationale for either location permission is enough. Both are false on the first request
    // and after the user chose not to be asked again.
    return ActivityCompat.shouldShowRequestPermissionRationale(
        fragmentActivity,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) || ActivityCompat.shouldShowRequestPermissionRationale(
        fragmentActivity,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
}


/**
 * Displays a no core permissions alert for a given fragmentActivity
 */
@JvmOverloads
fun FragmentActivity?.displayNoCorePermissionsAlert(
    requestCode: Int = CORE_PERMISSIONS_REQUEST_CODE
) {
    // A null receiver shows no dialog.
    this?.let { fragmentActivity ->
        val builder = UITools.buildStandardAlert(
            fragmentActivity,
            R.drawable.dialog_alert_icon,
            R.string.error_no_core_permission_title,
            R.string.error_no_core_permission_text
        )

        // Only the label depends on the rationale. Either label requests the core permissions with
        // the given requestCode.
        builder.setPositiveButton(
            if (!shouldShowCorePermissionRationale(fragmentActivity))
                R.string.permissions_enable_dialog_positive_button
            else
                R.string.permissions_request_dialog_positive_button
        ) { _, _ ->
            requestPermissions(
                Permissions.corePermissions,
                fragmentActivity,
                requestCode
            )
        }

        // A null listener means Cancel only dismisses the dialog and requests nothing.
        builder.setNegativeButton(
            R.string.command_cancel,
            null
        )
        builder.create().show()
    }
}
