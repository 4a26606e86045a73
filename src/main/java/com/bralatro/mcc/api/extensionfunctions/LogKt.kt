@file:JvmName("LogKt")

package com.bralatro.mcc.api.extensionfunctions

import android.util.Log

const val TAG = "Aptus"

/**
 * Writes straight to android.util.Log, not BralatroLogger. A null receiver falls back to the
 * "Aptus" tag.
 */
@Suppress("UNUSED")
@JvmOverloads
fun Any?.log(
    string: String,
    tag: String = this?.javaClass?.name ?: TAG
) {
    Log.d(tag, string)
}

@Suppress("UNUSED")
@JvmOverloads
fun Any?.logError(
    string: String,
    tag: String = this?.javaClass?.name ?: TAG
) {
    Log.e(tag, string)
}
