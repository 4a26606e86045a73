/*
 * Runs a data-experience test as three phases in a fixed order: download, then ping, then upload.
 * Each phase has its own thread object, built from the parsed test's URL and duration and given
 * this task for callbacks. doTask copies the URLs into one shared result and starts only the
 * download. Each completion callback copies its phase's fields into that shared result. The
 * download and ping callbacks then schedule the next phase on the main looper two seconds later.
 * The upload callback logs the assembled result and hands it to the listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest
import com.bralatro.mcc.api.scriptprocessor.parser.DataExperienceTest
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener
import com.bralatro.mcc.api.tools.BralatroTools

class DataExperienceTestTask(test: BaseTest, listener: TestTaskListener, context: Context) : TestTask(test, listener) {

    private val dataExperienceTest: DataExperienceTest
    private val dataExperienceDownloadThread: DataExperienceDownloadThread
    private val dataExperienceUploadThread: DataExperienceUploadThread
    private val dataExperiencePingThread: DataExperiencePingThread
    private val mContext: Context
    private var dataExperienceTestResult: DataExperienceTestResult

    init {
        // The test must be a DataExperienceTest; any other BaseTest makes this cast throw during
        // construction.
        dataExperienceTest = test as DataExperienceTest
        dataExperienceDownloadThread = DataExperienceDownloadThread(dataExperienceTest.downloadUrl, dataExperienceTest.downloadDurationTime, this)
        dataExperienceUploadThread = DataExperienceUploadThread(dataExperienceTest.uploadUrl, dataExperienceTest.uploadDurationTime, this)
        dataExperiencePingThread = DataExperiencePingThread(dataExperienceTest.pingUrl, dataExperienceTest.pingDurationTime, this)
        dataExperienceTestResult = DataExperienceTestResult()
        mContext = context
    }

    override fun doTask() {
        dataExperienceTestResult.downloadUrl = dataExperienceTest.downloadUrl
        dataExperienceTestResult.uploadUrl = dataExperienceTest.uploadUrl
        dataExperienceTestResult.pingUrl = dataExperienceTest.pingUrl
        // Only the download phase is started here; ping and upload start from the completion
        // callbacks, so their order depends on those callbacks being called.
        dataExperienceDownloadThread.start()
    }

    override fun cancelTask() {
        try {
            // All three cancels share one try block, so if one throws, the cancels after it are
            // skipped and the exception is swallowed.
            dataExperienceDownloadThread.cancel()
            dataExperienceUploadThread.cancel()
            dataExperiencePingThread.cancel()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    fun pingThreadCompleted(results: DataExperienceTestResult) {
        // Copies only the ping fields from the phase's own result, leaving the download values
        // already stored untouched.
        dataExperienceTestResult.pingJitter = results.pingJitter
        dataExperienceTestResult.pingLatency = results.pingLatency
        dataExperienceTestResult.pingPacketLoss = results.pingPacketLoss
        dataExperienceTestResult.pingErrorCode = results.pingErrorCode

        // Runs the upload start on the main thread after a 2000 ms delay, not on the thread that
        // reported ping completion.
        Handler(Looper.getMainLooper()).postDelayed({ dataExperienceUploadThread.start() }, 2000)
    }

    @Synchronized
    fun downloadThreadCompleted(results: DataExperienceTestResult) {
        // Copies only download fields, since the phase's result object is separate from the shared
        // one.
        dataExperienceTestResult.downloadSetupTime = results.downloadSetupTime
        dataExperienceTestResult.download50KbTime = results.download50KbTime
        dataExperienceTestResult.download100KbTime = results.download100KbTime
        dataExperienceTestResult.download250KbTime = results.download250KbTime
        dataExperienceTestResult.download500KbTime = results.download500KbTime
        dataExperienceTestResult.download1MbTime = results.download1MbTime
        dataExperienceTestResult.download2MbTime = results.download2MbTime
        dataExperienceTestResult.download4MbTime = results.download4MbTime
        dataExperienceTestResult.download8MbTime = results.download8MbTime
        dataExperienceTestResult.download16MbTime = results.download16MbTime
        dataExperienceTestResult.downloadErrorCode = results.downloadErrorCode

        // Schedules the ping phase on the main thread 2000 ms after download reports completion.
        Handler(Looper.getMainLooper()).postDelayed({ dataExperiencePingThread.start() }, 2000)
    }

    @Synchronized
    fun uploadThreadCompleted(results: DataExperienceTestResult) {
        dataExperienceTestResult.upload50KbTime = results.upload50KbTime
        dataExperienceTestResult.upload250KbTime = results.upload250KbTime
        dataExperienceTestResult.upload500KbTime = results.upload500KbTime
        dataExperienceTestResult.upload1MbTime = results.upload1MbTime
        dataExperienceTestResult.upload2MbTime = results.upload2MbTime
        dataExperienceTestResult.upload4MbTime = results.upload4MbTime
        dataExperienceTestResult.uploadErrorCode = results.uploadErrorCode

        // At this point the shared result holds the URLs and the values from all three phases.
        BralatroTools.log(javaClass.simpleName, dataExperienceTestResult.toString())

        // With no listener set, the finished result is only logged and never reported.
        listener?.taskComplete(this, dataExperienceTestResult)
    }

    fun getContext(): Context {
        return mContext
    }
}
