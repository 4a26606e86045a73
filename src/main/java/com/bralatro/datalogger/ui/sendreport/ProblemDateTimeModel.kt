/*
 * Holds the confirmed problem time plus a pending pick; pending 0 means none.
 */
package com.bralatro.datalogger.ui.sendreport

data class ProblemDateTimeModel(
    val problemDateTime: Long,
    val tempProblemDateTime: Long = 0,
    val tempProblemFinished: Boolean = true
)
