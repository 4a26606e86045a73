/*
 * Records a route as a series of points taken from the service's state. Points are triggered by
 * wake-up alarms, service broadcasts, automated speed tests and repeating call-test scripts.
 * startRecording, or resumeRecording for a paused route, creates or loads the Route, records a
 * first point and arms one-shot alarms for snapshots, speed tests and the route end; it also
 * registers mUpdateReceiver and takes a wake lock. The receiver then records points according to
 * the setup's trigger mask and re-arms the repeating alarms, while the speed test and script
 * callbacks store per-stage results in fields that are reset at each test start and turned into
 * route points, broadcasts and, optionally, queued events. pauseRecording cancels alarms and stops
 * tests but keeps the route; stopRecording also unregisters receivers, releases the wake lock and,
 * when asked, saves the route and broadcasts why it ended. Battery and screen monitors and a
 * backup executor can act on the route on their own.
 */
package com.bralatro.mcc.api.routetracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManagerListener;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CustomDiallerCallTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListerner2;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Implements three listener interfaces so the speed test manager, the location manager and the
 * call-test script processor all report straight back to this object.
 */
public class RouteTrackerManager implements SpeedTestManagerListerner2, BralatroLocationManagerListener, ScriptProcessorManagerListener {

    private MccService mService;
    private Route mRoute;
    private SpeedTestManager mSpeedTestManager;
    private PendingIntent takeSnapshotPendingIntent;
    private PendingIntent mEndRoutePendingIntent;
    private PendingIntent speedTestPendingIntent;
    /**
     * With mIsPaused this gives three states: not recording, recording, and recording but paused.
     * Almost every method and callback checks both before touching mRoute. A paused route keeps
     * its Route object so it can be resumed.
     */
    private boolean mIsRecording;
    private boolean mIsPaused;
    /**
     * Set at each startRecording; decides whether the end-route alarm pauses the route so it can
     * be resumed later, or stops and saves it with ROUTE_STOP_REASON_TIMEOUT.
     */
    private boolean mPauseAtRouteEnd;
    /**
     * When true, each speed test outcome, success or failure, is also stored as a manual
     * speed-test event in the EventQueue by prepareSpeedtestReport.
     */
    private boolean mAddSpeedtestsAsMarkedEvents;
    /**
     * Reset to manual at each start and overwritten only when stopRecording saves the route, so a
     * stop without saving leaves it at manual.
     */
    private int mRouteStoppageReason = ROUTE_STOP_REASON_MANUAL;
    private RouteTrackerSetup mCurrentSetup;
    private PowerManager.WakeLock mWakeLock;

    public static final String ROUTE_POINT_RECORDED_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED";
    public static final String ROUTE_FINISHED_AUTOMATICALLY_ACTION = "com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY";
    public static final String ROUTE_SPEEDTEST_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED";
    public static final String ROUTE_UID_EXTRA = "route_uid";
    public static final String ROUTE_POINT_EXTRA = "point";
    public static final String ROUTE_REFRESH_NOTIFICATION = "com.bralatro.mcc.api.routetracker.REFRESH_NOTIFICATION";
    public static final String EXTRA_ROUTE_REMAINING = "route_remaining";
    public static final String EXTRA_ROUTE_PAUSED = "route_paused";
    public static final String EXTRA_ROUTE_FINISHED = "route_finished";
    public static final String ROUTE_STOP_REASON_EXTRA = "route_stop_reason";

    /**
     * Values sent in ROUTE_STOP_REASON_EXTRA and returned by getRouteStoppageReason: the end-route
     * alarm uses TIMEOUT, the battery monitor LOW_BATTERY and the screen monitor SCREEN_OFF.
     */
    public static final int ROUTE_STOP_REASON_TIMEOUT = 0;
    public static final int ROUTE_STOP_REASON_LOW_BATTERY = 1;
    public static final int ROUTE_STOP_REASON_SCREEN_OFF = 2;
    public static final int ROUTE_STOP_REASON_BACKGROUND_COLLECTION_DISABLED = 3;
    public static final int ROUTE_STOP_REASON_MANUAL = -1;

    public static final String ROUTE_SPEEDTEST_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED";
    public static final String ROUTE_SPEEDTEST_PING_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED";
    public static final String ROUTE_SPEEDTEST_PING_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED";
    public static final String ROUTE_SPEEDTEST_DL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED";
    public static final String ROUTE_SPEEDTEST_DL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED";
    public static final String ROUTE_SPEEDTEST_UL_STARTED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED";
    public static final String ROUTE_SPEEDTEST_UL_FINISHED = "com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED";
    public static final String ROUTE_SPEEDTEST_PING_SPEED_EXTRA = "ping_speed";
    public static final String ROUTE_SPEEDTEST_PING_JITTER_EXTRA = "ping_jitter";
    public static final String ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA = "ping_error_code";
    public static final String ROUTE_SPEEDTEST_DL_SPEED_EXTRA = "download_speed";
    public static final String ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA = "dl_error_code";
    public static final String ROUTE_SPEEDTEST_UL_SPEED_EXTRA = "upload_speed";
    public static final String ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA = "ul_error_code";
    public static final String ROUTE_SPEEDTEST_UID_EXTRA = "speedtest_uid";

    /**
     * Per-stage outcome of the current speed test as strings from SpeedTestManager.ERROR_CODES.
     * Each stays at NOT_EXECUTED until that stage's Started callback sets NO_ERROR, and testError
     * replaces it with the result's own code when the stage fails.
     */
    private String mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
    private String mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
    private String mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];

    /**
     * Written by the download, upload and ping Finished callbacks and read later by
     * speedTestFinished and prepareSpeedtestReport. They are reset only in startSpeedTest, so they
     * still hold a stage's values when the whole test completes.
     */
    private long mDownloadSpeedAvgFinal = 0;
    private long mDownloadSpeedMaxFinal = 0;
    private long mDownloadSize = 0;
    private long mDownloadDuration = 0;
    private int mDownloadNetworkType = 0;
    private long mUploadSpeedAvgFinal = 0;
    private long mUploadSpeedMaxFinal = 0;
    private long mUploadSize = 0;
    private long mUploadDuration = 0;
    private int mUploadNetworkType = 0;
    private long mPingSpeedFinal = 0;
    private long mPingJitter = 0;
    private boolean mDownloadMultithreaded = false;
    /**
     * Sample arrays taken as they are from SpeedTestStats; null until the stage finishes in the
     * current test, and prepareSpeedtestReport then leaves the JSON field out.
     */
    private JSONArray mDownloadSamplePoints = null;
    private JSONArray mUploadSamplePoints = null;

    /**
     * Passed to every Route.addPoint call; true by default and changed only through
     * setPerformSignalFiltering.
     */
    private boolean mPerformSignalFiltering = true;
    /**
     * Gates every ROUTE_REFRESH_NOTIFICATION broadcast; off by default, so nothing is sent until
     * setDisplayNotifications(true).
     */
    private boolean mDisplayNotifications = false;

    /**
     * Created on demand by the start*Monitor methods and nulled by the stop methods, so at most
     * one of each is registered; stopRecording stops both.
     */
    private RouteBatteryMonitor mRouteBatteryMonitor = null;
    private RouteScreenMonitor mRouteScreenMonitor = null;

    /**
     * Battery level at or below which, while discharging, the battery monitor stops the route and
     * isBatteryPowerSufficient returns false. Example: level 10 while discharging stops; level 11,
     * or any level while charging, does not.
     */
    public static final int ROUTE_STOP_BATTERY_THRESHOLD = 10;

    private String mDownloadUrl;
    private String mUploadUrl;
    private String mPingUrl;

    /**
     * Rebuilt at each startCallTests. The script text is fetched from settings once and then
     * reused for every later run, including restarts by mStartCallTestRunnable.
     */
    private ScriptProcessorManager mCallScriptProcessorManager = null;
    private String callTestScript = null;
    /**
     * Raised only by onScriptStarted and cleared by stopCallTests. The task callbacks and the
     * restart runnable check it, so clearing it makes them do nothing. It is volatile because
     * listener callbacks and a main-looper runnable both read and write it.
     */
    private volatile boolean isCallTestRunning = false;

    private BralatroLocationManager mRouteTrackerLocationManager = null;

    /**
     * Private alarm actions; their PendingIntents come from createAlarmPendingIntent and are
     * handled by mUpdateReceiver.
     */
    private static final String TAKE_STATE_SNAPSHOT_ACTION = "com.bralatro.mcc.api.routetracker.TAKE_STATE_SNAPSHOT";
    private static final String START_SPEEDTEST_ACTION = "com.bralatro.mcc.api.routetracker.START_SPEEDTEST";
    private static final String END_ROUTE_ACTION = "com.bralatro.mcc.api.routetracker.END_ROUTE";
    private static final String EXTRA_ALARM_TOKEN = "alarm_token";

    /**
     * 130 random bits written in base 32, so at most 26 characters. Every alarm intent carries it,
     * and mUpdateReceiver drops any broadcast with an alarm action whose token differs, so only
     * alarms armed by this instance take snapshots, start speed tests or end the route.
     */
    private final String mAlarmToken = new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * A max duration equal to this means no end-route alarm is armed. As a time it would be
     * 2147483647 ms, about 24.8 days.
     */
    public static final long ROUTE_DURATION_FOREVER = Integer.MAX_VALUE;

    /**
     * Used both as the delay before the first backup and as the fixed delay between backups, so
     * the first backup comes a minute after recording starts or resumes.
     */
    public static final long ROUTE_BACKUP_INTERVAL = 60000;
    private ScheduledExecutorService executorService = null;

    /**
     * Gap in ms between a call-test script completing and mStartCallTestRunnable starting it
     * again.
     */
    private final long AUTOMATED_CALL_TEST_WAIT_TIME = 10000;

    /**
     * Posted by onScriptComplete to run the call-test script again. It runs only if
     * isCallTestRunning is still set, which is how stopCallTests ends the loop. If startCallTests
     * has not loaded the script yet, it is loaded from settings here.
     */
    private Runnable mStartCallTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCallTestRunning) {
                if (callTestScript != null) {
                    mCallScriptProcessorManager.start(true, callTestScript);
                } else {
                    callTestScript = MccServiceSettings.getOnDemandCallTestScript(mService);
                    mCallScriptProcessorManager.start(true, callTestScript);
                }
            }
        }
    };

    /**
     * Creates the speed test and location managers with this object as their listener. No route
     * exists and nothing is registered until startRecording.
     */
    public RouteTrackerManager(MccService service) {
        this.mService = service;
        mRoute = null;
        mSpeedTestManager = new SpeedTestManager(mService, this);
        mRouteTrackerLocationManager = new BralatroLocationManager(mService);
        mRouteTrackerLocationManager.setListener(this);
    }

    /**
     * Returns null once recording stops, even though mRoute still holds the last route;
     * stopRecording returns that route instead. A paused route is still returned.
     */
    public Route getRoute() {
        if (mIsRecording) {
            return mRoute;
        } else {
            return null;
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public int getRouteStoppageReason() {
        return mRouteStoppageReason;
    }

    /**
     * Reads mRoute without checking mIsRecording, so after a stop it still reports the last
     * route's duration; it returns 0 only before any route exists.
     */
    public long getRouteElapsedDuration() {
        if (mRoute != null) {
            return mRoute.getElapsedDuration();
        } else {
            return 0;
        }
    }

    /**
     * A changed tag, compared ignoring case, restarts the speed test schedule: any pending speed
     * test alarm is cancelled and, if the speed test trigger is enabled, a new one is set 5000 ms
     * from now. It reads mCurrentSetup, which startRecording sets.
     */
    public void setTag(String tag) {

        if (mRoute != null) {
            if (!tag.equalsIgnoreCase(mRoute.getTag())) {
                mRoute.setTag(tag);

                AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

                if (speedTestPendingIntent == null) {
                    speedTestPendingIntent = createAlarmPendingIntent(START_SPEEDTEST_ACTION);
                } else {
                    alarmManager.cancel(speedTestPendingIntent);
                }

                if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
                    BralatroTools.log(this.getClass().getName(), "Scheduling automated speed test");
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, speedTestPendingIntent);
                }
            }
            // Stored even when unchanged, so a tag that differs only in case replaces the old one
            // without moving the speed test alarm.
            mRoute.setTag(tag);
        }
    }

    public RouteTrackerSetup getCurrentSettings() {
        return this.mCurrentSetup;
    }

    /**
     * While the route runs, the end alarm is cancelled and re-armed at now plus the route's
     * remaining time. While paused, only the route is updated, and resumeRecording arms the alarm
     * later. Passing ROUTE_DURATION_FOREVER just cancels the alarm. Exceptions are swallowed.
     */
    public void setMaximumDuration(long maxDuration) {
        try {
            if (mIsRecording) {
                mRoute.setMaxDuration(maxDuration);
                if (!mIsPaused) {
                    AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                    if (mEndRoutePendingIntent == null) {
                        mEndRoutePendingIntent = createAlarmPendingIntent(END_ROUTE_ACTION);
                    } else {
                        alarmManager.cancel(mEndRoutePendingIntent);
                    }
                    if (maxDuration != ROUTE_DURATION_FOREVER) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
                    }
                }
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Acts only on a route that is recording and paused; otherwise returns false and changes
     * nothing. It restarts periodic backups even if the route was started without them.
     */
    public boolean resumeRecording(String tag) {
        if (mIsRecording && mIsPaused) {
            mIsPaused = false;
            mRoute.resumeRoute();
            mRoute.setTag(tag);
            startLocationRefresh();

            periodicallyBackupSurvey();

            //Re-schedule all the alarms
            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            // Each PendingIntent is created once and then reused. Cancelling it before setting
            // leaves only one pending alarm per action.
            if (takeSnapshotPendingIntent == null) {
                takeSnapshotPendingIntent = createAlarmPendingIntent(TAKE_STATE_SNAPSHOT_ACTION);
            } else {
                alarmManager.cancel(takeSnapshotPendingIntent);
            }

            if (speedTestPendingIntent == null) {
                speedTestPendingIntent = createAlarmPendingIntent(START_SPEEDTEST_ACTION);
            } else {
                alarmManager.cancel(speedTestPendingIntent);
            }

            if (mEndRoutePendingIntent == null) {
                mEndRoutePendingIntent = createAlarmPendingIntent(END_ROUTE_ACTION);
            } else {
                alarmManager.cancel(mEndRoutePendingIntent);
            }

            if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, takeSnapshotPendingIntent);
            }
            if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, speedTestPendingIntent);
            }

            // The end alarm is set from the route's remaining time, not from the original limit.
            if (mRoute.getMaxDuration() != ROUTE_DURATION_FOREVER) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
            }

            // Resuming records a timer-type point and refreshes the data collector.
            // The alarms above are re-armed from the current time, so the snapshot interval
            // restarts rather than continuing the old schedule.
            takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Convenience overloads: no floors, no basement and an empty uid, so a new route is created;
     * this first one also runs no periodic backups.
     */
    public boolean startRecording(String name, RouteTrackerSetup setup, String tag, long maxDuration, boolean pauseAtRouteEnd) {
        return startRecording(name, setup, tag, maxDuration, pauseAtRouteEnd,0, false, false, "");
    }

    public boolean startRecording(String name, RouteTrackerSetup setup, String tag, long maxDuration, boolean pauseAtRouteEnd, boolean periodicallyBackup) {
        return startRecording(name, setup, tag, maxDuration, pauseAtRouteEnd, 0, false, periodicallyBackup, "");
    }

    public boolean startRecording(String name, RouteTrackerSetup setup, String tag, long maxDuration, boolean pauseAtRouteEnd, boolean periodicallyBackup, String routeUid) {
            return startRecording(name, setup, tag, maxDuration, pauseAtRouteEnd, 0, false, periodicallyBackup, routeUid);
    }

    /**
     * Always returns true. Order: reset the stop reason, take the setup, resume if paused,
     * otherwise create or load the route, record a first timer point, start location updates, arm
     * alarms, register receivers, take a wake lock, refresh the notification and optionally start
     * backups.
     */
    public boolean startRecording(String name, RouteTrackerSetup setup, String tag, long maxDuration, boolean pauseAtRouteEnd, int numberOfFloors, boolean hasBasement, boolean periodicallyBackup, String routeUid) {
        mRouteStoppageReason = ROUTE_STOP_REASON_MANUAL;

        // Assigned before the paused check so that resumeRecording, which reads the trigger mask
        // and interval, uses the setup passed here.
        mCurrentSetup = setup;
        mPauseAtRouteEnd = pauseAtRouteEnd;
        if (mIsRecording && mIsPaused) {
            return resumeRecording(tag);
        }
        mIsPaused = false;
        // routeUid must not be null, since isEmpty is called on it. A non-empty uid loads the
        // route from UnfinishedRoutes, so its name, tag and floors come from the saved route;
        // maxDuration is still used below to decide whether to arm the end alarm.
        if (!routeUid.isEmpty()) {
            mRoute = UnfinishedRoutes.getInstance(mService).getUnfinishedRoute(routeUid);
        } else {
            mRoute = new Route(mService, name, setup.routeType);
            mRoute.setTag(tag);
            mRoute.start(maxDuration);
            mRoute.setNumFloors(numberOfFloors);
            mRoute.setHasBasement(hasBasement);
        }

        mIsRecording = true;
        // Recorded through Route.addPoint directly, so unlike takeSnapshot it sends no
        // ROUTE_POINT_RECORDED_ACTION and uses getCurrentState rather than
        // getCurrentStateSnapshot.
        mRoute.addPoint(mService, mService.getCurrentState(), RouteTrackerSetup.TRIGGER_TIMER_MASK, mPerformSignalFiltering);

        startLocationRefresh();

        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
        if (takeSnapshotPendingIntent == null)
        {
            takeSnapshotPendingIntent = createAlarmPendingIntent(TAKE_STATE_SNAPSHOT_ACTION);
        } else {
            alarmManager.cancel(takeSnapshotPendingIntent);
        }

        if (speedTestPendingIntent == null)
        {
            speedTestPendingIntent = createAlarmPendingIntent(START_SPEEDTEST_ACTION);
        } else {
            alarmManager.cancel(speedTestPendingIntent);
        }

        if (mEndRoutePendingIntent == null)
        {
            mEndRoutePendingIntent = createAlarmPendingIntent(END_ROUTE_ACTION);
        } else {
            alarmManager.cancel(mEndRoutePendingIntent);
        }

        //Listen for the snapshot, end route and speed test alarms and for service state changes
        try {
            // Alarm actions arrive as context broadcasts because AlarmManager fires the
            // PendingIntents through the system. Service events come through
            // LocalBroadcastManager. stopRecording unregisters mUpdateReceiver from both. A
            // failure here is logged, and recording still starts.
            mService.registerReceiver(mUpdateReceiver, new IntentFilter(TAKE_STATE_SNAPSHOT_ACTION));
            mService.registerReceiver(mUpdateReceiver, new IntentFilter(END_ROUTE_ACTION));
            mService.registerReceiver(mUpdateReceiver, new IntentFilter(START_SPEEDTEST_ACTION));

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mService);
            lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION"));
            lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION"));
            lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION"));
            lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION"));

        } catch (Exception ex) {
            BralatroTools.logException(this.getClass().getName(), ex);
        }

        // Initial timing: the first timer snapshot comes after snapshotInterval ms and the first
        // speed test after 5000 ms. The end alarm comes after the route's remaining time unless
        // maxDuration is ROUTE_DURATION_FOREVER.
        if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, takeSnapshotPendingIntent);
        }
        if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, speedTestPendingIntent);
        }

        if (maxDuration != ROUTE_DURATION_FOREVER) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mRoute.getRemainingTime(), mEndRoutePendingIntent);
        }

        // Held for the whole recording when WAKE_LOCK is granted. A lock left from an earlier
        // start is released first so only one is held; stopRecording releases it. ON_AFTER_RELEASE
        // keeps the screen on a little longer after release.
        if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            try {
                PowerManager powerManager = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                try {
                    if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                        BralatroTools.log(this.getClass().getName(), "Wake lock held, releasing");
                        mWakeLock.release();
                    }
                } catch (Throwable th) {
                    // ignoring this exception, probably wakeLock was already released
                }
                mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MCC_RouteTrackerManager");
                mWakeLock.acquire();
            } catch (Exception ex) {
                BralatroTools.logException(this.getClass().getName(), ex);
            }
        }

        refreshNotification();

        if (periodicallyBackup) {
            periodicallyBackupSurvey();
        }

        return true;

    }

    /**
     * Builds a broadcast PendingIntent limited to this package and carrying mAlarmToken. Request
     * code 0 and FLAG_UPDATE_CURRENT mean a later call for the same action returns the same
     * PendingIntent with its extras replaced, because extras take no part in PendingIntent
     * matching.
     */
    private PendingIntent createAlarmPendingIntent(String action) {
        Intent i = new Intent(action);
        i.setPackage(mService.getPackageName());
        i.putExtra(EXTRA_ALARM_TOKEN, mAlarmToken);
        return PendingIntent.getBroadcast(mService, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Sends the remaining time for the notification. Does nothing unless notifications are
     * enabled; a null route or any other exception is swallowed.
     */
    public void refreshNotification() {
        try {
            if (mDisplayNotifications) {
                long remaining = mRoute.getTimeRemaining();
                Intent refresh = new Intent(ROUTE_REFRESH_NOTIFICATION);
                refresh.setPackage(mService.getPackageName());
                refresh.putExtra(EXTRA_ROUTE_REMAINING, remaining);
                mService.sendBroadcast(refresh);
            }
        } catch (Exception ex) {
            //Failed to display notification - unlikely
        }
    }

    /**
     * Acts only on a running route. The route and receivers stay in place, and takeSnapshot
     * ignores events while paused. Location updates, backups, alarms, any speed test and call
     * tests are stopped. With showNotification set and the operator setting not 422, it broadcasts
     * ROUTE_FINISHED_AUTOMATICALLY_ACTION without a stop reason, plus a paused notification
     * refresh.
     */
    public void pauseRecording(boolean showNotification) {

        if (mIsRecording && !mIsPaused) {
            mIsPaused = true;
            mRoute.pauseRoute();
            stopLocationRefresh();

            stopPeriodicallSurveyBackups();

            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(takeSnapshotPendingIntent);
            alarmManager.cancel(mEndRoutePendingIntent);
            alarmManager.cancel(speedTestPendingIntent);

            try {
                if (mSpeedTestManager.isSpeedTestRunning()) {
                    BralatroTools.log(this.getClass().getName(), "Stopping running speed test!");
                    mSpeedTestManager.stopSpeedTest();
                }
            } catch (Exception e) {
            }

            try {
                if (isCallTestRunning) {
                    stopCallTests();
                }
            } catch (Exception ex) {
            }

            if (MccServiceSettings.getAppOperator() != 422) {
                if (showNotification) {
                    Intent finishedIntent = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
                    finishedIntent.putExtra(ROUTE_UID_EXTRA, mRoute.getUid());
                    BralatroTools.sendLocalBroadcast(mService, finishedIntent);
                    if (mDisplayNotifications) {
                        Intent refresh = new Intent(ROUTE_REFRESH_NOTIFICATION);
                        refresh.setPackage(mService.getPackageName());
                        refresh.putExtra(EXTRA_ROUTE_PAUSED, true);
                        mService.sendBroadcast(refresh);
                    }
                }
            }
        }
    }
    /**
     * Stops without saving: the route is returned but not queued or stored.
     */
    public Route stopRecording() {
        return stopRecording(false, ROUTE_STOP_REASON_MANUAL);
    }

    /**
     * When not recording, this only stops location updates, the monitors and backups.
     */
    public void shutdown() {
        stopRecording(false, ROUTE_STOP_REASON_MANUAL);
    }

    /**
     * Location updates, monitors and backups are stopped before the recording check, so they stop
     * even when no route is recording; in that case it returns null. Otherwise the route is
     * finished and returned, and it is saved only when saveRecording is true.
     */
    public Route stopRecording(boolean saveRecording, int stopReason) {

        stopLocationRefresh();
        stopLowPowerBatteryMonitor();
        stopScreenOffMonitor();
        stopPeriodicallSurveyBackups();

        if (!mIsRecording) {
            return null;
        }

        if (!mIsPaused) {
            // A final timer point closes a running route, without the point broadcast or a data
            // collector refresh.
            takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, false, false);
        }
        try {
            if (mSpeedTestManager.isSpeedTestRunning()) {
                mSpeedTestManager.stopSpeedTest();
            }
        } catch (Exception e) {
        }

        try {
            if (isCallTestRunning) {
                stopCallTests();
            }
        } catch (Exception ex) {
        }

        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mService);
            lbm.unregisterReceiver(mUpdateReceiver);
        } catch (Exception ex) {

        }

        try {
            // Context.unregisterReceiver throws when the receiver is not registered, for example
            // for a route installed by resumeSavedRoute, so the call is wrapped.
            mService.unregisterReceiver(mUpdateReceiver);

        } catch (Exception ex) {

        }
        // From here on, takeSnapshot and the speed test callbacks skip this route.
        mIsRecording = false;
        mIsPaused = false;

        mRoute.stop();
        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(takeSnapshotPendingIntent);
        alarmManager.cancel(mEndRoutePendingIntent);
        alarmManager.cancel(speedTestPendingIntent);

        if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            try {
                if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                    BralatroTools.log(this.getClass().getName(), "Wake lock held, releasing");
                    mWakeLock.release();
                }
            } catch (Throwable th) {
                // ignoring this exception, probably wakeLock was already released
            }
        }

        // Only a saving stop records the stop reason. It adds the route to RouteTrackerQueue and
        // saves that queue, stores the route in RecordedRoutes and broadcasts the finish with its
        // reason.
        if (saveRecording) {
            mRouteStoppageReason = stopReason;
            RouteTrackerQueue latestRouteTrackerQueue = RouteTrackerQueue.getInstance(mService);
            latestRouteTrackerQueue.add(mService, mRoute);
            latestRouteTrackerQueue.save(mService);
            RecordedRoutes.getInstance(mService).add(mService, mRoute);
            if (MccServiceSettings.getAppOperator() != 422) {
                Intent finishedIntent = new Intent(ROUTE_FINISHED_AUTOMATICALLY_ACTION);
                finishedIntent.putExtra(ROUTE_UID_EXTRA, mRoute.getUid());
                finishedIntent.putExtra(ROUTE_STOP_REASON_EXTRA, stopReason);
                BralatroTools.sendLocalBroadcast(mService, finishedIntent);
                if (mDisplayNotifications) {
                    Intent refresh = new Intent(ROUTE_REFRESH_NOTIFICATION);
                    refresh.setPackage(mService.getPackageName());
                    refresh.putExtra(EXTRA_ROUTE_FINISHED, true);
                    refresh.putExtra(ROUTE_STOP_REASON_EXTRA, stopReason);
                    mService.sendBroadcast(refresh);
                }
            }
        }
        return mRoute;
    }

    /**
     * Records one point tagged with the given trigger bit, only while recording and not paused.
     * Calls through takeSnapshot are serialized. propagateToDataCollector refreshes the service's
     * data collector after the point; executeCallback sends ROUTE_POINT_RECORDED_ACTION carrying
     * it.
     */
    public synchronized void takeSnapshot(int trigger, boolean propagateToDataCollector) {
        takeSnapshot(trigger, propagateToDataCollector, true);
    }

    public synchronized void takeSnapshot(int trigger, boolean propagateToDataCollector, boolean executeCallback) {

        if (mIsRecording && !mIsPaused) {
            RoutePoint point = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), trigger, mPerformSignalFiltering);

            if (executeCallback) {
                Intent intent = new Intent(ROUTE_POINT_RECORDED_ACTION);
                intent.putExtra(ROUTE_POINT_EXTRA, point);
                BralatroTools.sendLocalBroadcast(mService, intent);
            }
            if (propagateToDataCollector) {
                mService.getDataCollector().refresh();
            }

            refreshNotification();
        }
    }

    /**
     * Returns false when not recording, when paused or when a test is already running.
     */
    public synchronized boolean startSpeedTest()
    {
        if (mIsRecording && !mIsPaused && !mSpeedTestManager.isSpeedTestRunning()) {
            // All result fields are reset so a stage that never runs reports the default code and
            // zero values. Otherwise it would report the previous test's values. Each stage's
            // *Started callback replaces the default with ERROR_CODES[NO_ERROR].
            mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
            mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
            mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];

            mDownloadSpeedAvgFinal = 0;
            mDownloadSpeedMaxFinal = 0;
            mUploadSpeedAvgFinal = 0;
            mUploadSpeedMaxFinal = 0;
            mPingSpeedFinal = 0;
            mPingJitter = 0;
            mUploadSize = 0;
            mDownloadSize = 0;
            mUploadDuration = 0;
            mDownloadDuration = 0;

            mUploadSamplePoints = null;
            mDownloadSamplePoints = null;

            mPingUrl = null;
            mUploadUrl = null;
            mDownloadUrl = null;

            BralatroTools.log(this.getClass().getName(), "Starting automated speed test!");
            // The timeout comes from the setup. Results arrive through the listener callbacks
            // below.
            mSpeedTestManager.startSpeedTest(mCurrentSetup.speedtestTimeout);
            return true;
        }

        return false;
    }

    /**
     * Dispatches alarm and service-event broadcasts. Each service event records a point only if
     * its bit is in snapshotTriggers. The timer and speed test alarms re-arm themselves, while the
     * end-route alarm fires once. Any exception is logged and dropped.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.v("rtdebug", "received: " + action);
                // Alarm actions must carry this instance's token, or the broadcast is ignored.
                // Service events come through LocalBroadcastManager and carry no token.
                if ((action.equals(TAKE_STATE_SNAPSHOT_ACTION) || action.equals(START_SPEEDTEST_ACTION) || action.equals(END_ROUTE_ACTION))
                        && !mAlarmToken.equals(intent.getStringExtra(EXTRA_ALARM_TOKEN))) {
                    return;
                }
                if (action.equals("com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION")) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK) != 0) {
                        takeSnapshot(RouteTrackerSetup.TRIGGER_SIGNAL_CHANGE_MASK, false);
                    }

                } else if (action.equals("com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION")) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_CELL_CHANGE_MASK) != 0) {
                        takeSnapshot(RouteTrackerSetup.TRIGGER_CELL_CHANGE_MASK, false);
                    }
                } else if (action.equals("com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION")) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SERVICE_STATE_CHANGE_MASK) != 0) {
                        takeSnapshot(RouteTrackerSetup.TRIGGER_SERVICE_STATE_CHANGE_MASK, false);
                    }
                } else if (action.equals("com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION")) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_CALL_STATE_CHANGE_MASK) != 0) {
                        takeSnapshot(RouteTrackerSetup.TRIGGER_CALL_STATE_CHANGE_MASK, false);
                    }
                } else if (action.equals(TAKE_STATE_SNAPSHOT_ACTION)) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_TIMER_MASK) != 0) {
                        takeSnapshot(RouteTrackerSetup.TRIGGER_TIMER_MASK, true);

                        //Register the new alarm and exit
                        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
                        if (takeSnapshotPendingIntent != null) {
                            // Alarms are set with set(), which fires once. The snapshot alarm is
                            // re-armed here after each snapshot so snapshots repeat every
                            // snapshotInterval ms for as long as the timer mask stays set.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.snapshotInterval, takeSnapshotPendingIntent);
                        }
                    }
                } else if (action.equals(START_SPEEDTEST_ACTION)) {
                    if ((mCurrentSetup.snapshotTriggers & RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK) != 0) {
                        startSpeedTest();

                        //Register the new alarm and exit
                        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
                        // The next test is set speedtestInterval ms after this alarm whether or
                        // not startSpeedTest began one, so a test still running just skips that
                        // turn.
                        if (speedTestPendingIntent != null) {
                            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mCurrentSetup.speedtestInterval, speedTestPendingIntent);
                        }
                    }
                } else if (action.equals(END_ROUTE_ACTION)) {
                    // Pausing keeps the route for a later resume; stopping saves it with the
                    // timeout reason.
                    if (mPauseAtRouteEnd) {
                        pauseRecording(true);
                    } else {
                        stopRecording(true, ROUTE_STOP_REASON_TIMEOUT);
                    }
                }
            } catch (Exception ex) {
                BralatroTools.logException(this.getClass().getName(), ex);
            }
        }
    };

    public boolean getPerformSignalFiltering() {
        return mPerformSignalFiltering;
    }

    public void setPerformSignalFiltering(boolean filter) {
        this.mPerformSignalFiltering = filter;
    }

    public SpeedTestManager getSpeedTestManager() {
        return mSpeedTestManager;
    }

    @Override
    public void setupFinished(String downloadStartUrl, String downloadUrl, String uploadStartUrl, String uploadUrl, String pingStartUrl, String pingUrl) {

    }

    @Override
    public void testError(String error) {
        testError(null, error);
    }

    /**
     * With a null result, as in the one-argument form, no stage's code changes. The result's error
     * code indexes ERROR_CODES directly.
     */
    @Override
    public void testError(TestResult result, String error) {

        if (mIsRecording && !mIsPaused) {
            BralatroTools.log(this.getClass().getName(), "Automated speed test finished!");
            if (result != null) {
                if (result instanceof UploadTestResult) {
                    mUploadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
                } else if (result instanceof DownloadTestResult) {
                    mDownloadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
                } else if (result instanceof PingTestResult) {
                    mPingErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
                }
            }

            // The marked event is queued before the failure point is added, and its uid is not put
            // in the broadcast.
            if (mAddSpeedtestsAsMarkedEvents) {
                prepareSpeedtestReport();
            }

            // A point is recorded as a speed test failure, so a failed test still
            // leaves a mark on the route. Stages that never started keep the error code set in
            // startSpeedTest.
            RoutePoint point = mRoute.addPoint(mService, mService.getCurrentStateSnapshot(), RouteTrackerSetup.TRIGGER_SPEED_TEST_FAILURE_MASK, mPerformSignalFiltering);
            Intent intent = new Intent(ROUTE_SPEEDTEST_FINISHED);
            intent.putExtra(ROUTE_POINT_EXTRA, point);
            intent.putExtra(ROUTE_SPEEDTEST_DL_ERROR_CODE_EXTRA, mDownloadErrorCode);
            intent.putExtra(ROUTE_SPEEDTEST_UL_ERROR_CODE_EXTRA, mUploadErrorCode);
            intent.putExtra(ROUTE_SPEEDTEST_PING_ERROR_CODE_EXTRA, mPingErrorCode);
            BralatroTools.sendLocalBroadcast(mService, intent);
        }
    }

    @Override
    public void pingTestUpdate(double speed) {

    }

    @Override
    public void downloadTestStarted(String url) {
        // NO_ERROR marks the stage as executed; testError overwrites it if the stage then fails.
        mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
        Intent intent = new Intent(ROUTE_SPEEDTEST_DL_STARTED);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void downloadTestFinished(SpeedTestStats stats) {
        // For technologyType 1 or 2 the speed is recomputed as size per second, and max is set
        // equal to average. Example: size 5000000 over 2500 ms gives 5000000 / 2.5 = 2000000. A
        // duration under 1000 ms gives 0.
        if ((stats.technologyType == 2) || (stats.technologyType == 1)) {
            //Don't store speed defined by server
            if (stats.duration >= 1000) {
                mDownloadSpeedMaxFinal = mDownloadSpeedAvgFinal = (long)(stats.size / ((double)stats.duration / 1000.0));
            } else {
                mDownloadSpeedMaxFinal = mDownloadSpeedAvgFinal = 0;
            }
        } else {
            mDownloadSpeedAvgFinal = stats.speedAvg;
            mDownloadSpeedMaxFinal = stats.speedMax;
        }

        mDownloadDuration = stats.duration;
        mDownloadSize = stats.size;
        mDownloadNetworkType = stats.technologyType;
        mDownloadUrl = stats.url;
        mDownloadMultithreaded = stats.multithreaded;
        mDownloadSamplePoints = stats.speedSamples;

        Intent intent = new Intent(ROUTE_SPEEDTEST_DL_FINISHED);
        intent.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void downloadTestUpdate(SpeedTestStats speed) {

    }

    @Override
    public void uploadTestStarted(String url) {
        mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
        Intent intent = new Intent(ROUTE_SPEEDTEST_UL_STARTED);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void uploadTestFinished(SpeedTestStats stats) {
        // Same rule as the download stage: for technologyType 1 or 2 the speed is size per second,
        // and it is 0 under 1000 ms.
        if ((stats.technologyType == 2) || (stats.technologyType == 1)) {
            //Don't store speed defined by server
            if (stats.duration >= 1000) {
                mUploadSpeedMaxFinal = mUploadSpeedAvgFinal = (long)(stats.size / ((double)stats.duration / 1000.0));
            } else {
                mUploadSpeedMaxFinal = mUploadSpeedAvgFinal = 0;
            }
        } else {
            mUploadSpeedAvgFinal = stats.speedAvg;
            mUploadSpeedMaxFinal = stats.speedMax;
        }

        mUploadSize = stats.size;
        mUploadDuration = stats.duration;
        mUploadUrl = stats.url;
        mUploadNetworkType = stats.technologyType;
        mUploadSamplePoints = stats.speedSamples;

        Intent intent = new Intent(ROUTE_SPEEDTEST_UL_FINISHED);
        intent.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void uploadTestUpdate(SpeedTestStats speed) {

    }

    @Override
    public void pingTestStarted(String url) {
        mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
        Intent intent = new Intent(ROUTE_SPEEDTEST_PING_STARTED);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void pingTestFinished(double speed, double jitter, String url) {
        // Speed and jitter are truncated to whole numbers, so 23.9 becomes 23.
        mPingSpeedFinal = (long)speed;
        mPingJitter = (long)jitter;
        mPingUrl = url;

        Intent intent = new Intent(ROUTE_SPEEDTEST_PING_FINISHED);
        intent.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
        intent.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    /**
     * Announces the start of a test; the stage fields were already reset in startSpeedTest.
     */
    @Override
    public void setupStarted(String signature) {
        Intent intent = new Intent(ROUTE_SPEEDTEST_STARTED);
        BralatroTools.sendLocalBroadcast(mService, intent);
    }

    @Override
    public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long pingTime, long pingJitter, String pingUrl) {
        // A test that finishes after a pause or stop adds nothing. The broadcast uses the stored
        // ping fields, while the point uses the arguments.
        if (mIsRecording && !mIsPaused) {
            BralatroTools.log(this.getClass().getName(), "Automated speed test finished!");
            // Uses the download and upload values that their callbacks stored during this test,
            // and the ping time and jitter passed in.
            RoutePoint point = mRoute.addSpeedTestPoint(mService, mService.getCurrentStateSnapshot(), mDownloadSpeedAvgFinal, mDownloadSpeedMaxFinal, mDownloadDuration, mDownloadSize, DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType), mUploadSpeedAvgFinal, mUploadSpeedMaxFinal, mUploadDuration, mUploadSize, DataCollectorStrings.getNetworkTypeString(mUploadNetworkType), pingTime, pingJitter, RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK);
            Intent intent = new Intent(ROUTE_SPEEDTEST_FINISHED);
            intent.putExtra(ROUTE_SPEEDTEST_PING_SPEED_EXTRA, mPingSpeedFinal);
            intent.putExtra(ROUTE_SPEEDTEST_DL_SPEED_EXTRA, mDownloadSpeedAvgFinal);
            intent.putExtra(ROUTE_SPEEDTEST_UL_SPEED_EXTRA, mUploadSpeedAvgFinal);
            intent.putExtra(ROUTE_SPEEDTEST_PING_JITTER_EXTRA, mPingJitter);
            intent.putExtra(ROUTE_POINT_EXTRA, point);

            // The uid of the queued event is sent as ROUTE_SPEEDTEST_UID_EXTRA.
            if (mAddSpeedtestsAsMarkedEvents) {
                intent.putExtra(ROUTE_SPEEDTEST_UID_EXTRA, prepareSpeedtestReport());
            }

            BralatroTools.sendLocalBroadcast(mService, intent);
        }
    }

    /**
     * Builds a manual speed-test event from a fresh state snapshot plus the stored results, adds
     * it to the EventQueue, saves the queue and returns the event uid. Long values are cast to
     * int, so anything above 2147483647 wraps. Null URLs, codes and sample arrays are left out.
     */
    public String prepareSpeedtestReport() {
        BralatroTools.log(this.getClass().getName(), "Speed test finished, preparing report...");

        //Store as a marked event
        DataCollection dc = mService.getCurrentStateSnapshot();
        dc.putInt("download_avg", (int)mDownloadSpeedAvgFinal);
        dc.putInt("download_max", (int)mDownloadSpeedMaxFinal);
        dc.putInt("download_size", (int)mDownloadSize);
        dc.putInt("download_duration", (int)mDownloadDuration);
        if (mDownloadErrorCode != null) {
            dc.putString("download_error_code", mDownloadErrorCode);
        }
        dc.putInt("upload_avg", (int)mUploadSpeedAvgFinal);
        dc.putInt("upload_max", (int)mUploadSpeedMaxFinal);
        dc.putInt("upload_size", (int)mUploadSize);
        dc.putInt("upload_duration", (int)mUploadDuration);
        if (mUploadErrorCode != null) {
            dc.putString("upload_error_code", mUploadErrorCode);
        }
        dc.putInt("data_ping_time", (int)mPingSpeedFinal);
        dc.putInt("data_ping_jitter", (int)mPingJitter);
        if (mDownloadUrl != null) {
            dc.putString("download_url", mDownloadUrl);
        }
        if (mUploadUrl != null) {
            dc.putString("upload_url", mUploadUrl);
        }
        if (mPingUrl != null) {
            dc.putString("data_ping_url", mPingUrl);
        }
        if (mPingErrorCode != null) {
            dc.putString("ping_error_code", mPingErrorCode);
        }

        dc.putBoolean("download_multithreaded", mDownloadMultithreaded);
        if (mDownloadSamplePoints != null) {
            dc.putString("json_data_download_points", mDownloadSamplePoints.toString());
        }
        if (mUploadSamplePoints != null) {
            dc.putString("json_data_upload_points", mUploadSamplePoints.toString());
        }

        // Both network fields use the download stage's network type; the upload type is not
        // written here.
        dc.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
        dc.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));

        dc.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_SPEED_TEST);

        EventQueue latestEventQueue = EventQueue.getInstance(mService);
        latestEventQueue.add(mService, dc);
        latestEventQueue.saveQueue(mService);
        return dc.getUid();
    }

    public boolean getAddSpeedtestsAsMarkedEvents() {
        return mAddSpeedtestsAsMarkedEvents;
    }

    public void setAddSpeedtestsAsMarkedEvents(boolean value) {
        mAddSpeedtestsAsMarkedEvents = value;
    }

    public void setDisplayNotifications(boolean value) {
        mDisplayNotifications = value;
    }

    public boolean getDisplayNotifications(boolean value) {
        return mDisplayNotifications;
    }

    /**
     * Any earlier executor is shut down first, so only one backup task runs. Each run, on the
     * executor's own thread, stores the live route in RecordedRoutes and UnfinishedRoutes.
     */
    private void periodicallyBackupSurvey() {
        stopPeriodicallSurveyBackups();
        executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                Log.v("rtdebug", "saving Route");
                RecordedRoutes.getInstance(mService).add(mService, mRoute, false, true);
                UnfinishedRoutes.getInstance(mService).add(mService, mRoute);
            }
        }, ROUTE_BACKUP_INTERVAL, ROUTE_BACKUP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks the executor to finish and waits at most 500 ms for a backup in progress, then forces
     * shutdown. If the wait is interrupted, it forces shutdown at once.
     */
    private void stopPeriodicallSurveyBackups() {
        Log.d("rtdebug", "stopping executor service");
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException ix) {
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Installs a saved route as recording and paused, stopping any current route without saving
     * it. No setup, alarms or receivers are set here; a later startRecording supplies the setup
     * and resumes the route.
     */
    public void resumeSavedRoute(Route route) {
        if (mIsRecording) {
            stopRecording();
        }

        mRoute = route;
        mIsRecording = true;
        mIsPaused = true;
        mRoute.pauseRoute();
    }

    /**
     * Registers itself for the sticky battery broadcast when created, so it first receives the
     * current state and then each change. It stops and saves the route with LOW_BATTERY once the
     * threshold is reached while discharging.
     */
    private class RouteBatteryMonitor extends BroadcastReceiver {
        public RouteBatteryMonitor(Context context) {
            try {
                IntentFilter bFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                context.registerReceiver(this, bFilter);
            } catch (Exception ex) {
                //ignore
            }
        }

        public void shutdown(Context context) {
            try {
                context.unregisterReceiver(this);
            } catch (Exception ex) {
                //ignore
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // A missing status reads as 0, which is not BATTERY_STATUS_DISCHARGING, so it
                // never stops the route.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING) && (level <= ROUTE_STOP_BATTERY_THRESHOLD)) {
                    //Battery critically low, stop route
                    stopRecording(true, ROUTE_STOP_REASON_LOW_BATTERY);
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * Registering a null receiver returns the last sticky battery intent without registering
     * anything. Any failure, including a null intent, falls through to true, so an unknown state
     * allows recording.
     */
    public boolean isBatteryPowerSufficient() {
        try {
            IntentFilter bFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mService.registerReceiver(null, bFilter);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            if ((status == BatteryManager.BATTERY_STATUS_DISCHARGING) && (level <= ROUTE_STOP_BATTERY_THRESHOLD)) {
                return false;
            }
        } catch (Exception ex) {
            //ignore
        }
        return true;
    }

    public void startLowPowerBatteryMonitor() {
        try {
            if (mRouteBatteryMonitor == null) {
                mRouteBatteryMonitor = new RouteBatteryMonitor(mService);
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    public void stopLowPowerBatteryMonitor() {
        try {
            if (mRouteBatteryMonitor != null) {
                mRouteBatteryMonitor.shutdown(mService);
                mRouteBatteryMonitor = null;
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    private class RouteScreenMonitor extends BroadcastReceiver {

        private Runnable r;
        private Handler h;

        public RouteScreenMonitor(Context context) {
            try {
                this.h = new Handler(Looper.getMainLooper());
                this.r = new Runnable() {
                    @Override
                    public void run() {
                        checkScreenOff();
                    }
                };
                IntentFilter sFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(this, sFilter);
            } catch (Exception ex) {
                //ignore
            }
        }

        public void shutdown(Context context) {
            try {
                context.unregisterReceiver(this);
            } catch (Exception ex) {
                //ignore
            }
        }

        /**
         * The screen is checked again at the end of the countdown; the app operator setting 422
         * skips the stop.
         */
        public void checkScreenOff() {
            try {
                if (MccServiceSettings.getAppOperator() != 422) {
                    PowerManager powerManager = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isScreenOn()) {
                        //Screen is Off, shutdown route
                        stopRecording(true, ROUTE_STOP_REASON_SCREEN_OFF);
                    }
                }
            } catch (Exception ex) {
                //ignore
            }
        }

        /**
         * Each screen-off broadcast restarts a 30000 ms countdown on the main looper, and the
         * route stops only if the screen is still off when it ends. Example: off at 0 s, on at 10
         * s, off at 20 s gives a single check at 50 s.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                h.removeCallbacks(r);
                h.postDelayed(r, 30000);
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    public void startScreenOffMonitor() {
        try {
            if (mRouteScreenMonitor == null) {
                mRouteScreenMonitor = new RouteScreenMonitor(mService);
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    public void stopScreenOffMonitor() {
        try {
            if (mRouteScreenMonitor != null) {
                mRouteScreenMonitor.shutdown(mService);
                mRouteScreenMonitor = null;
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Starts location updates for the route, passing the two arguments unchanged to the location
     * manager; errors are ignored.
     */
    public void startLocationRefresh() {
        try {
            mRouteTrackerLocationManager.refreshLocation(0, 3);
        } catch (Exception ex) {
            //ignore
        }
    }

    public void stopLocationRefresh() {
        try {
            mRouteTrackerLocationManager.stopLocationRefresh();
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Each fix is passed to the service's data collector and announced with a local broadcast;
     * errors are ignored.
     */
    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
        try {
            mService.getDataCollector().callbackLocationChanged(location);
            BralatroTools.sendLocalBroadcast(mService, new Intent("com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED"));
        } catch (Exception ex) {
            //ignore
        }
    }

    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean enabled) {

    }

    @Override
    public void locationManagerTimedOut(BralatroLocationManager locationManager) {

    }

    /**
     * Starts the repeating call-test loop only while recording, not paused and not already
     * running. The running flag is raised later by onScriptStarted, not here.
     */
    public synchronized void startCallTests() {
        if (!isCallTestRunning && mIsRecording && !mIsPaused) {
            mCallScriptProcessorManager = new ScriptProcessorManager(mService, false, false);
            mCallScriptProcessorManager.setListener(this);
            mCallScriptProcessorManager.resetScriptProcessorStatus();

            if (callTestScript != null) {
                mCallScriptProcessorManager.start(true, callTestScript);
            } else {
                callTestScript = MccServiceSettings.getOnDemandCallTestScript(mService);
                mCallScriptProcessorManager.start(true, callTestScript);
            }
        }
    }

    /**
     * Clearing the flag makes the restart runnable and the task callbacks ignore the loop, even
     * when a restart is already queued.
     */
    public synchronized void stopCallTests() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.removeCallbacks(mStartCallTestRunnable);
            isCallTestRunning = false;
            mCallScriptProcessorManager.shutdown();
        }catch (Exception ex) {
            BralatroTools.logException(this.getClass().getSimpleName(), ex);
        }
    }

    @Override
    public void onScriptStarted(ArrayList<BaseTest> arrayList) {
        isCallTestRunning = true;
    }

    @Override
    public void onTaskStarted(int i, TestTask testTask) {

    }

    @Override
    public void onTaskProgressUpdated(int i, TestTask testTask, TestResult testResult) {

    }

    @Override
    public void onTaskComplete(int i, TestTask testTask, TestResult testResult) {
        // Checks mIsPaused but not mIsRecording; pauseRecording and stopRecording both call
        // stopCallTests, which clears isCallTestRunning.
        if (isCallTestRunning && !mIsPaused) {
            BralatroTools.log(this.getClass().getName(), "Automated call test finished!");
            // Only custom dialler call results are recorded, as CD call test points. onTaskError does
            // the same, so failed calls are kept on the route too.
            if (testResult instanceof CustomDiallerCallTestResult) {
                mRoute.addCdCallTestPoint(mService, mService.getCurrentStateSnapshot(), (CustomDiallerCallTestResult)testResult, RouteTrackerSetup.TRIGGER_CD_CALL_TEST_MASK);
            }
        }
    }

    @Override
    public void onTaskError(int i, TestTask testTask, Exception e, TestResult testResult) {
        if (isCallTestRunning && !mIsPaused) {
            BralatroTools.log(this.getClass().getName(), "Automated call test finished!");
            if (testResult instanceof CustomDiallerCallTestResult) {
                mRoute.addCdCallTestPoint(mService, mService.getCurrentStateSnapshot(), (CustomDiallerCallTestResult)testResult, RouteTrackerSetup.TRIGGER_CD_CALL_TEST_MASK);
            }
        }
    }

    @Override
    public void onTaskTimedOut(int i, TestTask testTask, TestResult testResult) {

    }

    /**
     * Schedules the next run AUTOMATED_CALL_TEST_WAIT_TIME (10000 ms) after completion on the main
     * looper, so runs repeat with a 10 s gap until stopCallTests clears the flag.
     */
    @Override
    public void onScriptComplete(ArrayList<TestResult> arrayList) {

        if (isCallTestRunning && !mIsPaused) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.removeCallbacks(mStartCallTestRunnable);
            mainHandler.postDelayed(mStartCallTestRunnable, AUTOMATED_CALL_TEST_WAIT_TIME);
        }
    }
}
