/*
 * Measures HTTP round-trip latency by sending up to 100 sequential requests to url, each on a new
 * connection. For each request it times from the end of connect() to the arrival of the response
 * code, then adds the result to a count, a sum and a sum of squares. A coroutine started for each
 * request counts the packet as lost if no response arrives within 2.5 s. A main-looper Handler
 * stops the test after time_limit, and cancelIfRunning ensures that at most one of the timer and
 * the request loop calls pingThreadCompleted.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask
import com.bralatro.mcc.api.tools.BralatroTools

import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The loop runs while failedPings is at most 5, so the sixth failure ends it.
 */
private const val MAX_FAILED_PINGS = 5

class DataExperiencePingThread(private val url: String, private val time_limit: Long, var dataExperienceTestTask: DataExperienceTestTask) : Thread() {
    private val LOG_TAG = DataExperiencePingThread::class.java.simpleName

    private var urlc: HttpURLConnection? = null
    private var mIsCancelled = false
    private var mDurationHandler: Handler? = null
    private var job: Job? = null

    private var packetsSent = 0
    private var packetsReceived = 0
    /**
     * Incremented from coroutine threads under this object's lock and read by this thread and the
     * main looper.
     */
    @Volatile
    private var packetsLost = 0
    private var failedPings = 0
    /**
     * Running total of ping times in ms. setPingValues receives it as it is.
     */
    private var pingTimeSum = 0
    /**
     * Squares are accumulated as Double, e.g. pings of 20 and 30 ms give a sum of 50 and a squared
     * sum of 1300.0.
     */
    private var pingTimeSquaredSum = 0.0
    private var errorCode = 0

    private val mDurationRunnable = Runnable { durationExpired() }

    private fun killDurationHandler() {
        try {
            mDurationHandler?.removeCallbacks(mDurationRunnable)
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the main looper and reports whatever counts exist at the cutoff.
     */
    private fun durationExpired() {
        if (cancelIfRunning()) {
            BralatroTools.log(LOG_TAG, "Ping Thread duration expired")

            val dataExperienceTestResult = DataExperienceTestResult()
            dataExperienceTestResult.setPingValues(packetsSent, packetsLost, packetsReceived, pingTimeSum, pingTimeSquaredSum)
            dataExperienceTestTask.pingThreadCompleted(dataExperienceTestResult)

        }
    }

    fun isCancelled(): Boolean {
        return mIsCancelled
    }

    @Synchronized
    private fun cancelIfRunning(): Boolean {
        if (isCancelled()) return false
        cancel()
        return true
    }

    @Synchronized
    fun cancel() {
        if (isCancelled()) return
        BralatroTools.log(LOG_TAG, "Finished the ping test with $packetsSent packet(s) sent, $packetsLost packet(s) lost and $failedPings failed ping(s)")
        mIsCancelled = true
        killDurationHandler()
        // Stops the pending loss counter for the request in flight.
        job?.cancel()
        // Disconnects on a new thread, which can end a request blocked in sendPacket.
        object : Thread() {
            override fun run() {
                try {
                    urlc?.disconnect()
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    override fun run() {
        super.run()
        try {
            mDurationHandler = Handler(Looper.getMainLooper())
            // Armed before the first request, so time_limit covers the whole run.
            mDurationHandler?.postDelayed(mDurationRunnable, time_limit)
            startSendingPackets()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun startSendingPackets() {
        while (packetsSent < 100 && !isCancelled() && failedPings <= MAX_FAILED_PINGS) {
            sendPacket()
        }

        // Returns false if the timer has already fired and reported.
        if (cancelIfRunning()) {
            val dataExperienceTestResult = DataExperienceTestResult()
            if(failedPings > MAX_FAILED_PINGS){
                // Only the error code from the most recent failure is reported.
                dataExperienceTestResult.pingErrorCode = errorCode
            }
            else {
                dataExperienceTestResult.setPingValues(packetsSent, packetsLost, packetsReceived, pingTimeSum, pingTimeSquaredSum)
            }
            dataExperienceTestTask.pingThreadCompleted(dataExperienceTestResult)
        }
    }

    private fun sendPacket() {
        try {
            // Each request uses a fresh connection; the previous one is closed first.
            urlc?.disconnect()
            urlc = URL(url).openConnection() as HttpURLConnection
            urlc?.setRequestProperty("User-Agent", "Android Application:20210713")
            urlc?.setRequestProperty("Connection", "close")
            urlc?.connectTimeout = 5000
            // Counted before connecting, so a request that fails to connect still counts as sent.
            packetsSent++
            BralatroTools.log(LOG_TAG, "Preparing packet #$packetsSent")

            // Throws SocketTimeoutException if the connection is not set up within 5000 ms.
            urlc?.connect()

            val start = SystemClock.elapsedRealtime()

            BralatroTools.log(LOG_TAG, "Sent packet #$packetsSent")

            job = GlobalScope.launch { // counts the packet as lost unless cancelled within 2.5 s
                delay(2500)
                // A response slower than 2.5 s is therefore counted as both lost and received.
                synchronized(this@DataExperiencePingThread) { packetsLost += 1 }
                BralatroTools.log(LOG_TAG, "Packet #$packetsSent lost")
                BralatroTools.log(LOG_TAG, "Packets lost - $packetsLost")
            }

            // getResponseCode blocks until the response headers arrive.
            val responseOK = urlc?.responseCode == HttpURLConnection.HTTP_OK

            // Any status counts as received; a status other than 200 is only logged as ERROR.
            packetsReceived += 1
            // For example, a start of 5000 and a finish of 5042 add 42 to pingTimeSum and 1764.0
            // to pingTimeSquaredSum.
            val pingTime = SystemClock.elapsedRealtime() - start
            pingTimeSum += pingTime.toInt()
            pingTimeSquaredSum += (pingTime * pingTime).toDouble()

            if (responseOK) {
                BralatroTools.log(LOG_TAG, "Packet #$packetsReceived  received - $pingTime ms")
            } else {
                BralatroTools.log(LOG_TAG, "Packet #$packetsReceived  received - $pingTime ms - ERROR")
            }

            // Cancelling within 2.5 s stops the coroutine before it counts the packet as lost.
            job?.cancel()
        } catch (e: SocketTimeoutException) {
            // Each failure type overwrites errorCode, so the last failure decides which code is
            // reported.
            failedPings++
            errorCode = TestTask.ERROR_SOCKET_TIMEOUT
            BralatroTools.logError(LOG_TAG, e.toString())
        } catch (e: IOException) {
            failedPings++
            errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR
            BralatroTools.logError(LOG_TAG, e.toString())
        } catch (e: Exception) {
            failedPings++
            errorCode = TestTask.ERROR_INTERNAL_ERROR
            BralatroTools.logError(LOG_TAG, e.toString())
        }
    }

}
