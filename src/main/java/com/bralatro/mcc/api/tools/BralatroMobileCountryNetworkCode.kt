/*
 * Holds a mobile country code and mobile network code pair as integers.
 */
package com.bralatro.mcc.api.tools

data class BralatroMobileCountryNetworkCode(
    val mcc: Int,
    val mnc: Int,
)
