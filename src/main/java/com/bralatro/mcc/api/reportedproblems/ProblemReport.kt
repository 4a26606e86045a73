package com.bralatro.mcc.api.reportedproblems

import android.content.Context
import android.os.AsyncTask
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.http.MccServiceHttpThread
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.tools.BralatroLogger

object ProblemReport {
    @JvmStatic
    fun report(
        problem: Int,
        service: MccService,
        userComment: String = ""
    ) {
        val context = service.applicationContext
        try {
            val alertCollector = service.alertCollector
            val callCollector = service.callCollector
            val problemType: Int
            // Maps the caller's problem code to the queued problem type. Codes 4, 9 and 10 all
            // become 6, and 8 or any unlisted code becomes 7.
            when (problem) {
                0 -> {
                    // Clears the stored last-alert timestamps for the related conditions. A null
                    // collector is skipped.
                    callCollector?.clearLastDroppedCallAlertTimestamp()
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = 1
                }

                1 -> {
                    callCollector?.clearLastCallSetupFailureAlertTimestamp()
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = 19
                }

                2 -> {
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = 3
                }

                3 -> {
                    alertCollector?.clearLastNoDataAlertTimestamp()
                    problemType = 2
                }

                4 -> problemType = 6
                5 -> problemType = 5
                6 -> problemType = 15
                7 -> problemType = 14
                9 -> problemType = 6
                10 -> problemType = 6
                else ->
                    problemType = 7
            }
            sendReport(service, context, problemType, null, userComment)
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so callers get no failure signal.
            BralatroLogger.e("ProblemReport", e.toString())
        }
    }


    private fun sendReport(
        service: MccService,
        context: Context,
        problemType: Int,
        reportedProblemUid: String?,
        message: String
    ) {
        val dataCollection = service.currentStateSnapshot

        dataCollection.setEventType(
            3,
            problemType
        )

        dataCollection.setMessage(message)
        // A non-null uid replaces the user message with the repeated marker.
        if (reportedProblemUid != null) {
            dataCollection.setMessage("*REPEATED,$reportedProblemUid*")
        }

        // Add to event queue and save it
        val queue = EventQueue.getInstance(context)
        queue.add(context, dataCollection)
        // The queue is persisted before the background flush starts.
        queue.saveQueue(context)

        // The message is removed after queueing so it stays out of the reported-problems record.
        dataCollection.remove("message")

        // Record the reported problem
        val reportedProblems = ReportedProblems.getInstance(context)
        // Saved only when add reports that the record was accepted.
        if (reportedProblems.add(dataCollection)) {
            reportedProblems.saveReportedProblems(context)
        }

        // Flush event queue
        AsyncTask.execute { MccServiceHttpThread.doFlushEventQueue(context) }
    }
}
