/*
 * Immutable description of one list entry read by whenClicked, whose target depends on which of
 * subsectionId, fragmentToNavigateTo and action is set, in that priority.
 */
package com.bralatro.datalogger.ui.recyclerviewviewholders

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

import com.bralatro.mcc.api.BralatroPermission

data class SubsectionsViewHolder(
    val title: String,
    @DrawableRes val icon: Int,
    val subsectionId : String = "",
    val requiresGPS : Boolean = false,
    val requiresPermissions : Set<BralatroPermission> = emptySet(),
    val fragmentToNavigateTo : Fragment? = null,
    val fragmentExtras : Map<String,String> = emptyMap(),
    val action : (() -> Unit)? = null
)
