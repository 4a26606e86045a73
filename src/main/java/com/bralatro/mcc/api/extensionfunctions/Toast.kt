/*
 * Shows short or long Android toasts from a Context or a Fragment, with text given either as a
 * string or as a resource ID. Debug variants add a "DBG: " prefix and show only when
 * MccServiceSettings.DEBUG_MODE_ENABLED is true. Every function first checks criteriaValid and
 * shows nothing when it is false. Fragment versions re-check the same conditions, then delegate to
 * the Context versions through the fragment's context.
 */
@file:JvmName("Toast")

package com.bralatro.mcc.api.extensionfunctions

import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import com.bralatro.mcc.api.MccServiceSettings

// Toasts are not shown on API level 25
private val criteriaValid: Boolean
    get() = Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1

@Suppress("Unused")
fun Context.toast(textToToast: String) {
    if (criteriaValid) {
        // Toast.makeText needs a thread with a Looper, normally the main thread, so calling these
        // from a plain background thread throws.
        android.widget.Toast.makeText(
            this,
            textToToast,
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

@Suppress("Unused")
fun Context.toast(textToToast: Int) {
    if (criteriaValid) {
        // An Int is treated by makeText as a string resource ID, and an unknown ID throws
        // Resources.NotFoundException.
        android.widget.Toast.makeText(
            this,
            textToToast,
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

@Suppress("Unused")
fun Context.toastLong(textToToast: String) {
    if (criteriaValid) {
        android.widget.Toast.makeText(
            this,
            textToToast,
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

@Suppress("Unused")
fun Context.toastLong(textToToast: Int) {
    if (criteriaValid) {
        android.widget.Toast.makeText(
            this,
            textToToast,
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

fun Context.debugToast(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        android.widget.Toast.makeText(
            this,
            "DBG: $textToToast",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

fun Context.debugToast(textToToast: Int) {
    // The resource is resolved with getString first, because the prefix has to be joined to actual
    // text before makeText gets it.
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        android.widget.Toast.makeText(
            this,
            "DBG: ${getString(textToToast)}",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
}

fun Context.debugToastLong(textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        android.widget.Toast.makeText(
            this,
            "DBG: ${getString(textToToast)}",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

fun Context.debugToastLong(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        android.widget.Toast.makeText(
            this,
            "DBG: $textToToast",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}

fun Fragment.toast(textToToast: String) {
    if (criteriaValid) {
        // context is null while the fragment is not attached, so the safe call drops the toast
        // silently.
        this.context?.toast(textToToast)
    }
}

fun Fragment.toast(textToToast: Int) {
    if (criteriaValid) {
        this.context?.toast(textToToast)
    }
}

fun Fragment.toastLong(textToToast: String) {
    if (criteriaValid) {
        this.context?.toastLong(textToToast)
    }
}

fun Fragment.toastLong(textToToast: Int) {
    if (criteriaValid) {
        this.context?.toastLong(textToToast)
    }
}

fun Fragment.debugToast(textToToast: String) {
    // Repeats the checks that the Context version also makes, so a failing check stops here before
    // the context is read.
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        this.context?.debugToast(textToToast)
    }
}

fun Fragment.debugToast(textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        this.context?.debugToast(textToToast)
    }
}

fun Fragment.debugToastLong(textToToast: Int) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        this.context?.debugToastLong(textToToast)
    }
}

/**
 * The long duration and the prefix both come from the Context version this delegates to.
 */
fun Fragment.debugToastLong(textToToast: String) {
    if (MccServiceSettings.DEBUG_MODE_ENABLED && criteriaValid) {
        this.context?.debugToastLong(textToToast)
    }
}
