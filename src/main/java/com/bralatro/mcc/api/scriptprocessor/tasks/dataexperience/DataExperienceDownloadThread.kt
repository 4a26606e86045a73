/*
 * Measures how fast a file downloads over one HTTP GET: it times the connection setup, then reads
 * the body in 1024-byte chunks and records the milliseconds elapsed when the running byte count
 * first reaches each size threshold from 50 KB to 16 MB. A main-looper Handler ends the test after
 * downloadDuration and reports whatever times were reached. The timer and the end of run() both go
 * through cancelIfRunning, so at most one of them calls downloadThreadCompleted. cancel() closes
 * the stream and connection from another thread, which lets a read blocked in run() end.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask
import com.bralatro.mcc.api.tools.BralatroTools

import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Used for both the connect and the read timeout, in milliseconds.
 */
private const val CONNECTION_TIMEOUT = 5 * 1000

/**
 * Thresholds in bytes, e.g. 50 KB is 51200 and 16 MB is 16777216; all are multiples of 1024.
 */
private const val SIZE_50KB_BYTES = 50 * 1024
private const val SIZE_100KB_BYTES = 100 * 1024
private const val SIZE_250KB_BYTES = 250 * 1024
private const val SIZE_500KB_BYTES = 500 * 1024
private const val SIZE_1MB_BYTES = 1024 * 1024
private const val SIZE_2MB_BYTES = 2048 * 1024
private const val SIZE_4MB_BYTES = 4096 * 1024
private const val SIZE_8MB_BYTES = 8192 * 1024
private const val SIZE_16MB_BYTES = 16384 * 1024

/**
 * downloadDuration is the delay, in milliseconds, passed to postDelayed for the cutoff timer.
 */
class DataExperienceDownloadThread(private val url: String, private val downloadDuration: Long, var dataExperienceTestTask: DataExperienceTestTask) : Thread() {
    private val LOG_TAG = javaClass.simpleName

    /**
     * Read and written only inside synchronized methods; once set it is never cleared, so a thread
     * can be cancelled only once.
     */
    private var mIsCancelled = false
    private var mUrlConnection: HttpURLConnection? = null
    private var mInputStream: BufferedInputStream? = null
    private var mDurationHandler: Handler? = null

    /**
     * Set only on failure paths, and reported only when downloadFailed is true.
     */
    private var errorCode = 0
    /**
     * -1 means not measured; any threshold the download never reaches keeps -1 in the result.
     */
    private var connectionSetupTimeMs: Long = -1
    private var transferSizeBytes: Int = -1
    private var time50KBMs: Long = -1
    private var time100KBMs: Long = -1
    private var time250KBMs: Long = -1
    private var time500KBMs: Long = -1
    private var time1MBMs: Long = -1
    private var time2MBMs: Long = -1
    private var time4MBMs: Long = -1
    private var time8MBMs: Long = -1
    private var time16MBMs: Long = -1

    /**
     * A single Runnable instance, so removeCallbacks can find and remove the one that was posted.
     */
    private val mDurationRunnable = Runnable { durationExpired() }

    private fun killDurationHandler() {
        try {
            mDurationHandler?.removeCallbacks(mDurationRunnable)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the main looper and reads times written by the download thread.
     */
    private fun durationExpired() {
        if (cancelIfRunning()) {
            BralatroTools.log(LOG_TAG, "Download Thread duration expired")

            val dataExperienceTestResult = DataExperienceTestResult()

            dataExperienceTestResult.downloadSetupTime = connectionSetupTimeMs
            dataExperienceTestResult.download50KbTime = time50KBMs
            dataExperienceTestResult.download100KbTime= time100KBMs
            dataExperienceTestResult.download250KbTime= time250KBMs
            dataExperienceTestResult.download500KbTime= time500KBMs
            dataExperienceTestResult.download1MbTime = time1MBMs
            dataExperienceTestResult.download2MbTime = time2MBMs
            dataExperienceTestResult.download4MbTime = time4MBMs
            dataExperienceTestResult.download8MbTime = time8MBMs
            dataExperienceTestResult.download16MbTime = time16MBMs

            dataExperienceTestTask.downloadThreadCompleted(dataExperienceTestResult)

        }
    }

    @Synchronized
    fun isCancelled(): Boolean {
        return mIsCancelled
    }

    @Synchronized
    private fun cancelIfRunning(): Boolean {
        // Only the caller that actually flips the state gets true, which makes reporting a
        // one-shot between the timer and run().
        if (isCancelled()) return false
        cancel()
        return true
    }

    @Synchronized
    fun cancel() {
        if (isCancelled()) return
        mIsCancelled = true
        killDurationHandler()
        // The close and disconnect run on a new thread, not on the caller's, which may be the
        // main-looper timer; closing the stream can end a read blocked in run().
        object : Thread() {
            override fun run() {
                try {
                    mInputStream?.close()
                } catch (e: Exception) {
                }
                try {
                    mUrlConnection?.disconnect()
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    override fun run() {
        super.run()
        BralatroTools.log(LOG_TAG, "DataExperienceDownloadThread started")

        var downloadFailed = false

        try {
            // A URL that does not give an HttpURLConnection fails this cast and lands in the
            // generic catch as ERROR_INTERNAL_ERROR.
            mUrlConnection = URL(url).openConnection() as HttpURLConnection
            with(mUrlConnection!!) {
                useCaches = false
                doInput = true
                doOutput = false
                requestMethod = "GET"
                readTimeout = CONNECTION_TIMEOUT
                connectTimeout = CONNECTION_TIMEOUT
            }

            // elapsedRealtime is monotonic, so changes to the wall clock do not skew the
            // measurements.
            val startTime = SystemClock.elapsedRealtime()
            mUrlConnection?.connect()
            // Covers connect() only, e.g. a start of 1000 and an end of 1120 give 120 ms.
            connectionSetupTimeMs = SystemClock.elapsedRealtime() - startTime

            BralatroTools.log(LOG_TAG, "connectionSetupTimeMs: $connectionSetupTimeMs")

            val readBuffer = ByteArray(1024)
            var numBytesReadFromStream: Int
            transferSizeBytes = 0
            // If the thread was already cancelled, mInputStream stays null, the read loop is
            // skipped, and the final cancelIfRunning reports nothing.
            if (!isCancelled()) {
                try {
                    // Should the input stream be wrapped in a more efficient buffered reader?
                    mInputStream = BufferedInputStream(mUrlConnection?.inputStream, 1024)
                } catch (e: SocketTimeoutException) {
                    // Other IOExceptions from getInputStream are not caught here and reach the
                    // outer handler.
                    errorCode = TestTask.ERROR_SOCKET_TIMEOUT
                    BralatroTools.logError(LOG_TAG, "$errorCode - $e")
                    downloadFailed = true
                } catch (e: FileNotFoundException) {
                    // HttpURLConnection throws this from getInputStream for HTTP error statuses
                    // such as 404.
                    errorCode = TestTask.ERROR_FILE_NOT_FOUND
                    BralatroTools.logError(LOG_TAG, "$errorCode - $e")
                    downloadFailed = true
                }
            }

            if (mInputStream != null) {
                // The threshold clock starts only once the stream is open, so threshold times
                // exclude the connection setup.
                val downloadStartTimeMs = SystemClock.elapsedRealtime()
                var endTime = downloadStartTimeMs
                // The cutoff timer is armed only once the stream exists; before that, only the
                // connect and read timeouts limit the run.
                mDurationHandler = Handler(Looper.getMainLooper())
                mDurationHandler?.postDelayed(mDurationRunnable, downloadDuration)
                try {
                    // The loop ends at end of stream, on cancellation, or once the 16 MB time has
                    // been recorded.
                    while (!isCancelled() && time16MBMs == -1L) {
                        // Falls back to 0 if cancel() has already cleared the stream reference
                        // path, so the loop simply rechecks cancellation.
                        numBytesReadFromStream = mInputStream?.read(readBuffer) ?: 0
                        if (numBytesReadFromStream < 0) {
                            BralatroTools.log(LOG_TAG, "End of the data stream")
                            break
                        }
                        transferSizeBytes += numBytesReadFromStream

                        // record the time taken to reach the next size threshold (one per read)
                        endTime = SystemClock.elapsedRealtime()
                        // Each read adds at most 1024 bytes and the thresholds are at least 51200
                        // apart, so one read crosses at most one threshold; e.g. reaching 51200
                        // bytes 800 ms after the start sets time50KBMs to 800.
                        if (transferSizeBytes >= SIZE_50KB_BYTES && time50KBMs == -1L ) {
                            time50KBMs = (endTime - downloadStartTimeMs)
                        } else if (transferSizeBytes >= SIZE_100KB_BYTES && time100KBMs == -1L) {
                            time100KBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_250KB_BYTES && time250KBMs == -1L) {
                            time250KBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_500KB_BYTES && time500KBMs == -1L) {
                            time500KBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_1MB_BYTES && time1MBMs == -1L) {
                            time1MBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_2MB_BYTES && time2MBMs == -1L) {
                            time2MBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_4MB_BYTES && time4MBMs == -1L) {
                            time4MBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_8MB_BYTES && time8MBMs == -1L) {
                            time8MBMs = (endTime - downloadStartTimeMs)
                        }  else if (transferSizeBytes >= SIZE_16MB_BYTES && time16MBMs == -1L) {
                            time16MBMs = (endTime - downloadStartTimeMs)
                        }
                    }
                } finally {
                    BralatroTools.log(LOG_TAG, "Finished the DataExperience Download Thread in ${endTime - downloadStartTimeMs} ms and uploaded $transferSizeBytes bytes")
                    // Runs whether the loop ended normally or threw; errors are ignored because
                    // cancel() may already have closed both.
                    try {
                        mInputStream?.close()
                        mUrlConnection?.disconnect()
                    } catch (ignore: Exception) {
                    }
                }
            }
        } catch (e: IOException) {
            // Covers connect and read failures, including a read ended by cancel(); in that case
            // cancelIfRunning returns false and nothing is reported.
            errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR
            BralatroTools.log(LOG_TAG, e.toString())
            downloadFailed = true
        } catch (e: Exception) {
            errorCode = TestTask.ERROR_INTERNAL_ERROR
            BralatroTools.log(LOG_TAG, e.toString())
            downloadFailed = true
        }

        // Reports only if neither the timer nor an outside cancel() got there first.
        if (cancelIfRunning()) {

            var dataExperienceTestResult = DataExperienceTestResult()

            if(downloadFailed){
                // A failed result carries only the error code; no times are set.
                dataExperienceTestResult.downloadErrorCode = errorCode
            }
            else {
                dataExperienceTestResult = DataExperienceTestResult()
                // For example, a 3 MB body gives times up to 2 MB and -1 for 4, 8 and 16 MB.
                dataExperienceTestResult.downloadSetupTime = connectionSetupTimeMs
                dataExperienceTestResult.download50KbTime = time50KBMs
                dataExperienceTestResult.download100KbTime= time100KBMs
                dataExperienceTestResult.download250KbTime= time250KBMs
                dataExperienceTestResult.download500KbTime= time500KBMs
                dataExperienceTestResult.download1MbTime = time1MBMs
                dataExperienceTestResult.download2MbTime = time2MBMs
                dataExperienceTestResult.download4MbTime = time4MBMs
                dataExperienceTestResult.download8MbTime = time8MBMs
                dataExperienceTestResult.download16MbTime = time16MBMs
            }

            dataExperienceTestTask.downloadThreadCompleted(dataExperienceTestResult)
        }
    }
}
