/*
 * Measures upload throughput by opening a TCP socket to the URL's host and sending a hand-built
 * HTTP POST whose body is random bytes written in small flushed chunks, recording the elapsed time
 * when 50KB, 250KB, 500KB, 1MB, 2MB and 4MB have been written. A main-looper Handler started once
 * connected fires after uploadDuration and reports the times reached so far. The timer and the end
 * of run both report through the synchronized cancelIfRunning, so whichever reaches it first
 * delivers the result and the later one finds the flag set and reports nothing.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask
import com.bralatro.mcc.api.tools.BralatroLogger
import com.bralatro.mcc.api.tools.BralatroNetworkTools
import com.bralatro.mcc.api.tools.BralatroTools
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Random
import kotlin.math.min

/**
 * Milliseconds, used both as the connect timeout and as the socket's soTimeout.
 */
private const val CONNECTION_TIMEOUT = 5000
/**
 * Every threshold below is an exact multiple of 256 (51200 is 200 chunks, 4194304 is 16384
 * chunks), so bytesWritten lands exactly on each threshold.
 */
private const val UPLOAD_CHUNK_SIZE_BYTES = 256
private const val SIZE_50KB_BYTES = 51200
private const val SIZE_250KB_BYTES = 256000
private const val SIZE_500KB_BYTES = 512000
private const val SIZE_1MB_BYTES = 1048576
private const val SIZE_2MB_BYTES = 2097152
/**
 * Also the body size declared in Content-Length and the point at which the write loop stops.
 */
private const val SIZE_4MB_BYTES = 4194304

class DataExperienceUploadThread(
    private val url: String,
    private val uploadDuration: Long,
    var dataExperienceTestTask: DataExperienceTestTask
) : Thread() {

    private val LOG_TAG = DataExperienceUploadThread::class.java.simpleName

    /**
     * Socket and stream are written by run and closed by the thread that cancel starts, which
     * unblocks a pending write.
     */
    private var mSocket: Socket? = null
    private var mIsCancelled = false
    private var mOutputStream: OutputStream? = null

    private var mDurationHandler: Handler? = null
    private var mDurationRunnable: Runnable

    /**
     * -1 means the threshold has not been reached yet; results copy these as they are, so
     * unreached sizes are reported as -1.
     */
    private var timeTakenFor50KB: Long = -1
    private var timeTakenFor250KB: Long = -1
    private var timeTakenFor500KB: Long = -1
    private var timeTakenFor1MB: Long = -1
    private var timeTakenFor2MB: Long = -1
    private var timeTakenFor4MB: Long = -1

    init {
        mDurationRunnable = Runnable { durationExpired() }
    }

    /**
     * Removes the pending expiry so it cannot fire once the upload has already reported; failures
     * are ignored.
     */
    private fun killDurationHandler() {
        try {
            if (mDurationHandler != null) {
                mDurationHandler!!.removeCallbacks(mDurationRunnable)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the main looper after uploadDuration and reports partial times; closing the socket
     * through cancel makes the blocked run fail, and its own cancelIfRunning then returns false,
     * so run reports nothing more.
     */
    private fun durationExpired() {
        if (cancelIfRunning()) {
            BralatroTools.log(LOG_TAG, "Upload Thread duration expired")

            val result = DataExperienceTestResult()
            result.upload50KbTime = timeTakenFor50KB
            result.upload250KbTime = timeTakenFor250KB
            result.upload500KbTime = timeTakenFor500KB
            result.upload1MbTime = timeTakenFor1MB
            result.upload2MbTime = timeTakenFor2MB
            result.upload4MbTime = timeTakenFor4MB

            dataExperienceTestTask.uploadThreadCompleted(result)
        }
    }

    fun isCancelled(): Boolean {
        return mIsCancelled
    }

    /**
     * Synchronized so check and set happen as one step between the timer and the end of run, and
     * only one of them gets true.
     */
    @Synchronized
    private fun cancelIfRunning(): Boolean {
        if (isCancelled()) return false
        cancel()
        return true
    }

    /**
     * Sets the flag before closing, so the write loop's isCancelled check stops further chunks
     * even if a write has not yet failed.
     */
    fun cancel() {
        if (isCancelled()) return

        mIsCancelled = true
        killDurationHandler()

        // Closing happens on a new thread rather than the caller's, which may be the main looper
        // thread when reached from the timer.
        object : Thread() {
            override fun run() {
                try {
                    mOutputStream?.close()
                } catch (e: Exception) {
                    //Could have already been terminated
                }

                try {
                    if (mSocket != null && !mSocket!!.isClosed) {
                        mSocket?.close()
                    }
                } catch (e: Exception) {
                    //Could have already been terminated
                    BralatroTools.logException(this.javaClass.name, e)
                }
            }
        }.start()
    }

    override fun run() {
        super.run()
        BralatroTools.log(LOG_TAG, "DataExperienceUploadThread started")

        val context = dataExperienceTestTask.getContext()
        val wifiConnected = BralatroNetworkTools.isWifiConnected(context)

        var errorCode = 0
        var error = false

        var useAlternateBuffers = false

        // Only cellular connections reported as EDGE or GPRS switch to the alternate socket
        // settings; Wi-Fi always uses the normal ones.
        if (!wifiConnected) {
            val networkType =
                BralatroNetworkTools.getNetworkType(context, BralatroNetworkTools.getTelephonyManager(context))
            if (networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                useAlternateBuffers = true
            }
        }

        try {
            val urlObject = URL(url)
            val host = urlObject.host
            val path = urlObject.path
            var port = urlObject.port
            // URL.port is -1 when the URL names no port, so plain HTTP's 80 is used.
            if (port == -1) port = 80

            val address = InetAddress.getByName(host)
            mSocket = Socket()

            // A connect timeout is recorded and passed on to the outer catch, so nothing is sent
            // and the socket timeout code is reported.
            try {
                mSocket?.connect(InetSocketAddress(address, port), CONNECTION_TIMEOUT)
                mSocket?.soTimeout = CONNECTION_TIMEOUT
            } catch (ste: SocketTimeoutException) {
                BralatroTools.logError(LOG_TAG, ste.toString())
                error = true
                errorCode = TestTask.ERROR_SOCKET_TIMEOUT
                throw ste
            }

            if (useAlternateBuffers) {
                BralatroTools.log(
                    this.javaClass.name,
                    "Using alternate buffering settings"
                )
                mSocket?.sendBufferSize = 128000
                mSocket?.tcpNoDelay = true
            } else {
                BralatroTools.log(
                    this.javaClass.name,
                    "Using normal buffering settings"
                )
                val originalBuffer = mSocket?.sendBufferSize
                if (originalBuffer != null) {
                    // Doubles the default send buffer up to 409600 bytes: a default of 131072
                    // becomes 262144, while 262144 is capped at 409600.
                    mSocket?.sendBufferSize = min(400 * 1024, originalBuffer * 2)
                }
            }

            mOutputStream = mSocket?.getOutputStream()

            // Content-Length is 4194304 plus the 5 characters of "data=", i.e. 4194309, matching
            // the prefix sent here plus the 16384 chunks the loop writes.
            var post = StringBuilder("POST " + path + " HTTP/1.1\r\n")
                .append("Host: $host:$port\r\n")
                .append("User-Agent: MyCoverageChecker\r\n")
                .append("Content-Length: ${SIZE_4MB_BYTES + "data=".length}\r\n")
                .append("Content-Type: application/x-www-form-urlencoded\r\n\r\n")
                .append("data=")
                .toString()
                .toByteArray()


            // If this check fails nothing is sent and the final report carries every time as -1
            // with no error code.
            if (mSocket != null && mSocket!!.isConnected) {
                BralatroTools.log(LOG_TAG, "DataExperience Upload Thread connection obtained")

                mDurationHandler = Handler(Looper.getMainLooper()) //This will always run on the main looper

                // The timer starts before the header is written, so uploadDuration covers the
                // whole request, not only the body.
                mDurationHandler?.postDelayed(mDurationRunnable, uploadDuration)

                mOutputStream?.write(post)
                mOutputStream?.flush()

                //Create our own buffer
                val buffer = ByteArray(UPLOAD_CHUNK_SIZE_BYTES)
                val random: Random = Random()

                // Counts body bytes only; the header and the "data=" prefix are not included.
                var bytesWritten = 0
                val start = SystemClock.elapsedRealtime()

                // Plan:
                // Write 256 byte chunks at a time and flush each time
                while (!isCancelled() && timeTakenFor4MB == -1L) {
                    // New random bytes for each chunk so the payload is not repetitive.
                    random.nextBytes(buffer)

                    try {
                        mOutputStream?.write(buffer)
                    } catch (e: SocketException) {
                        e.printStackTrace()
                        BralatroLogger.getInstance()
                            .log(this.javaClass.name, "Failed to write output data - " + e.message)
                        // SocketException is an IOException, so the outer handler reports it as
                        // ERROR_NETWORK_CONNECTION_ERROR.
                        throw e
                    }
                    bytesWritten += buffer.size
                    // At most one mark is set per chunk; because thresholds rise and are hit
                    // exactly, each is caught on its own chunk: at 51200 bytes the 50KB time is
                    // set, and at 51456 every branch is skipped until 256000.
                    if (bytesWritten >= SIZE_50KB_BYTES && timeTakenFor50KB == -1L) {
                        timeTakenFor50KB = SystemClock.elapsedRealtime() - start
                    } else if (bytesWritten >= SIZE_250KB_BYTES && timeTakenFor250KB == -1L) {
                        timeTakenFor250KB = SystemClock.elapsedRealtime() - start
                    } else if (bytesWritten >= SIZE_500KB_BYTES && timeTakenFor500KB == -1L) {
                        timeTakenFor500KB = SystemClock.elapsedRealtime() - start
                    } else if (bytesWritten >= SIZE_1MB_BYTES && timeTakenFor1MB == -1L) {
                        timeTakenFor1MB = SystemClock.elapsedRealtime() - start
                    } else if (bytesWritten >= SIZE_2MB_BYTES && timeTakenFor2MB == -1L) {
                        timeTakenFor2MB = SystemClock.elapsedRealtime() - start
                    } else if (bytesWritten >= SIZE_4MB_BYTES && timeTakenFor4MB == -1L) {
                        timeTakenFor4MB = SystemClock.elapsedRealtime() - start
                    }
                    mOutputStream?.flush()
                }

                BralatroTools.log(
                    LOG_TAG,
                    "Finished the DataExperience Upload Thread in " + (SystemClock.elapsedRealtime() - start) + " ms and uploaded " + bytesWritten + " bytes"
                )

                // When the timer has already closed the stream this throws, which lands in the
                // catches, but the report is skipped below because the flag is already set.
                mOutputStream?.flush()
                mOutputStream?.close()
            }
        } catch (ste: SocketTimeoutException) {
            BralatroTools.logError(LOG_TAG, ste.toString())
            error = true
            errorCode = TestTask.ERROR_SOCKET_TIMEOUT
        } catch (fne: FileNotFoundException) {
            BralatroTools.logError(LOG_TAG, fne.toString())
            error = true
            errorCode = TestTask.ERROR_FILE_NOT_FOUND
        } catch (ie: IOException) {
            BralatroTools.logError(LOG_TAG, ie.toString())
            error = true
            errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR
        } catch (e: Exception) {
            BralatroTools.logError(LOG_TAG, e.toString())
            error = true
            errorCode = TestTask.ERROR_INTERNAL_ERROR
        }

        // Reached after success, failure or timer expiry; it also cancels the timer and closes the
        // socket before reporting.
        if (cancelIfRunning()) {
            val result = DataExperienceTestResult()
            // On error only the error code is set, so times reached before the failure are not
            // passed on.
            if (error) {
                result.uploadErrorCode = errorCode
            } else {
                result.upload50KbTime = timeTakenFor50KB
                result.upload250KbTime = timeTakenFor250KB
                result.upload500KbTime = timeTakenFor500KB
                result.upload1MbTime = timeTakenFor1MB
                result.upload2MbTime = timeTakenFor2MB
                result.upload4MbTime = timeTakenFor4MB
            }

            dataExperienceTestTask.uploadThreadCompleted(result)
        }
    }
}
