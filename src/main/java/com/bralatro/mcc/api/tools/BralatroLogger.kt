/*
 * Sends log messages to Logcat and, when file logging is on, to a timestamped .log file under the
 * app's external files directory, usually through the shared instance from getInstance. A logging
 * call prints to the console if logToConsole is set, then asks the current LogFile to append. When
 * no file is open it first calls checkLogTimeStamp to open one, and after an append that returns
 * true it has the file rescanned and checks whether to rotate. Rotation starts a file named by the
 * current time and then deletes logs older than five days. Disk work is skipped while storage is
 * unmounted, and most paths return early once the Context given to setContext has been collected.
 */
package com.bralatro.mcc.api.tools

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.lang.ref.WeakReference

class BralatroLogger() {
    /**
     * Held weakly so the logger does not keep a Context alive. A collected referent makes the
     * guarded disk paths return early, but if setContext was never called this stays null and
     * those guards do not fire.
     */
    private var mContext: WeakReference<Context>? = null
    private var mLogFile: LogFile? = null
    private val mLogFilenameExtension = ".log"
    /**
     * Subdirectory under externalFilesDir that holds the logs. Setting null stores an empty
     * string, so paths resolve to the files directory itself.
     */
    var logDirectory: String? = "BralatroLogger/"
        set(dir) {
            field =
                if (dir == null) "" else dir
        }
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms; a file older than this is replaced on the next check.
     */
    private val mLogInterval = 4 * 60 * 60 * 1000.toLong() // 4 hours
    /**
     * 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms; purgeOldLogs deletes files whose name timestamp is
     * older than this.
     */
    private val mLogMaximumAge = 5 * 24 * 60 * 60 * 1000.toLong() // 5 days
    private var mHasWriteExternalStoragePermissions = true
    private var mLogToFile = false
    var logToConsole = false
    fun setContext(c: Context?) {
        mContext = WeakReference<Context>(c)
    }

    /**
     * The app's external files directory, taken from the Context given to setContext; null
     * without one.
     */
    val externalFilesDir: String?
        get() = mContext?.get()?.getExternalFilesDir(null)?.absolutePath

    /**
     * Null until checkLogTimeStamp has opened a file.
     */
    val logFilename: String?
        get() = if (mLogFile != null) mLogFile!!.fullFilename else null

    fun getLogToFile(): Boolean {
        return mLogToFile
    }

    fun setLogToFile(logToFile: Boolean) {
        // File logging can only be turned on while the permission flag is set; otherwise the
        // request is stored as false.
        mLogToFile = if (!mHasWriteExternalStoragePermissions) false else logToFile
    }

    /**
     * Broadcasts a media-scanner request for the path so the scanner picks up the new, changed or
     * deleted file. Does nothing without a live Context, and prints rather than throws on failure.
     */
    fun scanFile(path: String) {
        try {
            if (mContext != null) {
                val context = mContext!!.get()
                if (context != null) {
                    val uri = Uri.fromFile(File(path))
                    val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                    intent.data = uri
                    context.sendBroadcast(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens a log file if none is open, or rotates it once it is older than mLogInterval. Returns
     * without disk access once the Context given to setContext is gone.
     */
    fun checkLogTimeStamp() {
        if (mContext != null) {
            if (mContext!!.get() == null) {
                // abort before any disk access is carried out.
                return
            }
        }
        if (isSdPresent) {
            if (mLogFile == null) {
                try {
                    // The base directory comes from the shared instance's Context, not this
                    // object's, joined with this object's logDirectory.
                    val logPath =
                        BralatroLogger.getInstance().externalFilesDir + "/" + this.logDirectory
                    val dir = File(logPath)
                    if (!dir.exists()) dir.mkdirs()
                    val filesInDirectory = ArrayList<File>()
                    // listFiles returns null when the directory cannot be read, which is treated
                    // as an empty folder.
                    val listFiles = dir.listFiles()
                    if (listFiles != null) {
                        for (f in listFiles) {
                            filesInDirectory.add(f)
                        }
                    }
                    val numFiles = filesInDirectory.size
                    // Example: with an empty folder and a current time of 1000000000000, the file
                    // becomes 1000000000000.log with that creation time.
                    if (numFiles == 0) {
                        // no log files in folder, create new file
                        val currentTime = BralatroTools.currentTimeMillis()
                        mLogFile = LogFile(
                            this.logDirectory,
                            currentTime.toString() + mLogFilenameExtension,
                            currentTime
                        )
                        scanFile(mLogFile!!.fullFilename)
                    } else {
                        // files exist, find the most recent timestamp and reuse it
                        var mostRecentTime: Long = 0
                        // Names that do not parse give -1 and are skipped. For example,
                        // 1000000000000.log and 1000000500000.log give 1000000500000, so that
                        // newest file is reopened rather than a new one started.
                        for (i in 0 until numFiles) {
                            val f = filesInDirectory[i]
                            var fileTime: Long
                            try {
                                fileTime = parseLogTimestamp(f.name)
                                if (fileTime > 0 && (mostRecentTime == 0L
                                            || fileTime > mostRecentTime)
                                ) mostRecentTime = fileTime
                            } catch (e: Exception) {
                            }
                        }
                        // When no name parsed, the current clock is used, which opens a fresh file
                        // named by it.
                        if (mostRecentTime == 0L) mostRecentTime = System.currentTimeMillis()

                        // create new file using most recent timestamp found
                        if (mLogFile != null) {
                            mLogFile!!.flush()
                        }
                        // Reusing the newest timestamp keeps creationTime at that file's start, so
                        // after a restart rotation is still measured from when the file was first
                        // created.
                        mLogFile = LogFile(
                            this.logDirectory,
                            mostRecentTime.toString() + mLogFilenameExtension,
                            mostRecentTime
                        )
                        scanFile(mLogFile!!.fullFilename)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // once the current file is older than the log interval, flush it,
                // start a new log file and purge old logs
                try {
                    val creationTime = mLogFile!!.creationTime
                    val currentTime = BralatroTools.currentTimeMillis()
                    // Example: creationTime 1000000000000 and current time 1000014400001 differ by
                    // 14,400,001 ms, just over the interval, so a new file is started.
                    if (currentTime - creationTime > mLogInterval) {
                        mLogFile!!.flush()
                        mLogFile = LogFile(
                            this.logDirectory,
                            currentTime.toString() + mLogFilenameExtension, currentTime
                        )
                        scanFile(mLogFile!!.fullFilename)
                        // Purging runs only on rotation, so old files remain until a rotation
                        // happens.
                        purgeOldLogs()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun purgeOldLogs() {
        try {
            if (isSdPresent) {
                val rootPath =
                    BralatroLogger.getInstance().externalFilesDir + "/" + this.logDirectory
                val rootDirectory = File(rootPath)
                if (!rootDirectory.exists()) rootDirectory.mkdirs()
                val filesInDirectory = ArrayList<File>()
                val listFiles = rootDirectory.listFiles()
                if (listFiles != null) {
                    for (f in listFiles) {
                        filesInDirectory.add(f)
                    }
                }
                val numFiles = filesInDirectory.size
                for (i in 0 until numFiles) {
                    val f = filesInDirectory[i]
                    var fileTime: Long
                    fileTime = parseLogTimestamp(f.name)
                    val timeNow = BralatroTools.currentTimeMillis()
                    // Unparseable names give -1 and are never deleted. A file 500,000,000 ms old
                    // exceeds 432,000,000 and is removed, and scanFile receives the path saved
                    // before deletion.
                    if (fileTime > 0 && timeNow - fileTime > mLogMaximumAge) {
                        val absolutePath = f.absolutePath
                        f.delete()
                        scanFile(absolutePath)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Example: app_1000000000123.log loses .log, is cut to its last 13 characters 1000000000123
     * and parses. notes.txt stays under 13 characters, fails toLong and gives -1. Names shorter
     * than 13 characters are parsed whole.
     */
    private fun parseLogTimestamp(fn: String): Long {

        // takes a log filename and returns timestamp detailed within it
        // on error, -1 returned
        return try {
            var fnCopy = fn
            val suffixLength = mLogFilenameExtension.length
            if (fnCopy.endsWith(mLogFilenameExtension)) {
                fnCopy = fnCopy.substring(0, fnCopy.length - suffixLength)
            }
            if (fnCopy.length >= 13) {
                // keep only the trailing 13-digit timestamp, skipping any prefix
                fnCopy = fnCopy.substring(fnCopy.length - 13, fnCopy.length)
            }
            fnCopy.toLong()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Writes only to the file, never to the console, using an empty tag and level code -1.
     */
    fun appendToLogFile(message: String, fn: String) {
        try {
            if (mLogToFile) {
                if (mContext != null) {
                    if (mContext!!.get() == null) {
                        // abort before any disk access is carried out.
                        return
                    }
                }
                if (mLogFile == null) {
                    checkLogTimeStamp()
                }
                if (mLogFile != null) {
                    // Rotation is checked only when append returns true; a false return leaves the
                    // file as it is.
                    if (mLogFile!!.append("", message, -1)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The console gets one Log.d per entry, while the file gets the whole list in one append with
     * level code 0, the same code as the single-message log.
     */
    fun log(tag: String, messages: List<String>?) {
        if (messages == null) return
        try {
            if (logToConsole) {
                val numEntries = messages.size
                for (i in 0 until numEntries) {
                    var message: String? = messages[i]
                    if (message == null) message = "null"
                    Log.d(tag, message)
                }
            }
            if (mLogToFile) {
                    if (mContext != null) {
                        if (mContext!!.get() == null) {
                            // abort before any disk access is carried out.
                            return
                        }
                    }
                    if (mLogFile == null) checkLogTimeStamp()
                    if (mLogFile != null) {
                        if (mLogFile!!.append(tag, messages, 0)) {
                            scanFile(mLogFile!!.fullFilename)
                            checkLogTimeStamp()
                        }
                    }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null message is logged as the text null on both outputs.
     */
    fun log(tag: String, msg: String?) {
        var msg = msg
        try {
            if (msg == null) msg = "null"
            if (logToConsole) Log.d(tag, msg)
            if (mLogToFile) {
                if (mContext != null) {
                    if (mContext!!.get() == null) {
                        // abort before any disk access is carried out.
                        return
                    }
                }
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    if (mLogFile!!.append(tag, msg, 0)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun logError(tag: String, msg: String?) {
        var msg = msg
        try {
            if (msg == null) msg = "null"
            if (logToConsole) Log.e(tag, msg)
            if (mLogToFile) {
                if (mContext != null) {
                    if (mContext!!.get() == null) {
                        // abort before any disk access is carried out.
                        return
                    }
                }
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    // Level code 1 is shared by both logError forms and by logException with a
                    // Throwable.
                    if (mLogFile!!.append(tag, msg, 1)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same flow as the List form of log, but through Log.e and level code 1.
     */
    fun logError(tag: String, messages: ArrayList<String>?) {
        if (messages == null) return
        try {
            if (logToConsole) {
                val numEntries = messages.size
                for (i in 0 until numEntries) {
                    var message: String? = messages[i]
                    if (message == null) message = "null"
                    Log.e(tag, message)
                }
            }
            if (mLogToFile) {
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    if (mLogFile!!.append(tag, messages, 1)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun logInfo(tag: String, msg: String?) {
        var msg = msg
        try {
            if (msg == null) msg = "null"
            if (logToConsole) Log.i(tag, msg)
            if (mLogToFile) {
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    // Level code 2 marks info entries.
                    if (mLogFile!!.append(tag, msg, 2)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun logWarning(tag: String, msg: String?) {
        var msg = msg
        try {
            if (msg == null) msg = "null"
            if (logToConsole) Log.w(tag, msg)
            if (mLogToFile) {
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    // Level code 3 marks warning entries.
                    if (mLogFile!!.append(tag, msg, 3)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Text-only form; it routes to logError, so the entry is stored as an error.
     */
    fun logException(tag: String, msg: String?) = logError(tag, msg)

    fun logException(tag: String, e: Throwable?) {
        if (e == null) return
        try {
            if (logToConsole) Log.e(tag, e.toString())
            // The list holds the exception's toString first, then one entry per stack frame. The
            // file receives the whole trace in a single append, while the console gets one Log.e
            // per line.
            val messages = ArrayList<String>()
            messages.add(e.toString())
            val stack = e.stackTrace
            if (stack != null) {
                for (element in stack) {
                    messages.add(element.toString())
                    if (logToConsole) Log.e(tag, element.toString())
                }
            }
            if (mLogToFile) {
                if (mContext != null) {
                    if (mContext!!.get() == null) {
                        // abort before any disk access is carried out.
                        return
                    }
                }
                if (mLogFile == null) checkLogTimeStamp()
                if (mLogFile != null) {
                    if (mLogFile!!.append(tag, messages, 1)) {
                        scanFile(mLogFile!!.fullFilename)
                        checkLogTimeStamp()
                    }
                }
            }
        } catch (e1: Exception) {
        }
    }

    /**
     * Needs an open log file, which exists only after a logging call or checkLogTimeStamp has
     * opened one; before that the !! throws.
     */
    fun loadLogContents(): String {
        return mLogFile!!.load()
    }

    /**
     * Does nothing when no file is open or the Context has been collected.
     */
    fun flush() {
        if (mLogFile != null) {
            if (mContext != null) {
                if (mContext!!.get() == null) {
                    // abort before any disk access is carried out.
                    return
                }
            }
            mLogFile!!.flush()
        }
    }

    companion object {
        private var mInstance: BralatroLogger? = null
        /**
         * Tags the message with the receiver's toString, so the tag depends on that object's
         * string form.
         */
        fun Any.log(message: String) {
            return BralatroLogger.getInstance().log(this.toString(), message)
        }

        /**
         * Synchronized so that concurrent first calls create a single instance; later calls return
         * that instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): BralatroLogger {
            if (mInstance == null) mInstance =
                BralatroLogger()
            return mInstance as BralatroLogger
        }

        /**
         * Shortcuts to log and logError on the shared instance, exposed as static methods to Java
         * callers.
         */
        @JvmStatic
        fun d(tag: String, msg: String?) = getInstance().log(tag, msg)

        @JvmStatic
        fun e(tag: String, msg: String?) = getInstance().logError(tag, msg)

        /**
         * True only when external storage reports MEDIA_MOUNTED. An exception from the query
         * counts as absent, which makes checkLogTimeStamp and purgeOldLogs skip their disk work.
         */
        val isSdPresent: Boolean
            get() {
                return try {
                    Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                } catch (e: Exception) {
                    false
                }
            }
    }
}
