/*
 * Hosts the app's screens in one fragment container and ties the screen's lifecycle to the
 * background MccService. onCreate writes themed preference defaults, starts the service unless a
 * competitor SIM requires it to stay off, shows either the fragment named in the launch intent or
 * the home grid, and then triggers HTTP sending. onResume and onPause set up and tear down, as a
 * pair, a repeating alarm with its receiver, background location refresh, a screen on/off receiver
 * and a SIM-changed receiver. A SIM change seen on bind, on resume or by broadcast opens a dialog
 * that resets or restores registration. onDestroy then decides whether the service is stopped or
 * restarted.
 */
package com.bralatro.datalogger.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.fragments.HomeGridFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.registration.RegistrationActivity;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;

/**
 * Location fixes from the background location manager arrive through the listener callbacks and
 * are passed on to the bound service's data collector.
 */
public class MainActivity extends BoundFragmentActivity implements BralatroLocationManagerListener {

    private static final String TAG = " MainActivity";

    //Fragments
    public static final String FRAGMENT_HOME = "home";
    /**
     * These strings serve as fragment tags and back stack names. In this class only the home,
     * my-reported-problems, questionnaire and webview values are used, the questionnaire value
     * only as a value of EXTRA_TARGET_FRAGMENT.
     */
    public static final String FRAGMENT_HOME_SUBGRID = "home_subgrid";
    public static final String FRAGMENT_POI = "poi";
    public static final String FRAGMENT_REPORT_A_PROBLEM = "reportaproblem";
    public static final String FRAGMENT_RECENT_PROBLEMS = "recentproblems";
    public static final String FRAGMENT_MY_REPORTED_PROBLEMS = "myreportedproblems";
    public static final String FRAGMENT_MY_ROUTES = "myroutes";
    public static final String FRAGMENT_MY_BUILDINGS = "mybuildings";
    public static final String FRAGMENT_MY_PHONE = "myphone";
    public static final String FRAGMENT_USEFUL_NUMBERS = "usefulnumbers";
    public static final String FRAGMENT_EMAIL_SUPPORT = "emailsupport";
    public static final String FRAGMENT_PROBLEM_DISCUSSION = "problemdiscussion";
    public static final String FRAGMENT_SPEED_TEST = "speedtest";
    public static final String FRAGMENT_CALL_BACK = "callback";
    public static final String FRAGMENT_ON_DEMAND_TEST = "on_demand_test";
    public static final String FRAGMENT_PERFORM_UPDATE_CHECK = "perform_update_check";
    public static final String FRAGMENT_BATTERY_MANAGER = "batterymanager";
    public static final String FRAGMENT_COVERAGE_CHECKER = "coveragechecker";
    public static final String FRAGMENT_COVERAGE_CHECKER_MAP = "coveragecheckermap";
    public static final String FRAGMENT_DETAILED_HANDSET_STATUS = "detailedstatus";
    public static final String FRAGMENT_SPEED_TEST_VIDEO = "speedtest_video";
    public static final String FRAGMENT_SPEED_TEST_VIDEO2 = "speedtest_video2";
    public static final String FRAGMENT_SPEED_TEST_VIDEO_STREAMING = "speedtest_video_streaming";
    public static final String FRAGMENT_SPEED_TEST_EXO_VIDEO_STREAMING = "speedtest_exo_video_streaming";
    public static final String FRAGMENT_SPEED_TEST_AGCOM = "speedtest_agcom";
    public static final String FRAGMENT_SPEED_TEST_YOUTUBE = "speedtest_youtube";
    public static final String FRAGMENT_QUESTIONNAIRE = "questionnaire";
    public static final String FRAGMENT_BEACON_DASHBOARD = "beacon_dashboard";
    public static final String FRAGMENT_SETTINGS = "sections";
    public static final String FRAGMENT_WIFI_MANAGER = "wifimanager";
    public static final String FRAGMENT_APP_DETAILS = "app_details";
    public static final String FRAGMENT_BROWSER_TEST = "browser_test";
    public static final String FRAGMENT_WEBVIEW = "webview";

    /**
     * Intent extra naming the fragment to open on launch
     */
    public static final String EXTRA_TARGET_FRAGMENT = "target_fragment";

    /**
     * This is used to receive frequent data sending requests from the alarm manager
     */
    public static final String FREQUENT_SEND_DATA_ACTION = "com.bralatro.mcc.api.FREQUENT_SEND_DATA";

    /**
     * If true the service is stopped rather than restarted when this activity is destroyed
     */
    public boolean preventServiceRestart = false;

    /**
     * Created lazily by the first enableBackgroundLocationRefresh call, then reused for every
     * later refresh and stop.
     */
    private BralatroLocationManager mBackgroundLocationManager;

    /**
     * Only set, read and cleared through the three accessors below; no other code in this class
     * reads it.
     */
    private Location mManualLocationOverride = null;
    /**
     * Kept so that a second SIM-change signal does not open another dialog while this one is still
     * showing.
     */
    private AlertDialog mResetRegistrationAlert = null;
    /**
     * Kept so that each onResume can dismiss the previous debug overrides dialog before it builds
     * a new one.
     */
    private AlertDialog mSettingsAlert = null;

    /**
     * An activity receives only the touch events that no view has consumed, so this filters just
     * those events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //disable multitouch
        if (event.getPointerCount() > 1) {
            Log.d(TAG, "Multitouch detected!");
            // Returning true marks any event with two or more pointers as handled, so super never
            // sees a multitouch gesture.
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonResources.loadFonts(this);

        // Run full screen?
        if (ThemeTools.getThemedBoolean(this, R.attr.runFullScreen, false)) {
            // requestWindowFeature must run before setContentView, which is why the full-screen
            // check comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.fragment_container);

        //set header
        TextView headerLabel = (TextView) findViewById(R.id.header_title_label);
        // The title font may not have been loaded, so the layout's default typeface is kept in
        // that case.
        if (CommonResources.getTitleFont() != null) {
            headerLabel.setTypeface(CommonResources.getTitleFont());
        }

        // This must run before startMccService, because startMccService reads the status bar icon
        // preference that this method fills with its themed default on a new install.
        applyDefaultSettings();

        // Start the background service unless we have a competitor SIM and so are required to disable
        boolean startService = true;
        boolean usingCompetitorSim = MccServiceSettings.isUsingCompetitorSim(getActivity());
        // In debug mode the competitor SIM check is ignored, so the service always starts.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) usingCompetitorSim = false;
        if (MccServiceSettings.getDisableWithCompetitorSim() && usingCompetitorSim) {
            startService = false;
        }

        if (startService) {
            startMccService(this);
        }

        // Passing true means a matched target becomes the first screen with no back stack entry;
        // the home grid is only shown when no target was matched.
        if (!performLaunchIntent(getIntent(), true)) {
            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTran = fragMan.beginTransaction();
            // The home grid's own transaction is put on the back stack under the FRAGMENT_HOME
            // name.
            fragTran.addToBackStack(FRAGMENT_HOME);
            Fragment frag = new HomeGridFragment();
            fragTran.replace(R.id.fragment_container, frag, FRAGMENT_HOME).commit();
        }

        MccServiceHttpThread.performHttpSending(this, true, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing false pushes the target onto the back stack with pop animations. The result is
        // ignored, so an intent with no known target leaves the current screen unchanged.
        performLaunchIntent(intent, false);
    }

    /**
     * Every failure is logged and swallowed, so callers get no sign that the service did not start.
     * Static so it can be called with any Context.
     */
    public static void startMccService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, MccService.class);

            //set notification icon resource
            int notificationIcon = ThemeTools.getThemedResourceId(context, R.attr.notificationIcon, R.drawable.operator_notification_icon);

            String defaultTitle = "My Coverage Checker";
            String title = ThemeTools.getThemedString(context, R.attr.appName, defaultTitle);
            // The themed app name, or the fixed default title, is inserted into both localized
            // notification strings through String.format.
            String notificationTitle = String.format(context.getResources().getString(R.string.notification_service_running_title), title);
            String notificationText = String.format(context.getResources().getString(R.string.notification_service_running_text), title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The default of true means the icon is shown when the user has never set this
            // preference.
            boolean showStatusBarIconEnabled = preferences.getBoolean(context.getResources().getString(R.string.key_show_status_bar_icon), true);

            //On Oreo+ the status bar preference sets the notification importance (the service's channel takes it), on older versions it hides the icon
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Example: with the preference off on Oreo or later, the service gets
                // IMPORTANCE_MIN and the themed icon is kept.
                serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_IMPORTANCE_EXTRA", (showStatusBarIconEnabled ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_MIN));
            } else {
                // Before Oreo there is no channel importance, so switching the preference off
                // swaps in the placeholder drawable as the icon.
                notificationIcon = (showStatusBarIconEnabled ? notificationIcon : R.drawable.ic_placeholder);
            }

            // The service gets an intent for NotificationActivity, built here, to use as the
            // notification's tap target.
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA", new Intent(context, NotificationActivity.class));
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA", notificationTitle);
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA", notificationText);
            serviceIntent.putExtra("com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA", notificationIcon);

            context.startService(serviceIntent);

            //Update the settings now so they can be used just below
            MccServiceSettings.updateSettings(context);

            //optionally try to remove the foreground notification icon
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the same preference with the same default as above; the icon is only hidden
            // when the user turned it off and the theme enables the attempt.
            boolean showStatusBarIcon = appPrefs.getBoolean(context.getResources().getString(R.string.key_show_status_bar_icon), true);
            boolean attemptToHideForegroundNotification = ThemeTools.getThemedBoolean(context, R.attr.attemptToHideForegroundNotification, false);

            if (!showStatusBarIcon && attemptToHideForegroundNotification) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The ForegroundEnablingService start is posted to the main looper with a 5000 ms
                // delay, and any failure in the delayed task is dropped without logging.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BralatroLogger.getInstance().logInfo(getClass().getName(), "Attempting to remove foreground icon");
                            Intent foreGroundEnablingServiceIntent = new Intent(context, ForegroundEnablingService.class);
                            context.startService(foreGroundEnablingServiceIntent);
                        } catch (Exception e) {
                        }
                    }
                }, 5000);
            }

        } catch (Exception e) {
            // Only the exception text is logged, and nothing is rethrown to the caller.
            BralatroLogger.getInstance().logInfo(MainActivity.class.getName(), "Unable to start MCC service: " + e);
        }
    }

    /**
     * Any failure to stop the service is swallowed without logging.
     */
    public static void stopMccService(Context context) {
        try {
            Intent serviceIntent = new Intent(context, MccService.class);
            context.stopService(serviceIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void serviceConnected(MccService service) {
        super.serviceConnected(service);

        // A changed SIM outside incognito mode opens the registration dialog instead of scheduling
        // the alarm and refreshing settings, so both wait until registration is resolved.
        if (service.hasSimChanged() && !MccServiceSettings.getIncognitoModeEnabled()) {
            String imsi = MccServiceSettings.getImsi(service);
            resetRegistration(imsi);
        } else {
            scheduleFrequentDataSender(this);
            service.performSettingsRefresh();
        }

        // Resume monitoring if flagged to do so on launch
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is a one-shot: it is removed before monitoring is re-enabled, so only the first
        // bind after it was set resumes monitoring.
        if (prefs.contains("resume_monitoring_on_launch")) {
            prefs.edit().remove("resume_monitoring_on_launch").apply();
            MccServiceSettings.setMonitoringDisabled(this, false);
        }
    }

    /**
     * Returns true only when the EXTRA_TARGET_FRAGMENT extra names one of the two handled screens
     * and its transaction was committed. A missing extra, an unknown name or any exception gives
     * false, and the transaction begun here is then left uncommitted.
     */
    public boolean performLaunchIntent(Intent intent, boolean onCreate) {
        try {
            String target = intent.getStringExtra(EXTRA_TARGET_FRAGMENT);
            FragmentManager fragMan = getSupportFragmentManager();
            FragmentTransaction fragTran = fragMan.beginTransaction();
            if (target != null) {
                if (target.equals(FRAGMENT_MY_REPORTED_PROBLEMS)) {
                    Fragment frag = new MyReportedProblemsFragment();
                    // On first launch the fragment becomes the root with no back stack entry; from
                    // onNewIntent it is pushed so that Back returns to the previous screen.
                    if (!onCreate) {
                        fragTran.addToBackStack(FRAGMENT_MY_REPORTED_PROBLEMS);
                        // The zeros mean no animation on entering or exiting; only popping this
                        // entry back off the stack uses pop_enter and pop_exit. This call has to
                        // come before replace to apply to it.
                        fragTran.setCustomAnimations(0, 0, R.anim.pop_enter, R.anim.pop_exit);
                    }
                    fragTran.replace(R.id.fragment_container, frag, FRAGMENT_MY_REPORTED_PROBLEMS).commit();
                    return true;
                } else if (target.equals(FRAGMENT_QUESTIONNAIRE)) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // Screen size is read in raw pixels and passed into the questionnaire URL.
                    int height = displaymetrics.heightPixels;
                    int width = displaymetrics.widthPixels;

                    int surveyOperator = -1;
                    try {
                        // A non-numeric themed value throws and is caught, leaving -1. Example: a
                        // theme value of "abc" leaves -1, which the next check replaces with the
                        // app operator.
                        surveyOperator = Integer.parseInt(ThemeTools.getThemedString(this, R.attr.themeQuestionnaireOperatorId, "-1"));
                    } catch (Exception e) {
                    }

                    if (surveyOperator == -1) {
                        surveyOperator = MccServiceSettings.getAppOperator();
                    }

                    // The URL is built from the device IMEI, the chosen operator id and the screen
                    // width and height.
                    String url = MccServiceSettings.questionnaireUrl(BralatroTools.getImei(this), surveyOperator, width, height);
                    Fragment fragment = new WebViewFragment();
                    Bundle args = new Bundle();
                    args.putString("url", url);
                    fragment.setArguments(args);
                    if (!onCreate) {
                        fragTran.addToBackStack(FRAGMENT_WEBVIEW);
                        fragTran.setCustomAnimations(0, 0, R.anim.pop_enter, R.anim.pop_exit);
                    }
                    // The questionnaire opens in a WebViewFragment tagged FRAGMENT_WEBVIEW, not
                    // FRAGMENT_QUESTIONNAIRE.
                    fragTran.replace(R.id.fragment_container, fragment, FRAGMENT_WEBVIEW).commit();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A null IMSI does nothing, and while the dialog is showing any further calls are ignored. The
     * dialog cannot be cancelled, so the user can only leave it through its OK button.
     */
    public void resetRegistration(final String newImsi) {
        try {
            if (newImsi != null) {
                if ( mResetRegistrationAlert == null || !mResetRegistrationAlert.isShowing() ) {
                    final RegistrationManager registrationManager = RegistrationManager.getInstance(this);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    // A SIM registered on this device before is restored silently from its stored
                    // details; an unknown SIM sends the user through full registration again.
                    if (registrationManager.hasRegisteredBefore(newImsi)) {
                        //re-register
                        dialog.setCancelable(false);
                        dialog.setTitle(getString(R.string.registration_reregister_title))
                                .setMessage(getString(R.string.registration_reregister_text))
                                .setNegativeButton(getString(R.string.command_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passing the new IMSI lets startRegistration look up that
                                        // SIM's stored registration details.
                                        startRegistration(true, newImsi);
                                    }
                                });
                    } else {
                        //reset registration
                        String title = getString(R.string.registration_reset_title);
                        String message = getString(R.string.registration_reset_text);
                        String okButtonLabel = getString(R.string.command_ok);
                        dialog.setCancelable(false);
                        dialog.setTitle(title)
                                .setMessage(message)
                                .setNegativeButton(okButtonLabel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // No IMSI is needed here, because this path opens the
                                        // registration screen instead of restoring stored details.
                                        startRegistration(false, null);
                                    }
                                });
                    }
                    mResetRegistrationAlert = dialog.create();
                    mResetRegistrationAlert.show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Both branches first clear the remote settings and the current registration. Re-registering
     * then loads the details stored for the IMSI, copies their MSISDN into the settings and asks
     * the service for a settings refresh. Otherwise the registration screen opens and this
     * activity finishes, which runs onDestroy and its stop-or-restart decision.
     */
    public void startRegistration(boolean reregister, String imsi) {
        try {
            MccServiceRemoteSettings.reset(this);
            RegistrationManager registrationManager = RegistrationManager.getInstance(this);
            registrationManager.reset(this);
            if (reregister) {
                registrationManager.setRegistrationDetails(registrationManager.getRegistrationDetails(imsi));
                MccServiceSettings.setMsisdn(this, registrationManager.getRegistrationDetails().getMsisdn());
                getService().performSettingsRefresh();
            } else {
                Intent registrationIntent = new Intent(this, RegistrationActivity.class);
                startActivity(registrationIntent);
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up: the alarm and its receiver, location refresh, the screen
        // receiver and the local SIM-changed receiver. Failures are swallowed.
        super.onPause();

        try {
            unscheduleFrequentDataSender(this);
            disableBackgroundLocationRefresh();
            unregisterReceiver(mScreenBacklightReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSimChangedReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service may not be bound yet at this point; only the SIM check below tests it for
        // null.
        MccService service = getService();

        if (BralatroTelephonyManager.getInstance(this).isDualSim()) {
            // On dual SIM devices send a SIM changed notification to capture any dual SIM info
            MccService.notifySimChanged(getActivity());
        }

        // Scheduling first unschedules, so this call and the one in serviceConnected replace the
        // alarm instead of stacking a second one.
        scheduleFrequentDataSender(this);

        try {
            enableBackgroundLocationRefresh();

            if (service != null && service.hasSimChanged() && !MccServiceSettings.getIncognitoModeEnabled()) {
                String imsi = MccServiceSettings.getImsi(service);
                resetRegistration(imsi);
            }

            // The same receiver object is used for both screen actions, and its onReceive tells
            // them apart by action.
            registerReceiver(mScreenBacklightReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(mScreenBacklightReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // This is a local broadcast, so only SIM-change messages sent in this app's process
            // through LocalBroadcastManager arrive here.
            LocalBroadcastManager.getInstance(this).registerReceiver(mSimChangedReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION"));
        } catch (Exception e) {
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                StringBuffer message = new StringBuffer();
                // Zero counts as no override, so each value is listed only when it is non-zero.
                // Example: OVERRIDE_MCC 234 with OVERRIDE_MNC 0 leaves out the network MCC/MNC
                // line, because both must be non-zero.
                if (MccServiceSettings.OVERRIDE_LAT != 0) {
                    message.append("Latitude: " + MccServiceSettings.OVERRIDE_LAT + "\n");
                }
                if (MccServiceSettings.OVERRIDE_LON != 0) {
                    message.append("Longitude: " + MccServiceSettings.OVERRIDE_LON + "\n");
                }
                if (MccServiceSettings.OVERRIDE_MCC != 0 && MccServiceSettings.OVERRIDE_MNC != 0) {
                    message.append("Network MCC/MNC: " + MccServiceSettings.OVERRIDE_MCC + "/" + MccServiceSettings.OVERRIDE_MNC + "\n");
                }
                if (MccServiceSettings.OVERRIDE_SIMMCC != 0 && MccServiceSettings.OVERRIDE_SIMMNC != 0) {
                    message.append("SIM MCC/MNC: " + MccServiceSettings.OVERRIDE_SIMMCC + "/" + MccServiceSettings.OVERRIDE_SIMMNC + "\n");
                }
                if (MccServiceSettings.OVERRIDE_CID != 0) {
                    message.append("CID: " + MccServiceSettings.OVERRIDE_CID + "\n");
                }
                if (MccServiceSettings.OVERRIDE_LAC != 0) {
                    message.append("LAC: " + MccServiceSettings.OVERRIDE_LAC + "\n");
                }
                if (MccServiceSettings.OVERRIDE_TECHNOLOGY != 0) {
                    message.append("Technology: " + DataCollectorStrings.getNetworkTypeString(MccServiceSettings.OVERRIDE_TECHNOLOGY) + "\n");
                }
                // A null service state, or one equal to "none" in any letter case, counts as not
                // overridden.
                if (MccServiceSettings.OVERRIDE_SERVICE_STATE != null && !MccServiceSettings.OVERRIDE_SERVICE_STATE.equalsIgnoreCase("none")) {
                    message.append("Service State: " + MccServiceSettings.OVERRIDE_SERVICE_STATE + "\n");
                }
                if (MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH != 0) {
                    message.append("Signal: " + MccServiceSettings.OVERRIDE_SIGNAL_STRENGTH + "\n");
                }

                // The previous dialog is dismissed first so that repeated resumes do not stack
                // several dialogs.
                if (mSettingsAlert != null && mSettingsAlert.isShowing()) mSettingsAlert.dismiss();
                // With no overrides set the message stays empty and no dialog is shown.
                if (message.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Override Settings");
                    builder.setMessage(message.toString());
                    builder.setPositiveButton("OK", null);
                    mSettingsAlert = builder.create();
                    mSettingsAlert.show();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Each check below can only switch startService off. Example: a registered user with no
        // competitor SIM and preventServiceRestart false gets the service restarted, with fresh
        // notification extras.
        super.onDestroy();

        try {
            boolean startService = true;

            // Stop if we have a competitor SIM and so are required to disable whilst present
            boolean usingCompetitorSim = MccServiceSettings.isUsingCompetitorSim(getActivity());
            if (MccServiceSettings.DEBUG_MODE_ENABLED) usingCompetitorSim = false;
            if (MccServiceSettings.getDisableWithCompetitorSim() && usingCompetitorSim) {
                startService = false;
            }

            // Stop unless we are in registered state
            RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
            // Any user who is not currently registered has the service stopped when this screen is
            // destroyed.
            if (!registrationManager.getRegistrationDetails().isRegistered()) {
                startService = false;
            }

            // Stop if a restart has been explicitly prevented
            if (preventServiceRestart) startService = false;

            if (!startService) {
                stopMccService(this);
            } else {
                startMccService(this);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Called from onResume, from screen-on broadcasts and from provider state changes. Each call
     * reuses the one manager and requests a new refresh; failures are swallowed.
     */
    public void enableBackgroundLocationRefresh() {
        try {
            if ( mBackgroundLocationManager == null ) {
                mBackgroundLocationManager = new BralatroLocationManager(this);
                mBackgroundLocationManager.setListener(this);
            }
            mBackgroundLocationManager.refreshLocation(0, 3);
        } catch ( Exception e ) {
        }
    }

    public void disableBackgroundLocationRefresh() {
        try {
            // Nothing is stopped if refresh was never enabled, because the manager does not exist
            // yet.
            if ( mBackgroundLocationManager != null ) {
                mBackgroundLocationManager.stopLocationRefresh();
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Runs its body only on a new install or when the stored version code differs from the current
     * one. All edits go into one editor and are applied together at the end, so the early return
     * and any exception both leave the stored preferences unchanged. A forced theme attribute
     * overwrites the user's value on every version change.
     */
    public void applyDefaultSettings() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();

            //check if the installed version version has changed
            if ( prefs.contains("current_installed_mcc_version_code")) {
                String currentInstalledVerionCodeStr = prefs.getString("current_installed_mcc_version_code", "");
                // The version code is stored as a string, so the comparison is a string match.
                // Example: stored "41" with current code 42 gives "42", which does not match, so
                // "42" is stored and the defaults run.
                String newInstalledVerionCodeStr = ""+BralatroTools.getBaseAppVersionCode(this);

                if ( newInstalledVerionCodeStr.equals(currentInstalledVerionCodeStr) ) {
                    BralatroTools.log(this.getClass().getName(), "Installed version " + currentInstalledVerionCodeStr + " == " + newInstalledVerionCodeStr);
                    return;
                } else {
                    BralatroTools.log(this.getClass().getName(), "Installed version " + currentInstalledVerionCodeStr + " != " + newInstalledVerionCodeStr);
                    editor.putString("current_installed_mcc_version_code", newInstalledVerionCodeStr);
                }
            } else {
                String newInstalledVerionCodeStr = ""+BralatroTools.getBaseAppVersionCode(this);
                BralatroTools.log(this.getClass().getName(), "New install version " + newInstalledVerionCodeStr);
                editor.putString("current_installed_mcc_version_code", newInstalledVerionCodeStr);
            }

            // Migrate old Wi-Fi only setting
            boolean wifiOnlyMigrated = false;
            if ( prefs.contains("send_over_wifi") ) {
                boolean isEnabled = prefs.getBoolean("send_over_wifi",false);
                // The old key is always removed, but only an enabled value is carried over into
                // the background network connection setting.
                editor.remove("send_over_wifi");
                if ( isEnabled ) {
                    editor.putString(getString(R.string.key_background_network_connection), "2");
                    // The editor has not been applied yet, so prefs.contains for the new key would
                    // still be false; this flag stops the 2G block below from overwriting the
                    // migrated value unless the theme forces it.
                    wifiOnlyMigrated = true;
                }
            }

            // Map My Coverage - functionality and settings menu
            if ( !prefs.contains(getString(R.string.key_show_mapping)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultMappingFunctionality, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultMappingFunctionality, false);
                editor.putBoolean(getString(R.string.key_show_mapping), settingEnabled);
            }

            // Monitor App Data - functionality and settings menu
            if ( !prefs.contains(getString(R.string.key_monitor_app_data)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultMonitorAppUsage, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultMonitorAppUsage, false);
                editor.putBoolean(getString(R.string.key_monitor_app_data), settingEnabled);
            }

            // Dropped call notification
            if ( !prefs.contains(getString(R.string.key_drop_call_notification)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultDroppedCallNotifications, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultDroppedCallNotifications, false);
                editor.putBoolean(getString(R.string.key_drop_call_notification), settingEnabled);
            }

            // Detailed handset status
            if ( !prefs.contains(getString(R.string.key_show_detailed_handset_status)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultDetailedHandsetStatus, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultDetailedHandsetStatus, false);
                editor.putBoolean(getString(R.string.key_show_detailed_handset_status), settingEnabled);
            }

            // Monitor while roaming
            if ( !prefs.contains(getString(R.string.key_collect_while_roaming)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultMonitorWhileRoaming, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultMonitorWhileRoaming, false);
                editor.putBoolean(getString(R.string.key_collect_while_roaming), settingEnabled);
            }

            // Show status bar icon
            if ( !prefs.contains(getString(R.string.key_show_status_bar_icon)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultShowStatusIcon, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultShowStatusIcon, true);
                editor.putBoolean(getString(R.string.key_show_status_bar_icon), settingEnabled);
            }

            // Send data over 2G / 2G disabled
            if ( (!prefs.contains(getString(R.string.key_background_network_connection)) && !wifiOnlyMigrated) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultSendDataOver2G, false) ) {
                // Apply the themed default
                String settingValue = "1";
                if ( ThemeTools.getThemedBoolean(this, R.attr.settingDefaultSendDataOver2G, false) ) {
                    settingValue = "0";
                }
                editor.putString(getString(R.string.key_background_network_connection), settingValue);
            }

            // WiFi hotspot notifications
            if ( !prefs.contains(getString(R.string.key_wifi_hotspot_notification)) || ThemeTools.getThemedBoolean(this, R.attr.forceDefaultWifiHotspotNotifications, false) ) {
                // Apply the themed default
                boolean settingEnabled = ThemeTools.getThemedBoolean(this, R.attr.settingDefaultWifiHotspotNotifications, false);
                editor.putBoolean(getString(R.string.key_wifi_hotspot_notification), settingEnabled);
            }

            editor.apply();
        } catch ( Exception e ) {
            // The stack trace is printed and the error logged, and edits queued before the failure
            // are lost because apply is never reached.
            e.printStackTrace();
            BralatroTools.logError(this.getClass().getName(), e.toString());
        }

    }

    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
        try {
            // The fix goes straight to the service's data collector; any exception is ignored, so
            // the fix is dropped.
            getService().getDataCollector().callbackLocationChanged(location);
        } catch ( Exception e ) {}
    }

    @Override
    public void locationManagerTimedOut(BralatroLocationManager locationManager) {

    }

    /**
     * Any provider change, enabled or disabled, requests a fresh refresh.
     */
    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean active) {
        enableBackgroundLocationRefresh();
    }

    public void setManualLocationOverride(double lat, double lng) {
        // The override is built as a "gps" fix with 1 m accuracy and zero altitude, bearing and
        // speed. Its timestamp is set once here and does not move forward later.
        mManualLocationOverride = new Location("gps");
        mManualLocationOverride.setLatitude(lat);
        mManualLocationOverride.setLongitude(lng);
        mManualLocationOverride.setAccuracy(1.0f);
        mManualLocationOverride.setAltitude(0.0d);
        mManualLocationOverride.setBearing(0.0f);
        mManualLocationOverride.setSpeed(0.0f);
        mManualLocationOverride.setTime(System.currentTimeMillis());
    }

    public Location getManualLocationOverride() {
        return mManualLocationOverride;
    }

    public void clearManualLocationOverride() {
        mManualLocationOverride = null;
    }


    /**
     * Location refresh runs only while the screen is on: screen-on starts it and screen-off stops
     * it. The receiver is registered only between onResume and onPause.
     */
    private BroadcastReceiver mScreenBacklightReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                    enableBackgroundLocationRefresh();
                } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                    disableBackgroundLocationRefresh();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Expects an "imsi" extra; an intent with no extras throws inside the try, and the exception
     * is logged.
     */
    private BroadcastReceiver mSimChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                String newImsi = bundle.getString("imsi");
                resetRegistration(newImsi);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };

    /**
     * Schedules a repeating alarm, first firing after 10 seconds and then every 5 minutes,
     * which triggers registration checks or HTTP refreshes while monitoring is enabled
     */
    private void scheduleFrequentDataSender(Context context) {
        if (context != null) {
            // No alarm is scheduled while monitoring is disabled, and this early return also skips
            // the unschedule step below.
            if (MccServiceSettings.isMonitoringDisabled(this)) return;

            //make sure it is not already scheduled
            unscheduleFrequentDataSender(context);

            //register this receiver
            context.registerReceiver(mFrequentSendDataBroadcastReceiver, new IntentFilter(FREQUENT_SEND_DATA_ACTION));

            //create pending intent to launch the broadcast receiver
            PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, new Intent(FREQUENT_SEND_DATA_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

            //now schedule data sending
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(refreshIntent);
            // The first alarm fires at 60 * 1000 / 6 = 10000 ms from now, then every (60 * 1000) *
            // 5 = 300000 ms. RTC_WAKEUP means each alarm wakes the device.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + (60 * 1000 / 6),
                    (60 * 1000) * 5,
                    refreshIntent);

            // The current time is read again for the log, so the logged time can differ slightly
            // from the time actually scheduled.
            String firstAlarmTimeString = BralatroTools.utcToTimestamp(System.currentTimeMillis() + (60 * 1000 / 6));
            BralatroTools.log(this.getClass().getName(), "Scheduling repeating FREQUENT_SEND_DATA alarm to fire @ " + firstAlarmTimeString);
        }
    }

    private void unscheduleFrequentDataSender(Context context) {
        if ( context != null ) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is expected on the first call and ignored.
                context.unregisterReceiver(mFrequentSendDataBroadcastReceiver);
            } catch ( Exception e ) {}

            PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, new Intent(FREQUENT_SEND_DATA_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(refreshIntent);

            BralatroTools.log(this.getClass().getName(), "Un-scheduling repeating FREQUENT_SEND_DATA alarm");
        }
    }

    //this receives the frequent send data broadcasts to keep the data fresh
    private BroadcastReceiver mFrequentSendDataBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing while no service is bound. Since scheduling is skipped while monitoring
            // is disabled, the registration-check branch only runs if monitoring was disabled
            // after the alarm was set.
            if (getService() != null) {
                if (MccServiceSettings.isMonitoringDisabled(context)) {
                    getService().performRegistrationCheck();
                } else {
                    getService().performHttpRefresh();
                }
            }
        }
    };
}
