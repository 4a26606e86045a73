/*
 * Holds the timings, ping statistics and error codes of one data-experience test, with every
 * timing and ping value starting at -1 and every error code at 0. setPingValues turns raw ping
 * counts and sums into packet loss, jitter and latency. Each calculation writes only when its
 * count is non-zero, so a zero count leaves -1 in place. toString prints the timings, ping values
 * and error codes as text. toJson writes transfer times and error codes only when they are
 * positive, but always writes setup time, latency, jitter and packet loss.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult

import org.json.JSONObject
import kotlin.math.sqrt

class DataExperienceTestResult : TestResult() {
    /**
     * Unlike the sized timings, toJson writes this even while it is still -1, and toString prints
     * it without a unit.
     */
    var downloadSetupTime: Long = -1
    /**
     * Each sized transfer time appears in toJson only when it is above 0, so a value left at -1
     * (or 0) is dropped from the JSON.
     */
    var download50KbTime: Long = -1
    var download100KbTime: Long = -1
    var download250KbTime: Long = -1
    var download500KbTime: Long = -1
    var download1MbTime: Long = -1
    var download2MbTime: Long = -1
    var download4MbTime: Long = -1
    var download8MbTime: Long = -1
    var download16MbTime: Long = -1

    var upload50KbTime: Long = -1
    var upload250KbTime: Long = -1
    var upload500KbTime: Long = -1
    var upload1MbTime: Long = -1
    var upload2MbTime: Long = -1
    var upload4MbTime: Long = -1

    /**
     * Filled by setPingValues; toJson writes all three ping values even when they are still -1.
     */
    var pingLatency : Long = -1
    var pingJitter : Long = -1
    /**
     * An Int percentage, truncated by integer division in packetLossCalculation.
     */
    var pingPacketLoss = -1

    /**
     * Neither toString nor toJson outputs these URLs; they are only carried along with the result.
     */
    var uploadUrl : String? = null
    var downloadUrl : String? = null
    var pingUrl : String? = null

    /**
     * 0 means no error; toJson adds an error key only when its code is above 0.
     */
    var downloadErrorCode = 0
    var uploadErrorCode = 0
    var pingErrorCode = 0

    /**
     * Latency is half the mean of the summed ping times, so 4 pings summing to 400 ms give 0.5 *
     * 400 / 4 = 50. With no pings received, pingLatency keeps its -1.
     */
    private fun latencyCalculation(pingsReceived: Int, sumOfPings: Int) {
        if (pingsReceived != 0)
        {
            // toLong truncates toward zero, so 4 pings summing to 401 give 0.5 * 401 / 4 = 50.125,
            // stored as 50.
            pingLatency = ((0.5 * sumOfPings.toDouble()) / pingsReceived.toDouble()).toLong()
        }
    }

    /**
     * Jitter is the population standard deviation, sqrt(n * sumSq - sum^2) / n. For pings of 10
     * and 20 ms: sqrt(2 * 500 - 900) / 2 = 5. With no pings received, pingJitter keeps its -1.
     */
    private fun jitterCalculation(
        pingsReceived: Int,
        sumOfPings: Int,
        sumOfSquaredPings: Double
    ) {
        if (pingsReceived != 0) {
            // The result is truncated by toLong. If rounding in the sums makes the value under the
            // root negative, sqrt returns NaN and toLong turns it into 0.
            pingJitter = ((1 / pingsReceived.toDouble()) * sqrt(
                (pingsReceived.toDouble() * sumOfSquaredPings) - (sumOfPings.toDouble() * sumOfPings.toDouble())
            )).toLong()
        }
    }

    /**
     * Loss is lost * 100 / sent in integer arithmetic, so 1 lost of 3 sent gives 100 / 3 = 33.
     * With pingsSent at 0, pingPacketLoss keeps its -1.
     */
    private fun packetLossCalculation(
        pingsSent: Int,
        pingsLost: Int
    ) {
        if (pingsSent != 0) {
            pingPacketLoss = (pingsLost * 100) / pingsSent
        }
    }

    /**
     * Any derived value is skipped when its count (pingsSent or pingsReceived) is 0, leaving the
     * -1 defaults in place.
     */
    fun setPingValues(
        pingsSent: Int, pingsLost: Int, pingsReceived: Int,
        sumOfPings: Int, sumOfSquaredPings: Double
    ) {
        // The three calculations write separate fields and read only their arguments, so their
        // order does not change the result.
        packetLossCalculation(pingsSent, pingsLost)
        jitterCalculation(pingsReceived, sumOfPings, sumOfSquaredPings)
        latencyCalculation(pingsReceived, sumOfPings)
    }

    override fun toString(): String {
        return "Download setup time: " + downloadSetupTime + "\n" +
                "Download time for 50Kb: " + download50KbTime + "ms\n" +
                "Download time for 100Kb: " + download100KbTime + "ms\n" +
                "Download time for 250Kb: " + download250KbTime + "ms\n" +
                "Download time for 500Kb: " + download500KbTime + "ms\n" +
                "Download time for 1Mb: " + download1MbTime + "ms\n" +
                "Download time for 2Mb: " + download2MbTime + "ms\n" +
                "Download time for 4Mb: " + download4MbTime + "ms\n" +
                "Download time for 8Mb: " + download8MbTime + "ms\n" +
                "Download time for 16Mb: " + download16MbTime + "ms\n" +
                "Download error: " + downloadErrorCode + "\n" +
                "Upload time for 50Kb: " + upload50KbTime + "ms\n" +
                "Upload time for 250Kb: " + upload250KbTime + "ms\n" +
                "Upload time for 500Kb: " + upload500KbTime + "ms\n" +
                "Upload time for 1Mb: " + upload1MbTime + "ms\n" +
                "Upload time for 2Mb: " + upload2MbTime + "ms\n" +
                "Upload time for 4Mb: " + upload4MbTime + "ms\n" +
                "Upload error: " + uploadErrorCode + "\n" +
                "Latency: " + pingLatency + "ms\n" +
                "Jitter: " + pingJitter + "ms\n" +
                "Packet loss: " + pingPacketLoss + "% of packets\n" +
                "Ping error: " + pingErrorCode + "\n"
    }

    /**
     * Any exception thrown while building the object makes this return null instead of a partly
     * filled object.
     */
    override fun toJson(): JSONObject? {
        try {
            val json = JSONObject()

            json.put("type", "dataexperience")

            // Written unconditionally and under a hyphenated key, unlike the underscore keys
            // below.
            json.put("download-setup-time", downloadSetupTime)


            if(download50KbTime > 0) {
                json.put("download_50kb_time", download50KbTime)
            }

            if(download100KbTime > 0) {
                json.put("download_100kb_time", download100KbTime)
            }

            if(download250KbTime > 0) {
                json.put("download_250kb_time", download250KbTime)
            }

            if(download500KbTime > 0) {
                json.put("download_500kb_time", download500KbTime)
            }

            if(download1MbTime > 0) {
                json.put("download_1mb_time", download1MbTime)
            }

            if(download2MbTime > 0) {
                json.put("download_2mb_time", download2MbTime)
            }

            if(download4MbTime > 0) {
                json.put("download_4mb_time", download4MbTime)
            }

            if(download8MbTime > 0) {
                json.put("download_8mb_time", download8MbTime)
            }

            if(download16MbTime > 0) {
                json.put("download_16mb_time", download16MbTime)
            }

            if (downloadErrorCode > 0) {
                json.put("download_error", downloadErrorCode)
            }


            if(upload50KbTime > 0) {
                json.put("upload_50kb_time", upload50KbTime)
            }

            if(upload250KbTime > 0) {
                json.put("upload_250kb_time", upload250KbTime)
            }

            if(upload500KbTime > 0) {
                json.put("upload_500kb_time", upload500KbTime)
            }

            if(upload1MbTime > 0) {
                json.put("upload_1mb_time", upload1MbTime)
            }

            if(upload2MbTime > 0) {
                json.put("upload_2mb_time", upload2MbTime)
            }

            if(upload4MbTime > 0) {
                json.put("upload_4mb_time", upload4MbTime)
            }

            if (uploadErrorCode > 0) {
                json.put("upload_error", uploadErrorCode)
            }

            // These are written whatever their value, so a ping phase that received nothing
            // reports -1 here.
            json.put("latency", pingLatency)
            json.put("jitter", pingJitter)
            json.put("packet_loss", pingPacketLoss)

            if (pingErrorCode > 0) {
                json.put("ping_error", pingErrorCode)
            }

            return json
        } catch (e: Exception) {
            return null
        }
    }
}
