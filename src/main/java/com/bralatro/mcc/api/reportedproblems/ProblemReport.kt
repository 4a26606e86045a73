/*
 * Turns a user's problem report into an unhappy-face event. report maps the problem code to an
 * event subtype and resets matching alert timestamps on the service's collectors. sendReport then
 * takes a snapshot of the service state, tags it, and queues and saves it. It also records it as a
 * reported problem and flushes the queue on a background thread.
 */
package com.bralatro.mcc.api.reportedproblems

import android.content.Context
import android.os.AsyncTask
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.http.MccServiceHttpThread
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.types.DataCollection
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
            // Maps the caller's problem code to the queued problem type. Slow data, slow web data
            // and slow video data all become slow data, and another problem or any unlisted code
            // becomes user specified.
            when (problem) {
                // A dropped call resets the call collector's last dropped-call alert time and the
                // alert collector's no-service, emergency-only and no-data times. The null-safe
                // calls skip any collector that is null.
                Problem.PROBLEM_TYPE_DROPPED_CALL -> {
                    callCollector?.clearLastDroppedCallAlertTimestamp()
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = DataCollection.EVENT_SUBTYPE_DROPPED_CALL
                }

                Problem.PROBLEM_TYPE_CALL_SETUP_FAILURE -> {
                    callCollector?.clearLastCallSetupFailureAlertTimestamp()
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE
                }

                // No service resets the same three alert times but no call timestamp. No data,
                // below, resets only the no-data time.
                Problem.PROBLEM_TYPE_NO_SERVICE -> {
                    alertCollector?.apply {
                        clearLastNoServiceAlertTimestamp()
                        clearLastEmergencyOnlyAlertTimestamp()
                        clearLastNoDataAlertTimestamp()
                    }
                    problemType = DataCollection.EVENT_SUBTYPE_NO_SERVICE
                }

                Problem.PROBLEM_TYPE_NO_DATA -> {
                    alertCollector?.clearLastNoDataAlertTimestamp()
                    problemType = DataCollection.EVENT_SUBTYPE_NO_DATA
                }

                // The remaining codes reset no timestamps and only choose the subtype.
                Problem.PROBLEM_TYPE_SLOW_DATA -> problemType = DataCollection.EVENT_SUBTYPE_SLOW_DATA
                Problem.PROBLEM_TYPE_BAD_QUALITY -> problemType = DataCollection.EVENT_SUBTYPE_BAD_QUALITY
                Problem.PROBLEM_TYPE_FRAUD -> problemType = DataCollection.EVENT_SUBTYPE_FRAUD
                Problem.PROBLEM_TYPE_SPAM -> problemType = DataCollection.EVENT_SUBTYPE_SPAM
                Problem.PROBLEM_TYPE_SLOW_WEB_DATA -> problemType = DataCollection.EVENT_SUBTYPE_SLOW_DATA
                Problem.PROBLEM_TYPE_SLOW_VIDEO_DATA -> problemType = DataCollection.EVENT_SUBTYPE_SLOW_DATA
                else ->
                    problemType = DataCollection.EVENT_SUBTYPE_USER_SPECIFIED
            }
            // No repeated-problem uid is passed, so the event message is the user's comment, which
            // may be empty.
            sendReport(service, context, problemType, null, userComment)
        } catch (e: Exception) {
            // Any exception, from the collectors or from sendReport, is logged and swallowed, so
            // the caller never sees a failure. An event that was already queued stays queued.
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
            DataCollection.EVENT_TYPE_UNHAPPY_FACE,
            problemType
        )

        // The comment is set first. When a uid is given the message is set again to a marker, so
        // uid abc gives *REPEATED,abc*.
        dataCollection.setMessage(message)
        if (reportedProblemUid != null) {
            dataCollection.setMessage("*REPEATED,$reportedProblemUid*")
        }

        // Add to event queue and save it
        val queue = EventQueue.getInstance(context)
        // The queue is saved right after the add, so the event is stored before any flush is
        // tried.
        queue.add(context, dataCollection)
        queue.saveQueue(context)

        // The message is removed after queuing, so the reported-problems record, which gets this
        // same object, carries no comment.
        dataCollection.remove("message")

        // Record the reported problem
        val reportedProblems = ReportedProblems.getInstance(context)
        // The reported-problems list is saved only when add returns true.
        if (reportedProblems.add(dataCollection)) {
            reportedProblems.saveReportedProblems(context)
        }

        // Flush event queue
        AsyncTask.execute { MccServiceHttpThread.doFlushEventQueue(context) }
    }
}
