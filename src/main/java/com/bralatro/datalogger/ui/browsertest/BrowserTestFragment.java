/*
 * Runs a scripted series of page-load and wait tests, one after another, and shows the progress, a
 * summary screen and a stored result record. The start button parses the XML script into an
 * ordered set of tests, checks connectivity, and then startBrowsingTest and doNextTask start one
 * TestTask at a time through the shared iterator. Each task reports back through taskComplete,
 * taskTimedOut or taskError; the first two record the result and move on to the next test on the
 * UI thread, while an error ends the whole run. When the iterator is used up, doNextTask builds an
 * HTML summary and a JSON array, stores them as a data collection in the event queue and asks the
 * bound service to send. A timer swaps pre-tinted animation frames while a run is in progress.
 */
package com.bralatro.datalogger.ui.browsertest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.DebugLogFragment;
import com.bralatro.datalogger.ui.fragments.HomeGridFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.xml.sax.SAXException;

/**
 * Acts as the listener for every task it starts, so the run moves forward only through the
 * callbacks below.
 */
public class BrowserTestFragment extends BoundFragment implements GridActivityExtensions, TestTaskListener {

    /**
     * Used both as the back stack entry name and as the fragment tag when the results screen
     * replaces this one.
     */
    public static final String BROWSER_TEST_TAG = "com.bralatro.datalogger.ui.browsertest.BrowserTestFragment";

    /**
     * Both flags are reset and filled again on every checkConnectivity call; they are not live
     * values.
     */
    private boolean mWifiConnected = false;
    private boolean mMobileDataConnected = false;

    public static final String BROWSING_TEST_DEFAULT_XML = "browsing_tests_default.xml";

    private Button bStartTest;
    private TextView mTestLabelText;
    private TextView mTestOrderText;
    private TextView mTestLabelStart;
    private Button mShowResultsButton;

    /**
     * Walks mBrowsingTests one test per doNextTask call; a new iterator is made on each start
     * press, so a repeated run begins from the first test again.
     */
    private Iterator<BaseTest> mIterator;

    private TestTask mCurrentTask = null;
    /**
     * Holds every reported result of the current run, including timed-out and failed ones; the
     * summary filters those out later.
     */
    private List<TestResult> mBrowserTestResults;
    private TreeSet<BaseTest> mBrowsingTests;
    /**
     * Total number of parsed tests, wait steps included, used as the "of m" part of the "test n of
     * m" text.
     */
    private int mTestsCount;
    /**
     * HTML summary of the last completed run; null means no completed run, and onResume uses this
     * to pick between the idle and completed screens.
     */
    private String mTestResult;

    private Timer mAnimTimer;
    private ImageView mBrowserTestAnim;

    private String mXmlBrowsingTests;
    private UrlBrowsingTestsXmlParser mParser;

    /**
     * Frame order of the progress animation; frame 0 is also the static image shown when no run is
     * active.
     */
    private int[] mFrames = {
            R.drawable.speedtest_anim_0,
            R.drawable.speedtest_anim_1b,
            R.drawable.speedtest_anim_2b,
            R.drawable.speedtest_anim_3b,
            R.drawable.speedtest_anim_4b,
            R.drawable.speedtest_anim_5b,
            R.drawable.speedtest_anim_6b,
            R.drawable.speedtest_anim_7b,
            R.drawable.speedtest_anim_8b,
            R.drawable.speedtest_anim_9b,
            R.drawable.speedtest_anim_10b,
            R.drawable.speedtest_anim_11b,
            R.drawable.speedtest_anim_12b,
            R.drawable.speedtest_anim_13b,
            R.drawable.speedtest_anim_14b,
            R.drawable.speedtest_anim_15b,
            R.drawable.speedtest_anim_16b,
    };

    /**
     * Decides what the start button does: cancel when true, start a new run when false.
     */
    private boolean isTestRunning = false;
    /**
     * Index into mFrames of the next frame to show, always kept within 0 to mFrames.length - 1 by
     * updateAnimation.
     */
    private int mAnimFrame = 0;
    /**
     * Keyed by drawable resource id, not by frame index, so lookups go through mFrames[i].
     */
    private SparseArray<Bitmap> mCachedBitmaps = null;
    private boolean mShownWifiWarning = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and prepares the parser here; the script actually used is picked in
        // onActivityCreated, which overwrites mXmlBrowsingTests.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_browser_test, container, false);

        //Override font types
        CommonResources.applyCustomTypeface(viewGroup);

        //Component
        bStartTest = (Button) viewGroup.findViewById(R.id.bStartingTest);
        mShowResultsButton = (Button) viewGroup.findViewById(R.id.bShowResults);
        mTestOrderText = (TextView) viewGroup.findViewById(R.id.test_order);
        mTestLabelText = (TextView) viewGroup.findViewById(R.id.test_label);
        mTestLabelStart = (TextView) viewGroup.findViewById(R.id.text_please_start);

        // 0 - Get the default browser tests xml
        mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);

        // 1- Create the XML parser
        mParser = new UrlBrowsingTestsXmlParser();

        //animation
        mBrowserTestAnim = (ImageView)viewGroup.findViewById(R.id.browserTestAnim);

        return viewGroup;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets up the shared activity header, tints all images, wires the buttons, picks the test
        // script, then warns about Wi-Fi or dual-SIM data.
        super.onActivityCreated(savedInstanceState);

        //keep screen awake while using the tester
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Header
        getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
        TextView header_label = (TextView) getActivity().findViewById(R.id.header_title_label);
        header_label.setVisibility(View.VISIBLE);
        header_label.setText(getString(R.string.icon_browser_test));
        try {

            BitmapCache bitmapCache = BitmapCache.getInstance();

            int topColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
            int bottomColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

            // Every frame is tinted once with the theme colours so that timer ticks only swap
            // cached bitmaps; any exception here is swallowed and leaves the layout's own image.
            mCachedBitmaps = new SparseArray<Bitmap>();
            for(int i = 0; i < mFrames.length; i++) {
                mCachedBitmaps.put(mFrames[i], bitmapCache.loadBitmapWithColourOverlay(getResources(), mFrames[i], topColor, bottomColor));
            }

            // Ensure the colored static image is loaded at first
            mBrowserTestAnim.setImageBitmap(mCachedBitmaps.get(mFrames[0]));

        } catch (Exception ex) {}

        // Header Back Pressed
        LinearLayout headerButtons = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        // The header views belong to the activity, not to this fragment's layout, so they are
        // looked up through getActivity().
        headerButtons.setVisibility(View.VISIBLE);
        ImageButton back = (ImageButton) headerButtons.findViewById(R.id.header_btn_back);
        back.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        // Cancels a running task and stops the animation before leaving, so no callback keeps
        // driving this screen once it is off the back stack.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentTask != null) {
                    mCurrentTask.cancel();

                    stopAnimation();
                }
                // Remove the fragment
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    manager.popBackStack();
                }
            }
        });

        // Hide the right panel
        LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        // INVISIBLE rather than GONE keeps the space of the right panel in the header layout.
        rightPanel.setVisibility(View.INVISIBLE);

        // Sets the right-hand icon from the current network state before any run starts.
        refreshConnectivityIndicator();

        // Set up our Test images
        int topColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int bottomColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
        BitmapCache bitmapCache = BitmapCache.getInstance();
        Bitmap bitmap;

        // Left image
        {
            int phoneImageId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon, R.drawable.speedtest_anim_left);
            bitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), phoneImageId, topColor, bottomColor);
            // The left image is only set when both the tinted bitmap and its view exist.
            if (bitmap != null) {
                ImageView phone = (ImageView) getActivity().findViewById(R.id.speedTestAnimLeft);
                if (phone != null) {
                    phone.setImageBitmap(bitmap);
                }
            }
        }

        // Separators
        int leftSeparatorId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestLeftSeparator, R.drawable.speedtest_separator_left);
        int rightSeparatorId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestRightSeparator, R.drawable.speedtest_separator_right);
        BitmapDrawable leftSeparatorDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), leftSeparatorId, topColor, bottomColor);
        BitmapDrawable rightSeparatorDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), rightSeparatorId, topColor, bottomColor);

        // The separators go to the left and right of the test label only when both load, so the
        // label never shows just one side.
        if(leftSeparatorDrawable != null && rightSeparatorDrawable != null) {
            if (mTestLabelText != null) {
                mTestLabelText.setCompoundDrawablesWithIntrinsicBounds(leftSeparatorDrawable, null, rightSeparatorDrawable, null);
            }
        }

        mShowResultsButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
        // Opens the stored HTML summary; the button is only visible after a run has produced
        // mTestResult.
        mShowResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BralatroTools.log(getClass().getName(), mTestResult);
                showResults(mTestResult);
            }
        });

        // Start test button
        bStartTest.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        // The same button both starts and cancels a run, depending on isTestRunning.
        bStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the test is running we cancel it.
                if(isTestRunning == true) {
                    // stopTest also clears isTestRunning; the line after it sets the same value
                    // again.
                    stopTest();
                    isTestRunning = false;
                }

                // else we run the test
                else {

                    // Init the results
                    mBrowserTestResults = new ArrayList<>();

                    // 2- Parse XML to create the tests
                    try {
                        // The script is parsed again on every start, so each run gets fresh test
                        // objects and a new iterator; a parse failure is only logged.
                        mBrowsingTests = mParser.parse(mXmlBrowsingTests);

                        if (mBrowsingTests != null) {
                            mTestsCount = mBrowsingTests.size();
                            mIterator = mBrowsingTests.iterator();
                        }
                    } catch (SAXException e) {
                        BralatroTools.log(getClass().getName(), "onCreateView: " + e.toString());
                    }

                    // Hide the results button
                    mShowResultsButton.setVisibility(View.INVISIBLE);

                    // Connectivity must be read before starting, because the check below depends
                    // on the flags it sets.
                    checkConnectivity();


                    // With neither Wi-Fi nor mobile data connected the run is not started and only
                    // a dialog is shown.
                    if (!(mWifiConnected || mMobileDataConnected)) {
                        displayError(R.string.browsing_test_error_no_connection_title, R.string.browsing_test_error_no_connection_text);

                    } else {

                    startBrowsingTest();

                }
            }
            }
        });


        // The script comes from the service settings; a null, unparsable or empty script falls
        // back to the built-in one, e.g. a stored script that parses to zero tests ends up as the
        // default XML.
        mXmlBrowsingTests = MccServiceSettings.getBrowserTestScript(getActivity());
        if (mXmlBrowsingTests == null) {
            mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
        } else {
            try {
                TreeSet<BaseTest> tests = mParser.parse(mXmlBrowsingTests);
                if (tests == null || tests.size() == 0) {
                    mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
                }
            } catch (Exception e) {
                mXmlBrowsingTests = getDefaultBrowsingXml(BROWSING_TEST_DEFAULT_XML);
            }

        }
        BralatroTools.log(getClass().getName(), "XML: " + mXmlBrowsingTests);

        BralatroTelephonyManager telephonyManager = BralatroTelephonyManager.getInstance(getContext());
        // The Wi-Fi warning takes priority; the dual-SIM message is only checked when Wi-Fi is not
        // connected.
        checkConnectivity();
        if (mWifiConnected) {
            displayWifiWarning();
        }
        else {
            // Shown when the phone has two SIMs and data does not go through the operator SIM.
            if (telephonyManager.isDualSim() && !telephonyManager.isEnabledDataUsingOperatorSim()) {
                HomeGridFragment.showDualSimTestNotSavedMessage(getActivity());
            }
        }

    }

    @Override
    public void onPause() {
        // Stops keeping the screen on while this fragment is not in the foreground; onResume adds
        // the flag back.
        super.onPause();

        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The network may have changed while the fragment was paused, so the icon is refreshed on
        // every resume.
        refreshConnectivityIndicator();

        // Display the test result
        if(mTestResult == null) {
            mShowResultsButton.setVisibility(View.INVISIBLE);
        } else {
            // When the results screen is popped, this fragment's view is built again while its
            // fields remain, so the completed state is restored here from mTestResult.
            mTestLabelText.setText(getString(R.string.browsing_test_complete));
            mTestLabelStart.setText(getString(R.string.browsing_test_is_completed));
            mTestOrderText.setText(null);
            mShowResultsButton.setVisibility(View.VISIBLE);
            bStartTest.setText(getString(R.string.command_repeat_test));
            isTestRunning = false;
            stopAnimation();
        }

        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending task before the fragment goes away so no later callback reaches it.
        if (mCurrentTask != null) {
            mCurrentTask.cancel();
        }
        stopAnimation();
        super.onDestroy();
    }

    public void checkConnectivity() {

        // Checks Wi-Fi and mobile data separately through the per-type NetworkInfo lookups.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both flags start false, so a type whose NetworkInfo is null counts as not connected.
        mWifiConnected = false;
        mMobileDataConnected = false;
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            // A network counts only when it is both available and connected.
            if (wifi.isAvailable() && wifi.isConnected()) {
                mWifiConnected = true;
            }
        }
        NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null) {
            if (mobileNetwork.isAvailable() && mobileNetwork.isConnected()) {
                mMobileDataConnected = true;
            }
        }

        // Now update the UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon change touches views, so it is posted to the UI thread;
                // checkConnectivity is also called from task callbacks.
                refreshConnectivityIndicator();
            }
        });

    }

    /**
     * Needs mBrowsingTests and mIterator set by the start button handler; it only switches the
     * screen into running mode and hands control to doNextTask.
     */
    public void startBrowsingTest() {

        try {

            // Check if the BaseTest Parsing works
            if(mBrowsingTests == null || mBrowsingTests.isEmpty()) {
                // With no tests nothing changes on screen, and isTestRunning stays false.
                return;
            }

            // Keep the screen alive during the Test
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Init the vars
            isTestRunning = true;
            // Clearing mTestResult here means a later onResume will not show the previous run as
            // completed.
            mTestResult = null;
            mTestLabelStart.setText(null);
            bStartTest.setText(getString(R.string.browsing_test_cancel));

            // Start the animation
            startAnimation();

            // Run the first task
            doNextTask();

        } catch (Exception e) {
            BralatroTools.log(getClass().getName(), "startBrowsingTest: " + e.toString());
        }
    }
    /**
     * Ends a run from the cancel button or after a task error, and puts the screen back into its
     * idle state.
     */
    public void stopTest() {

        if(mCurrentTask != null) {
            mCurrentTask.cancel();
            stopAnimation();
        }

        bStartTest.setText(getString(R.string.browsing_test_start));
        isTestRunning = false;
        // With mTestResult null, onResume keeps the results button hidden.
        mTestResult = null;
        mTestLabelText.setText(null);
        mTestOrderText.setText(null);
        mTestLabelStart.setText(getString(R.string.browsing_test_please_press_button));

        // Stop keeping the screen alive when test is stopped
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Runs on the UI thread; it either starts the next task or, once the iterator is used up and
     * at least one result exists, finishes the run.
     */
    public void doNextTask() {
        try {
            // Get the test to perform
            BaseTest testToPerform = null;

            // Try to get the next task
            if (mIterator.hasNext()) {
                // The next test comes from the shared iterator, so tests run in the set's
                // iteration order.
                testToPerform = mIterator.next();

            } else if (!mIterator.hasNext() && mBrowserTestResults != null && !mBrowserTestResults.isEmpty()) {

                // Show final result
                mTestLabelText.setText(getString(R.string.browsing_test_complete));
                // The screen is switched to its completed state before the result is stored, so a
                // failure while saving is only logged.
                mTestLabelStart.setText(getString(R.string.browsing_test_is_completed));
                mTestOrderText.setText(null);
                bStartTest.setText(getString(R.string.command_repeat_test));
                isTestRunning = false;

                stopAnimation();

                try {
                    // FORMAT THE RESULT ITEM
                    // JSON object
                    JSONArray browserJson = new JSONArray();

                    // Visual Display
                    StringBuilder description = new StringBuilder();

                    // Builds the HTML summary and the JSON array in one pass over the recorded
                    // results.
                    for(int i = 0; i < mBrowserTestResults.size(); i++) {

                        // Get the result from the done task
                        BrowserTestResult result = (BrowserTestResult)mBrowserTestResults.get(i);

                        // Skip in case of timeout of error
                        if(result.hasTimedOut() || result.isError()) {
                            // Timed-out and failed results appear neither in the summary nor in
                            // the stored JSON.
                            continue;
                        }

                        // Formatting the result
                        description.append("<strong>" + String.format(getString(R.string.operator_test_test_n_of_n), result.getOrder(), mTestsCount) + "</strong><br><br>");
                        description.append("<strong>" + getString(R.string.browsing_test_results_test_label) + " </strong> " + result.getLabel() + "<br>");
                        description.append("<strong>" + getString(R.string.browsing_test_results_url_label) + " </strong> " + result.getUrl() + "<br>");
                        description.append("<strong>" + getString(R.string.browsing_test_results_load_time_label) + " </strong> " + result.getPageLoadTime() + " " + getString(R.string.speedunit_ms) +"<br>");
                        // Bytes are turned into kilobytes with one decimal, e.g. 254321 bytes
                        // gives 254.321, and round turns that into 254.3.
                        description.append("<strong>" + getString(R.string.browsing_test_results_size_label)+ " </strong> " + round(result.getTestBytesReceived()*1.0/1000) + " " + getString(R.string.unit_kb)+ "<br>");

                        description.append("<br>");

                        // JSON format saving
                        browserJson.put(result.toJson());
                    }

                    // Setting mTestResult here lets onResume and the results button show this run
                    // later.
                    mTestResult = description.toString();

                    mShowResultsButton.setVisibility(View.VISIBLE);

                    // Save result to DATALOGGER
                    MccService mccService = getService();
                    // The results go into a snapshot from the bound service, stored under the key
                    // "json_browser_test_results".
                    DataCollection dc = mccService.getCurrentStateSnapshot();
                    dc.setEventType(5, 18);
                    dc.putString("json_browser_test_results", browserJson.toString());
                    BralatroTools.log(getClass().getName(), dc.toJsonString(true));

                    // Save new data poll into offline storage
                    EventQueue queue = EventQueue.getInstance(getActivity());
                    // The record is added to the queue and the queue is saved before sending is
                    // attempted, so it is already stored when sendData runs.
                    queue.add(getActivity(), dc);

                    queue.saveQueue(getActivity());

                    mccService.sendData();

                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }

                // The run ends here; no new task is started.
                return;
            }

            // Check if we have a waiting task or a normal task
            if (testToPerform instanceof WaitTest) {
                // Init
                mCurrentTask = new WaitTestTask(testToPerform, this);

                // Display the waiting time in seconds
                String pleaseWait = String.format(getString(R.string.operator_test_waiting_for_n), testToPerform.getDuration()/1000);
                // The wait duration is divided by 1000 to show seconds, e.g. a duration of 30000
                // shows as 30.
                mTestLabelText.setText(pleaseWait);

            } else if (testToPerform instanceof BrowserTest) {
                // Init
                mCurrentTask = new BrowserTestTask(testToPerform, this, getActivity());

                // Display the test label
                String testing = String.format(getString(R.string.operator_test_generic), testToPerform.getLabel());
                mTestLabelText.setText(testing);
            }

            // Display the test position and the tests count
            String testXofY = String.format(getString(R.string.operator_test_test_n_of_n), testToPerform.getOrder(), mTestsCount);
            // The position shown is the test's own order value, not a count of tasks started so
            // far.
            mTestOrderText.setText(testXofY);

            // Do the task
            mCurrentTask.start();

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Same steps as the header back button: cancel any task, stop the animation, then pop the back
     * stack.
     */
    @Override
    public boolean onBackKeyPressed() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel();

            stopAnimation();
        }
        // Remove the fragment
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
        return true;
    }

    @Override
    public int getRequirements() {
        return 513;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }


    /**
     * Rounds to one decimal, e.g. 12.345 becomes 123.45 after the multiply, Math.round gives 123,
     * and dividing by 10.0 gives 12.3.
     */
    public double round(double v) {
        return Math.round(v * 10)/10.0;
    }


    // Load the default browsing tests XML
    private String getDefaultBrowsingXml(String fileName) {
        // The built-in script holds five page-load tests with order values 1 to 5, each with the
        // same timeout attribute of 15000.
        String xml = "<scheduled_tests>";
        xml += "<test order=\"1\" type=\"httptest\" timeout=\"15000\" label=\"Instagram\" url=\"http://www.instagram.com\" />";
        xml += "<test order=\"2\" type=\"httptest\" timeout=\"15000\" label=\"Facebook\" url=\"http://www.facebook.com\" />";
        xml += "<test order=\"3\" type=\"httptest\" timeout=\"15000\" label=\"WhatsApp\" url=\"https://www.whatsapp.com\" />";
        xml += "<test order=\"4\" type=\"httptest\" timeout=\"15000\" label=\"Twitter\" url=\"http://www.twitter.com\" />";
        xml += "<test order=\"5\" type=\"httptest\" timeout=\"15000\" label=\"Skype\" url=\"http://www.skype.com\" />";
        xml += "</scheduled_tests>";

        return xml;
    }

    @Override
    public void taskComplete(TestTask testTask, TestResult testResult) {

        // A null result is not recorded, but the run still moves on.
        if(testResult != null) {
            mBrowserTestResults.add(testResult);
        }

        // doNextTask updates views, so it is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doNextTask();
            }
        });
    }

    /**
     * A task error ends the whole run, unlike a timeout, which moves on to the next test.
     */
    @Override
    public void taskError(TestTask previousTask, TestResult testResult, Exception e) {

        // Connectivity is read again so the dialog can tell a lost connection apart from other
        // errors.
        checkConnectivity();
        BralatroTools.logError(getClass().getName(), "mWifiConnected : " + mWifiConnected + "---------mMobileDataConnected :" + mMobileDataConnected);
        mBrowserTestResults.add(testResult);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both flags false gives the no-connection message; otherwise the generic error
                // text is used.
                if((!mWifiConnected && !mMobileDataConnected)) {
                    displayError(R.string.browsing_test_error_no_connection_title, R.string.browsing_test_error_no_connection_text);
                } else {
                    displayError(R.string.browsing_test_generic_error_no_connection_title, R.string.browsing_test_generic_error_no_connection_text);
                }

                stopTest();
            }
        });
    }

    /**
     * Resolves the string resource ids and delegates to the String version.
     */
    public void displayError(int title, int description) {
        displayError(getResources().getString(title), getResources().getString(description));
    }

    public void displayError(String title, String description) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The system alert icon attribute is only set on API level 11 (HONEYCOMB) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }

        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(R.string.command_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void taskTimedOut(TestTask task, TestResult result) {

        // The timed-out result is still recorded, and the summary skips it later; the run then
        // goes on to the next test.
        mBrowserTestResults.add(result);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doNextTask();
            }
        });

    }

    /**
     * Does nothing if no timer is running; otherwise it resets to frame 0 and posts one update,
     * which puts the static frame back on screen.
     */
    public synchronized void stopAnimation() {
        if (mAnimTimer != null) {
            mAnimTimer.cancel();
            mAnimTimer = null;
            mAnimFrame = 0;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAnimation();
                }
            });
        }
    }

    /**
     * Stopping first makes sure at most one timer is driving the frames.
     */
    public synchronized void startAnimation() {
        stopAnimation();
        mAnimTimer = new Timer();
        // One frame every 150 ms, starting after 150 ms, so a full cycle of the 17 frames takes
        // 2550 ms.
        mAnimTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateAnimation();
                    }
                });
            }
        }, 150, 150);
    }

    /**
     * Shows the current frame, then advances the index, wrapping from the last frame back to 0.
     */
    public synchronized void updateAnimation() {
        Bitmap bitmap = mCachedBitmaps.get(mFrames[mAnimFrame]);
        if (mAnimFrame < mFrames.length - 1) {
            mAnimFrame++;
        } else {
            mAnimFrame = 0;
        }
        // A frame missing from the cache is skipped, but the index still advances.
        if (bitmap!=null) {
            mBrowserTestAnim.setImageBitmap(bitmap);
            mBrowserTestAnim.invalidate();
        }
    }

    /**
     * Shows the summary in a DebugLogFragment that replaces this one and is added to the back
     * stack, so back returns here.
     */
    public void showResults(String debug) {
        DebugLogFragment fragment = new DebugLogFragment();

        // Add the fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);
        transaction.addToBackStack(BROWSER_TEST_TAG);

        Bundle args = new Bundle();
        args.putString("DEBUG_STRING", debug);
        // Asks the log fragment to render the string as HTML, which the strong and br markup in
        // the summary relies on.
        args.putBoolean("display_as_html", true);
        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, BROWSER_TEST_TAG).commit();
    }

    /**
     * Shows a warning dialog about testing over Wi-Fi, with a shortcut to the Wi-Fi settings
     */
    public void displayWifiWarning() {
        mShownWifiWarning = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        builder.setTitle(R.string.speedtest_wifi_warning_title);
        builder.setMessage(R.string.speedtest_wifi_warning_text);
        builder.setPositiveButton(R.string.command_ok, null);
        // The negative button opens the system Wi-Fi settings screen; OK only closes the dialog.
        builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The icon follows BralatroNetworkTools, not the mWifiConnected flag. It changes only when
     * both images load, and any exception leaves it as it was.
     */
    public void refreshConnectivityIndicator() {
        try {
            // Set up our Test images
            int wifiImageId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestWifiIcon, R.drawable.speedtest_anim_right_wifi);
            int mobileImageId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestMobileIcon, R.drawable.speedtest_anim_right_mobile);
            ImageView connectionIcon = (ImageView) getActivity().findViewById(R.id.speedTestAnimRight);

            int topColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
            int bottomColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

            BitmapCache bitmapCache = BitmapCache.getInstance();
            Bitmap wifiImage = bitmapCache.loadBitmapWithColourOverlay(getResources(), wifiImageId, topColor, bottomColor);
            Bitmap mobileImage = bitmapCache.loadBitmapWithColourOverlay(getResources(), mobileImageId, topColor, bottomColor);

            if (wifiImage!=null && mobileImage!=null) {
                if (BralatroNetworkTools.isWifiConnected(getActivity())) {
                    connectionIcon.setImageBitmap(wifiImage);
                } else {
                    connectionIcon.setImageBitmap(mobileImage);
                }
            }

        } catch (Exception ex) {

        }

    }
}
