package com.bralatro.mcc.api.sessionmonitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.extensionfunctions.log
import com.bralatro.mcc.api.queue.EventQueue
import com.bralatro.mcc.api.registration.RegistrationManager
import com.bralatro.mcc.api.tools.BralatroNetworkTools
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.mcc.api.tools.BralatroTrafficStats
import com.bralatro.mcc.api.types.DataCollection

import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

class SessionMonitor(private val mService: MccService) {
    companion object {
        /**
         * Milliseconds between polls.
         */
        private const val POLLING_INTERVAL = 250

        private const val SESSION_IDLE = 0
        private const val SESSION_STARTED = SESSION_IDLE + 1
        private const val SESSION_ACTIVE = SESSION_STARTED + 1
        private const val SESSION_INACTIVE = SESSION_ACTIVE + 1
        private const val SESSION_FINISHED = SESSION_INACTIVE + 1

        /**
         * A session must exceed 1000 ms and 1024 bytes to be queued.
         */
        private const val SESSION_DURATION_THRESHOLD = 1000
        private const val SESSION_SIZE_THRESHOLD = 1024

        private var SESSION_SPEED_DOWNLOAD_THRESHOLD: Long = 0
        private var SESSION_SPEED_UPLOAD_THRESHOLD: Long = 0

        /**
         * In milliseconds; both directions must be quiet longer than this for a session to finish.
         */
        private const val DATA_INACTIVE_TIME_TRESHOLD = 500
    }

    private var mActive = false
    private val mHandler: Handler
    private var mPackages: ArrayList<String>? = null
    private var mSessions: HashMap<String, PackageDualDataSession?>? = null

    private var mGlobalDataDownload: Long = 0
    private var mGlobalDataUpload: Long = 0
    private var mDataSessionActive = false
    private val mCheckSessions = object : Runnable {
        override fun run() {
            checkDataUsage()
        }
    }

    /*
    BroadcastReceiver to start/stop SessionMonitor
     */
    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Intent.ACTION_SCREEN_ON) {
                start()
            } else if (action == Intent.ACTION_SCREEN_OFF) {
                stop()
            }
        }
    }

    /* Register for screen on/off and start or stop according to the current screen state */

    init {
        // On the main looper, polling runs on the same thread as the screen receiver, so the two
        // never interleave.
        mHandler = Handler(Looper.getMainLooper())
        mService.registerReceiver(
            mBroadcastReceiver,
            IntentFilter(Intent.ACTION_SCREEN_ON)
        )
        mService.registerReceiver(
            mBroadcastReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF)
        )
        val pm = mService.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Screen broadcasts report only changes, so the initial state is read here.
        if (pm.isScreenOn) {
            start()
        } else {
            stop()
        }
    }

    fun start() {
        if (!mActive) {
            val packages =
                MccServiceSettings.getDataSessionPackageNames(mService)
            val rm = RegistrationManager.getInstance(mService)
            if (!rm.isRegistered) {
                BralatroTools.log(
                    javaClass.name,
                    "Not starting SessionMonitor, user not registered"
                )
                return
            }
            if (packages == null || packages.size == 0) {
                BralatroTools.log(
                    javaClass.name,
                    "Not starting SessionMonitor, no packages specified"
                )
                return
            } else {
                // "all" is checked only at index 0. When it matches, the rest of the list is
                // ignored and every installed application is monitored.
                if (packages[0] == "all") {
                    BralatroTools.log(
                        javaClass.name,
                        "Starting SessionMonitor (all packages) ..."
                    )
                    val packageManager = mService.packageManager
                    val installedApplications =
                        packageManager.getInstalledApplications(0)
                    mPackages = ArrayList()
                    for (applicationInfo in installedApplications) {
                        if (applicationInfo != null && applicationInfo.packageName != null) {
                            mPackages!!.add(applicationInfo.packageName)
                        }
                    }
                } else {
                    BralatroTools.log(
                        javaClass.name,
                        "Starting SessionMonitor (specific packages) ..."
                    )
                    mPackages = ArrayList(Arrays.asList(*Arrays.copyOf(packages, packages.size)))
                }
            }
            mActive = true
            mSessions = HashMap()
            // Zeroed totals make the first poll see growth and scan every package, which creates
            // their baseline sessions.
            mGlobalDataDownload = 0
            mGlobalDataUpload = 0
            mDataSessionActive = false
            mHandler.removeCallbacks(mCheckSessions)
            mHandler.postDelayed(mCheckSessions, POLLING_INTERVAL.toLong())
        }
    }

    /**
     * Only the flag is cleared. A pending poll still runs once and then does not repost.
     */
    fun stop() {
        if (mActive) {
            BralatroTools.log(javaClass.name, "Stopping SessionMonitor!")
            mActive = false
        }
    }

    fun shutdown() {
        // unregisterReceiver throws if the receiver is not registered, for example on a second
        // shutdown. That and any other exception is ignored.
        try {
            stop()
            mService.unregisterReceiver(mBroadcastReceiver)
        } catch (e: Exception) {
            // Ignored
        }
    }

    fun checkDataUsage() {
        try {
            val now = SystemClock.elapsedRealtime()
            val globalDataDownload =
                BralatroTrafficStats.getTotalRxBytes()
            val globalDataUpload =
                BralatroTrafficStats.getTotalTxBytes()
            // Packages are scanned only when total bytes grew or a session was open on the last
            // poll. The totals are stored only when a scan happens, so a drop in them does not
            // trigger one.
            if (mDataSessionActive || globalDataDownload > mGlobalDataDownload || globalDataUpload > mGlobalDataUpload) {
                mGlobalDataDownload = globalDataDownload
                mGlobalDataUpload = globalDataUpload
                var activeSessionFound = false
                for (i in mPackages!!.indices) {
                    // containsKey decides here, not get. Null values mark packages with no uid or
                    // no usage, and those are skipped.
                    if (mSessions!!.containsKey(mPackages!![i])) {
                        // Data activity is currently being monitored for this package
                        val session = mSessions!![mPackages!![i]]
                        if (session != null) {
                            val uid = session.uid
                            val usage =
                                BralatroTrafficStats.getUidRxTxBytes(uid)
                            var state: Int = session.update(now, usage[0], usage[1])
                            if (state == SESSION_FINISHED) {
                                val downloadDuration = session.sessionDownloadDuration
                                val uploadDuration = session.sessionUploadDuration
                                val downloadSize = session.sessionDownloadSize
                                val uploadSize = session.sessionUploadSize
                                // A session needs both a duration over 1000 ms and a size over
                                // 1024 bytes, each in either direction. Example: 1500 ms of
                                // download with 800 bytes down and 2000 bytes up is saved, but 900
                                // ms in both directions is not.
                                val saveSession = (downloadDuration > SESSION_DURATION_THRESHOLD || uploadDuration > SESSION_DURATION_THRESHOLD) && (downloadSize > SESSION_SIZE_THRESHOLD || uploadSize > SESSION_SIZE_THRESHOLD)
                                var queueEvent = true
                                if (!saveSession) {
                                    log("Not saving this data session since threshold requirements not met")
                                    queueEvent = false
                                } else if (MccServiceSettings.getDataSessionMonitorUseCellularOnly(
                                        mService
                                    ) && BralatroNetworkTools.isWifiConnected(mService)
                                ) {
                                    log("Not saving this data session since device is connected to Wi-Fi and use_cellular_only is set to true")
                                    queueEvent = false
                                }

                                print("data session being added: " + queueEvent)

                                if (queueEvent) {
                                    val snapshot =
                                        mService.currentStateSnapshot
                                    snapshot.setEventType(
                                        DataCollection.EVENT_TYPE_DATA_SESSION,
                                        DataCollection.EVENT_SUBTYPE_DATA_SESSION
                                    )
                                    // A direction that never grew after the start keeps its change
                                    // timestamp at the start, so its duration is zero or minus its
                                    // inactive time. Negative values are stored as 0.
                                    snapshot.putLong(
                                        "json_data_session_download_duration",
                                        if (downloadDuration > 0) downloadDuration else 0
                                    )
                                    snapshot.putLong(
                                        "json_data_session_upload_duration",
                                        if (uploadDuration > 0) uploadDuration else 0
                                    )
                                    snapshot.putLong(
                                        "json_data_session_download_size",
                                        if (downloadSize > 0) downloadSize else 0
                                    )
                                    snapshot.putLong(
                                        "json_data_session_upload_size",
                                        if (uploadSize > 0) uploadSize else 0
                                    )
                                    snapshot.putString(
                                        "json_data_session_package",
                                        mPackages!![i]
                                    )
                                    val queue = EventQueue.getInstance(mService)
                                    queue.add(mService, snapshot)
                                    queue.saveQueue(mService)
                                }
                            } else if (state == SESSION_STARTED || state == SESSION_ACTIVE || state == SESSION_INACTIVE) {
                                activeSessionFound = true
                            }
                        }
                    } else {
                        // We are not monitoring this package yet, look up its uid
                        val uid = BralatroTrafficStats.getUidForPackage(mService, mPackages!![i])
                        if (uid > 0) {
                            // Start tracking the data usage of this uid, unless usage is unavailable
                            val usage =
                                BralatroTrafficStats.getUidRxTxBytes(uid)
                            // Both counters at -1 means usage is unavailable for this uid. Storing
                            // null marks the package as seen, so it is not looked up again until
                            // the next start.
                            if (usage[1] == -1L && usage[0] == -1L) {
                                mSessions!![mPackages!![i]] = null
                            } else {
                                // The session is seeded with the current counters, so traffic from
                                // before tracking began never counts.
                                mSessions!![mPackages!![i]] =
                                    PackageDualDataSession(
                                        mPackages!![i],
                                        uid,
                                        now,
                                        usage[0],
                                        usage[1]
                                    )
                            }
                        } else {
                            // No uid found for this package, nothing to track
                            mSessions!![mPackages!![i]] = null
                        }
                    }
                }
                // A session still open keeps the next poll scanning even when the global counters
                // stop growing. Without this, no session could reach the quiet period that
                // finishes it.
                mDataSessionActive = activeSessionFound
            }
            // Reposting sits inside the try, so an exception ends the polling loop.
            if (mActive) {
                mHandler.postDelayed(mCheckSessions, POLLING_INTERVAL.toLong())
            }
        } catch (e: java.lang.Exception) {
            BralatroTools.logException(javaClass.name, e)
        }
    }

    /**
     * Tracks one uid's cumulative download and upload byte counters across polls and turns their
     * growth into STARTED, ACTIVE, INACTIVE and FINISHED states. The sizes and durations are
     * filled in when FINISHED is returned.
     */
    private class PackageDualDataSession(
        var packageName: String,
        var uid: Int,
        now: Long,
        dlUsage: Long,
        ulUsage: Long
    ) {
        private var totalDownloadDataUsage = dlUsage
        private var totalUploadDataUsage = ulUsage
        var sessionDownloadDuration: Long = 0
            private set
        var sessionDownloadSize: Long = 0
            private set
        var sessionUploadDuration: Long = 0
            private set
        var sessionUploadSize: Long = 0
            private set
        private var activityStartTime: Long = 0
        private var activityStartDownloadDataUsage: Long = 0
        private var activityStartUploadDataUsage: Long = 0
        private var activityUploadChangeTimestamp: Long = 0
        private var activityDownloadChangeTimestamp: Long = 0
        private var activityUploadInactiveTimestamp: Long = 0
        private var activityDownloadInactiveTimestamp: Long = 0
        private var activityUploadInactiveDuration: Long = 0
        private var activityDownloadInactiveDuration: Long = 0
        /**
         * Takes the poll time in ms and the uid's current cumulative counters, and returns one of
         * the SESSION_ constants.
         */
        fun update(
            now: Long,
            dlUsage: Long,
            ulUsage: Long
        ): Int {
            // Neither counter grew. A counter below the stored total is treated as no growth, and
            // the stored total is not lowered.
            return if (dlUsage <= totalDownloadDataUsage && ulUsage <= totalUploadDataUsage) {
                if (activityStartTime > 0) {
                    // A session finishes only once both directions have been quiet for more than
                    // 500 ms. At a 250 ms poll that is usually the third quiet poll (750 ms),
                    // because 500 does not exceed the threshold.
                    if (now - activityDownloadChangeTimestamp > DATA_INACTIVE_TIME_TRESHOLD && now - activityUploadChangeTimestamp > DATA_INACTIVE_TIME_TRESHOLD) {
                        // Data session inactive long enough to be considered finished, reset session and report
                        sessionDownloadSize =
                            totalDownloadDataUsage - activityStartDownloadDataUsage
                        sessionUploadSize =
                            totalUploadDataUsage - activityStartUploadDataUsage
                        // Active time runs from the start to the last growth, minus quiet gaps
                        // that later growth closed. Example: start at 10000, last growth at 13000
                        // and 500 ms of gaps give 2500 ms.
                        sessionDownloadDuration =
                            activityDownloadChangeTimestamp - activityStartTime - activityDownloadInactiveDuration
                        sessionUploadDuration =
                            activityUploadChangeTimestamp - activityStartTime - activityUploadInactiveDuration
                        if (sessionDownloadDuration > 0) {
                            val downloadSpeed = sessionDownloadSize * 1000 / sessionDownloadDuration
                        }
                        if (sessionUploadDuration > 0) {
                            val uploadSpeed = sessionUploadSize * 1000 / sessionUploadDuration
                        }
                        // The cumulative totals stay as the baseline for the next session. Only
                        // the per-session markers return to 0.
                        activityStartDownloadDataUsage = 0
                        activityStartUploadDataUsage = 0
                        activityStartTime = 0
                        activityDownloadChangeTimestamp = 0
                        activityUploadChangeTimestamp = activityDownloadChangeTimestamp
                        activityDownloadInactiveDuration = 0
                        activityUploadInactiveDuration = activityDownloadInactiveDuration
                        activityDownloadInactiveTimestamp = 0
                        activityUploadInactiveTimestamp = activityDownloadInactiveTimestamp
                        return SESSION_FINISHED
                    }
                    // The timestamp is set only when unset, so the earliest quiet moment is kept
                    // across repeated quiet polls. Growth later closes it into the inactive total.
                    if (activityDownloadInactiveTimestamp == 0L) {
                        activityDownloadInactiveTimestamp = now
                    }
                    if (activityUploadInactiveTimestamp == 0L) {
                        activityUploadInactiveTimestamp = now
                    }
                    SESSION_INACTIVE
                } else {
                    SESSION_IDLE
                }
            } else {
                // The first growth after idle only takes the new counters as the baseline. The
                // bytes moved in the interval that started the session are therefore not counted
                // in its size.
                if (activityStartTime == 0L) {
                    totalDownloadDataUsage = dlUsage
                    totalUploadDataUsage = ulUsage
                    activityStartTime = now
                    activityStartDownloadDataUsage = totalDownloadDataUsage
                    activityStartUploadDataUsage = totalUploadDataUsage
                    activityUploadChangeTimestamp = now
                    activityDownloadChangeTimestamp = activityUploadChangeTimestamp
                    activityUploadInactiveDuration = 0
                    activityDownloadInactiveDuration = activityUploadInactiveDuration
                    activityUploadInactiveTimestamp = 0
                    activityDownloadInactiveTimestamp = activityUploadInactiveTimestamp
                    sessionDownloadSize = 0
                    sessionUploadSize = sessionDownloadSize
                    sessionDownloadDuration = 0
                    sessionUploadDuration = sessionDownloadDuration
                    return SESSION_STARTED
                }
                if (dlUsage > totalDownloadDataUsage) {
                    totalDownloadDataUsage = dlUsage
                    activityDownloadChangeTimestamp = now
                    // Closing the quiet gap here removes it from the session duration.
                    if (activityDownloadInactiveTimestamp > 0) {
                        // Stop the current inactive period and add it to the total count
                        activityDownloadInactiveDuration += now - activityDownloadInactiveTimestamp
                        activityDownloadInactiveTimestamp = 0
                    }
                } else if (activityDownloadInactiveTimestamp == 0L) {
                    activityDownloadInactiveTimestamp = now
                }
                if (ulUsage > totalUploadDataUsage) {
                    totalUploadDataUsage = ulUsage
                    activityUploadChangeTimestamp = now
                    if (activityUploadInactiveTimestamp > 0) {
                        // Stop the current inactive period and add it to the total count
                        activityUploadInactiveDuration += now - activityUploadInactiveTimestamp
                        activityUploadInactiveTimestamp = 0
                    }
                } else if (activityUploadInactiveTimestamp == 0L) {
                    activityUploadInactiveTimestamp = now
                }
                SESSION_ACTIVE
            }
        }
    }
}
