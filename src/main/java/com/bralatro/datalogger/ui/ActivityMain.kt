/*
 * Main screen of the app: it hosts every screen in one fragment container, opens the screen named
 * by a launch intent, starts the MCC service, and turns location search results into map or report
 * screens. Launch intents flow through performLaunchIntent, which reads the "target_fragment"
 * extra and replaces the container. LocationHelper results arrive in locationSearchSuccessful and
 * locationSearchTimedOut, which read the "Fragment" key of the "Transactions" preferences to
 * choose the destination. A back stack listener sets the title or logo through the view model. The
 * activity also holds the last found location, a manual location override and a lazily built
 * background location manager.
 */
package com.bralatro.datalogger.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import com.bralatro.datalogger.R
import com.bralatro.datalogger.tools.ThemeTools
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment
import com.bralatro.datalogger.ui.extensionfunctions.replaceNewInstance
import com.bralatro.datalogger.ui.fragments.FragmentHome
import com.bralatro.datalogger.ui.fragments.FragmentSections
import com.bralatro.datalogger.ui.fragments.LocationHelper
import com.bralatro.datalogger.ui.fragments.LocationHelperListener
import com.bralatro.datalogger.ui.fragments.WebViewFragment
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment
import com.bralatro.datalogger.ui.viewmodels.ActivityMainViewModel
import com.bralatro.mcc.api.MccService
import com.bralatro.mcc.api.MccServiceSettings
import com.bralatro.mcc.api.extensionfunctions.log
import com.bralatro.mcc.api.tools.BralatroLocationManager
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener
import com.bralatro.mcc.api.tools.BralatroLogger
import com.bralatro.mcc.api.tools.BralatroTools
import com.bralatro.mcc.api.ui.BoundActivity
import java.util.LinkedList

/**
 * Acts as listener for both BralatroLocationManager callbacks and LocationHelper search results,
 * so all location events end up in this activity.
 */
class ActivityMain : BoundActivity(), BralatroLocationManagerListener, LocationHelperListener {

    /**
     * Built in onCreate with this activity as its listener, so its results come back to
     * locationSearchSuccessful and locationSearchTimedOut below.
     */
    var mLocationHelper: LocationHelper? = null

    /**
     * Lazy, so the view model is first fetched on the first back stack change, scoped to this
     * activity.
     */
    private val activityMainViewModel by lazy {
        ViewModelProviders.of(this).get(ActivityMainViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        mLocationHelper = LocationHelper(activity, this)

        // Only on a fresh start; after recreation the fragment manager restores its own fragments.
        // commitNow runs at once, so the container check further down already sees this fragment.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, FragmentHome.newInstance())
                .commitNow()
        }

        //Listen for back stack changes and show the logo or set the title.
        supportFragmentManager?.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener{
            // An empty back stack shows the logo; otherwise the top fragment's "title" argument
            // becomes the title. A top fragment that is missing or has no "title" leaves the
            // current title as it is.
            override fun onBackStackChanged() {
                val currentFragment = getCurrentTopFragment(supportFragmentManager)
                if(supportFragmentManager.backStackEntryCount == 0){
                    activityMainViewModel.showLogo(activity)
                } else {
                    currentFragment?.arguments?.getString("title")?.let {
                        activityMainViewModel.setTitle(it, activity)
                    }
                }
            }

        })

        val intent = intent
        // When the launch intent named no known target and the container holds no fragment, a
        // home fragment is pushed under "HomeFragment" with tag "home".
        if (!performLaunchIntent(intent, true) && supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.addToBackStack("HomeFragment")
            ft.replace(R.id.fragment_container, FragmentHome(), "home").commit()
        }

    }

    /**
     * A new intent for a running activity is never the first fragment, so its target is pushed
     * onto the back stack; the return value is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        performLaunchIntent(intent, false)
    }

    /**
     * Performs the processing required to handle an incoming Intent
     *
     * @param intent The Intent to process
     * @param isFirstFragment If the fragment that is about to be replaced will be the first
     * fragment in the back stack
     * @return true If the passed Intent was used, false if it wasn't
     */
    private fun performLaunchIntent(intent: Intent, isFirstFragment: Boolean): Boolean {

        // Any exception while reading the extra or building a transaction makes the method report
        // false, as if no target had been given.
        try {
            val fragment = intent.getStringExtra("target_fragment")

            val fm = supportFragmentManager
            val ft = fm.beginTransaction()

            // A missing extra or an unrecognised name falls through to false, and nothing is
            // committed.
            if (fragment != null) {

                if (fragment == "myreportedproblems") {

                    // The first fragment gets no back stack entry, so Back leaves the activity.
                    // Later ones get an entry whose name equals the tag, which lets
                    // getCurrentTopFragment find them. The animations run only on pop.
                    if (!isFirstFragment) {
                        ft.addToBackStack("myreportedproblems")
                        ft.setCustomAnimations(0, 0, R.anim.pop_enter, R.anim.pop_exit)

                    }

                    ft.replace(R.id.fragment_container, MyReportedProblemsFragment(), "myreportedproblems").commit()

                    return true
                }

                if (fragment == "questionnaire") {

                    // The screen size in pixels becomes part of the questionnaire URL.
                    val displayMetrics = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(displayMetrics)

                    val height = displayMetrics.heightPixels
                    val width = displayMetrics.widthPixels

                    // The operator id comes from the theme string first. A default of "-1" or a
                    // string that fails parseInt (the exception is swallowed) leaves -1, which
                    // falls back to the app operator setting. For example, a theme value of "12"
                    // gives 12, and "x" gives the app operator.
                    var operatorId = -1

                    try {
                        val s = ThemeTools.getThemedString(this, R.attr.themeQuestionnaireOperatorId, "-1")
                        operatorId = Integer.parseInt(s)
                    } catch (e:Exception) {}
                    if (operatorId == -1) {
                        operatorId = MccServiceSettings.getAppOperator()
                    }

                    // The URL is built from the value returned by BralatroTools.getImei, the
                    // operator id, and the width and height in pixels.
                    val url = MccServiceSettings.questionnaireUrl(BralatroTools.getImei(this), operatorId, width, height)

                    // This local WebViewFragment shadows the target name string for the rest of
                    // the branch.
                    val fragment = WebViewFragment()

                    val args = Bundle()
                    args.putString("url", url)
                    fragment.arguments = args

                    // Same back stack and animation rule as above, with "webview" as both the
                    // entry name and the tag.
                    if (!isFirstFragment) {
                        ft.addToBackStack("webview")
                        ft.setCustomAnimations(0, 0, R.anim.pop_enter, R.anim.pop_exit)
                    }
                    ft.replace(R.id.fragment_container, fragment, "webview").commit()

                    return true
                }

            }

            return false
        } catch (e: Exception) {
            return false
        }

    }

    override fun serviceConnected(service: MccService?) {
        super.serviceConnected(service)
    }

    /**
     * Monitoring is re-enabled on every resume. The service starts only once every required
     * permission is granted, so a grant made elsewhere takes effect on the next resume.
     */
    override fun onResume() {
        super.onResume()
        MccServiceSettings.setMonitoringDisabled(activity, false)

        if (allPermissionsGranted()) {
            startMccService(this)
        }
    }

    /**
     * Get the permissions required by this application. They are extracted from the Android
     * manifest. Storage permissions are removed if we are not in debug mode.
     *
     * @return List of permissions required by this application.
     */
    private fun getPermissionsList(): LinkedList<String> {
        // Starts from every permission requested in the manifest and then drops the ones that must
        // not block the service start.
        val permissions = activity.packageManager.getPackageInfo(
            activity.packageName, PackageManager.GET_PERMISSIONS
        ).requestedPermissions

        val permissionList = LinkedList<String>()

        for (permission in permissions.asList()) {
            permissionList.add(permission)
        }

        // Allow storage permissions in debug mode
        if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
            permissionList.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissionList.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // FOREGROUND_SERVICE exists from P and ACCESS_BACKGROUND_LOCATION from Q. On older
        // releases they would be reported as not granted and keep allPermissionsGranted false
        // forever.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            permissionList.remove("android.permission.ACCESS_BACKGROUND_LOCATION")
            permissionList.remove("android.permission.FOREGROUND_SERVICE")
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionList.remove("android.permission.ACCESS_BACKGROUND_LOCATION")
        }
        return permissionList
    }

    /**
     * Checks and returns whether or not all permissions required by the application have been
     * granted. Permissions are obtained using getPermissionsList
     *
     * @return boolean that specifies if all permissions have been granted
     */
    private fun allPermissionsGranted(): Boolean {
        // Stops at the first denied permission; an empty list counts as all granted.
        for (permission in getPermissionsList()) {
            val rc = ActivityCompat.checkSelfPermission(this, permission)
            if (rc == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * Starts the MCC SDK service
     */
    fun startMccService(context: Context) {
        // Any failure while building or starting the service is logged and swallowed, so onResume
        // carries on.
        try {

            val serviceIntent = Intent(context, MccService::class.java)

            // The theme may supply the notification icon; otherwise the default operator icon is
            // used. The icon may be replaced below.
            var iconResourceId = ThemeTools.getThemedResourceId(
                context, R.attr.notificationIcon,
                R.drawable.operator_notification_icon
            )
            val appName = ThemeTools.getThemedString(context, R.attr.appName, "My Coverage Checker")
            // Both resource strings are format patterns that take the themed app name as their one
            // argument.
            val title = String.format(
                context.resources.getString(R.string.notification_service_running_title),
                appName
            )
            val text = String.format(
                context.resources.getString(R.string.notification_service_running_text),
                appName
            )
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // The status bar icon preference defaults to shown. On O and above it maps to channel
            // importance: shown gives IMPORTANCE_DEFAULT and hidden gives IMPORTANCE_MIN. Below O,
            // hidden swaps in the placeholder icon instead.
            val iconBool = prefs.getBoolean(context.resources.getString(R.string.key_show_status_bar_icon), true)
            // On API 26 and above, set the notification importance here (the service's channel takes it)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val priority = if (iconBool) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_MIN
                serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_IMPORTANCE_EXTRA", priority)
            } else {
                // Otherwise if on a lower API, use the placeholder icon instead.
                if (!iconBool) {
                    iconResourceId = R.drawable.ic_placeholder
                }
            }
            // Notification Settings
            serviceIntent.putExtra(
                "com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA",
                Intent(context, NotificationActivity::class.java)
            )
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA", title)
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA", text)
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA", iconResourceId)

            // The service is started before updateSettings pushes the current preferences.
            context.startService(serviceIntent)
            MccServiceSettings.updateSettings(context)

            //Start a service to hide the foreground notification when the status bar icon is turned off.
            val showStatusBarIcon = prefs.getBoolean(context.resources.getString(R.string.key_show_status_bar_icon), true)
            val attemptToHideForegroundNotification = ThemeTools.getThemedBoolean(context, R.attr.attemptToHideForegroundNotification, false)
            if (!showStatusBarIcon && attemptToHideForegroundNotification) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        try {
                            // Inside the Runnable, this refers to the anonymous Runnable, so the
                            // log tag is that class's name.
                            BralatroLogger.getInstance().logInfo(this.javaClass.name, "Attempting to remove foreground icon")
                            context.startService(Intent(context, ForegroundEnablingService::class.java))
                        } catch (e: Exception) {
                        }
                    }
                }, 5000)
            }

        } catch (e: Exception) {
            BralatroLogger.getInstance().logInfo(this.javaClass.name, "Unable to start MCC service: $e")
        }

    }

    /**
     * Created on first use in enableBackgroundLocationRefresh and reused after that, with this
     * activity as its listener.
     */
    private var mBackgroundLocationManager: BralatroLocationManager? = null

    /**
     * Any provider being enabled or disabled triggers a new background refresh.
     */
    override fun locationManagerProviderStateChanged(
        manager: BralatroLocationManager?,
        provider: String?,
        enabled: Boolean
    ) {
        enableBackgroundLocationRefresh()
    }

    /**
     * Builds the manager only once and requests a refresh each time; all exceptions are ignored.
     */
    fun enableBackgroundLocationRefresh() {
        try {
            if (mBackgroundLocationManager == null) {
                mBackgroundLocationManager = BralatroLocationManager(this)
                mBackgroundLocationManager!!.setListener(this)
            }
            mBackgroundLocationManager!!.refreshLocation(0, 3)
        } catch (e: Exception) {
        }

    }

    /**
     * LocationHelper listeners. Called when a location search has finished
     */

    override fun locationSearchSuccessful(helper: LocationHelper?, l: Location?) {

        log("locationSearchSuccessful", "locationK")

        // The stored "Fragment" value picks the destination. A missing value matches no branch, so
        // a found location is only stored.
        val fragment = getSharedPreferences("Transactions", Context.MODE_PRIVATE).getString("Fragment", "")

        // A null location shows the error alert and opens the report screen, whichever screen
        // asked for the location.
        if (l == null) {
            showInvalidLocationAlert(activity)
            showReportProblem()
            return
        }

        // Kept in mLocation and passed to the map fragments as the "location" parcelable.
        mLocation = l

        if (fragment == "CoverageCheckerMap") {

            val frag = CoverageCheckerMapFragment()

            val args = Bundle()
            args.putString("title_string", activity.getString(R.string.icon_coverage_checker))
            args.putParcelable("location", mLocation)
            frag.arguments = args

            // commitAllowingStateLoss because the callback can arrive after the state is saved,
            // where a plain commit would throw. No tag is given, so getCurrentTopFragment cannot
            // find this fragment by its back stack name.
            activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, frag).addToBackStack("coveragecheckermap").commitAllowingStateLoss()

        } else if (fragment == "Stores") {

            val frag = PoiMapViewFragment()

            val args = Bundle()
            args.putString("title_string", activity.getString(R.string.icon_nearby_stores))
            args.putParcelable("location", mLocation)
            args.putString("poi_types", "Store")
            frag.arguments = args

            activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, frag).addToBackStack("nearbystores").commitAllowingStateLoss()

        } else if (fragment == "ReportProblem") {
            showReportProblem()
        }

    }

    /**
     * On timeout, a report request still opens the report screen, since it does not need a
     * location; every other request only shows the alert.
     */
    override fun locationSearchTimedOut(helper: LocationHelper?) {
        log("locationSearchTimedOut", "locationK")
        val fragment = getSharedPreferences("Transactions", Context.MODE_PRIVATE).getString("Fragment", "")
        if (fragment == "ReportProblem") {
            showReportProblem()
        } else {
            showInvalidLocationAlert(activity)
        }
    }

    override fun dataDownloadSuccessful(helper: LocationHelper?, data: String?) {

    }

    var mLocation: Location? = null

    /**
     * Forwards each background fix to the bound service's data collector. Before the service is
     * bound, service is null and the update is dropped.
     */
    override fun locationManagerLocationUpdated(manager: BralatroLocationManager, l: Location) {
        try {
            service?.dataCollector?.callbackLocationChanged(l)
        } catch (e: Exception) {
        }
    }

    override fun locationManagerTimedOut(manager: BralatroLocationManager?) {

    }

    /**
     * Manual location override
     */
    private var mManualLocationOverride: Location? = null

    fun getManualLocationOverride(): Location? {
        return mManualLocationOverride
    }

    /**
     * Builds a fixed "gps" fix with accuracy 1.0 m, zero altitude, bearing and speed, and the
     * current time. For example, (51.5, -0.1) gives latitude 51.5 and longitude -0.1.
     */
    fun setManualLocationOverride(lat: Double, lon: Double) {
        mManualLocationOverride = Location("gps")
        with(mManualLocationOverride) {
            this?.latitude = lat
            this?.longitude = lon
            this?.accuracy = 1.0f
            this?.altitude = 0.0
            this?.bearing = 0.0f
            this?.speed = 0.0f
            this?.time = System.currentTimeMillis()
        }
    }

    fun clearManualLocationOverride() {
        mManualLocationOverride = null
    }

    /**
     * Opens the sections screen on its "report_a_problem" section, with a "title" entry, the same
     * key the back stack listener reads for the title.
     */
    fun showReportProblem() {

        FragmentSections().replaceNewInstance(activity, "report a problem", mapOf(
            Pair("section", "report_a_problem"),
            Pair("title", getString(R.string.icon_report_a_problem))))

    }

    companion object {

        /**
         * With back stack entries, looks up the fragment whose tag equals the top entry's name,
         * which gives null when the two differ. Without entries, returns the first non-hidden
         * fragment in the manager's order, or null if there is none.
         */
        fun getCurrentTopFragment(fm: FragmentManager):Fragment? {
            if (fm.backStackEntryCount > 0) {
                val fragName = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
                return fm.findFragmentByTag(fragName)
            } else {
                // there is no back stack
                // so return the first fragment that is not hidden
                val fragments = fm.fragments
                if (fragments.size > 0) {
                    for (f in fragments) {
                        if(f != null && !f.isHidden) {
                            return f
                        }
                    }
                }
            }
            return null
        }

        /**
         * Shows a one-button alert whose OK button only dismisses it; the context passed in must
         * be able to host a dialog window.
         */
        fun showInvalidLocationAlert(context: Context) {
            val builder = AlertDialog.Builder(context)
            val dialog = builder.create()
            dialog.setTitle(context.resources.getString(R.string.error_unable_to_obtain_location_title))
            dialog.setMessage(context.resources.getString(R.string.error_unable_to_obtain_location_text))
            dialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                context.resources.getString(R.string.command_ok),
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
            dialog.show()
        }
    }

}
