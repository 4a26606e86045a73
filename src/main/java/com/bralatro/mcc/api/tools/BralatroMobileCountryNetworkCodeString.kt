/*
 * Value object pairing an mcc string with an mnc string, compared field by field.
 */
package com.bralatro.mcc.api.tools

data class BralatroMobileCountryNetworkCodeString(
    val mcc: String,
    val mnc: String
)
