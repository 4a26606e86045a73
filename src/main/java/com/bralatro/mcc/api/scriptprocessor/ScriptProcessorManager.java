/*
 * Runs a parsed test script one step at a time on the main looper and turns each step's result
 * into a queued DataCollection event. start() checks the script against roaming, the collection
 * permission, the time window, the probability and the WaitUntil rule. It then fills
 * mCurrentTestList and calls doNextTask(), which starts one task per step. Each task reports back
 * through the TestTaskListener callbacks, which record the result, call queueTestResult() and post
 * doNextTask() again. When the list runs out, a test-group event listing every result uid is
 * queued and restart() is posted after waitTime. A scheduled instance keeps its script, step index
 * and result uids in default SharedPreferences so it can resume, and uses AlarmManager broadcasts
 * both to end WaitUntil steps and to start again outside the allowed time window.
 */
package com.bralatro.mcc.api.scriptprocessor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CustomDiallerCallTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DataExperienceTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.parser.ScriptProcessorXmlParser;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitUntil;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiOffTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WifiRestoreTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CustomDiallerCallTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CustomDiallerCallTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience.DataExperienceTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.dataexperience.DataExperienceTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitUntilTask;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TestTaskListener, so every task started here calls back into this object. The
 * callbacks never start the next step directly; they post doNextTask() to the main looper, so
 * steps always advance on the main thread.
 */
public class ScriptProcessorManager implements TestTaskListener {

    /**
     * Preference keys used only by a scheduled instance: the comma-joined result uids, the script
     * XML last started and the index of the step to resume at.
     */
    private static final String CURRENT_TEST_RESULT_UIDS = "scriptprocessor_test_result_uids";
    private static final String CURRENT_TEST_SCRIPT_PREF = "scriptprocessor_test_script";
    private static final String CURRENT_TEST_INDEX_PREF = "scriptprocessor_test_index";

    /**
     * TASK_STARTED_ACTION goes out as a local broadcast each time doNextTask() creates a task.
     * WAIT_UNTIL_FINISHED_ACTION is the action of the alarm broadcast that ends a WaitUntil step.
     */
    public static final String TASK_STARTED_ACTION = "com.bralatro.mcc.api.scriptprocessor.TASK_STARTED_ACTION";
    public static final String WAIT_UNTIL_FINISHED_ACTION = "com.bralatro.mcc.api.scriptprocessor.WAIT_UNTIL_FINISHED_ACTION";

    /**
     * mSavedWifiState holds one of these two values. A WifiRestoreTest turns Wi-Fi back on only
     * after a WifiOffTest has found it on and set WIFI_STATE_ON.
     */
    private static final int WIFI_STATE_NOCHANGE = 0;
    private static final int WIFI_STATE_ON = 1;

    /**
     * True only for the instance that runs the background schedule. That instance alone registers
     * for SCHEDULE_TEST_SCRIPT, persists its progress and result uids, refuses to start or
     * continue while roaming, and pads each step to its declared duration.
     */
    private boolean mIsScheduledScriptProcessorManager = false;

    /**
     * Action of the PendingIntent that scheduleAlarm() sets and the constructor and shutdown()
     * cancel; mScheduledScriptTest receives it and starts the script again.
     */
    public static final String SCHEDULE_TEST_SCRIPT = "com.bralatro.mcc.api.scriptprocessor.SCHEDULE_TEST_SCRIPT";

    /**
     * restartScript is posted on this handler after waitTime when a pass ends or a roaming check
     * stops it; restart() then decides whether another pass runs.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable restartScript = new Runnable() {
        @Override
        public void run() {
            restart();
        }
    };

    private Runnable doNextTaskRunnable = new Runnable() {
        @Override
        public void run() {
            doNextTask();
        }
    };

    /**
     * Static, so one flag is shared by every ScriptProcessorManager in the process. It is set when
     * a non-wait test task starts and cleared when the current such task completes, errors or
     * times out, as well as by shutdown() and resetScriptProcessorStatus(). While it is set,
     * doNextTask() starts no other non-wait test.
     */
    private static boolean IS_TEST_RUNNING = false;

    /**
     * Set by the probability draw in start(), and back to true for a script without a
     * randomizer. When false, doNextTask treats the script as finished.
     */
    private Boolean doTest = true;

    private MccService mService;
    /**
     * The task running now and the step it came from. The callbacks compare a reporting task with
     * mCurrentTestTask, so a late report from an earlier task neither records a result nor
     * advances the script.
     */
    private TestTask mCurrentTestTask;
    private BaseTest mCurrentTest;

    /**
     * mCurrentTestList is null when no script is loaded. mCurrentTestResults gets one entry per
     * finished step, possibly null. mCurrentTestResultUids holds the event uid of every result
     * queued during the pass.
     */
    private ArrayList<BaseTest> mCurrentTestList;
    private ArrayList<TestResult> mCurrentTestResults;
    private ArrayList<String> mCurrentTestResultUids;
    /**
     * Set only when start() reads the default scheduled script; a script passed in as
     * optionalTestXml leaves it unchanged.
     */
    private String mCurrentTestXml = null;
    /**
     * Index of the next step to start. doNextTask() post-increments it, so while a step runs it is
     * one past that step; callers and listeners therefore use mCurrentTestIndex - 1.
     */
    private int mCurrentTestIndex = 0;
    /**
     * Set by forceRestart() while a non-wait step runs. The next doNextTask() then ends the pass
     * instead of starting the following step, and clears the flag.
     */
    private boolean mForceRestartAfterTaskCompletion = false;
    private boolean mIsRunning = false;
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * When false, restart() stops the manager after one pass instead of calling start() again.
     */
    private boolean mAutoRepeat = true;

    /**
     * Delay in milliseconds from the end of a pass to restart(). Only a script with a randomizer
     * sets it; otherwise it keeps its last value, which is 0 on the first run.
     */
    private Long waitTime = 0l;

    private ScriptProcessorManagerListener mListener = null;

    private int mSavedWifiState = WIFI_STATE_NOCHANGE;

    /**
     * Receives the WaitUntil alarm broadcast and reports the current task complete with a null
     * result. The report is posted to the main looper so it runs like the other task callbacks.
     */
    private BroadcastReceiver mWaitUntilBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    taskComplete(mCurrentTestTask, null);
                }
            });
        }
    };

    /**
     * Only a scheduled instance listens for SCHEDULE_TEST_SCRIPT and reloads the uids saved by an
     * earlier pass, so the results of a resumed pass end up in one group event.
     */
    public ScriptProcessorManager(MccService service, boolean autoRepeat, boolean mIsScheduledScriptProcessorManager) {
        mService = service;
        this.mAutoRepeat = autoRepeat;
        this.mIsScheduledScriptProcessorManager = mIsScheduledScriptProcessorManager;
        if (this.mIsScheduledScriptProcessorManager) {
            // register to get notified about schedule events
            mService.registerReceiver(mScheduledScriptTest, new IntentFilter(SCHEDULE_TEST_SCRIPT));
        }

        // Created for every instance; only a scheduled one fills it from preferences.
        mCurrentTestResultUids = new ArrayList<String>();
        // load any list of existing test results from preferences
        if (mIsScheduledScriptProcessorManager) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
            String testResultUids = preferences.getString(CURRENT_TEST_RESULT_UIDS, "");
            if (testResultUids.length() > 0) {
                // saved by testResultUidsToString(), which joins the uids with ","
                String array[] = testResultUids.split(",");
                for (String uid : array) {
                    mCurrentTestResultUids.add(uid);
                }
            }
        }

        // Built once and reused by scheduleAlarm() and shutdown(). Cancelling here with a matching
        // PendingIntent removes any schedule alarm still set, so a new instance begins with no
        // pending schedule.
        mTestSchedulePendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(SCHEDULE_TEST_SCRIPT), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mTestSchedulePendingIntent);

    }

    public void setListener(ScriptProcessorManagerListener listener) {
        this.mListener = listener;
    }

    public synchronized boolean isRunning() {
        return mIsRunning;
    }

    /**
     * If the script is finished, this function will restart the script (as it is a loop script|
     * runner).
     */
    synchronized public void restart() {
        // mIsRunning is false after shutdown() or a failed start(), so onScriptComplete is sent
        // only while the manager is marked running. This call is made directly, not posted to the
        // main looper.
        if (mListener != null && mIsRunning) {
            // give any listeners a chance to do something with the results
            mListener.onScriptComplete(mCurrentTestResults);
            BralatroTools.log(this.getClass().getName(), "script complete");
        }

        if (mAutoRepeat) {
            // we want to auto repeat the script - do so now
            BralatroTools.log(this.getClass().getName(), "Script complete, restarting.");
            // useSaved is false, so each new pass starts at step 0.
            start(false, null);
        } else {
            // we don't want to auto repeat - simply stop here
            mIsRunning = false;
            BralatroTools.log(this.getClass().getName(), "Script complete, stopping.");
        }
    }

    /**
     * Start the test script
     *
     * @param useSaved
     *            if true then the test script will be started where it had last left
     *            off, otherwise it will start right from the beginning.
     * @param optionalTestXml
     *            if not null then any saved or default test script will be
     *            ignored and only the test script supplied in this parameter will be
     *            used, but in the very first run only. When the tests are
     *            re-started, after being complete they will revert to the default
     *            test script.
     */
    synchronized public void start(boolean useSaved, String optionalTestXml) {

        // Set first so restart() and doNextTask() see the manager as running. Most early returns
        // below clear it again; the return taken outside the time window leaves it set.
        mIsRunning = true;

        try {
            String scheduledTestXml = null;

            if (optionalTestXml == null) {
                // just get the default scheduled test script - this will be resuming from where
                // it left off last or run the entire default test script if in auto repeat mode
                scheduledTestXml = MccServiceSettings.getScheduledTestScript(mService);
                mCurrentTestXml = scheduledTestXml;
            } else {
                scheduledTestXml = optionalTestXml;
            }

            boolean collectionAllowed = BralatroTelephonyManager.getInstance(mService).isCollectionAllowed();
            // The roaming check applies only to a scheduled instance, while the collection check
            // applies to every instance. Either one clears the saved script and index, so a later
            // resume starts from the beginning.
            if ((mIsScheduledScriptProcessorManager && MccServiceSettings.isUserRoaming(mService)) || collectionAllowed == false) {
                // we need to be certain that we do not start a scheduled background test script
                // when the user is roaming or when collection is not allowed
                BralatroTools.log(this.getClass().getName(), "Not starting the background script: userRoaming: " + MccServiceSettings.isUserRoaming(mService) + ", collection not allowed:  " + !collectionAllowed);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(CURRENT_TEST_SCRIPT_PREF);
                editor.remove(CURRENT_TEST_INDEX_PREF);
                editor.commit();

                mCurrentTestList = null;
                mIsRunning = false;
                return;
            }

            // Only computed when the script has no randomizer; a randomized scheduled script needs
            // no WaitUntil step.
            boolean containsWaitUntil = false;

            if (scheduledTestXml != null && scheduledTestXml.length() > 0) {

                BralatroTools.log(this.getClass().getName(), "Parsing test script ...");
                BralatroTools.log(this.getClass().getName(), scheduledTestXml);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);

                ScriptProcessorXmlParser parser = new ScriptProcessorXmlParser();

                // parse() returns a TreeSet, so steps come out in the set's order and two steps
                // that compare equal are kept only once.
                TreeSet<BaseTest> tests = parser.parse(scheduledTestXml);
                if (parser.isRandomizerSetUp() == false) {
                    // if no randomizer, check that a scheduled script contains a WaitUntil task
                    BralatroTools.log(this.getClass().getName(), "Randomizer values are not present, not randomizing the script execution.");
                    doTest = true;

                    // The loop stops at the first WaitUntil found.
                    for (Iterator<BaseTest> i = tests.iterator(); i.hasNext() && !containsWaitUntil;) {
                        BaseTest test = i.next();
                        if (test instanceof WaitUntil) {
                            containsWaitUntil = true;
                        }
                    }

                    // Without a randomizer, a scheduled script must contain a WaitUntil step.
                    // Otherwise it is rejected and its saved progress is cleared.
                    if (mIsScheduledScriptProcessorManager && !containsWaitUntil) {
                        BralatroTools.log(this.getClass().getName(), "Scheduled test script contains no WaitUntil task, aborting!");
                        mCurrentTestList = null;
                        mIsRunning = false;
                        if (mIsScheduledScriptProcessorManager) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove(CURRENT_TEST_SCRIPT_PREF);
                            editor.remove(CURRENT_TEST_INDEX_PREF);
                            editor.commit();
                        }
                        return;
                    }
                } else {

                    // With a randomizer the script runs only inside a daily time window, and then
                    // only with the given probability; outside the window an alarm is set for the
                    // next start. Local start and end times are used only when both are present;
                    // otherwise the UTC pair is read, and every calendar below uses the matching
                    // zone.
                    Random rand = new Random();
                    long currentTime = 0;
                    boolean useLocalTime = false;
                    // Check if we are using local time or UTC
                    Calendar currentTimeCal = null;
                    long startTime = 0;
                    long endTime = 0;

                    /*****************************
                     * Check if we will be using local or UTC time
                     *****************************/
                    if (parser.getStartTimeLocal() != null && parser.getEndTimeLocal() != null) {
                        BralatroTools.log(this.getClass().getName(), "Scheduling the test script using local time");
                        useLocalTime = true;
                    } else {
                        BralatroTools.log(this.getClass().getName(), "Scheduling the test script using UTC time");
                        useLocalTime = false;
                    }

                    // waitTime is the larger of periodicity and total script duration. For
                    // example, periodicity 900000 with duration 1200000 gives 1200000, while
                    // periodicity 3600000 gives 3600000. A non-numeric periodicity throws and
                    // lands in the outer catch.
                    if (Long.parseLong(parser.getPeriodicity()) < parser.getTotalDuration()) {
                        // This will ensure that the test script will not kick off again
                        // before the test script has had time to finish
                        waitTime = parser.getTotalDuration();
                    } else {
                        waitTime = Long.parseLong(parser.getPeriodicity());
                    }

                    /*****************************
                     * Start time
                     *****************************/
                    if (useLocalTime) {
                        currentTimeCal = new GregorianCalendar();
                    } else {
                        currentTimeCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    }
                    // Times are read by fixed position: characters 0-1 are the hours and 3-4 the
                    // minutes, so "21:30" gives 21 and 30. A shorter string throws, which also
                    // ends in the outer catch.
                    String hours;
                    if (useLocalTime) {
                        hours = parser.getStartTimeLocal().substring(0, 2);
                    } else {
                        hours = parser.getStartTime().substring(0, 2);
                    }
                    String mins;
                    if (useLocalTime) {
                        mins = parser.getStartTimeLocal().substring(3, 5);
                    } else {
                        mins = parser.getStartTime().substring(3, 5);
                    }
                    Calendar startTimeCal;
                    if (useLocalTime) {
                        startTimeCal = new GregorianCalendar();
                    } else {
                        startTimeCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    }
                    // Start is today's date at the given hour and minute. Seconds and milliseconds
                    // keep their current values, because the calendar was created at the present
                    // moment.
                    startTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
                    startTimeCal.set(Calendar.MINUTE, Integer.parseInt(mins));
                    startTimeCal.set(Calendar.DATE, currentTimeCal.get(Calendar.DATE));
                    startTimeCal.set(Calendar.MONTH, currentTimeCal.get(Calendar.MONTH));
                    startTimeCal.set(Calendar.YEAR, currentTimeCal.get(Calendar.YEAR));
                    startTime = startTimeCal.getTimeInMillis();

                    /*****************************
                     * End time
                     *****************************/
                    if (useLocalTime) {
                        hours = parser.getEndTimeLocal().substring(0, 2);
                    } else {
                        hours = parser.getEndTime().substring(0, 2);
                    }
                    if (useLocalTime) {
                        mins = parser.getEndTimeLocal().substring(3, 5);
                    } else {
                        mins = parser.getEndTime().substring(3, 5);
                    }
                    Calendar endTimeCal;
                    if (useLocalTime) {
                        endTimeCal = new GregorianCalendar();
                    } else {
                        endTimeCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    }
                    endTimeCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
                    endTimeCal.set(Calendar.MINUTE, Integer.parseInt(mins));
                    endTimeCal.set(Calendar.DATE, currentTimeCal.get(Calendar.DATE));
                    endTimeCal.set(Calendar.MONTH, currentTimeCal.get(Calendar.MONTH));
                    endTimeCal.set(Calendar.YEAR, currentTimeCal.get(Calendar.YEAR));
                    endTime = endTimeCal.getTimeInMillis();
                    // sameDayEndTime keeps today's end after endTime may have moved to tomorrow;
                    // it covers the early-morning part of a window that spans midnight.
                    long sameDayEndTime = endTime;
                    boolean midnightCrossover = false;
                    // If the start time is after the end time then the time frame runs over
                    // midnight (example start time = 21:00; end time = 6:00), therefore the
                    // end time is moved to the next day.
                    if (startTime > endTime) {
                        endTimeCal.set(Calendar.DATE, currentTimeCal.get(Calendar.DATE) + 1);
                        endTime = endTimeCal.getTimeInMillis();
                        midnightCrossover = true;
                    }

                    /*****************************
                     * Current time
                     ******************************/
                    if (useLocalTime) {
                        currentTimeCal = new GregorianCalendar();
                    } else {
                        currentTimeCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    }
                    currentTimeCal.set(Calendar.HOUR_OF_DAY, currentTimeCal.get(Calendar.HOUR_OF_DAY));
                    currentTimeCal.set(Calendar.MINUTE, currentTimeCal.get(Calendar.MINUTE));
                    currentTimeCal.set(Calendar.DATE, currentTimeCal.get(Calendar.DATE));
                    currentTimeCal.set(Calendar.MONTH, currentTimeCal.get(Calendar.MONTH));
                    currentTimeCal.set(Calendar.YEAR, currentTimeCal.get(Calendar.YEAR));
                    currentTime = currentTimeCal.getTimeInMillis();
                    // Worked example for a 21:00-06:00 window: at 22:00 the first test holds
                    // (after start, before tomorrow's 06:00); at 03:00 the second holds (before
                    // start and before today's 06:00); at 12:00 neither holds. Both bounds are
                    // exclusive, so a time exactly at start or end counts as outside.
                    if ((currentTime > startTime && currentTime < endTime) || (midnightCrossover && currentTime < startTime && currentTime < sameDayEndTime)) {
                        BralatroTools.log(this.getClass().getName(), "Within time frame - starting test script");

                        // run the test only with the probability given by the script
                        float random = rand.nextFloat();
                        if (random <= Float.parseFloat(parser.getProbability())) {
                            BralatroTools.log(this.getClass().getName(), "Script probability - " + Float.parseFloat(parser.getProbability()) + "Random selected probability - " + random);
                            BralatroTools.log(this.getClass().getName(), "Test probability was a success - will continue");
                            doTest = true;
                        } else {
                            BralatroTools.log(this.getClass().getName(), "Script probability - " + Float.parseFloat(parser.getProbability()) + "Random selected probability - " + random);
                            BralatroTools.log(this.getClass().getName(), "Test probability was a failure - skipping");
                            // Skipping does not return. The list is still loaded and doNextTask()
                            // sees doTest false, so it ends the pass at once and schedules
                            // restart() after waitTime.
                            doTest = false;
                        }
                    } else {
                        BralatroTools.log(this.getClass().getName(), "Outside of acceptable time frame - skipping test script");

                        // isAlarmScheduled stops repeated starts outside the window from setting
                        // the alarm again; mScheduledScriptTest clears it when the alarm fires.
                        if (!isAlarmScheduled) {
                            scheduleAlarm(currentTimeCal, startTimeCal, endTimeCal);
                        } else {
                            BralatroTools.log(this.getClass().getName(), "Script already scheduled to fire at next valid time");
                        }

                        // return from the current point
                        return;
                    }
                }

                // all good - go ahead and get some work done for this user.
                if (tests.size() == 0) {
                    BralatroTools.log(this.getClass().getName(), "Script contains no tests!");
                    mCurrentTestList = null;
                    mIsRunning = false;
                    if (mIsScheduledScriptProcessorManager) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.remove(CURRENT_TEST_SCRIPT_PREF);
                        editor.remove(CURRENT_TEST_INDEX_PREF);
                        editor.commit();
                    }
                    return;
                }

                // A fresh result list for each pass. The step index starts at 0 unless a scheduled
                // resume below changes it.
                mCurrentTestList = new ArrayList<BaseTest>(tests);
                mCurrentTestResults = new ArrayList<TestResult>();
                mCurrentTestIndex = 0;
                if (mIsScheduledScriptProcessorManager) {
                    // The saved index is used only when the saved script text equals this script
                    // exactly, so any edit restarts at step 0. A failure while reading preferences
                    // is ignored and also leaves step 0.
                    if (useSaved) {
                        try {
                            // this is to resume the test script from where it left off last
                            // or if we are running a story in the background
                            int currentTestIndex = preferences.getInt(CURRENT_TEST_INDEX_PREF, 0);
                            String currentTestScript = preferences.getString(CURRENT_TEST_SCRIPT_PREF, "");
                            if (currentTestScript.equals(scheduledTestXml)) {
                                BralatroTools.log(this.getClass().getName(), "Jumping to test index " + currentTestIndex);
                                mCurrentTestIndex = currentTestIndex;
                            } else {
                                BralatroTools.log(this.getClass().getName(), "Test script modified, starting from beginning.");
                            }
                        } catch (Exception e) {
                        }
                    }
                    // The script and index are written before the first step runs, so a later
                    // start with useSaved can pick this pass up again.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(CURRENT_TEST_SCRIPT_PREF, scheduledTestXml);
                    editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex);
                    editor.commit();
                }

                if (mListener != null) {
                    // Posted to the main looper so the listener runs on the main thread after
                    // start() returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onScriptStarted(mCurrentTestList);
                        }
                    });
                }

                // Uids are cleared only for a pass that starts at step 0. A resumed pass keeps the
                // uids loaded in the constructor, so its final group event covers the whole pass.
                if (mCurrentTestIndex == 0) {
                    mCurrentTestResultUids = new ArrayList<String>();
                }

                doNextTask();

            } else {
                // A null or empty script stops the manager, releases the wake lock and drops any
                // saved progress.
                mIsRunning = false;
                releaseWakeLock();
                if (mIsScheduledScriptProcessorManager) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(CURRENT_TEST_SCRIPT_PREF);
                    editor.remove(CURRENT_TEST_INDEX_PREF);
                    editor.commit();
                }
            }

        } catch (Exception e) {
            // Any failure while parsing or checking the schedule, such as a malformed time or
            // number, unloads the script and stops the manager. Nothing is posted afterwards, so
            // no restart follows.
            BralatroTools.logException(this.getClass().getName(), e);
            mCurrentTestList = null;
            mCurrentTestXml = null;
            mIsRunning = false;
            releaseWakeLock();
        }
    }

    /**
     * Used to schedule a script to run again in the future.  This is typically when trying to
     * schedule a Background script outside of the allowed run time frame.
     */
    private void scheduleAlarm(Calendar currentTimeCal, Calendar startTimeCal, Calendar endTimeCal) {
        // The same PendingIntent is used for every schedule alarm, so cancelling first leaves only
        // the alarm set below.
        AlarmManager mgr = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(mTestSchedulePendingIntent);

        // Set the boolean flag
        isAlarmScheduled = true;
        // Now work out the data to verify when we need to execute the task again.
        long delayUntilStart = 0;
        long currentTime = currentTimeCal.getTimeInMillis();
        long startTime = startTimeCal.getTimeInMillis();
        long endTime = endTimeCal.getTimeInMillis();

        if (endTime < startTime) {
            scheduleForTomorrow = true;
        }

        // scheduleTime ends up between about 2 and waitTime. With waitTime 60000, Math.random() is
        // multiplied by -59999 and truncated, giving an integer from 2 to 60000. With waitTime 0
        // it is always 0.
        long scheduleTime = waitTime;
        // add a random offset to when the script should be scheduled to run again
        scheduleTime = scheduleTime + (long) (Math.random() * (1 - waitTime));

        // The delay is counted from now. Before today's start it is the time until start plus
        // scheduleTime: at 19:00 with a 21:00 start and a scheduleTime of 30000, the delay is
        // 7230000 ms. After the end, start moves to tomorrow first. If neither case holds, for
        // instance at exactly start, the delay stays 0.
        if (currentTime < startTime) {
            long diffTime = startTimeCal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            delayUntilStart = new Date(diffTime + scheduleTime).getTime();
        } else if (currentTime > endTime) {
            // we need to set this for the next day
            startTimeCal.set(Calendar.DATE, startTimeCal.get(Calendar.DATE) + 1);
            long diffTime = startTimeCal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            delayUntilStart = new Date(diffTime + scheduleTime).getTime();
        }

        // work out the start time based on the different rules related to time works
        int timeDiff = (int) ((endTime - startTime) / 3600 / 1000);

        if (!scheduleForTomorrow) {
            if (timeDiff > 1) {
                startTimeCal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
            }
        } else {
            timeDiff = (int) ((startTime - endTime) / 3600 / 1000);
            if (timeDiff > 1) {
                startTimeCal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
            }
        }

        // ELAPSED_REALTIME_WAKEUP counts from boot, so the delay is added to elapsedRealtime()
        // rather than wall time, and the alarm wakes the device. On newer API levels an exact
        // alarm that may fire while idle is used.
        final AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        // SDK Version O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayUntilStart, mTestSchedulePendingIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayUntilStart, mTestSchedulePendingIntent);
        }

        // Used only for the log line: startTimeCal, already moved to tomorrow where needed, plus
        // scheduleTime.
        Date nextT = new Date(startTimeCal.getTimeInMillis() + scheduleTime);

        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy:HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nextT.getTime());

        BralatroTools.log(this.getClass().getName(), "Scheduled script processor manager to start again on - " + c.getTime().toString());
    }

    /**
     * Built in the constructor. isAlarmScheduled is set by scheduleAlarm() and cleared when the
     * schedule broadcast arrives. scheduleForTomorrow is set when the end is before the start.
     */
    private PendingIntent mTestSchedulePendingIntent;
    private boolean isAlarmScheduled = false;
    private boolean scheduleForTomorrow = false;

    /**
     * This will stop any test script running
     */
    synchronized public void shutdown() {
        // Cancels the running task, stops listening for the schedule and WaitUntil alarms, unloads
        // the script and drops the wake lock. Any error from these steps is swallowed.
        try {
            mIsRunning = false;
            IS_TEST_RUNNING = false;

            if (mCurrentTestTask != null) {
                mCurrentTestTask.cancel();
            }

            // Unregistering throws if the receiver was never registered, as for an on-demand
            // instance, so that error is ignored.
            try {
                mService.unregisterReceiver(mScheduledScriptTest);
            } catch (Exception e) {}
            try {
                AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mTestSchedulePendingIntent);
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }

            cancelWaitUntilTask();

            // Saved preferences are not cleared here, so a later start with useSaved can still
            // resume the scheduled pass.
            mCurrentTestXml = null;
            mCurrentTestList = null;
            releaseWakeLock();
        } catch (Exception e) {
        }
    }

    public String getCurrentTestXml() {
        return mCurrentTestXml;
    }

    /**
     * The flag check at the top only logs. Each test branch below repeats the !IS_TEST_RUNNING
     * check, and the final else retries a blocked step.
     */
    synchronized public void doNextTask() {
        if (IS_TEST_RUNNING) {
            // we are already running a test - we need to finish this one first before continuing
            BralatroLogger.getInstance().log(this.getClass().getName(), "Already running a test. Cannot run another test");
        }

        try {

            // Checked before every step. Once roaming begins, a scheduled script stops between
            // steps without advancing the index, and restart() follows after waitTime, where
            // start() checks roaming again.
            if (mIsScheduledScriptProcessorManager && MccServiceSettings.isUserRoaming(mService)) {
                // if we are in foreground mode that we won't check on this, the script will continue
                mForceRestartAfterTaskCompletion = false;

                BralatroTools.log(this.getClass().getName(), "User is roaming, stopping background script");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                        mainHandler.postDelayed(restartScript, waitTime);
                    }
                });
                return;
            }

            // Starts the step at mCurrentTestIndex only while the list still has one, no forced
            // restart is pending and the probability draw allowed this pass; otherwise the pass
            // ends in the else branch.
            if (mCurrentTestList != null && mCurrentTestList.size() > mCurrentTestIndex && (mForceRestartAfterTaskCompletion == false) && doTest) {
                // continue with the current test list
                mIsRunning = true;

                // After the post-increment the index points at the following step, so the running
                // step is mCurrentTestIndex - 1.
                mCurrentTest = mCurrentTestList.get(mCurrentTestIndex++);
                BralatroTools.log(this.getClass().getName(), "Starting " + (mCurrentTestIndex - 1) + ": " + mCurrentTest.toString());

                // Wait and WaitUntil steps neither check nor set IS_TEST_RUNNING, so they run even
                // while another manager's test holds the flag.
                if (mCurrentTest instanceof WaitTest) {
                    // wait
                    obtainWakeLock();
                    mCurrentTestTask = new WaitTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (mCurrentTest instanceof WaitUntil) {
                    // wait until a specific time
                    obtainWakeLock();
                    // WaitUntilTask is created but not started. The step ends when the
                    // WAIT_UNTIL_FINISHED_ACTION alarm reaches mWaitUntilBroadcastReceiver, which
                    // reports it complete.
                    mCurrentTestTask = new WaitUntilTask(mCurrentTest);

                    if (mIsScheduledScriptProcessorManager) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Saves the WaitUntil step itself rather than the one after it, so a
                        // resumed scheduled pass waits again before running the later steps.
                        editor.putInt(CURRENT_TEST_INDEX_PREF, mCurrentTestIndex - 1);
                        editor.commit();
                    }
                    long duration = ((WaitUntil) mCurrentTest).getWaitUntilDuration();
                    BralatroLogger.getInstance().log(this.getClass().getName(), ((WaitUntil) mCurrentTest).getWaitUntilString());
                    // A negative duration shuts the whole manager down, including its schedule
                    // receiver and alarms, instead of skipping the step.
                    if (duration < 0) {
                        // We need to shutdown the script
                        mCurrentTestTask = null;
                        releaseWakeLock();
                        this.shutdown();
                        return;
                    }
                    BralatroTools.log(this.getClass().getName(), "Waiting for " + duration + " ms" + " (" + BralatroTools.ageToDigitString(duration) + ")");

                    // Unregistering first keeps the receiver from being registered twice; the
                    // exception raised when it was not registered is ignored.
                    try {
                        mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
                    } catch (Exception e) {
                    }
                    mService.registerReceiver(mWaitUntilBroadcastReceiver, new IntentFilter(WAIT_UNTIL_FINISHED_ACTION));

                    final AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                    final Intent i = new Intent(WAIT_UNTIL_FINISHED_ACTION);
                    // The same action and request code as in cancelWaitUntilTask(), so that method
                    // cancels this alarm. Cancelling here first replaces any earlier WaitUntil
                    // alarm.
                    PendingIntent pi = PendingIntent.getBroadcast(mService, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    am.cancel(pi);

                    // SDK Version M and above
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pi);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pi);
                    } else {
                        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pi);
                    }

                    // The wake lock is dropped during the wait; the wakeup alarm brings the device
                    // back when the wait ends.
                    releaseWakeLock();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof DownloadTest) {
                    // download test
                    obtainWakeLock();
                    // Each non-wait test sets the shared flag before its task starts. The
                    // callbacks clear it when the current task completes, errors or times out.
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new DownloadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof UploadTest) {
                    // upload test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new UploadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof PingTest) {
                    // ping test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new PingTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof SpeedTest) {
                    // speed test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new SpeedTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof SmsTest) {
                    // sms test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new SmsTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof VideoDownloadTest) {
                    // video download test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new VideoDownloadTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof EmailTest) {
                    // email test
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new EmailTestTask(mCurrentTest, this);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof WifiOffTest) {
                    obtainWakeLock();
                    // Wi-Fi steps create no task. The change is made directly, and because
                    // mCurrentTestTask stays null, the 5-second retry of doNextTask() below moves
                    // on to the next step.
                    mCurrentTestTask = null;

                    if (BralatroTools.checkSelfPermission(mService, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                            BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wifi = (WifiManager) mService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        // If Wi-Fi is already off, mSavedWifiState keeps its previous value.
                        // Without both Wi-Fi permissions, nothing is changed at all.
                        if (wifi.isWifiEnabled()) {
                            mSavedWifiState = WIFI_STATE_ON;
                            try {
                                BralatroTools.log(this.getClass().getName(), "Turning WIFI OFF");
                                wifi.setWifiEnabled(false);
                            } catch (Exception e) {
                            }
                        }
                    }

                    releaseWakeLock();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof WifiRestoreTest) {
                    obtainWakeLock();
                    mCurrentTestTask = null;

                    if (BralatroTools.checkSelfPermission(mService, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                            BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                        WifiManager wifi = (WifiManager) mService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                        // Wi-Fi is turned on only if it is off now and an earlier WifiOffTest
                        // found it on. mSavedWifiState is not reset afterwards.
                        if (wifi.isWifiEnabled() == false && mSavedWifiState == WIFI_STATE_ON) {
                            try {
                                BralatroTools.log(this.getClass().getName(), "Restoring WIFI, turning back ON");
                                wifi.setWifiEnabled(true);
                            } catch (Exception e) {
                            }
                        }
                    }

                    releaseWakeLock();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof BrowserGroupTest) {
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new BrowserGroupTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof CallTest) {
                    // CALL TEST
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new CallTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof CustomDiallerCallTest) {
                    // CALL TEST
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new CustomDiallerCallTestTask(mCurrentTest, this, mService);
                    mCurrentTestTask.start();
                } else if (!IS_TEST_RUNNING && mCurrentTest instanceof DataExperienceTest) {
                    obtainWakeLock();
                    IS_TEST_RUNNING = true;
                    mCurrentTestTask = new DataExperienceTestTask(mCurrentTest,this,mService);
                    mCurrentTestTask.start();
                } else {
                    // a test is already running or the test type is unknown, so don't start another one
                    if (IS_TEST_RUNNING) {
                        // step back so the blocked test is tried again
                        mCurrentTestIndex--;
                    }
                    // Example: step 4 is a DownloadTest while another test holds the flag. The
                    // index goes back from 5 to 4 and the step is retried in 5 seconds. An unknown
                    // step type is not stepped back, so the retry moves past it.
                    mCurrentTestTask = null;
                    releaseWakeLock();
                }

                // When no task was created, the next call comes after 5000 ms; this is how Wi-Fi
                // steps, blocked steps and unknown steps advance.
                if (mCurrentTestTask != null) {
                    BralatroTools.sendLocalBroadcast(mService, new Intent(TASK_STARTED_ACTION));
                }else{
                    // No task was started, try the next step again in 5 seconds.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doNextTask();
                        }
                    }, 5000);
                }

            } else {

                // End of pass: a pending forced restart is consumed here.
                mForceRestartAfterTaskCompletion = false;

                // we reached the end of the script - add all the results to the queue
                if (mIsRunning) {
                    // Queued only while running. addCurrentTestResultUidsToQueue() adds nothing
                    // when no results were recorded, as in a pass skipped by probability.
                    addCurrentTestResultUidsToQueue();
                }

                // restart the main loop
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        releaseWakeLock();
                        // restart() runs after waitTime. In auto-repeat mode it calls start()
                        // again, which re-checks roaming, the time window and the probability.
                        mainHandler.postDelayed(restartScript, waitTime);
                    }
                });
            }

        } catch (Exception e) {
            // A failure here marks the manager stopped and schedules nothing further.
            BralatroTools.logException(this.getClass().getName(), e);
            mIsRunning = false;
        }
    }

    /**
     * The step now running, or -1 before any step has started.
     */
    public synchronized int getCurrentTestIndex() {
        return mCurrentTestIndex - 1;
    }

    /**
     * These getters return the live fields, so callers see later changes made by the script.
     */
    public synchronized ArrayList<BaseTest> getTests() {
        return mCurrentTestList;
    }

    public synchronized TestTask getCurrentTestTask() {
        return mCurrentTestTask;
    }

    public synchronized BaseTest getCurrentTest() {
        return mCurrentTest;
    }

    public synchronized ArrayList<TestResult> getTestResults() {
        return mCurrentTestResults;
    }

    /**
     * Only forwards to the listener; the step index is read when the posted runnable runs.
     */
    @Override
    public void taskStarted(final TestTask task) {
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTaskStarted(mCurrentTestIndex - 1, task);
                }
            });
        }
    }

    @Override
    public void taskComplete(final TestTask task, final TestResult result) {
        // The shared flag is cleared only for the current task, and only for test types that set
        // it; wait tasks never do.
        if (task == mCurrentTestTask && !(task instanceof WaitTestTask) && !(task instanceof WaitUntilTask)) {
            IS_TEST_RUNNING = false;
        }

        // A callback from a task that is no longer current releases the wake lock only when no
        // task is current, and is logged. Its result is not recorded and it does not advance the
        // script.
        if (task != mCurrentTestTask) {
            // this was probably a timeout task from the previous test finishing just now.
            // we already received the completion message and we already 'agreed' the timeout
            if (mCurrentTestTask == null) {
                releaseWakeLock();
            }
            BralatroTools.logError(this.getClass().getName(), "onTaskComplete: Unexpected task completion: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "onTaskComplete: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            if (result != null) {
                BralatroTools.log(this.getClass().getName(), "results: " + (mCurrentTestIndex - 1) + ": " + result.toString());
            }
            // The result is added even when null, as for a WaitUntil step, so the list gains an
            // entry for each completed step; queueTestResult() ignores null.
            mCurrentTestResults.add(result);
            queueTestResult(result);

            // The local waitTime hides the field. A scheduled instance pads each step to the
            // test's declared duration: a test of 30000 ms whose task took 12000 ms waits 18000 ms
            // before the next step. A longer task, or a test with no duration, waits 0. On-demand
            // instances never pad.
            long waitTime = 0;
            long taskDuration = task.getDuration();
            if (task.getTest().getDuration() > 0) {
                if (taskDuration < task.getTest().getDuration()) {
                    // we need to wait until the test's duration has passed
                    waitTime = task.getTest().getDuration() - taskDuration;
                }
            }
            if (mIsScheduledScriptProcessorManager == false) {
                waitTime = 0;
            }

            BralatroTools.log(this.getClass().getName(), "Starting next task in " + waitTime + " ms ...");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, waitTime);
        }

        // The listener hears about stale and current tasks alike.
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTaskComplete(mCurrentTestIndex - 1, task, result);
                }
            });
        }
    }

    @Override
    public void taskError(final TestTask task, final Exception e, final TestResult result) {
        // Handled like taskComplete(): a stale task is logged and ignored, while the current one
        // has its result recorded and queued, and the next step follows after the same duration
        // padding.
        if (task == mCurrentTestTask && !(task instanceof WaitTestTask) && !(task instanceof WaitUntilTask)) {
            IS_TEST_RUNNING = false;
        }

        if (task != mCurrentTestTask) {
            // this was probably a timeout task from the previous test finishing just now.
            // we already received the completion message and we already 'agreed' the timeout
            if (mCurrentTestTask == null) {
                releaseWakeLock();
            }
            BralatroTools.logError(this.getClass().getName(), "onTaskError: Unexpected task error: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "onTaskError: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            mCurrentTestResults.add(result);
            queueTestResult(result);

            long waitTime = 0;
            long taskDuration = task.getDuration();
            if (task.getTest().getDuration() > 0) {
                if (taskDuration < task.getTest().getDuration()) {
                    // we need to wait until the test's duration has passed
                    waitTime = task.getTest().getDuration() - taskDuration;
                }
            }
            if (mIsScheduledScriptProcessorManager == false) {
                waitTime = 0;
            }

            BralatroTools.log(this.getClass().getName(), "Starting next task in " + waitTime + " ms ...");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            }, waitTime);
        }

        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTaskError(mCurrentTestIndex - 1, task, e, result);
                }
            });
        }
    }

    @Override
    public void taskTimedOut(final TestTask task, final TestResult result) {
        if (task == mCurrentTestTask && !(task instanceof WaitTestTask) && !(task instanceof WaitUntilTask)) {
            IS_TEST_RUNNING = false;
        }

        // Unlike completion and error, a timed-out step moves on at once, with no duration
        // padding.
        if (task != mCurrentTestTask) {
            if (mCurrentTestTask == null) {
                releaseWakeLock();
            }
            // this was probably a timeout task from the previous test finishing just now.
            // we already received the completion message and we already 'agreed' the timeout
            BralatroTools.logError(this.getClass().getName(), "onTaskTimedOut: Unexpected task timeout: " + task.getTest().toString());
        } else {
            BralatroTools.log(this.getClass().getName(), "onTaskTimedOut: " + (mCurrentTestIndex - 1) + ": " + task.getTest().toString());
            mCurrentTestResults.add(result);
            queueTestResult(result);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doNextTask();
                }
            });
        }

        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTaskTimedOut(mCurrentTestIndex - 1, task, result);
                }
            });
        }
    }

    @Override
    public void taskProgressUpdated(TestTask task, TestResult result) {
        // Progress is only logged and forwarded; it changes no script state.
        BralatroTools.log(this.getClass().getName(), "onTaskProgressUpdated");
        if (mListener != null) {
            final TestTask finalTask = task;
            final TestResult finalResult = result;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTaskProgressUpdated(mCurrentTestIndex - 1, finalTask, finalResult);
                }
            });
        }
    }

    /**
     * Turns a finished result into one event. Each handled type takes a snapshot from the service,
     * sets its event type and fields, adds it to the EventQueue, saves the queue and records the
     * event uid, which a scheduled instance also persists. Null and unhandled types queue nothing.
     */
    synchronized public void queueTestResult(TestResult result) {
        if (result == null) {
            return;
        }

        try {
            if (result instanceof SmsTestResult) {
                SmsTestResult smsResult = (SmsTestResult)result;

                long sendTime = smsResult.getSendTime();
                long smscDeliveryTime = smsResult.getSmscDeliveryTime();

                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_SMS_TEST, DataCollection.EVENT_SUBTYPE_NONE);
                dc.putString("json_sms_test_message", smsResult.getMessage());
                dc.putString("json_sms_test_originating_number", smsResult.getNumber());
                // No service, radio off and test timed out failures get specific statuses and any
                // other positive code is a generic send failure. Times are included only when
                // positive.
                if (smsResult.getFailure() > 0) {
                    // send failed
                    if (smsResult.getFailure() == SmsTestTask.ERROR_NO_SERVICE) {
                        dc.putString("json_sms_test_status", "failed_sent_no_service");
                    } else if (smsResult.getFailure() == SmsTestTask.ERROR_RADIO_OFF) {
                        dc.putString("json_sms_test_status", "failed_sent_radio_off");
                    } else if (smsResult.getFailure() == SmsTestTask.ERROR_TEST_TIMED_OUT) {
                        dc.putString("json_sms_test_status", "failed_test_timed_out");
                    } else {
                        dc.putString("json_sms_test_status", "failed_sent");
                    }
                } else {
                    // send was a success
                    if (sendTime > 0) {
                        dc.putLong("json_sms_test_send_time", sendTime);
                    }
                    if(smscDeliveryTime > 0){
                        dc.putLong("json_sms_test_smsc_delivery_time", smscDeliveryTime);
                    }
                    dc.putString("json_sms_test_status", "success_sent");
                }

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                // addTestResultUid() collects the uid for the end-of-pass group event.
                // saveTestResultUids() writes the whole list, so a resumed scheduled pass can
                // reload it in the constructor.
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            } else if (result instanceof SpeedTestResult) {
                SpeedTestResult speedResult = (SpeedTestResult) result;

                // A speed test yields one event carrying its download, upload and ping parts. A
                // part that is missing, errored or timed out is written as zeros with an error
                // code, using NETWORK_ERROR when the part is missing.
                DownloadTestResult downloadResult = speedResult.getDownloadTestResult();
                UploadTestResult uploadResult = speedResult.getUploadTestResult();
                PingTestResult pingResult = speedResult.getPingTestResult();

                DataCollection dc = mService.getCurrentStateSnapshot();

                // download test
                if (downloadResult == null || downloadResult.isError() || downloadResult.hasTimedOut()) {
                    dc.putInt("download_avg", 0);
                    dc.putInt("download_max", 0);
                    dc.putInt("download_size", 0);
                    dc.putInt("download_duration", 0);
                    if (downloadResult != null) {
                        // ERROR_CODES is indexed by the error code. A code outside the array
                        // throws, so the exception is logged and this event is not queued.
                        dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[downloadResult.getErrorCode()]);
                    } else {
                        dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[SpeedTestManager.NETWORK_ERROR]);
                    }
                } else {
                    dc.putInt("download_avg", (int) downloadResult.getAvgSpeed());
                    dc.putInt("download_max", (int) downloadResult.getMaxSpeed());
                    dc.putInt("download_size", (int) downloadResult.getSize());
                    dc.putInt("download_duration", (int) downloadResult.getDuration());
                    if (downloadResult.hasSpeedSamples()) {
                        dc.putString("json_data_download_points", downloadResult.getJsonSpeedSamples().toString());
                    }
                    dc.putString("download_error_code", SpeedTestManager.ERROR_CODES[downloadResult.getErrorCode()]);
                    // A reported technology overrides both network_type and mobile_data_subtype
                    // taken from the snapshot.
                    if (downloadResult.getTechnology() != null && downloadResult.getTechnology().length() > 0) {
                        dc.putString("network_type", downloadResult.getTechnology());
                        dc.putString("mobile_data_subtype", downloadResult.getTechnology());
                    }
                }

                // upload test
                if (uploadResult == null || uploadResult.isError() || uploadResult.hasTimedOut()) {
                    dc.putInt("upload_avg", 0);
                    dc.putInt("upload_max", 0);
                    dc.putInt("upload_size", 0);
                    dc.putInt("upload_duration", 0);
                    if (uploadResult != null) {
                        dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[uploadResult.getErrorCode()]);
                    } else {
                        dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[SpeedTestManager.NETWORK_ERROR]);
                    }
                } else {
                    dc.putInt("upload_avg", (int) uploadResult.getAvgSpeed());
                    dc.putInt("upload_max", (int) uploadResult.getMaxSpeed());
                    dc.putInt("upload_size", (int) uploadResult.getSize());
                    dc.putInt("upload_duration", (int) uploadResult.getDuration());
                    if (uploadResult.hasSpeedSamples()) {
                        dc.putString("json_data_upload_points", uploadResult.getJsonSpeedSamples().toString());
                    }
                    dc.putString("upload_error_code", SpeedTestManager.ERROR_CODES[uploadResult.getErrorCode()]);
                }

                // ping test
                if (pingResult == null || pingResult.isError() || pingResult.hasTimedOut()) {
                    dc.putInt("data_ping_time", 0);
                    dc.putInt("data_ping_jitter", 0);
                    if (pingResult != null) {
                        dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pingResult.getErrorCode()]);
                    } else {
                        dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[SpeedTestManager.NETWORK_ERROR]);
                    }
                } else {
                    dc.putInt("data_ping_time", (int) pingResult.getPingTime());
                    dc.putInt("data_ping_jitter", (int) pingResult.getJitter());
                    dc.putString("ping_error_code", SpeedTestManager.ERROR_CODES[pingResult.getErrorCode()]);
                }

                // URLs and the multithreaded flag are written whenever the part exists, including
                // failed parts.
                if (uploadResult != null) {
                    dc.putString("upload_url", uploadResult.getUrl());
                }

                if (downloadResult != null) {
                    dc.putString("download_url", downloadResult.getUrl());
                    dc.putBoolean("download_multithreaded",downloadResult.getMultithreaded());
                }

                if (pingResult != null) {
                    dc.putString("data_ping_url", pingResult.getUrl());
                }

                dc.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_SPEED_TEST);

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            } else if (result instanceof VideoDownloadTestResult) {

                VideoDownloadTestResult vResult = (VideoDownloadTestResult) result;

                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST, DataCollection.EVENT_SUBTYPE_NONE);

                if (vResult != null) {
                    dc.putString("json_video_test_error_code", SpeedTestManager.ERROR_CODES[vResult.getErrorCode()]);
                    dc.putString("json_video_test_url", vResult.getUrl());

                    // On success, the timings, speeds, size and test list are written. On any
                    // error, one placeholder entry with resolution 240 and zero times is written
                    // instead, so json_video_test_tests is present either way.
                    if (vResult.getErrorCode() == TestTask.ERROR_NO_ERROR) {
                        if (vResult.getTechnology() != null && vResult.getTechnology().length() > 0) {
                            dc.putString("network_type", vResult.getTechnology());
                            dc.putString("mobile_data_subtype", vResult.getTechnology());
                        }
                        dc.putLong("json_video_test_setup_time", vResult.getPingTime());
                        dc.putLong("json_video_test_download_speed_min", vResult.getMinSpeed());
                        dc.putLong("json_video_test_download_speed_max", vResult.getMaxSpeed());
                        dc.putLong("json_video_test_download_speed_avg", vResult.getAvgSpeed());
                        dc.putLong("json_video_test_total_downloaded", vResult.getSize());
                        dc.putLong("json_video_test_total_download_duration", vResult.getDuration());
                        dc.putString("json_video_test_tests", vResult.getTestResultsAsJsonArray().toString());
                        if (vResult.hasSpeedSamples()) {
                            dc.putString("json_video_test_download_points", vResult.getJsonSpeedSamples().toString());
                        }
                    } else {
                        JSONArray arr = new JSONArray();
                        JSONObject testResult;
                        testResult = new JSONObject();
                        testResult.put("resolution",240);
                        testResult.put("play_time",0);
                        testResult.put("buffer_time",0);
                        testResult.put("buffer_size",0);
                        testResult.put("rebuffer_count", 0);
                        testResult.put("rebuffer_time",0);
                        arr.put(testResult);
                        dc.putString("json_video_test_tests",arr.toString());
                    }

                    //save the test result to queue
                    EventQueue queue = EventQueue.getInstance(mService);
                    queue.add(mService, dc);
                    queue.saveQueue(mService);

                    // save the test result uid id
                    addTestResultUid(dc.getUid());
                    if (mIsScheduledScriptProcessorManager) {
                        saveTestResultUids();
                    }
                }
            } else if (result instanceof EmailTestResult) {
                // Every field is written as reported, including on error, and the error code is
                // the raw integer rather than a name.
                EmailTestResult emailResult = (EmailTestResult) result;

                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_EMAIL_TEST, DataCollection.EVENT_SUBTYPE_NONE);
                dc.putString("json_email_test_host_name", emailResult.getHostName());
                dc.putInt("json_email_test_host_port", emailResult.getPort());
                dc.putBoolean("json_email_test_is_secure", emailResult.isSecure());
                dc.putInt("json_email_test_email_size", emailResult.getEmailSize());
                dc.putString("json_email_test_email_from", emailResult.getEmailAddressFrom());
                dc.putString("json_email_test_email_to", emailResult.getEmailAddressTo());
                dc.putLong("json_email_test_ping_time", emailResult.getPingTime());
                dc.putLong("json_email_test_total_send_time", emailResult.getTotalTime());
                dc.putInt("json_email_test_error_code", emailResult.getErrorCode());

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            } else if (result instanceof BrowserGroupTestResult) {
                // browser test
                BrowserGroupTestResult browserResult = (BrowserGroupTestResult) result;

                // All URLs of the group go into one event as a JSON array.
                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_BROWSER_TEST);
                dc.putString("json_browser_test_results", browserResult.toJsonArray().toString());

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            } else if (result instanceof CustomDiallerCallTestResult) {
                // Times are written only when in [0, 3600000) ms, that is under one hour, so a
                // setup time of -1 or 4000000 is left out. isWifiCall is written only when true,
                // and null strings are left out.
                CustomDiallerCallTestResult callResult = (CustomDiallerCallTestResult) result;

                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_CD_CALL_TEST, DataCollection.EVENT_SUBTYPE_NONE);

                if(callResult.getNumber() != null){
                    dc.putString("json_cdcall_msisdn", callResult.getNumber());
                }
                if(callResult.getDuration() >= 0 && callResult.getDuration() < 3600000)
                    dc.putLong("json_cdcall_duration", callResult.getDuration());
                dc.putInt("json_cdcall_failure", callResult.getFailure());
                if(callResult.getFailureType() != null){
                    dc.putString("json_cdcall_failure_type", callResult.getFailureType());
                }
                if(callResult.getSetupTime() >= 0 && callResult.getSetupTime() < 3600000)
                    dc.putLong("json_cdcall_setup_time", callResult.getSetupTime());
                if(callResult.getConnectionTime() >= 0 && callResult.getConnectionTime() < 3600000)
                    dc.putLong("json_cdcall_connection_time", callResult.getConnectionTime());
                if(callResult.getCauseCode() != null){
                    dc.putString("json_cdcall_disconnection_cause_code", callResult.getCauseCode());
                }
                if(callResult.getCircuitSwitchFallbackTime() >= 0 && callResult.getCircuitSwitchFallbackTime() < 3600000)
                    dc.putLong("json_cdcall_csfb_time", callResult.getCircuitSwitchFallbackTime());
                if(callResult.getLteReturnTime() >= 0 && callResult.getLteReturnTime() < 3600000)
                    dc.putLong("json_cdcall_lte_return_time", callResult.getLteReturnTime());
                if(callResult.isWifiCall()){
                    dc.putBoolean("json_cdcall_is_wifi_call", callResult.isWifiCall());
                }
                if(callResult.getLinkedEventUid() != null){
                    dc.putString("json_cdcall_linked_event_uid", callResult.getLinkedEventUid());
                }

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            } else if (result instanceof UploadTestResult) {
                // single upload, download and ping results are not queued
            } else if (result instanceof DownloadTestResult) {

            } else if (result instanceof PingTestResult) {

            } else if (result instanceof DataExperienceTestResult) {
                // Each timing is written only when below Integer.MAX_VALUE and not -1; either
                // value leaves the field out. Packet loss uses 127 as its upper bound. Error codes
                // are mapped through TestTask.ERROR_CODES, and the URLs are always written.
                DataExperienceTestResult dataExpResult = (DataExperienceTestResult) result;

                DataCollection dc = mService.getCurrentStateSnapshot();
                dc.setEventType(DataCollection.EVENT_TYPE_DATA_EXPERIENCE_TEST, DataCollection.EVENT_SUBTYPE_NONE);

                if(dataExpResult.getDownloadSetupTime() < Integer.MAX_VALUE && dataExpResult.getDownloadSetupTime() != -1)
                    dc.putLong("json_dataexperience_test_setup_time", dataExpResult.getDownloadSetupTime());
                if(dataExpResult.getDownload50KbTime() < Integer.MAX_VALUE && dataExpResult.getDownload50KbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_50kb_time", dataExpResult.getDownload50KbTime());
                if(dataExpResult.getDownload100KbTime() < Integer.MAX_VALUE && dataExpResult.getDownload100KbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_100k_downloadb_time", dataExpResult.getDownload100KbTime());
                if(dataExpResult.getDownload250KbTime() < Integer.MAX_VALUE && dataExpResult.getDownload250KbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_250kb_time", dataExpResult.getDownload250KbTime());
                if(dataExpResult.getDownload500KbTime() < Integer.MAX_VALUE && dataExpResult.getDownload500KbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_500kb_time", dataExpResult.getDownload500KbTime());
                if(dataExpResult.getDownload1MbTime() < Integer.MAX_VALUE && dataExpResult.getDownload1MbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_1mb_time", dataExpResult.getDownload1MbTime());
                if(dataExpResult.getDownload2MbTime() < Integer.MAX_VALUE && dataExpResult.getDownload2MbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_2mb_time", dataExpResult.getDownload2MbTime());
                if(dataExpResult.getDownload4MbTime() < Integer.MAX_VALUE && dataExpResult.getDownload4MbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_4mb_time", dataExpResult.getDownload4MbTime());
                if(dataExpResult.getDownload8MbTime() < Integer.MAX_VALUE && dataExpResult.getDownload8MbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_8mb_time", dataExpResult.getDownload8MbTime());
                if(dataExpResult.getDownload16MbTime() < Integer.MAX_VALUE && dataExpResult.getDownload16MbTime() != -1)
                    dc.putLong("json_dataexperience_test_download_16mb_time", dataExpResult.getDownload16MbTime());
                dc.putString("json_dataexperience_test_download_error", TestTask.ERROR_CODES[dataExpResult.getDownloadErrorCode()]);
                dc.putString("json_dataexperience_test_download_url", dataExpResult.getDownloadUrl());

                if(dataExpResult.getUpload50KbTime() < Integer.MAX_VALUE && dataExpResult.getUpload50KbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_50kb_time", dataExpResult.getUpload50KbTime());
                if(dataExpResult.getUpload250KbTime() < Integer.MAX_VALUE && dataExpResult.getUpload250KbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_250kb_time", dataExpResult.getUpload250KbTime());
                if(dataExpResult.getUpload500KbTime() < Integer.MAX_VALUE && dataExpResult.getUpload500KbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_500kb_time", dataExpResult.getUpload500KbTime());
                if(dataExpResult.getUpload1MbTime() < Integer.MAX_VALUE && dataExpResult.getUpload1MbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_1mb_time", dataExpResult.getUpload1MbTime());
                if(dataExpResult.getUpload2MbTime() < Integer.MAX_VALUE && dataExpResult.getUpload2MbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_2mb_time", dataExpResult.getUpload2MbTime());
                if(dataExpResult.getUpload4MbTime() < Integer.MAX_VALUE && dataExpResult.getUpload4MbTime() != -1)
                    dc.putLong("json_dataexperience_test_upload_4mb_time", dataExpResult.getUpload4MbTime());
                dc.putString("json_dataexperience_test_upload_error", TestTask.ERROR_CODES[dataExpResult.getUploadErrorCode()]);
                dc.putString("json_dataexperience_test_upload_url", dataExpResult.getUploadUrl());

                if(dataExpResult.getPingLatency() < Integer.MAX_VALUE && dataExpResult.getPingLatency() != -1)
                    dc.putLong("json_dataexperience_test_ping_latency",dataExpResult.getPingLatency());
                if(dataExpResult.getPingJitter() < Integer.MAX_VALUE && dataExpResult.getPingJitter() != -1)
                    dc.putLong("json_dataexperience_test_ping_jitter",dataExpResult.getPingJitter());
                if(dataExpResult.getPingPacketLoss() < 127 && dataExpResult.getPingPacketLoss() != -1)
                    dc.putLong("json_dataexperience_test_ping_packet_loss",dataExpResult.getPingPacketLoss());
                dc.putString("json_dataexperience_test_ping_error", TestTask.ERROR_CODES[dataExpResult.getPingErrorCode()]);
                dc.putString("json_dataexperience_test_ping_url", dataExpResult.getPingUrl());

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);

                // save the test result uid id
                addTestResultUid(dc.getUid());
                if (mIsScheduledScriptProcessorManager) {
                    saveTestResultUids();
                }
            }
        } catch (Exception e) {
            // A failure partway through a branch leaves out whatever that branch does afterwards,
            // such as the queue add or the uid record.
            BralatroTools.logException(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Forces the script processor to restart the current running script
     *
     * @return true if the current script could be immediately restarted, false if it had to be
     *         scheduled to be restarted upon completion of the current task
     */
    public boolean forceRestart() {
        // A wait step can be abandoned at once: its task is cancelled, the WaitUntil alarm and
        // receiver are removed and restart() is posted. Any other step is left to finish, and the
        // flag then makes doNextTask() end the pass.
        if (mCurrentTest instanceof WaitTest || mCurrentTest instanceof WaitUntil) {

            if (mCurrentTestTask != null) {
                mCurrentTestTask.cancel();
            }

            cancelWaitUntilTask();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    restart();
                }
            });
            return true;
        } else {
            mForceRestartAfterTaskCompletion = true;
            return false;
        }
    }

    /**
     * Both steps ignore their own failures, so this can be called when no WaitUntil is pending.
     */
    private void cancelWaitUntilTask() {
        try {
            mService.unregisterReceiver(mWaitUntilBroadcastReceiver);
        } catch (Exception e) {
        }

        try {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            am.cancel(PendingIntent.getBroadcast(mService, 0, new Intent(WAIT_UNTIL_FINISHED_ACTION), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
        }
    }

    /**
     * Accepts test points from tasks but keeps nothing.
     */
    @Override
    public void registerTestPoint(String testPoint) {

    }

    /**
     * Any exception along the service chain yields null.
     */
    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        try {
            return mService.getDataCollector().getMiniTracker().getLatestPoint();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * A new partial wake lock is made only when none is held, so repeated calls across steps keep
     * a single held lock. Nothing happens without the WAKE_LOCK permission, and errors are
     * ignored.
     */
    synchronized public void obtainWakeLock() {
        try {
            if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                if (mWakeLock == null || mWakeLock.isHeld() == false) {
                    mWakeLock = ((PowerManager) mService.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "script_processor");
                    mWakeLock.acquire();
                    BralatroTools.log(this.getClass().getName(), "Obtaining wake lock ...");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * mWakeLock is cleared only after a successful release; a lock that is not held is left as is,
     * and obtainWakeLock() replaces it.
     */
    synchronized public void releaseWakeLock() {
        try {
            if (BralatroTools.checkSelfPermission(mService, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                if (mWakeLock != null) {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                        mWakeLock = null;
                        BralatroTools.log(this.getClass().getName(), "Releasing wake lock ...");
                    }
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Numbers steps from 1 and marks the running step with "* ": while a step runs,
     * mCurrentTestIndex equals its 1-based position, so it is 3 while the third step runs. Step
     * types without a case here print nothing but still use up a number. On an error, the text
     * built so far is returned.
     */
    public String currentTestScriptToString() {
        String testScriptText = "";

        try {
            if (mCurrentTestList != null) {
                int testIndex = 1;

                for (BaseTest test : mCurrentTestList) {
                    if (isRunning() && testIndex == mCurrentTestIndex) {
                        testScriptText += "* ";
                    }

                    if (test instanceof WaitTest) {
                        testScriptText += testIndex + ". Wait for " + (test.getDuration() / 1000) + " seconds\n";
                    } else if (test instanceof WaitUntil) {
                        testScriptText += testIndex + ". Wait until " + ((WaitUntil) test).getWaitUntilString() + "\n";
                    } else if (test instanceof SpeedTest) {
                        testScriptText += testIndex + ". Speed Test\n";
                    } else if (test instanceof WifiOffTest) {
                        testScriptText += testIndex + ". Turn Wi-Fi off\n";
                    } else if (test instanceof WifiRestoreTest) {
                        testScriptText += testIndex + ". Restore Wi-Fi\n";
                    } else if (test instanceof BrowserGroupTest) {
                        int numUrls = ((BrowserGroupTest) test).getNumUrls();
                        if (numUrls == 1) {
                            testScriptText += testIndex + ". Browser Test (" + numUrls + " url)\n";
                        } else {
                            testScriptText += testIndex + ". Browser Test (" + numUrls + " urls)\n";
                        }
                    } else if (test instanceof VideoDownloadTest) {
                        testScriptText += testIndex + ". Video Test\n";
                    } else if (test instanceof EmailTest) {
                        testScriptText += testIndex + ". Email Test\n";
                    } else if (test instanceof SmsTest) {
                        testScriptText += testIndex + ". SMS Test (" + ((SmsTest) test).getPhoneNumber() + ")\n";
                    }

                    testIndex++;
                }
            } else {
                testScriptText = "No scheduled tests.";
            }
        } catch (Exception e) {
        }

        return testScriptText;
    }

    /**
     * Not synchronized and not persisted; saveTestResultUids() writes the list.
     */
    public void addTestResultUid(String uid) {
        mCurrentTestResultUids.add(uid);
    }

    public void saveTestResultUids() {
        try {
            String uidString = testResultUidsToString();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mService);
            SharedPreferences.Editor e = preferences.edit();
            e.putString(CURRENT_TEST_RESULT_UIDS, uidString);
            e.commit();
        } catch (Exception e) {
        }
    }

    public String testResultUidsToJsonString() {
        JSONArray array = new JSONArray();
        for (String s : mCurrentTestResultUids) {
            array.put(s);
        }

        return array.toString();
    }

    /**
     * Joins with commas, so uids a and b give "a,b", while no uids give an empty string, which the
     * constructor treats as nothing saved.
     */
    public String testResultUidsToString() {
        String uidString = "";

        for (String uid : mCurrentTestResultUids) {
            if (uidString.length() > 0) {
                uidString += "," + uid;
            } else {
                uidString += uid;
            }
        }

        return uidString;
    }

    /**
     * Queues one test-group event per pass, listing every collected uid as a JSON array string,
     * with a subtype that marks the pass as scheduled or on-demand. Nothing is queued for a pass
     * with no results.
     */
    public void addCurrentTestResultUidsToQueue() {
        try {
            if (mCurrentTestResults != null && mCurrentTestResults.size() > 0) {
                DataCollection dc = mService.getCurrentStateSnapshot();

                if(mIsScheduledScriptProcessorManager) {
                    dc.setEventType(DataCollection.EVENT_TYPE_TEST_GROUP, DataCollection.EVENT_SUBTYPE_TEST_GROUP_SCHEDULED);
                } else {
                    dc.setEventType(DataCollection.EVENT_TYPE_TEST_GROUP, DataCollection.EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND);
                }

                dc.putObject("json_test_group_uids", testResultUidsToJsonString());

                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, dc);
                queue.saveQueue(mService);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Estimates the pass length from its tests. A BrowserGroupTest counts its timeout when
     * non-zero; other tests count their duration, or their timeout when the duration is 0. For
     * example, a wait of 60000 plus a test with duration 0 and timeout 30000 gives 90000.
     */
    public synchronized long getTotalScriptTime() {
        long totalDuration = 0;
        if (mCurrentTestList != null) {
            for (BaseTest test : mCurrentTestList) {
                long testDuration = test.getTotalDuration();
                long testTimeout = test.getTotalTimeout();

                if(test instanceof BrowserGroupTest) {
                    if(testTimeout != 0) {
                        testDuration = testTimeout;
                    }
                } else {
                    if(testDuration == 0) {
                        testDuration = testTimeout;
                    }
                }

                totalDuration += testDuration;
            }
        }
        return totalDuration;
    }

    /**
     * Adds the estimates of finished steps (those before mCurrentTestIndex - 1), then the live
     * progress of the running step if it is a speed or browser task, and stops at the first later
     * step. Unlike getTotalScriptTime(), finished browser steps use the duration-then-timeout
     * rule.
     */
    public synchronized long getScriptElapsedTime() {
        long elapsedTime = 0;
        if (mCurrentTestList != null) {
            for (int i = 0; i < mCurrentTestList.size(); i++) {
                if (i < mCurrentTestIndex - 1) {
                    BaseTest test = mCurrentTestList.get(i);
                    long testDuration = test.getTotalDuration();
                    long testTimeout = test.getTotalTimeout();

                    if(testDuration == 0) {
                        testDuration = testTimeout;
                    }

                    elapsedTime += testDuration;
                } else if (i == mCurrentTestIndex - 1) {
                    if (mCurrentTestTask instanceof SpeedTestTask) {
                        SpeedTestTask task = (SpeedTestTask) mCurrentTestTask;
                        elapsedTime += task.getElapsedProgress();
                    } else if (mCurrentTestTask instanceof BrowserGroupTestTask) {
                        BrowserGroupTestTask task = (BrowserGroupTestTask) mCurrentTestTask;
                        elapsedTime += task.getElapsedProgress();
                    }
                } else {
                    break;
                }
            }
        }

        return elapsedTime;
    }

    /**
     * resets the scriptprocessor status
     */
    public void resetScriptProcessorStatus() {
        // Clears only the shared flag, for every instance; the script, index and current task are
        // left as they are.
        IS_TEST_RUNNING = false;
    }

    /**
     * Runs when the alarm set by scheduleAlarm() goes off. Clearing isAlarmScheduled first lets
     * start() schedule again if it is still outside the window. The script is passed as
     * optionalTestXml, so this start does not update mCurrentTestXml.
     */
    private BroadcastReceiver mScheduledScriptTest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAlarmScheduled = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    start(false, MccServiceSettings.getScheduledTestScript(mService));
                }
            });
        }
    };
}
