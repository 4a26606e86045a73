/*
 * Bundles label text and an optional click listener for a dialog's positive, negative and neutral
 * buttons.
 */
package com.bralatro.mcc.api

import android.content.DialogInterface

/**
 * Defaults are empty text and no listener.
 */
data class DialogButtons(
    val positiveButtonText: String = "",
    val positiveButtonAction: DialogInterface.OnClickListener? = null,
    val negativeButtonText: String = "",
    val negativeButtonAction: DialogInterface.OnClickListener? = null,
    val neutralButtonText: String = "",
    val neutralButtonAction: DialogInterface.OnClickListener? = null
)
