/*
 * Handles a tap on one entry of a list of SubsectionsViewHolder items by sending it to exactly one
 * target. A non-blank subsectionId wins over fragmentToNavigateTo, which wins over action. When no
 * target is set, a toast is shown. In the first two cases, missing permissions and the GPS flag
 * are checked before navigating, and GPS entries may start a location search on the activity's
 * mLocationHelper instead of changing screens.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import android.content.Context
import android.content.SharedPreferences
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.bralatro.datalogger.R
import com.bralatro.datalogger.tools.requestPermissions
import com.bralatro.datalogger.ui.ActivityMain
import com.bralatro.datalogger.ui.extensionfunctions.replaceNewInstance
import com.bralatro.datalogger.ui.fragments.FragmentSections
import com.bralatro.mcc.api.hasPermissions
import com.bralatro.mcc.api.extensionfunctions.toast

fun whenClicked(myDataset: List<SubsectionsViewHolder>,position : Int, activity : FragmentActivity, view: View, hasSeparator: Boolean = false) {

    if (myDataset[position].subsectionId.isNotBlank()) {
        // If any listed permission is missing, a request is made with request code 1 and this call
        // returns without navigating, so nothing here carries the tap on after the user answers.
        if (myDataset[position].requiresPermissions.isNotEmpty()) {
            if (!myDataset[position].requiresPermissions.toTypedArray().hasPermissions()) {
                requestPermissions(myDataset[position].requiresPermissions.toTypedArray(),activity,1)
                return
            }
        }
        if (myDataset[position].requiresGPS) {

            // If mLocationHelper is null, the comparison gives null rather than false, so control
            // takes the else branch, where the safe calls do nothing.
            if ((activity as ActivityMain).mLocationHelper?.isLocationServiceAvailable() == false) {
                FragmentSections().replaceNewInstance(activity, myDataset[position].subsectionId,
                    mapOf("section" to myDataset[position].subsectionId, "title" to myDataset[position].title)
                )

            } else {
                // The icon resource is used as a marker: only the ic_inform entry stores
                // "ReportProblem" under "Fragment" in the "Transactions" preferences before the
                // search starts.
                if (myDataset[position].icon == R.drawable.ic_inform) {
                    val editor: SharedPreferences.Editor? = activity.getSharedPreferences("Transactions", Context.MODE_PRIVATE)?.edit()
                    editor?.putString("Fragment","ReportProblem")
                    editor?.apply()
                }

                activity.mLocationHelper?.startSearchingForLocation(3,30000L)
            }
        } else {
            // Entries without GPS open a FragmentSections screen, passing the entry's id as
            // "section" and its title.
            FragmentSections().replaceNewInstance(activity, myDataset[position].subsectionId,
                mapOf("section" to myDataset[position].subsectionId, "title" to myDataset[position].title))

        }
    } else if (myDataset[position].fragmentToNavigateTo != null) {
        if (myDataset[position].requiresPermissions.isNotEmpty()) {
            if (!myDataset[position].requiresPermissions.toTypedArray().hasPermissions()) {
                requestPermissions(myDataset[position].requiresPermissions.toTypedArray(), activity, 1)
                return
            }
        }

        if (myDataset[position].requiresGPS) {
            if ((activity as ActivityMain).mLocationHelper?.isLocationServiceAvailable() == false) {
                // Unlike the subsection branch, unavailable location services here show an alert
                // and open no screen.
                activity.mLocationHelper?.displayNoLocationServicesAlert()
            } else {
                // The stored "Fragment" value is chosen by icon: ic_coverage gives
                // "CoverageCheckerMap" and ic_nearby_stores gives "Stores". Any other icon stores
                // nothing.
                if (myDataset[position].icon == R.drawable.ic_coverage) {
                    val editor: SharedPreferences.Editor? = activity.getSharedPreferences("Transactions", Context.MODE_PRIVATE)?.edit()
                    editor?.putString("Fragment","CoverageCheckerMap")
                    editor?.apply()
                } else if (myDataset[position].icon == R.drawable.ic_nearby_stores) {
                    val editor: SharedPreferences.Editor? = activity.getSharedPreferences("Transactions", Context.MODE_PRIVATE)?.edit()
                    editor?.putString("Fragment","Stores")
                    editor?.apply()
                }

                activity.mLocationHelper?.startSearchingForLocation(3,30000L)

            }
        } else {
            myDataset[position].fragmentToNavigateTo?.let {
                // The fragment's toString() is passed along with the entry's fragmentExtras.
                it.replaceNewInstance(activity, myDataset[position].fragmentToNavigateTo.toString(), myDataset[position].fragmentExtras)
            }
        }

    } else if (myDataset[position].action != null) {
        // Actions run only when both subsectionId is blank and fragmentToNavigateTo is null.
        myDataset[position].action?.invoke()
    } else {
        view.context.toast("no action defined yet")
    }

}
