/*
 * Drives the app's home screen and its app-wide exit and self-update flows. The fragment fills two
 * RecyclerViews from the "main" and "main_subsection" entries of SectionStructure.sections. On
 * every resume it checks whether collection is allowed, and if not it shows a warning that can
 * only be closed by leaving the app. The companion object has no link to any fragment instance and
 * runs the rest: an exit dialog built on exitApplication, and an update pipeline. In that
 * pipeline, performUpdateCheck fetches version info on a worker thread, displayUpdatePrompt offers
 * the update, and downloadAndInstallApk runs ApkDownloadThread behind a progress dialog held in
 * companion state, which displayUpdateNetworkError dismisses when a failure is reported.
 */
package com.bralatro.datalogger.ui.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralatro.datalogger.R
import com.bralatro.datalogger.tools.ThemeTools
import com.bralatro.datalogger.ui.BaseApplication
import com.bralatro.datalogger.ui.recyclerviewviewholders.GridSectionAdapter
import com.bralatro.datalogger.ui.recyclerviewviewholders.ListSectionAdapter
import com.bralatro.datalogger.ui.viewmodels.ActivityMainViewModel
import com.bralatro.datalogger.ui.viewmodels.SectionStructure
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.VersionCheck
import com.bralatro.mcc.api.VersionCheckXmlParser
import com.bralatro.mcc.api.extensionfunctions.logError
import com.bralatro.mcc.api.tools.HttpTools
import com.bralatro.mcc.api.tools.BralatroLogger
import com.bralatro.mcc.api.tools.BralatroNetworkTools
import com.bralatro.mcc.api.tools.BralatroTelephonyManager
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.mcc.api.ui.BoundFragment

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class FragmentHome : BoundFragment() {

    /**
     * Adapter and layout manager for the two-column grid of "main" sections; assigned in
     * onActivityCreated, so reading them earlier throws.
     */
    private lateinit var viewAdapterSections: RecyclerView.Adapter<*>
    private lateinit var viewManagerSections: RecyclerView.LayoutManager

    /**
     * Adapter and layout manager for the vertical list of "main_subsection" entries.
     */
    private lateinit var viewAdapterSettings: RecyclerView.Adapter<*>
    private lateinit var viewManagerSettings: RecyclerView.LayoutManager

    /**
     * Resolved on first use; ViewModelProviders.of(this) scopes it to this fragment rather than to
     * the host activity.
     */
    private val activityMainViewModel: ActivityMainViewModel by lazy {
        ViewModelProviders.of(this).get(ActivityMainViewModel::class.java)
    }

    private var viewModel: SectionStructure? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Stored here but not read by any method of this class.
        viewModel = ViewModelProviders.of(this).get(SectionStructure::class.java)

        // The large header logo lives in the activity layout, so it is looked up through the
        // activity and skipped silently if absent; showLogo at the end of this method runs after
        // it is hidden.
        val logoHeaderView = activity?.findViewById<ImageView>(R.id.header_title_logo_large)
        logoHeaderView?.visibility = View.INVISIBLE

        // The !! means a missing "main" key throws a NullPointerException here instead of showing
        // an empty grid.
        val main = SectionStructure.sections(activity as AppCompatActivity)["main"]
        // Two spans, so sections are laid out in pairs per row.
        viewManagerSections = GridLayoutManager(context, 2)
        viewAdapterSections = GridSectionAdapter(activity as AppCompatActivity, main!!)

        // view!! is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        val recyclerViewSections = view!!.findViewById<RecyclerView>(R.id.recyclerViewSections).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a grid layout manager
            layoutManager = viewManagerSections

            // specify an viewAdapterSections
            adapter = viewAdapterSections
        }

        // Same lookup as above with a different key; a missing "main_subsection" entry also throws
        // at the !!.
        val main_subsection = SectionStructure.sections(activity as AppCompatActivity)["main_subsection"]
        viewManagerSettings = LinearLayoutManager(context)
        viewAdapterSettings = ListSectionAdapter(activity as AppCompatActivity, main_subsection!!)

        val recyclerViewOptions = view!!.findViewById<RecyclerView>(R.id.recyclerViewOptions).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManagerSettings

            // specify an viewAdapterSettings
            adapter = viewAdapterSettings
        }

        activityMainViewModel.showLogo(activity)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the collection check below repeats each time the user returns
        // to this screen.
        activityMainViewModel.showLogo(activity)

        val context = context
        // Any exception from the telephony lookup is only logged, so the home screen still appears
        // without the warning.
        try {
            context?.let { ctx ->
                if (!BralatroTelephonyManager.getInstance(ctx).isCollectionAllowed) {
                    BralatroLogger.d("Aptus", "Home Fragment - collection not allowed , showing a warning")
                    showIncorrectSimWarning(ctx)
                } else {
                    BralatroLogger.d("Aptus", "Home Fragment - collection allowed , no warning")
                }
            }
        } catch (e: Exception) {
            BralatroLogger.e("Aptus", e.toString())
        }

    }

    /**
     * Finishes the host activity only; unlike leaveTheApp and exitApplication it leaves the
     * service and process running.
     */
    fun close() : Unit {
        activity?.finish()
    }

    /**
     * Builds the alert through UITools.buildStandardAlert with the attention title and the
     * incorrect-SIM message, then makes it impossible to dismiss except through its single button.
     */
    private fun showIncorrectSimWarning(context: Context) {

        val builder = UITools.buildStandardAlert(
                context,
                R.drawable.dialog_alert_icon,
                R.string.dialog_title_attention,
                R.string.incorrect_sim_card_used
        )

        // With cancelling disabled, back presses and outside touches do nothing, so leaving the
        // app is the only way out of this dialog.
        builder.setCancelable(false)

        // The OK label sits on the negative button, but it still shuts the app down.
        builder.setNegativeButton(R.string.command_ok, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                leaveTheApp()
            }
        })
        builder.create().show()

    }

    /**
     * Shuts the app down completely: it finishes the task, stops MccService, then kills the
     * process, and does nothing if the fragment has no activity.
     */
    private fun leaveTheApp(): Unit {
        try {
            activity?.let {
                // finishAndRemoveTask (API 21+) also removes the task from recents; older releases
                // fall back to finishAffinity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.finishAndRemoveTask()
                } else {
                    it.finishAffinity()
                }

                // Stop and destroy MccService
                it.stopService(Intent(it, MccService::class.java))

                // Killing the process ends anything still running in it, so this must come after
                // the stopService request.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        } catch (e: java.lang.Exception) {
            BralatroLogger.e("Aptus", "exitApplication: $e")
        }
    }

    /**
     * The state below is shared by every caller: one progress dialog, one in-progress flag and one
     * download thread exist at a time, no matter which activity started them.
     */
    companion object {
        fun newInstance(): FragmentHome {
            return FragmentHome()
        }

        /**
         * Shown by downloadAndInstallApk, updated and dismissed by ApkDownloadThread, and
         * dismissed by displayUpdateNetworkError.
         */
        private var mUpdateProgressDialog: ProgressDialog? = null
        /**
         * Set before the check thread starts and cleared in its finally block; while true, new
         * calls to performUpdateCheck return at once, even manual ones.
         */
        private var mIsPerformingUpdateCheck = false

        /**
         * Kept so the progress dialog's Cancel button can reach the running download; replaced on
         * each new download.
         */
        private var mApkDownloadThread: ApkDownloadThread? = null

        /**
         * When serviceInBackground is true only the activity stack is finished and MccService
         * keeps running in a live process; when false the service is stopped and the process
         * killed.
         */
        fun exitApplication(activity: Activity, serviceInBackground: Boolean) {
            try {
                //Ensure we resume the logging service on next app launch
                val prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                prefsEditor.putBoolean("resume_monitoring_on_launch", true)
                prefsEditor.apply()

                // API 21+ also drops the task from recents; older devices only finish the
                // affinity's activities.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask()
                } else {
                    activity.finishAffinity()
                }

                if (!serviceInBackground) {
                    //Stop and destroy MccService
                    activity.stopService(Intent(activity, MccService::class.java))

                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            } catch (e: Exception) {
                // Failures are logged through the logError extension and not rethrown, so callers
                // such as the exit dialog buttons never see them.
                logError(e.toString())
            }
        }

        /**
         * Shows a three-button exit dialog. btn1 dismisses it, btn2 exits fully through
         * exitApplication(…, false), and btn3 exits while leaving the service running through
         * exitApplication(…, true).
         */
        fun exit(parentActivity: Activity?) {

            // The builder is null when there is no parent activity, so every later builder and
            // dialog call is written null-safe.
            val builder = if (parentActivity != null) androidx.appcompat.app.AlertDialog.Builder(parentActivity) else null


            val inflater = parentActivity?.layoutInflater
            // The custom layout supplies the three buttons btn1, btn2 and btn3, which are looked
            // up and labelled after the dialog is shown.
            val layout = inflater?.inflate(R.layout.vertial_dialogue, null) as LinearLayout

            // Declared before the listeners so the cancel button's closure can dismiss the same
            // dialog instance that is created below.
            var dialog: androidx.appcompat.app.AlertDialog? = null


            // The title view is built from SectionStructure.baseContext rather than the activity,
            // so it does not depend on parentActivity being non-null.
            val title = TextView(SectionStructure.baseContext)
            val titleText = SectionStructure.baseContext.resources.getString(R.string.exit_application_title)
            title.text = titleText
            title.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            title.setTextColor(Color.BLACK)
            title.textSize = 20F
            // Padding in pixels: left 10, top 20, right 10, bottom 10.
            title.setPadding(10, 20, 10, 10)

            builder?.setCustomTitle(title)

            builder?.setView(layout)

            dialog = builder?.create()

            dialog?.show()


            val btn1 = layout.findViewById<Button>(R.id.btn1)
            btn1.text = parentActivity?.getString(R.string.exit_application_cancel)
            btn1.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                }
            })
            val btn2 = layout.findViewById<Button>(R.id.btn2)
            btn2.text = parentActivity?.getString(R.string.exit_application_close)
            btn2.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    parentActivity?.let { exitApplication(it, false) }
                }
            })
            val btn3 = layout.findViewById<Button>(R.id.btn3)
            btn3.text = parentActivity?.getString(R.string.exit_application_background)
            btn3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    parentActivity?.let { FragmentHome.exitApplication(it, true) }
                }
            })
        }


        /**
         * Returns early when the theme turns update checks off, or when the user is roaming and
         * not on Wi-Fi; that roaming test applies to manual checks too. An automatic check also
         * waits for the stored "next_update_check" time. The network work runs on a new thread
         * that clears mIsPerformingUpdateCheck when it finishes.
         */
        fun performUpdateCheck(manualCheck: Boolean, activity: Activity?) {
            try {
                if (!ThemeTools.getThemedBoolean(activity, R.attr.performUpdateCheck, true)) {
                    return
                }

                // Defaults to now, so with no stored time the check below (now < now) is false and
                // an automatic check goes ahead.
                var nextCheckTimestamp = System.currentTimeMillis()
                try {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    if (prefs.contains("next_update_check")) {
                        nextCheckTimestamp = prefs.getLong("next_update_check", 0)
                    }
                } catch (e: Exception) {
                }
                if (MccServiceSettings.isUserRoaming(activity)) {
                    if (!BralatroNetworkTools.isWifiConnected(activity)) {
                        BralatroTools.log(javaClass.name, "User is roaming and not on Wi-Fi, aborting automatic update check")
                        return
                    }
                }
                // && binds tighter than ||, so this reads: already running, or (automatic and not
                // yet due). A manual check skips the schedule but is still blocked by a running
                // check.
                if (mIsPerformingUpdateCheck || !manualCheck && System.currentTimeMillis() < nextCheckTimestamp) {
                    return
                }
                mIsPerformingUpdateCheck = true
                object : Thread() {
                    override fun run() {
                        try {
                            try {
                                // A themed operator id takes priority; -1, or text that is not a
                                // number, falls back to MccServiceSettings.getAppOperator().
                                var operatorId = -1
                                try {
                                    operatorId = Integer.parseInt(ThemeTools.getThemedString(activity, R.attr.themeUpdateOperatorId, "-1"))
                                } catch (e: Exception) {
                                }
                                if (operatorId == -1) {
                                    operatorId = MccServiceSettings.getAppOperator()
                                }
                                // With operator 7 the query becomes updateCheckUrl +
                                // "?os=android&operatorid=7&language=" + the device language.
                                var url = MccServiceSettings.updateCheckUrl()
                                url += "?os=android"
                                url += "&operatorid=$operatorId"
                                url += "&language=" + BralatroTools.getDeviceLanguage()
                                val response = HttpTools.getData(activity, url)
                                // A null response counts as "no update" and shows an alert only
                                // for manual checks; it returns before the next check time is
                                // stored, so the following automatic check is not delayed.
                                if (response == null) {
                                    if (manualCheck) {
                                        displayNoUpdateAlert(activity)
                                    }
                                    return
                                }
                                // If parsing yields null, no dialog is shown, but control still
                                // falls through to schedule the next check.
                                val versionInfo = VersionCheckXmlParser().parse(response)
                                if (versionInfo != null) {
                                    BralatroTools.logInfo(javaClass.name, versionInfo.toString())
                                    // An update is offered only when a version is present and
                                    // isNewer reports it is newer than the installed base version;
                                    // otherwise a manual check shows the no-update alert.
                                    if (versionInfo.version != null && versionInfo.isNewer(BralatroTools.getBaseAppVersion(activity!!))) {
                                        displayUpdatePrompt(versionInfo, activity)
                                    } else {
                                        if (manualCheck) {
                                            displayNoUpdateAlert(activity)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                BralatroTools.logException(javaClass.name, e)
                                // Error code 3 marks a failure during the update check itself; the
                                // UI is touched only through runOnUiThread because this code runs
                                // on the worker thread.
                                if (manualCheck && activity != null) {
                                    activity.runOnUiThread(object : Runnable {
                                        override fun run() {
                                            displayUpdateNetworkError(3, activity)
                                        }
                                    })
                                }
                                // Returning here skips the scheduling below, so a failed check
                                // does not push back the next automatic attempt.
                                return
                            }
                            try {
                                // 1000 * 60 * 60 * 4 = 14,400,000 ms, so the next automatic check
                                // is allowed four hours after this one.
                                val nextCheck = System.currentTimeMillis() + 1000 * 60 * 60 * 4 // 4 hours
                                val prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                prefsEditor.putLong("next_update_check", nextCheck)
                                prefsEditor.apply()
                                BralatroTools.log(javaClass.name, "Next update check: " + BralatroTools.utcToWordyTimestamp(nextCheck))
                            } catch (e: Exception) {
                            }
                        } finally {
                            // Cleared in finally, so every return and exception path above
                            // releases the flag and later calls can run.
                            mIsPerformingUpdateCheck = false
                        }
                    }
                }.start()
            } catch (e: Exception) {
                BralatroTools.logException(javaClass.name, e)
            }

        }

        /**
         * Can be called from the worker thread because the dialog is built inside runOnUiThread; a
         * null activity throws at the !!.
         */
        fun displayNoUpdateAlert(activity: Activity?) {
            activity!!.runOnUiThread {
                val ok = activity.resources.getString(R.string.command_ok)
                val noUpdateTitle = activity.resources.getString(R.string.no_updates_available_title)
                val noUpdateText = activity.resources.getString(R.string.no_updates_available_text)
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(noUpdateTitle)
                        .setMessage(noUpdateText)
                        .setPositiveButton(ok, null)
                builder.create().show()
            }
        }

        /**
         * Ignores calls without version info, without an activity, or with a URL that does not
         * start with "http" in any letter case (https passes). It stores the next check time and
         * then shows a non-cancelable yes/no dialog.
         */
        fun displayUpdatePrompt(versionInfo: VersionCheck?, activity: Activity?) {
            if (versionInfo == null || activity == null) {
                return
            }
            val url = versionInfo.url
            if (url == null || !url.lowercase().startsWith("http")) {
                return
            }

            try {
                // 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, which still fits in an Int, so the
                // next automatic prompt waits two days.
                val nextCheck = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 2 // 2 days
                val prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                prefsEditor.putLong("next_update_check", nextCheck)
                prefsEditor.apply()
                BralatroTools.log(javaClass.name, "Next update check: " + BralatroTools.utcToWordyTimestamp(nextCheck))
            } catch (e: Exception) {
            }

            activity.runOnUiThread {
                val dialogTitle = versionInfo.title
                val dialogText = versionInfo.message
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(dialogTitle)
                        .setMessage(dialogText)
                        .setCancelable(false)
                        .setNegativeButton(R.string.command_no, null)
                        .setPositiveButton(R.string.command_yes, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                try {
                                    var canDirectDownload = false
                                    // Direct download needs mounted external storage with more
                                    // than 1024 * 1024 * 50 = 52,428,800 bytes free, the same
                                    // threshold ApkDownloadThread checks again before writing.
                                    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                                        if (Environment.getExternalStorageDirectory().freeSpace > 1024 * 1024 * 50) { // 50 MB
                                            canDirectDownload = true
                                        }
                                    }
                                    // Devices reporting either of these two manufacturer names
                                    // (compared ignoring case) never take the direct-download
                                    // path.
                                    if (Build.MANUFACTURER.equals("blackberry", ignoreCase = true) || Build.MANUFACTURER.equals("research in motion", ignoreCase = true)) {
                                        canDirectDownload = false
                                    }
                                    // The APK path is taken only when the URL also ends in ".apk",
                                    // compared ignoring case.
                                    if (canDirectDownload && url.lowercase().endsWith(".apk")) {
                                        downloadAndInstallApk(url, activity)
                                    } else {
                                        val openBrowser = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                                    }
                                } catch (e: Exception) {
                                    BralatroTools.logException(javaClass.name, e)
                                }
                            }
                        })
                builder.create().show()
            }
        }

        /**
         * Must run on the UI thread, because it creates and shows the progress dialog before
         * starting the download thread that updates it. The dialog and thread go into companion
         * fields so cancel and error handlers can reach them.
         */
        fun downloadAndInstallApk(apkurl: String, activity: Activity?) {
            try {
                mUpdateProgressDialog = ProgressDialog(activity)
                mUpdateProgressDialog!!.setTitle(R.string.menu_check_for_updates)
                mUpdateProgressDialog!!.setMessage(activity!!.getString(R.string.progress_downloading_update))
                mUpdateProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                // Progress runs 0 to 100 and is read as a percentage, matching the values
                // ApkDownloadThread computes.
                mUpdateProgressDialog!!.progress = 0
                mUpdateProgressDialog!!.max = 100
                mUpdateProgressDialog!!.setCancelable(false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Hides the "current/max" number text, so only the bar and its percentage
                    // show.
                    mUpdateProgressDialog!!.setProgressNumberFormat(null)
                }
                mUpdateProgressDialog!!.setButton(DialogInterface.BUTTON_NEGATIVE,
                        activity.getString(R.string.command_cancel),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                try {
                                    // Cancelling closes the thread's streams; that interrupts a
                                    // blocked read, and the resulting exception is not reported
                                    // because isCancelled is already set.
                                    mApkDownloadThread?.cancel()
                                    di.dismiss()
                                } catch (e: Exception) {
                                }
                            }
                        })
                mUpdateProgressDialog!!.show()
                mApkDownloadThread = ApkDownloadThread(apkurl, activity)
                mApkDownloadThread!!.start()
            } catch (e: Exception) {
            }

        }

        /**
         * The code appears in the title: 1 for a general download failure, 2 for a socket timeout,
         * 3 for a failed update check, or the HTTP status of a non-200 download response.
         */
        fun displayUpdateNetworkError(code: Int, activity: Activity?) {
            // Dismisses any download progress dialog first, so it does not stay on screen behind
            // the error.
            if (mUpdateProgressDialog != null && mUpdateProgressDialog!!.isShowing) {
                mUpdateProgressDialog!!.dismiss()
            }
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity!!.getString(R.string.error_connection_error_title) + " " + code)
                    .setMessage(activity.getString(R.string.error_connection_error_text))
                    .setPositiveButton(R.string.command_ok, null)
            builder.create().show()
        }

        /**
         * Downloads the APK to update.apk in the MCC folder on external storage, reporting percent
         * progress to mUpdateProgressDialog. On success it launches the package installer.
         */
        class ApkDownloadThread(private val mUrl: String, activity: Activity?) : Thread() {

            private var mIs: InputStream? = null
            private var mFos: FileOutputStream? = null
            /**
             * Volatile because cancel() sets it from the UI thread while the download loop on this
             * thread reads it.
             */
            @Volatile
            private var isCancelled = false
            private var mActivity: Activity? = null

            init {
                mActivity = activity
            }

            /**
             * Sets the flag before closing, so an exception raised by the closed stream in run is
             * treated as a cancellation and not as a network error.
             */
            fun cancel() {
                isCancelled = true
                try {
                    mFos?.close()
                    mIs?.close()
                } catch (e: Exception) {
                }

            }

            /**
             * The thread entry point forwards the activity given to the constructor to the
             * overload below.
             */
            override fun run() {
                run(mActivity)
            }

            fun run(activity: Activity?) {
                try {
                    try {
                        // Reset when the download begins, which clears any cancel request made
                        // before the thread reached this point.
                        isCancelled = false
                        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            if (Environment.getExternalStorageDirectory().freeSpace > 1024 * 1024 * 50) { // 50 MB
                                BralatroTools.log(javaClass.name, "Downloading apk from $mUrl")
                                // The update is saved as MCC/update.apk under the external storage
                                // root; the directory is created if needed.
                                val dir = File(Environment.getExternalStorageDirectory().absolutePath + "/MCC/")
                                if (!dir.exists()) {
                                    dir.mkdirs()
                                }
                                val url = URL(mUrl)
                                val c = url.openConnection() as HttpURLConnection
                                c.requestMethod = "GET"
                                // 5000 ms bounds only the connection; no read timeout is set here.
                                c.connectTimeout = 5000
                                c.connect()
                                if (c.responseCode == HttpURLConnection.HTTP_OK) {
                                    // A missing Content-Length header gives 0, which switches the
                                    // dialog to indeterminate because no percentage can be
                                    // computed.
                                    val expectedFileSize = c.getHeaderFieldInt("Content-Length", 0).toLong()
                                    BralatroTools.log(javaClass.name, "Content-Length: $expectedFileSize")
                                    if (expectedFileSize <= 0) {
                                        activity!!.runOnUiThread { mUpdateProgressDialog!!.isIndeterminate = true }
                                    }
                                    val apkFile = File(dir, "update.apk")
                                    // An older update.apk is deleted before writing, so the
                                    // installer never sees the previous file.
                                    if (apkFile.exists()) {
                                        BralatroTools.log(javaClass.name, "Deleting existing update file")
                                        apkFile.delete()
                                    }
                                    val updatePath = apkFile.absolutePath
                                    mFos = FileOutputStream(apkFile)
                                    mIs = c.inputStream
                                    val downloadBuffer = ByteArray(1024)
                                    var bytesRead: Int
                                    var totalBytesRead = 0
                                    var percentComplete = 0
                                    // Reads in 1 KB chunks until end of stream; the label lets a
                                    // cancellation leave the loop right after the current chunk is
                                    // written.
                                    any@ while (mIs!!.read(downloadBuffer).also { bytesRead = it } != -1) {
                                        mFos!!.write(downloadBuffer, 0, bytesRead)
                                        totalBytesRead += bytesRead
                                        // without a known length the dialog is indeterminate
                                        val newPercentComplete = if (expectedFileSize > 0) (totalBytesRead * 100L / expectedFileSize).toInt() else 0
                                        // The UI thread is posted to only when the whole
                                        // percentage changes, at most about 100 times per
                                        // download, not once per chunk.
                                        if (newPercentComplete != percentComplete) {
                                            percentComplete = newPercentComplete
                                            activity!!.runOnUiThread {
                                                mUpdateProgressDialog!!.progress = newPercentComplete
                                            }
                                        }
                                        if (isCancelled) {
                                            break@any
                                        }
                                    }
                                    // A cancelled download leaves a partial file and does not
                                    // launch the installer.
                                    if (!isCancelled) {
                                        BralatroTools.log(javaClass.name, "Downloaded APK: $mUrl ($totalBytesRead bytes)")
                                        mUpdateProgressDialog!!.dismiss()
                                        val openApk = Intent(Intent.ACTION_VIEW)
                                        openApk.setDataAndType(Uri.fromFile(File(updatePath)),
                                                "application/vnd.android.package-archive")
                                        // NEW_TASK is required because the installer is started
                                        // from the application context, not from an activity.
                                        openApk.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        ContextCompat.startActivity(BaseApplication.baseApplicationContext,openApk, null)
                                    }
                                } else {
                                    BralatroTools.log(javaClass.name, "Response: " + c.responseCode)
                                    // The HTTP status becomes the code shown in the error title,
                                    // for example 404.
                                    val responseCode = c.responseCode
                                    activity!!.runOnUiThread {
                                        displayUpdateNetworkError(responseCode, activity)
                                    }
                                }
                            }
                        }
                    } catch (e: SocketTimeoutException) {
                        BralatroTools.logException(javaClass.name, e)
                        // Timeouts report code 2 unless the user cancelled.
                        if (!isCancelled) {
                            activity?.runOnUiThread {
                                displayUpdateNetworkError(2, activity)
                            }
                        }
                    } catch (e: Exception) {
                        BralatroTools.logException(javaClass.name, e)
                        // Any other failure reports code 1 unless the user cancelled, since
                        // cancelling by closing the streams itself throws here.
                        if (!isCancelled) {
                            activity?.runOnUiThread {
                                displayUpdateNetworkError(1, activity)
                            }
                        }
                    }

                } finally {
                    // Streams are closed on every path; when cancel() has already closed them, a
                    // second close is harmless or its exception is swallowed.
                    try {
                        mFos?.close()
                        mIs?.close()
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }




}
