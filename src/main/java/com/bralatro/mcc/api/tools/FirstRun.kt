/*
 * Keeps one-time flags in a private SharedPreferences file. hasRun reads a key and defaults to
 * false for unseen keys, while setHasRun stores true asynchronously through apply.
 */
@file:JvmName("FirstRun")

package com.bralatro.mcc.api.tools

import android.content.Context

private const val FIRST_RUN = "first_run"

fun Context.hasRun(stringToCheck: String): Boolean {
    val sharedPref = this.getSharedPreferences(
        FIRST_RUN, Context.MODE_PRIVATE
    )

    return sharedPref.getBoolean(stringToCheck, false)
}

fun Context.setHasRun(stringToCheck: String) {
    val sharedPref = this.getSharedPreferences(
        FIRST_RUN, Context.MODE_PRIVATE
    )
    val editor = sharedPref.edit()
    editor.putBoolean(stringToCheck, true)
    editor.apply()
}
