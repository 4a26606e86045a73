/*
 * Runs a scripted sequence of page-load and wait tests, shows live progress and a row per result,
 * and queues the collected results for upload when the run finishes. The start button checks
 * connectivity, then startBrowsingTest parses the XML script into a sorted set of tests, and
 * doNextTask takes the next one from the shared iterator. It starts it as a WaitTestTask or as a
 * BrowserTestTask in a fresh WebView. The TestTaskListener callbacks record each result, add a
 * result row, advance the progress budget and call doNextTask again, until the iterator runs out
 * and the summary is built and sent. The running flag, the current task and the two progress
 * timers are shared by the button handlers, the callbacks and a 200 ms main-thread loop that
 * redraws the progress bar between onResume and onPause.
 */
package com.bralatro.datalogger.ui.browsertest2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.DebugLogFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.parser.ScriptProcessorXmlParser;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.wait.WaitTestTask;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.xml.sax.SAXException;

public class BrowserTest2Fragment extends BoundFragment implements GridActivityExtensions, TestTaskListener {

    /**
     * Used by showResults both as the back-stack entry name and as the tag of the replacing
     * fragment.
     */
    public static final String BROWSER_TEST_TAG = "com.bralatro.datalogger.ui.browsertest.BrowserTestFragment";
    public static final String BROWSING_TEST_DEFAULT_XML = "browsing_tests_default.xml";

    private ScriptProcessorXmlParser mParser;
    private String mXmlBrowsingTests;
    /**
     * Parsed tests in the TreeSet's sort order; doNextTask walks them in that order through
     * mIterator.
     */
    private TreeSet<BaseTest> mBrowsingTests;
    /**
     * Cursor into mBrowsingTests, created in startBrowsingTest and advanced only by doNextTask.
     */
    private Iterator<BaseTest> mIterator;
    /**
     * The task now running; taskComplete compares against it so a delayed advance fires only if no
     * newer task has replaced it.
     */
    private TestTask mCurrentTask;
    /**
     * Accumulates results from taskComplete (only non-null ones), taskError and taskTimedOut;
     * recreated at each start.
     */
    private List<TestResult> mBrowserTestResults;

    private Button bStartTest;
    private Button mShowResultsButton;
    private TextView mStatusText;
    private WebView mWebView;
    private LinearLayout mWebViewContainer;
    /**
     * HTML summary of the last finished run, or an empty string when it ended with no results;
     * null while a run is active or after a stop, which onResume uses to decide whether to restore
     * the finished state.
     */
    private String mTestResult;
    private ProgressBar mProgressBar;
    private LinearLayout mTestResultsContainer;
    private ScrollView mTestResultsScrollView;
    /**
     * Sum, in ms, of the timeout or duration budgets of tasks already finished in this run; it
     * grows by budget, not by the real time taken.
     */
    private long mCurrentProgressTime;
    /**
     * elapsedRealtime when the current task started, or 0 between tasks so the progress bar stops
     * creeping forward during the pause before the next task.
     */
    private long mCurrentTaskStartTime;
    /**
     * Total number of parsed tests, shown as the N in each "n of N" label.
     */
    private int mTestsCount;
    private boolean mWifiConnected = false;
    private boolean mMobileDataConnected = false;
    private boolean isTestRunning = false;
    private boolean mShownWifiWarning = false;
    /**
     * Progress bar maximum: timeouts of browser tests plus durations of wait tests, e.g. five
     * 15000 ms page tests give 75000.
     */
    private long mTotalProgressTime;

    /**
     * Bound to the main looper so the progress loop can touch views directly.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_browser_test2, container, false);

        CommonResources.applyCustomTypeface(rootView);

        bStartTest = (Button) rootView.findViewById(R.id.bStartingTest);
        mShowResultsButton = (Button) rootView.findViewById(R.id.bShowResults);

        mStatusText = (TextView) rootView.findViewById(R.id.test_status);

        // Gives the field a value as soon as the view exists; onActivityCreated sets it again
        // before any test can start.
        mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
        mParser = new ScriptProcessorXmlParser();

        mWebViewContainer = (LinearLayout) rootView.findViewById(R.id.webview_container);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.test_progress);

        mTestResultsScrollView = (ScrollView) rootView.findViewById(R.id.test_results_scroll_view);
        mTestResultsContainer = (LinearLayout) rootView.findViewById(R.id.test_results_container);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keep screen on
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Configure standard header
        getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
        TextView title = (TextView) getActivity().findViewById(R.id.header_title_label);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.icon_browser_test));

        LinearLayout headerLeftPanel = ((LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel));
        headerLeftPanel.setVisibility(View.VISIBLE);
        ImageButton btnBack = (ImageButton) headerLeftPanel.findViewById(R.id.header_btn_back);
        btnBack.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel current task
                if (mCurrentTask != null) {
                    mCurrentTask.cancel();
                }
                isTestRunning = false;

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }
        });

        // Hide right panel on the header
        LinearLayout headerRightPanel = ((LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel));
        headerRightPanel.setVisibility(View.INVISIBLE);

        bStartTest.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        bStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles: while a run is active it cancels it, otherwise it starts a
                // new run only if Wi-Fi or mobile data is connected.
                if (isTestRunning) {
                    stopTest();
                    isTestRunning = false;
                } else {
                    // Refreshes both connectivity flags so the decision below is based on the
                    // current state, not on an earlier check.
                    checkConnectivity();

                    if (mWifiConnected || mMobileDataConnected) {
                        startBrowsingTest();
                    } else {
                        //No network connections
                        displayError(R.string.browsing_test_error_no_connection_title, R.string.browsing_test_error_no_connection_text);
                    }
                }
            }
        });

        mProgressBar.setProgressDrawable(CommonResources.getProgressBarDrawable(getActivity(), 0xFFBFBFBF));

        mXmlBrowsingTests = MccServiceSettings.getBrowserTestScript(getActivity());
        mXmlBrowsingTests = null; //Remove this line to use script from settings
        if (mXmlBrowsingTests == null) {
            mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
        } else {
            try {
                TreeSet<BaseTest> tests = mParser.parse(mXmlBrowsingTests);
                if (tests == null || tests.size() == 0) {
                    mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
                }
            } catch (Exception ex) {
                // Fall back to the default script on any parse error
                mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
            }
        }

        BralatroTools.log(this.getClass().getName(), "XML: " + mXmlBrowsingTests);

        // The flag limits the warning to once per fragment instance, even when onActivityCreated
        // runs again.
        if (BralatroNetworkTools.isWifiConnected(getActivity()) && !mShownWifiWarning) {

            displayWifiWarning();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            // Remove keep screen on flag
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Ends the 200 ms progress loop so it does not keep reposting while the fragment is not
        // visible; onResume restarts it.
        stopUpdatingProgress();

    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null summary means a run already finished, so the finished labels and idle state
        // are restored after returning to this screen.
        if (mTestResult != null) {
            mStatusText.setText(getString(R.string.browsing_test_complete));
            bStartTest.setText(getString(R.string.command_repeat_test));
            isTestRunning = false;
        }

        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Kicks off the self-reposting progress loop; each call to updateProgress schedules the
        // next one.
        startUpdatingProgress();
    }

    @Override
    public void onDestroyView() {
        // The WebView is removed from its container before destroy so the view tree never holds a
        // destroyed WebView.
        if (mWebView != null) {
            mWebViewContainer.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A task still running when the fragment is destroyed is cancelled so its callbacks do not
        // drive a dead fragment.
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        isTestRunning = false;
        super.onDestroy();
    }

    /**
     * Sets mWifiConnected and mMobileDataConnected from the per-type NetworkInfo; both are cleared
     * first so a network that went away does not stay marked as connected.
     */
    public void checkConnectivity() {
        mWifiConnected = false;
        mMobileDataConnected = false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null when the device has no network of that type, which leaves
        // the flag false.
        if (networkInfo != null) {
            if (networkInfo.isAvailable() && networkInfo.isConnected())
                mWifiConnected = true;
        }

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            if (networkInfo.isAvailable() && networkInfo.isConnected())
                mMobileDataConnected = true;
        }
    }

    /**
     * Posts the progress runnable at once; from then on updateProgress reposts itself.
     */
    public void startUpdatingProgress() {
        mHandler.post(mUpdateProgressRunnable);
    }

    public void stopUpdatingProgress() {
        // Removes every pending post of the progress runnable, which ends the loop.
        mHandler.removeCallbacks(mUpdateProgressRunnable);
    }

    /**
     * Redraws the progress bar and schedules itself again in 200 ms, so one post keeps it running
     * until stopUpdatingProgress.
     */
    public void updateProgress() {
        // Rescheduling comes first so the loop continues even if the drawing below throws.
        mHandler.postDelayed(mUpdateProgressRunnable, 200);

        if (isTestRunning) {
            // The bar's range is the full time budget of the run in ms, cast to int.
            mProgressBar.setMax((int) mTotalProgressTime);

            // Between tasks the start time is 0, so the bar holds at the finished-task total; e.g.
            // after two 15000 ms tests plus 4000 ms into the third it shows 34000 of 75000.
            if (mCurrentTaskStartTime > 0) {
                long progress = SystemClock.elapsedRealtime() - mCurrentTaskStartTime;
                mProgressBar.setProgress((int) (mCurrentProgressTime + progress));
            }
        } else {
            // When idle the bar is reset to empty.
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);
        }
    }

    /**
     * Resets results, parses the script into mBrowsingTests and mIterator, computes the total time
     * budget and, if there is at least one test, marks the run active and starts the first task.
     * Any exception during setup is logged and no run starts.
     */
    public void startBrowsingTest() {
        try {

            // Clears the result rows of the previous run so only this run's rows are shown.
            mTestResultsContainer.removeAllViews();
            mBrowserTestResults = new ArrayList<>();

            try {
                mBrowsingTests = mParser.parse(mXmlBrowsingTests);
                if (mBrowsingTests != null) {
                    mTestsCount = mBrowsingTests.size();
                    mIterator = mBrowsingTests.iterator();
                }
            } catch (SAXException e) {
                BralatroTools.log(this.getClass().getName(), e.toString());
            }


            // Work out how long the progress bar is going to take
            mTotalProgressTime = 0;
            // Only browser and wait tests add to the budget; any other test type adds nothing to
            // the bar's maximum.
            for (BaseTest baseTest : mBrowsingTests) {
                if (baseTest instanceof BrowserTest) {
                    mTotalProgressTime += baseTest.getTimeout();
                } else if (baseTest instanceof WaitTest) {
                    mTotalProgressTime += ((WaitTest) baseTest).getDuration();
                }
            }

            if (mBrowsingTests != null && !mBrowsingTests.isEmpty()) {

                // Keep screen on
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Progress restarts at zero for the new run.
                mCurrentProgressTime = 0;

                // Must be set before doNextTask, which returns immediately when no run is active.
                isTestRunning = true;
                mTestResult = null;
                mStatusText.setText("");
                // While running, the start button becomes the cancel button.
                bStartTest.setText(getString(R.string.browsing_test_cancel));

                doNextTask();

            }
        } catch (Exception e) {
            BralatroTools.log(this.getClass().getName(), "startBrowsingTest: " + e.toString());
        }
    }

    /**
     * Cancels the current task and returns the screen to its idle state; clearing mTestResult
     * keeps onResume from showing the finished labels.
     */
    public void stopTest() {

        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        bStartTest.setText(getString(R.string.browsing_test_start));
        isTestRunning = false;
        mTestResult = null;
        mStatusText.setText("Ready");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Advances the run by one step: starts the next test, or, when none is left, finishes the run.
     * It runs from startBrowsingTest, after a 2 s delay from taskComplete and at once from
     * taskTimedOut.
     */
    public void doNextTask() {
        try {

            // A stop or back press in the meantime leaves the flag false, so a pending delayed
            // call does nothing.
            if (!isTestRunning) {
                return;
            }

            BaseTest baseTest = null;

            if (mIterator.hasNext()) {
                baseTest = mIterator.next();
            } else if (!mIterator.hasNext() && mBrowserTestResults != null && !mBrowserTestResults.isEmpty()) {

                mStatusText.setText(getString(R.string.browsing_test_complete));
                bStartTest.setText(getString(R.string.command_repeat_test));

                isTestRunning = false;

                try {

                    JSONArray jsonTestResults = new JSONArray();
                    StringBuilder sb = new StringBuilder();

                    // Only results that neither timed out nor failed go into the HTML summary, but
                    // every result, failed ones included, goes into the JSON array.
                    for (int i = 0; i < mBrowserTestResults.size(); i++) {
                        BrowserTestResult browsingTestResult = (BrowserTestResult) mBrowserTestResults.get(i);
                        if (!browsingTestResult.hasTimedOut() && !browsingTestResult.isError()) {

                            sb.append("<strong>" + String.format(getString(R.string.operator_test_test_n_of_n), "" + browsingTestResult.getOrder(), "" + mTestsCount) + "</strong><br><br>");

                            sb.append("<strong>" + getString(R.string.browsing_test_results_test_label) + " </strong> " + browsingTestResult.getLabel() + "<br>");
                            sb.append("<strong>" + getString(R.string.browsing_test_results_url_label) + " </strong> " + browsingTestResult.getUrl() + "<br>");
                            sb.append("<strong>" + getString(R.string.browsing_test_results_load_time_label) + " </strong> " + browsingTestResult.getPageLoadTime() + " " + getString(R.string.speedunit_ms) + "<br>");
                            // Bytes are shown in kB with one decimal, e.g. 12345 bytes gives
                            // 12.345, and round then gives 12.3.
                            sb.append("<strong>" + getString(R.string.browsing_test_results_size_label) + " </strong> " + round((double) browsingTestResult.getTestBytesReceived() * 1.0 / 1000.0) + " " + getString(R.string.unit_kb) + "<br>");
                            sb.append("<br>");
                        }

                        jsonTestResults.put(browsingTestResult.toJson());
                    }

                    mTestResult = sb.toString();

                    // Results are attached to the service's current state snapshot, so the
                    // uploaded event carries that state together with the test results.
                    MccService mccService = getService();
                    DataCollection dataCollection = mccService.getCurrentStateSnapshot();
                    dataCollection.setEventType(5, 18);
                    dataCollection.putString("json_browser_test_results", jsonTestResults.toString());

                    BralatroTools.log(getClass().getName(), dataCollection.toJsonString(true));

                    // Send to the server
                    EventQueue queue = EventQueue.getInstance(getActivity());
                    queue.add(getActivity(), dataCollection);
                    queue.saveQueue(getActivity());
                    mccService.sendData();

                } catch (Exception ex) {
                    BralatroTools.logException(getClass().getName(), ex);
                }

                return;
            } else {
                mStatusText.setText(getString(R.string.browsing_test_complete));
                bStartTest.setText(getString(R.string.command_repeat_test));
                isTestRunning = false;
                mTestResult = "";
                return;
            }

            // Wait tests need no view; the status shows the wait in whole seconds by integer
            // division, e.g. 5500 ms shows 5.
            if (baseTest instanceof WaitTest) {
                mCurrentTask = new WaitTestTask(baseTest, this);
                mCurrentTaskStartTime = SystemClock.elapsedRealtime();
                String statusString = String.format(getString(R.string.operator_test_waiting_for_n), "" + baseTest.getDuration() / 1000l);
                mStatusText.setText(statusString);
            } else if (baseTest instanceof BrowserTest) {

                // Each browser test gets a brand-new WebView; the previous one is detached and
                // destroyed first so only one exists at a time.
                if (mWebView != null) {
                    mWebViewContainer.removeAllViews();
                    mWebView.destroy();
                }
                mWebView = new WebView(getActivity());
                mWebView.setScrollContainer(false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mWebView.setLayoutParams(params);
                // Returning true consumes every touch, so the user cannot scroll or tap the page
                // under test.
                mWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                mWebViewContainer.removeAllViews();
                mWebViewContainer.addView(mWebView);

                // The start time is recorded before the task is built so the progress bar counts
                // from this point.
                mCurrentTaskStartTime = SystemClock.elapsedRealtime();
                mCurrentTask = new BrowserTestTask(baseTest, this, mWebView);
                String statusString = String.format(getString(R.string.operator_test_generic), baseTest.getLabel());
                mStatusText.setText(statusString);
            }

            // Both branches assign mCurrentTask before this call, and the task reports back
            // through the listener callbacks below.
            mCurrentTask.start();
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    @Override
    public boolean onBackKeyPressed() {

        // Cancel current task
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        isTestRunning = false;

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        return true;
    }

    /**
     * Rounds to one decimal place, e.g. 7.46 gives 74.6, Math.round gives 75, and the result is
     * 7.5.
     */
    public double round(double value) {

        return Math.round(value * 10) / 10.0;
    }

    /**
     * Builds the built-in script inline as five httptest entries with order values 2 to 6, each
     * with a 15000 ms timeout; the argument is not read.
     */
    private String getDefaultBrowsingXml(String fileName) {
        String xmlBrowsingTests = "<scheduled_tests>";

        xmlBrowsingTests += "<test order=\"2\" type=\"httptest\" timeout=\"15000\" label=\"Instagram\" url=\"http://www.instagram.com\" />";
        xmlBrowsingTests += "<test order=\"3\" type=\"httptest\" timeout=\"15000\" label=\"Facebook\" url=\"http://www.facebook.com\" />";
        xmlBrowsingTests += "<test order=\"4\" type=\"httptest\" timeout=\"15000\" label=\"WhatsApp\" url=\"https://www.whatsapp.com\" />";
        xmlBrowsingTests += "<test order=\"5\" type=\"httptest\" timeout=\"15000\" label=\"Twitter\" url=\"http://www.twitter.com\" />";
        xmlBrowsingTests += "<test order=\"6\" type=\"httptest\" timeout=\"15000\" label=\"Skype\" url=\"http://www.skype.com\" />";

        xmlBrowsingTests += "</scheduled_tests>";

        return xmlBrowsingTests;
    }

    @Override
    public int getRequirements() {
        return 513;
    }

    @Override
    public String getDownloadUrl(Context c, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context c, DataCollection dataCollection) {
        return null;
    }

    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        return null;
    }

    @Override
    public void taskStarted(TestTask task) {

    }

    @Override
    public void taskProgressUpdated(TestTask task, TestResult partialTestResult) {
        //do nothing
    }

    /**
     * Adds the finished task's full budget to the progress, shows a result row for a non-null
     * browser result, and schedules the next task after 2 s.
     */
    @Override
    public void taskComplete(TestTask task, TestResult testResult) {

        if (task instanceof BrowserTestTask) {

            // The timeout, not the measured load time, is added so the bar lines up with the
            // budget in mTotalProgressTime.
            mCurrentProgressTime += task.getTest().getTimeout();

            //Only add when a result was returned
            if (testResult != null) {

                mBrowserTestResults.add(testResult);

                BrowserTestResult result = (BrowserTestResult) testResult;

                // The row is inflated with no parent because it is added to mTestResultsContainer
                // explicitly below.
                View resultView = getActivity().getLayoutInflater().inflate(R.layout.browser_test_result, null);
                CommonResources.applyCustomTypeface(resultView);

                TextView testXOfX = (TextView) resultView.findViewById(R.id.test_x_of_x);
                TextView url = (TextView) resultView.findViewById(R.id.test_url);
                TextView loadTime = (TextView) resultView.findViewById(R.id.test_load_time);
                TextView size = (TextView) resultView.findViewById(R.id.test_size);

                testXOfX.setText(Html.fromHtml("<b>" + String.format(getString(R.string.operator_test_test_n_of_n), "" + result.getOrder(), "" + mTestsCount) + "</b>"));
                url.setText(Html.fromHtml("<b>URL: </b>" + result.getUrl()));
                loadTime.setText(Html.fromHtml("<b>Load Time:</b> " + BralatroTools.addCommas(result.getPageLoadTime()) + " ms"));
                size.setText(Html.fromHtml("<b>Page Size:</b> " + BralatroTools.addCommas(result.getTestBytesReceived()) + " bytes"));

                int colour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, 0x666666);
                Bitmap checkGraphics = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), R.drawable.browser_test_tick, colour, colour);
                ImageView tick = (ImageView) resultView.findViewById(R.id.test_success_icon);
                tick.setImageBitmap(checkGraphics);

                mTestResultsContainer.addView(resultView);

                //Scroll so bottom of last element is visible
                mTestResultsScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTestResultsScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 100);
            }

        } else if (task instanceof WaitTestTask) {
            mCurrentProgressTime += task.getDuration();
        }

        // Freezes the progress bar at the finished-task total during the 2 s pause.
        mCurrentTaskStartTime = 0;

        final TestTask completedTask = task;
        Handler handler = new Handler(Looper.getMainLooper());
        // The identity check skips the advance if another task became current during the delay,
        // e.g. after a stop and a quick restart, so the new run is not moved on twice.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentTask == completedTask) {
                    doNextTask();
                }
            }
        }, 2000);
    }

    @Override
    public void taskError(TestTask task, Exception exception, TestResult partialTestResult) {
        checkConnectivity();

        BralatroTools.logError(getClass().getName(), "mWifiConnected : " + mWifiConnected + "---------mMobileDataConnected :" + mMobileDataConnected);

        mBrowserTestResults.add(partialTestResult);

        BrowserTestResult result = (BrowserTestResult) partialTestResult;

        View resultView = getActivity().getLayoutInflater().inflate(R.layout.browser_test_result, null);
        CommonResources.applyCustomTypeface(resultView);

        TextView testXOfX = (TextView) resultView.findViewById(R.id.test_x_of_x);
        TextView url = (TextView) resultView.findViewById(R.id.test_url);
        TextView error = (TextView) resultView.findViewById(R.id.test_error);
        TextView loadTime = (TextView) resultView.findViewById(R.id.test_load_time);
        TextView size = (TextView) resultView.findViewById(R.id.test_size);

        testXOfX.setText(android.text.Html.fromHtml("<b>" + String.format(getString(R.string.operator_test_test_n_of_n), "" + result.getOrder(), "" + mTestsCount) + "</b>"));
        url.setText(android.text.Html.fromHtml("<b>URL: </b>" + result.getUrl()));
        error.setVisibility(View.VISIBLE);
        error.setText(android.text.Html.fromHtml("<b>Error: </b>" + ((BrowserTestResult) partialTestResult).getErrorCode()));

        // A failed row shows the error code in place of the load time and size.
        loadTime.setVisibility(View.GONE);
        size.setVisibility(View.GONE);

        int colour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, 0x666666);
        Bitmap crossGraphics = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), R.drawable.browser_test_cross, colour, colour);
        ImageView tick = (ImageView) resultView.findViewById(R.id.test_success_icon);
        tick.setImageBitmap(crossGraphics);

        mTestResultsContainer.addView(resultView);

        result.getPageLoadTime();

        // No connection at the moment of failure gives the no-connection dialog; otherwise the
        // generic error dialog is shown.
        if (!mWifiConnected && !mMobileDataConnected) {
            //No network connections
            displayError(R.string.browsing_test_error_no_connection_title, R.string.browsing_test_error_no_connection_text);
        } else {
            //Generic error
            displayError(R.string.browsing_test_generic_error_no_connection_title, R.string.browsing_test_generic_error_no_connection_text);
        }

        stopTest();
    }

    @Override
    public void taskTimedOut(TestTask task, TestResult partialTestResult) {

        mBrowserTestResults.add(partialTestResult);

        if (task instanceof BrowserTestTask) {
            mCurrentProgressTime += task.getTest().getTimeout();
        } else if (task instanceof WaitTestTask) {
            mCurrentProgressTime += task.getDuration();
        }

        // Runs doNextTask on the UI thread because it creates views and changes labels.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doNextTask();
            }
        });
    }

    @Override
    public void registerTestPoint(String testType) {
        
    }

    /**
     * Opens a DebugLogFragment that renders the given text as HTML in place of this screen; it is
     * added to the back stack, so back returns here.
     */
    public void showResults(String debugString) {
        DebugLogFragment fragment = new DebugLogFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack(BROWSER_TEST_TAG);

        Bundle bundle = new Bundle();
        bundle.putString("DEBUG_STRING", debugString);
        bundle.putBoolean("display_as_html", true);
        fragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragment, BROWSER_TEST_TAG).commit();
    }

    /**
     * Resolves both string resources and shows them with the String overload.
     */
    public void displayError(int titleId, int msgId) {
        String title = getResources().getString(titleId);
        String message = getResources().getString(msgId);
        displayError(title, message);
    }

    public void displayError(String title, String message) {
        // A single OK button that only closes the dialog; the icon attribute is set only from
        // Honeycomb onwards.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        dlgBuilder.setTitle(title);
        dlgBuilder.setMessage(message);
        dlgBuilder.setPositiveButton(R.string.command_ok, null);

        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }

    public void displayWifiWarning() {
        // The flag is set before the dialog is built so later checks in onActivityCreated skip it.
        mShownWifiWarning = true;
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dlgBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        dlgBuilder.setTitle(R.string.speedtest_wifi_warning_title);
        dlgBuilder.setMessage(R.string.speedtest_wifi_warning_text);
        dlgBuilder.setPositiveButton(R.string.command_ok, null);
        // The negative button opens the system Wi-Fi settings screen.
        dlgBuilder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }
}
