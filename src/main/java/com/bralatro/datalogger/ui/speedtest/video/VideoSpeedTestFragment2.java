/*
 * Runs a two-leg video streaming test and shows its progress on screen. The first leg downloads a
 * 720p file and the second a 360p file, each through a VideoDownloadThread that calls back into
 * this fragment as its listener. During each leg, the leg's VirtualVideoDownload decides whether
 * the local VideoView plays or pauses, so the display follows the simulated buffer rather than the
 * downloaded bytes. Once the server responds, a sampler thread records a throughput snapshot every
 * 250 ms. finishTest adds each leg's figures to running totals and starts the second leg after the
 * first; after the second it builds a DataCollection report, queues it and asks the service to
 * send it. The running and cancelled flags are shared by the UI handlers and the download
 * callbacks, and all view changes from callbacks are posted through runOnUiThread.
 */
package com.bralatro.datalogger.ui.speedtest.video;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThread;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThreadListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VirtualVideoDownload;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSpeedTestFragment2 extends BoundFragment implements GridActivityExtensions, VideoDownloadThreadListener {

    /**
     * Unit codes pick a branch in formatSpeed and also index UNIT_STRINGS, so their values must
     * stay 0 to 3 in the same order as the array.
     */
    private static final int UNIT_KBPS = 0;
    private static final int UNIT_MBPS = 1;
    private static final int UNIT_KBYTE_SEC = 2;
    private static final int UNIT_MBYTE_SEC = 3;

    /**
     * Labels in the same order as the UNIT_ constants, so UNIT_STRINGS[UNIT_MBPS] yields the
     * "Mbps" suffix that updateDownloadSpeed appends.
     */
    private static final String[] UNIT_STRINGS = {
            "kbps",
            "Mbps",
            "kB/s",
            "MB/s"
    };

    /**
     * Sampler for the current leg. startSpeedSampler replaces it only after the previous one has
     * been cancelled and joined, so at most one sampler writes to mSpeedSamples.
     */
    private SpeedSamplerThread mSpeedSamplerThread;

    /**
     * True once playback has been started for the current leg. reinitVideoView, stopSpeedTest and
     * the finish callback clear it, so the next leg starts playing from position 0 again.
     */
    private boolean mVideoViewSetup = false;
    /**
     * Set as soon as rebuffering is detected, on the callback thread, so the next progress update
     * that sees no rebuffering resumes playback from mPausePosition.
     */
    private boolean mVideoViewPaused = false;
    /**
     * Playback position in ms, read on the UI thread just before pausing for rebuffering and used
     * as the seek target on resume.
     */
    private int mPausePosition = 0;
    /**
     * Progress callbacks do nothing unless this is true and mSpeedTestCancelled is false.
     * startDownloadTest sets it, and stop, finish and destroy clear it.
     */
    private boolean mSpeedTestRunning = false;
    private boolean mSpeedTestCancelled = false;
    /**
     * Telephony network type from the last refreshNetworkConnectivity. mNetworkGeneration is
     * derived from it there: UNKNOWN, GPRS and EDGE map to 2, LTE maps to 4, and everything else
     * maps to 3.
     */
    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mNetworkGeneration = 3;
    private boolean mWifiConnected = false;
    private boolean mMobileDataConnected = false;
    /**
     * Network type recorded at the first progress update of a leg, then written to both network
     * fields of the report. startDownloadTest resets it to UNKNOWN so each leg records its own
     * value.
     */
    private int mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * 0 while the 720p leg runs and 1 while the 360p leg runs; it selects which labels
     * updateDownloadSpeed and finishTest write.
     */
    private int mTestNumber = 0;
    /**
     * Bytes downloaded by the time each resolution reached its minimum buffer time. Both are reset
     * when leg 0 starts and stay 0 if downloadProgressAtTime returns null.
     */
    private int mMinBufferSize360 = 0;
    private int mMinBufferSize720 = 0;
    /**
     * Per-run totals summed over both legs. startSpeedTest resets them; the report divides setup
     * time and the three speeds by 2 to get a two-leg mean, while size and duration totals are
     * only logged.
     */
    private int mTotalSetupTime = 0;
    private int mTotalMaxSpeed = 0;
    private int mTotalMinSpeed = 0;
    private int mTotalAvgSpeed = 0;
    private int mTotalDuration = 0;
    private int mTotalSize = 0;
    /**
     * One JSON string per sample, or an empty string when no tracker point was available.
     * startSpeedSampler swaps in a new list at the start of each leg.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<>();
    /**
     * elapsedRealtime when the current sampler started; each sample's "elapsed" is measured from
     * it.
     */
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample's JSON, used as the baseline for the next rate. It is null before a leg's
     * first sample, which is then written with zeros.
     */
    private JSONObject mLastSpeedSample = null;
    /**
     * Sampler period in ms; takeSpeedSample also reports elapsed as 0 while less than this much
     * time has passed since the sampler started.
     */
    private long mMinimumSampleDuration = 250; // 250 ms between samples

    private Button mSpeedTestButton;
    private ProgressBar mProgressBar;
    private TextView mMainLabel;
    private TextView mSpeedLabel;
    private TextView mMinSpeedTextView;
    private TextView mBufferedVideo360TextView;
    private TextView mBufferedVideo720TextView;
    private TextView mSetupTime360TextView;
    private TextView mSetupTime720TextView;
    private TextView mRebufferCount360TextView;
    private TextView mRebufferCount720TextView;
    private TextView mMinBuffer360TextView;
    private TextView mMinBuffer720TextView;
    /**
     * Download thread of the current leg, replaced by startDownloadTest. After the second leg, its
     * getters and results feed the report.
     */
    private VideoDownloadThread mVideoDownloadThread;
    private TextView mNetworkTypeTextView;
    private VideoView mVideoView;

    /**
     * One virtual download per resolution, created when its leg starts;
     * mVideoDisplayVirtualDownload points at the current leg's object and drives play and pause of
     * the VideoView.
     */
    private VirtualVideoDownload mVideo360;
    private VirtualVideoDownload mVideo720;
    private VirtualVideoDownload mVideoDisplayVirtualDownload;

    // Refreshes the network type display when the data collector is updated
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // onStart registers this receiver with a filter on the same action string. The
                // display is redrawn only when refreshNetworkConnectivity reports that Wi-Fi,
                // mobile data or the network type changed.
                if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION")) {
                    // The work is posted to the UI thread because refreshDisplay writes to a
                    // TextView.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshNetworkConnectivity()) refreshDisplay();
                        }
                    });
                }
            } catch (Exception ex) {
                // Any exception here, including one from getActivity() after the fragment is
                // detached, is logged instead of being thrown back into the broadcast delivery.
                BralatroTools.logException(getClass().getName(), ex);
            }
        }
    };

    /**
     * Inflates the layout, applies the app typeface and caches the views this fragment owns. The
     * start button and the video spinner are looked up later through the activity instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_video2, container, false);
        CommonResources.applyCustomTypeface(v);

        mNetworkTypeTextView = (TextView) v.findViewById(R.id.speedTestNetworkType);
        mMainLabel = (TextView) v.findViewById(R.id.progress_message);
        mVideoView = (VideoView) v.findViewById(R.id.video_view);
        mSpeedLabel = (TextView) v.findViewById(R.id.progress_state_message);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        mBufferedVideo360TextView = (TextView) v.findViewById(R.id.bufferedVideo360);
        mBufferedVideo720TextView = (TextView) v.findViewById(R.id.bufferedVideo720);
        mSetupTime360TextView = (TextView) v.findViewById(R.id.setupTime360);
        mSetupTime720TextView = (TextView) v.findViewById(R.id.setupTime720);
        mRebufferCount360TextView = (TextView) v.findViewById(R.id.rebufferCount360);
        mRebufferCount720TextView = (TextView) v.findViewById(R.id.rebufferCount720);
        mMinBuffer360TextView = (TextView) v.findViewById(R.id.minBuffer360);
        mMinBuffer720TextView = (TextView) v.findViewById(R.id.minBuffer720);
        mMinSpeedTextView = (TextView) v.findViewById(R.id.video_download_speed);

        return v;
    }

    /**
     * Sets up the shared header, the network label, the start button and the debug-only speed
     * panel, then prepares the video view. It runs after onCreateView, so the cached label views
     * already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Formatted header - show small logo
        getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

        // Formatted header - set title text
        TextView t = (TextView) getActivity().findViewById(R.id.header_title_label);
        if (t != null) {
            t.setText(getString(R.string.icon_video_speed_test));
        }

        // Stores the current connectivity before the first refreshDisplay and before the Wi-Fi
        // check below. The change flag it returns is not needed here, because the display is
        // always refreshed on creation.
        refreshNetworkConnectivity();
        refreshDisplay();

        // Formatted header - show back button
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        ll.setVisibility(View.VISIBLE);

        ImageButton ib = (ImageButton) ll.findViewById(R.id.header_btn_back);
        ib.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button stops any running leg as a cancel, not an error, before the
                // fragment is popped, so the download thread and the sampler stop with the screen.
                stopSpeedTest(false);
                FragmentManager fm = getFragmentManager();
                if (fm != null) fm.popBackStack();
            }
        });

        // Formatted header - hide right button
        ll = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        ll.setVisibility(View.GONE);

        // Icon loading and the initial label texts share one try block. An exception in loading or
        // colouring skips everything after it in the block, including the "ready" text.
        try {
            // Load the icons and apply custom colours
            BitmapCache instance = BitmapCache.getInstance();
            // Get icon colour parameters for this theme
            int colourTop, colourBottom;
            colourTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
            colourBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

            // Speed test animation left icon
            int phoneResourceId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon, R.drawable.speedtest_anim_left);
            Bitmap resultIcon0 = instance.loadBitmapWithColourOverlay(getResources(), phoneResourceId, colourTop, colourBottom);
            if (resultIcon0 != null) {
                ImageView imageView = (ImageView) getActivity().findViewById(R.id.speedTestAnimLeft);
                if (imageView != null) imageView.setImageBitmap(resultIcon0);
            }

            // Decorations around network type
            int leftId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestLeftSeparator, R.drawable.speedtest_separator_left);
            int rightId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestRightSeparator, R.drawable.speedtest_separator_right);
            BitmapDrawable leftResult = instance.loadBitmapDrawableWithColourOverlay(getResources(), leftId, colourTop, colourBottom);
            BitmapDrawable rightResult = instance.loadBitmapDrawableWithColourOverlay(getResources(), rightId, colourTop, colourBottom);
            // The separators are applied only when both bitmaps loaded, so the label never gets a
            // decoration on one side only.
            if (leftResult != null && rightResult != null) {
                if (mNetworkTypeTextView != null) {
                    // Left, top, right, bottom
                    mNetworkTypeTextView.setCompoundDrawablesWithIntrinsicBounds(leftResult, null, rightResult, null);
                }
            }

            mMainLabel.setText(R.string.video_test_ready);

            // Clear label but reserve space for message
            mSpeedLabel.setText("");

        } catch (Exception ex) { }

        // Button switches between start test/cancel test
        mSpeedTestButton = (Button) getActivity().findViewById(R.id.speedtest_button);
        // Start state of the button. startSpeedTest, startDownloadTest, finishTest and
        // stopSpeedTest later swap the listener between starting and cancelling a test.
        mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
        mSpeedTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTest();
            }
        });

        // Speed display only visible in debug mode
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            // The per-leg speed, buffer and rebuffer labels live in this container, so outside
            // debug mode they are updated but hidden.
            getActivity().findViewById(R.id.speed_display_container).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.speed_display_container).setVisibility(View.GONE);
        }

        // On Wi-Fi the user is warned with a route to the settings, but the test can still be
        // started.
        if (mWifiConnected) displayWifiWarning();

        // Initialise the video view
        reinitVideoView();
    }

    // On launch and when the view has completed a test, reinit the video view
    public void reinitVideoView() {
        // Ready the VideoView for a new play back test
        final String videoPath = "android.resource://" + getActivity().getPackageName() + "/raw/bralatro";
        // Clearing both flags means the first progress update that sees no rebuffering starts
        // playback from 0 instead of resuming a stale position.
        mVideoViewSetup = false;
        mVideoViewPaused = false;

        // Indeterminate spinner on start-up
        ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.video_view_spinner);
        // The spinner stays hidden until a leg starts; startDownloadTest makes it visible.
        pb.setVisibility(View.INVISIBLE);
        pb.setIndeterminate(true);

        // The VideoView plays a video bundled in the app's raw resources, not the downloaded file.
        // The download only decides when this local video plays and pauses.
        mVideoView.setVideoURI(Uri.parse(videoPath));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer media) {
                BralatroTools.log(getClass().getName(), "Prepared video");
                // Preparing only seeks to the start; playback itself begins from the progress
                // callback once the virtual buffer allows it.
                mVideoView.seekTo(0);
            }
        });
    }
    /**
     * Re-reads the telephony network type and the Wi-Fi and mobile connection state, then returns
     * true if any of the three differs from the previous call. For example, Wi-Fi dropping while
     * the type stays LTE returns true, and a second call with nothing changed returns false.
     */
    public boolean refreshNetworkConnectivity() {
        boolean wasWifiConnected = mWifiConnected;
        boolean wasMobileDataConnected = mMobileDataConnected;
        int prevNetworkType = mNetworkType;

        BralatroTelephonyManager mti = BralatroTelephonyManager.getInstance(getContext());
        mNetworkType = mti.getNetworkType();
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN
                || mNetworkType == TelephonyManager.NETWORK_TYPE_GPRS
                || mNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            mNetworkGeneration = 2;
        } else if (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
            mNetworkGeneration = 4;
        } else {
            mNetworkGeneration = 3;
        }

        // Both flags are cleared first, so a null NetworkInfo, or one that is unavailable or not
        // connected, counts as disconnected.
        mWifiConnected = false;
        mMobileDataConnected = false;
        // Test network connectivity
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) {
            mWifiConnected = true;
        }
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected()) {
            mMobileDataConnected = true;
        }

        return (wasWifiConnected != mWifiConnected)
                        || (wasMobileDataConnected != mMobileDataConnected)
                        || (prevNetworkType != mNetworkType);
    }
    /**
     * Clears the keep-screen-on flag that onResume sets, so the screen only stays on while this
     * fragment is visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clear the 'keep screen on' flag
        if (getActivity() != null) getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the stored network values; it does not query the network again.
        refreshDisplay();

        // Set keep screen on flag when visible, clear when hidden
        if (getActivity() != null) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registration here is paired with unregistration in onStop, so updates are only received
     * while the fragment is started; failures in either step are ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register for events
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
        } catch (Exception ex) { }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister for events
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        } catch (Exception ex) {}
    }

    /**
     * onDestroyView follows the same stop order as stopSpeedTest but touches no views, because
     * they are being torn down.
     */
    @Override
    public void onDestroyView() {
        // Halt any running test so the download and the sampler do not outlive the screen
        stopSpeedSampler();
        mSpeedTestCancelled = true;
        mSpeedTestRunning = false;
        // Callbacks the thread still delivers afterwards see mSpeedTestCancelled and skip tallying
        // and reporting.
        if (mVideoDownloadThread != null) mVideoDownloadThread.cancel();
        super.onDestroyView();
    }

    /**
     * Shows the Wi-Fi warning. OK only dismisses the dialog, while the negative button opens the
     * system Wi-Fi settings.
     */
    public void displayWifiWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setIconAttribute is only called on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        builder.setTitle(R.string.speedtest_wifi_warning_title);
        builder.setMessage(R.string.speedtest_wifi_warning_text);
        builder.setPositiveButton(R.string.command_ok, null);
        builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Displays an error dialog
    public void displayError(int title, int message) {
        // Resolves both string resource ids and delegates to the String overload.
        displayError(getResources().getString(title), getResources().getString(message));
    }

    // Overloaded method
    public void displayError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.command_ok, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Cancel a speed test which is in progress
    public void stopSpeedTest(boolean error) {
        // Cancel the sampler thread
        stopSpeedSampler();

        // The sampler is stopped first, and then the flags are set. With the cancelled flag set,
        // pending progress callbacks become no-ops and the finish callback returns before
        // finishTest.
        mSpeedTestCancelled = true;
        mSpeedTestRunning = false;
        if (mVideoDownloadThread != null) mVideoDownloadThread.cancel();
        // With setup cleared, a later test starts playing from 0. Marking the view paused matches
        // the pause call just below.
        mVideoViewSetup = false;
        mVideoViewPaused = true;
        mVideoView.pause();
        ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.INVISIBLE);
        // error is true for an offline start and for the download error callback, and false for
        // the cancel button and the back button.
        if (error) {
            mMainLabel.setText(R.string.video_test_error);
        } else {
            mMainLabel.setText(R.string.video_test_cancelled);
        }
        // Restores the start look and listener that startSpeedTest and startDownloadTest replaced.
        mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
        mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
        mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeedTest();
            }
        });
    }

    // Start a new speed test
    public void startSpeedTest() {
        // The cancel-style background is set before the running check, so it applies both when a
        // new test starts and when the toast refuses a second one.
        mSpeedTestButton.setBackground(
                ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel)
        );
        if (mSpeedTestRunning) {
            // don't let user start new test while one is running
            Toast.makeText(getActivity(), R.string.speedtest_already_testing, Toast.LENGTH_SHORT).show();
        } else {
            // Clear any existing results
            mBufferedVideo360TextView.setText("");
            mBufferedVideo720TextView.setText("");
            mSetupTime360TextView.setText("");
            mSetupTime720TextView.setText("");
            mRebufferCount720TextView.setText("");
            mRebufferCount360TextView.setText("");
            mMinBuffer720TextView.setText("");
            mMinBuffer360TextView.setText("");
            mMinSpeedTextView.setText("");
            // Reset statistics
            mTotalSetupTime = 0;
            mTotalMaxSpeed = 0;
            mTotalMinSpeed = 0;
            mTotalAvgSpeed = 0;
            mTotalDuration = 0;
            mTotalSize = 0;
            startDownloadTest(0);
        }
    }

    // Starts the download test
    public void startDownloadTest(int testNum) {

        // Current test number
        mTestNumber = testNum;

        // Reinitialising on every leg makes each leg's playback restart from the beginning of the
        // local video.
        reinitVideoView();
        ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.VISIBLE);

        // Both test files are fetched from the configured base URL plus a fixed path.
        String baseUrl = MccServiceSettings.getBaseUrl(false);
        // Leg 0 downloads the 720p file and leg 1 the 360p file. Each leg gets a new thread and a
        // new VirtualVideoDownload, which becomes the display driver.
        if (mTestNumber == 0) {
            mMinBufferSize360 = 0;
            mMinBufferSize720 = 0;

            // The 20000 passed to the thread is the same value finishTest and the progress
            // callback use as the progress bar maximum.
            mVideoDownloadThread = new VideoDownloadThread(getActivity(), 20000,
                    baseUrl + "/MCCcollect/videotest_720p.mp4", this);
            mVideo720 = new VirtualVideoDownload(720, 2628000);
            mVideoDownloadThread.addVirtualVideoDownload(mVideo720);
            mVideoDisplayVirtualDownload = mVideo720;
        } else if (mTestNumber == 1) {
            mVideoDownloadThread = new VideoDownloadThread(getActivity(), 20000,
                    baseUrl + "/MCCcollect/videotest_360p.mp4", this);
            mVideo360 = new VirtualVideoDownload(360, 878000);
            mVideoDownloadThread.addVirtualVideoDownload(mVideo360);
            mVideoDisplayVirtualDownload = mVideo360;
        }

        // Reset so that the first progress update of this leg records the network type in use
        // during the download.
        mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        // Set before the thread starts, so its first progress callback passes the running and
        // cancelled check.
        mSpeedTestRunning = true;
        mSpeedTestCancelled = false;

        Toast.makeText(getActivity(), R.string.starting_video_test, Toast.LENGTH_SHORT).show();

        // The label shows the leg number, so the run reads "(0)" and then "(1)".
        mMainLabel.setText(getString(R.string.video_test_streaming) + " (" +
                mTestNumber + ")");


        mSpeedTestButton.setText(getResources().getString(R.string.command_cancel_speed_test));
        // While a leg runs, the button cancels instead of starting.
        mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSpeedTest(false);
            }
        });

        // Don't start the download if offline
        if (!mWifiConnected && !mMobileDataConnected) {
            stopSpeedTest(true);
            displayError(R.string.speedtest_error_no_connection_title, R.string.speedtest_error_no_connection_text);
        } else {
            mVideoDownloadThread.start();
        }
    }

    /**
     * Runs on the UI thread from videoDownloadThreadFinished at the end of each leg. It adds the
     * leg's figures to the totals, then either starts leg 1 or, after leg 1, writes the report.
     */
    public void finishTest() {
        try {
            // Stop the sampler thread
            stopSpeedSampler();

            // The flags are cleared between legs; startDownloadTest(1) sets the running flag
            // again.
            mSpeedTestCancelled = false;
            mSpeedTestRunning = false;

            // Fills the bar to the same 20000 maximum used during progress updates.
            mProgressBar.setProgress(20000);
            mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
            mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSpeedTest();
                }
            });

            // The "Test complete" text is also set after leg 0, where startDownloadTest(1) then
            // replaces it with the streaming label.
            mMainLabel.setText("Test complete");

            // Tally up our statistics for 720p and 360p tests.
            mTotalSetupTime += mVideoDownloadThread.getSetupTime();
            mTotalMinSpeed += mVideoDownloadThread.getMinSpeed();
            mTotalAvgSpeed += mVideoDownloadThread.getAvgSpeed();
            mTotalMaxSpeed += mVideoDownloadThread.getMaxSpeed();
            mTotalSize += mVideoDownloadThread.getTotalDataTransferred();
            mTotalDuration += mVideoDownloadThread.getTotalDataTransferTime();

            if (mTestNumber == 0) {
                // Converts the 720p minimum buffer time into the number of bytes downloaded by
                // then. A null result leaves the 0 set when leg 0 started.
                VideoDownloadThread.DownloadProgress dp = mVideoDownloadThread.downloadProgressAtTime(mVideo720.getMinimumBufferTime());
                if (dp != null)
                    mMinBufferSize720 = dp.bytes;

                // Estimated rebuffer count is the minimum buffer time divided by 2000, minus 1,
                // clamped at 0. For 7000 ms this gives 2, and for 1500 ms the result is negative
                // and becomes 0. On success the report overwrites this label with
                // getRebufferCount.
                int rebufferCount = (int) (mVideo720.getMinimumBufferTime() / 2000 - 1);
                if (rebufferCount < 0) rebufferCount = 0;
                mRebufferCount720TextView.setText("" + rebufferCount);
                mMinBuffer720TextView.setText("" + mVideo720.getMinimumBufferTime());

                // Second leg of the test
                if (!mSpeedTestCancelled) startDownloadTest(1);
            } else {
                // The 360p leg stores its byte figure and then ends the run instead of starting
                // another leg.
                VideoDownloadThread.DownloadProgress dp = mVideoDownloadThread.downloadProgressAtTime(mVideo360.getMinimumBufferTime());
                if (dp != null)
                    mMinBufferSize360 = dp.bytes;

                // Restores the start look only after the second leg, since after leg 0 the next
                // leg keeps the cancel look.
                mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
                if (!mSpeedTestCancelled) prepareVideoSpeedTestReport();
            }

        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    // Formats a bytes-per-second rate in the given unit, or as a plain number for unknown units
    public String formatSpeed(double bytesPerSecond, int mode) {
        if (mode == UNIT_KBPS) {
            Long rate = (long)(1.0 * bytesPerSecond * 8 / 1000);
            return new DecimalFormat("###,###,###").format(rate);
        } else if (mode == UNIT_MBPS) {
            Double rate = 1.0 * bytesPerSecond * 8 / 1000000;
            return new DecimalFormat("###,###,##0.00").format(rate);
        } else if (mode == UNIT_KBYTE_SEC) {
            Double rate = 1.0 * bytesPerSecond / 1024;
            return new DecimalFormat("###,###,##0.00").format(rate);
        } else if (mode == UNIT_MBYTE_SEC) {
            Double rate = 1.0 * bytesPerSecond / (1024*1024);
            return new DecimalFormat("###,###,##0.00").format(rate);
        } else {
            // An unknown mode falls back to plain bytes per second, truncated to a whole number.
            return "" + (long)bytesPerSecond;
        }
    }

    /**
     * Shows "WIFI" whenever Wi-Fi is connected, even if mobile data is also up. Otherwise it shows
     * the generation and the type string, so an LTE network is shown as "4G (" plus the LTE type
     * string plus ")".
     */
    public void refreshDisplay() {
        if (mWifiConnected) {
            mNetworkTypeTextView.setText("WIFI");
        } else {
            String nt = mNetworkGeneration + "G";
            String ntExtra = DataCollectorStrings.getNetworkTypeString(mNetworkType);
            mNetworkTypeTextView.setText(nt + " (" + ntExtra + ")");
        }
    }

    /**
     * Posts label updates to the UI thread, because it is called from the download thread's
     * progress callback and from the UI-thread finish handler. The speeds are shown in Mbps, and
     * the buffer, setup and rebuffer labels of the current leg are chosen by mTestNumber.
     */
    public void updateDownloadSpeed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSpeedLabel != null) mSpeedLabel.setText(formatSpeed(mVideoDownloadThread.getAvgSpeed(), UNIT_MBPS) + " " + UNIT_STRINGS[UNIT_MBPS]);
                // Summary of min/avg/max download speed
                String speedText = getString(R.string.speed) + " " +
                        formatSpeed(mVideoDownloadThread.getMinSpeed(), UNIT_MBPS) + " / " +
                        formatSpeed(mVideoDownloadThread.getAvgSpeed(), UNIT_MBPS) + " / " +
                        formatSpeed(mVideoDownloadThread.getMaxSpeed(), UNIT_MBPS)
                        + " " + UNIT_STRINGS[UNIT_MBPS];
                mMinSpeedTextView.setText(speedText);
                if (mTestNumber == 0) {
                    // The buffer position is shown as mm:ss through durationToTime; setup duration
                    // and rebuffer count are shown as raw numbers.
                    mBufferedVideo720TextView.setText(durationToTime(mVideo720.getBufferPosition()));
                    mSetupTime720TextView.setText("" + mVideo720.getSetupDuration());
                    mRebufferCount720TextView.setText("" + mVideo720.getRebufferCount());
                } else {
                    mBufferedVideo360TextView.setText(durationToTime(mVideo360.getBufferPosition()));
                    mSetupTime360TextView.setText("" + mVideo360.getSetupDuration());
                    mRebufferCount360TextView.setText("" + mVideo360.getRebufferCount());
                }
            }
        });
    }

    /**
     * Only logs; the sampler and spinner wait for the response callback.
     */
    @Override
    public void videoDownloadThreadStarted(VideoDownloadThread downloadThread, String url) {
        BralatroTools.logError(getClass().getName(), "videoDownloaderStarted");
    }

    @Override
    public void videoDownloadThreadReceivedResponse(VideoDownloadThread downloadThread, String url, long timeMs) {
        BralatroTools.logError(getClass().getName(), "videoDownloaderReceivedResponse");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Start the sampler thread
               startSpeedSampler();
               ProgressBar pb = (ProgressBar)getActivity().findViewById(R.id.video_view_spinner);
               pb.setVisibility(View.VISIBLE);
               pb.setIndeterminate(true);
            }
        });
    }

    @Override
    public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread downloadThread, long totalBytes, long elapsedTime) {
        BralatroTools.logError(getClass().getName(), "videoDownloaderDownloadProgressUpdated");
        // Updates that arrive after a cancel or after a leg ended are logged and otherwise
        // ignored.
        if (mSpeedTestCancelled || !mSpeedTestRunning) {
            BralatroTools.logError(getClass().getName(), "Test cancelled");
        } else {
            // Records the network type only once per leg, at the first accepted update.
            if (mDownloadNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                BralatroTelephonyManager mti = BralatroTelephonyManager.getInstance(getContext());
                mDownloadNetworkType = mti.getNetworkType();
            }

            // Resume the video when we've precached a long piece
            if (mVideoDisplayVirtualDownload != null &&
                    !mVideoDisplayVirtualDownload.isRebuffering() &&
                    (!mVideoViewSetup || mVideoViewPaused)) {
                BralatroTools.logError(getClass().getName(), "videoDownloaderDownloadProgressUpdated: filled buffer");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the loading spinner
                        ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.INVISIBLE);
                        if (!mVideoViewSetup) {
                            // First time
                            mVideoViewSetup = true;
                            mVideoViewPaused = false;
                            mVideoView.seekTo(0);
                            mVideoView.start();
                        } else {
                            mVideoViewPaused = false;
                            mVideoView.seekTo(mPausePosition);
                            mVideoView.start();
                        }
                    }
                });
            } else if (mVideoDisplayVirtualDownload != null &&
                    mVideoDisplayVirtualDownload.isRebuffering() &&
                    mVideoViewSetup) {
                // Pause the video when it's necessary to allow some buffering
                mVideoViewPaused = true;
                BralatroTools.logError(getClass().getName(), "videoDownloaderDownloadProgressUpdated: buffering");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.VISIBLE);
                        mPausePosition = mVideoView.getCurrentPosition();
                        mVideoView.pause();
                    }
                });
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update progress bar
                    mProgressBar.setMax(20000);
                    mProgressBar.setProgress((int) elapsedTime);
                }
            });

            // Runs for every accepted update, whether the view was just started, paused or left as
            // it was.
            updateDownloadSpeed();
        }
    }

    @Override
    public void videoDownloadThreadFinished(VideoDownloadThread downloadThread, String url, int totalBytes, long setupTime, long duration,
                                                 ArrayList<TimedDataChunk> timedData, ArrayList<VideoDownloadThread.DownloadProgress> download_progress) {
        BralatroTools.logError(getClass().getName(), "videoDownloaderFinished");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Halt the video before the results are tallied
                mVideoViewSetup = false;
                mVideoViewPaused = true;
                mVideoView.pause();
                ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.INVISIBLE);
                updateDownloadSpeed();
                // A cancelled leg stops here, so its figures are never tallied and no further leg
                // or report follows.
                if (mSpeedTestCancelled) return;
                mSpeedTestCancelled = false;
                mSpeedTestRunning = false;
                mVideoViewSetup = false;
                // finishTest adds this leg to the totals and either starts the 360p leg or writes
                // the report.
                finishTest();
            }
        });

    }

    @Override
    public void videoDownloadThreadFinishedWithError(VideoDownloadThread downloadThread, String url, Throwable err) {
        BralatroTools.logError(getClass().getName(), "videoDownloaderFinishedWithError");
        // The report is written before the UI is stopped. Unless the results carry ERROR_NO_ERROR,
        // it goes through the failure branch with a placeholder test entry.
        prepareVideoSpeedTestReport();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops the run as an error; stopSpeedTest also stops the sampler and resets the
                // button.
                stopSpeedTest(true);
                displayError(R.string.speedtest_error_title, R.string.speedtest_error_text);
            }
        });
    }

    /**
     * Turns milliseconds into zero-padded mm:ss, dropping the leftover milliseconds. For example,
     * 125000 becomes 2 minutes and 5 seconds, shown as "02:05". Minutes above 99 print with all
     * their digits.
     */
    public String durationToTime(long duration) {
        int mins = (int)(duration / 60000);
        int secs = (int)((duration - (mins * 60000)) / 1000);
        StringBuffer out = new StringBuffer();
        out.append(mins < 10 ? "0" + mins : mins);
        out.append(':');
        out.append(secs < 10 ? "0" + secs : secs);
        return out.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Speed sampling
    ///////////////////////////////////////////////////////////////////////////
    public void startSpeedSampler() {
        // Each call starts a fresh sample list, and a sampler is started when each leg gets its
        // response. The samples left in the list at report time therefore belong to the 360p leg.
        // Cancel any earlier sampler first so that only one thread ever writes to mSpeedSamples.
        cancelSpeedSamplerAndWait();
        // A new list is made here rather than the old one being cleared, so samples from the 720p
        // leg are kept out of the report.
        mSpeedSamples = new ArrayList<>();
        // The base time for the "elapsed" values of this leg.
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        // With no previous sample, the first sample of the leg is written with zero elapsed, size
        // and rate.
        mLastSpeedSample = null;

        // The sampler takes the 250 ms period both as its sleep interval and as its cut-off for
        // very short periods.
        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();
    }
    /**
     * Stops the current sampler and blocks the caller until its loop exits. cancel interrupts the
     * sleep, so the wait is at most one takeSpeedSample call. If the caller is interrupted while
     * waiting, its interrupt flag is restored. After the first leg, the reference points to a
     * finished thread, so join returns at once.
     */
    private void cancelSpeedSamplerAndWait() {
        if (mSpeedSamplerThread == null) return;
        mSpeedSamplerThread.cancel();
        try {
            mSpeedSamplerThread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    public void stopSpeedSampler() {
        // Waiting for the thread first means no sample is added while the list is read below.
        cancelSpeedSamplerAndWait();

        // Log the collected samples
        try {
            Iterator<String> iterator = mSpeedSamples.iterator();
            while (iterator.hasNext()) {
                JSONObject sample = new JSONObject(iterator.next());
                // The stored rate is in bytes per second; multiplying by 8 and dividing by 1000
                // logs it in kbps, so 200000 B/s is logged as 1600 kbps.
                BralatroTools.logInfo(getClass().getName(), "Sample: " + sample.getLong("elapsed") + " ms   " + sample.getLong("size") + " bytes   " + sample.getLong("rate")*8/1000 + " kbps");
            }
        } catch (Exception ex) { BralatroTools.logException(getClass().getName(), ex); }
    }
    /**
     * Runs on the sampler thread. It combines the service's latest tracker point with the
     * cumulative bytes of the current download thread and the rate since the previous sample, and
     * stores the result as one JSON string.
     */
    public void takeSpeedSample() {
        try {
            long snapshotTime = SystemClock.elapsedRealtime();
            // Cumulative bytes for the current leg, read before the tracker point so that the size
            // matches snapshotTime.
            long dataTransferred = mVideoDownloadThread.getTotalDataTransferred();
            String sampleStr = "";

            // Speed sample is a snapshot of the latest tracker point plus throughput
            MiniTrackerPoint mtp = getService().getDataCollector().getMiniTracker().getLatestPoint();
            if (mtp != null) {
                // The tracker point's timestamp is set to -1 before it is serialised; time is
                // carried by "elapsed" instead.
                mtp.setTimestamp(-1); // No timestamps required
                JSONObject jp = mtp.toJsonObject();
                long elapsed = snapshotTime - mSpeedSamplerStartTime;
                // Elapsed time set to zero until minimum sample duration was reached
                if (elapsed < mMinimumSampleDuration) elapsed = 0;

                // Add values for elapsed time, throughput & rate
                if (mLastSpeedSample != null) {
                    // Elapsed time & cumulative bytes
                    jp.put("elapsed", elapsed);
                    jp.put("size", dataTransferred);

                    // Rate in bytes per second based on difference between last sample & this sample
                    long lastDataTransferred = mLastSpeedSample.getLong("size");
                    long timeSinceLastSample = elapsed - mLastSpeedSample.getLong("elapsed");
                    long dataSinceLastSample = dataTransferred - lastDataTransferred;
                    // The rate is the byte difference per millisecond scaled to bytes per second.
                    // For example, going from elapsed 500 and size 100000 to elapsed 750 and size
                    // 150000 gives 50000 * 1000 / 250 = 200000 B/s. A zero or negative time or
                    // byte difference records a rate of 0.
                    if (timeSinceLastSample > 0 && dataSinceLastSample > 0) {
                        jp.put("rate", (dataSinceLastSample * 1000) / timeSinceLastSample);
                    } else {
                        // No data transferred since last sample
                        jp.put("rate", 0);
                    }
                } else {
                    // Initial values for first sample
                    jp.put("elapsed", 0);
                    jp.put("size", 0);
                    jp.put("rate", 0);
                }

                // Set current sample as last sample
                mLastSpeedSample = jp;

                // String to be stored in list
                sampleStr = jp.toString();
            }

            // The string is added even when no tracker point was available; it is then empty, and
            // the report skips it.
            mSpeedSamples.add(sampleStr);
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }
    /**
     * Sampling loop for one leg: it takes a sample, sleeps for the period, and repeats until
     * cancelled.
     */
    private class SpeedSamplerThread extends Thread {
        /**
         * Written by cancel from another thread. The interrupt in cancel is what ends a sleep
         * already in progress.
         */
        public boolean isCancelled = false;
        private long mSampleTime = 0;

        public SpeedSamplerThread(long sampleTime) {
            super();
            mSampleTime = sampleTime;
        }
        @Override
        public void run() {
            try {
                isCancelled = false;
                // Don't sample more frequently than every 10 ms
                if (mSampleTime <= 10) cancel();
                while (!isCancelled) {
                    // Take a sample and pause before next
                    takeSpeedSample();
                    // An InterruptedException from this sleep leaves the loop through the outer
                    // catch, which ends the thread.
                    sleep(mSampleTime);
                }
            } catch (Exception ex) { }
        }
        public void cancel() {
            isCancelled = true;
            interrupt();
        }
    }
    ///////////////////////////////////////////////////////////////////////////

    public void prepareVideoSpeedTestReport() {
        // Builds the video test event from the current service state and the last download thread.
        // On success it adds both legs' results and the samples; otherwise it adds one placeholder
        // test. The event is then queued, saved and sent.
        try {
            BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");

            // The results come from the last thread, which is the 360p leg after a normal run, or
            // the leg that failed on the error path.
            VideoDownloadTestResult results = mVideoDownloadThread.getResults();

            MccService service = getService();
            DataCollection dc = service.getCurrentStateSnapshot();
            // The same network-type string, recorded during the download, is written to both keys.
            dc.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
            dc.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
            dc.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST, DataCollection.EVENT_SUBTYPE_NONE);
            dc.putString("json_video_test_url", mVideoDownloadThread.getUrl());
            // The result's error code indexes TestTask.ERROR_CODES. With no result at all,
            // ERROR_NETWORK_CONNECTION_ERROR is used.
            if (results != null)
                dc.putString("json_video_test_error_code", TestTask.ERROR_CODES[results.getErrorCode()]);
            else
                dc.putString("json_video_test_error_code", TestTask.ERROR_CODES[TestTask.ERROR_NETWORK_CONNECTION_ERROR]);

            // Only fill in results table on success
            if (results != null && results.getErrorCode() == TestTask.ERROR_NO_ERROR) {
                // Print to log for debug
                BralatroTools.logInfo(getClass().getName(), "Setup Time: " + (mTotalSetupTime / 2) + " ms");
                // Halving the two-leg totals gives their mean. For example, minimum speeds of
                // 100000 and 300000 B/s give 200000, which is logged as "1,600" kbps.
                BralatroTools.logInfo(getClass().getName(), "Min Speed: " + formatSpeed(mTotalMinSpeed / 2, UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(getClass().getName(), "Avg Speed: " + formatSpeed(mTotalAvgSpeed / 2, UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(getClass().getName(), "Max Speed: " + formatSpeed(mTotalMaxSpeed / 2, UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(getClass().getName(), "Volume Downloaded: " + mTotalSize + " bytes");
                BralatroTools.logInfo(getClass().getName(), "Download Duration: " + mTotalDuration + " ms");
                BralatroTools.logInfo(getClass().getName(), "---- Video 360p ----");
                BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo360.getPlayStartTime() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo360.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + mMinBufferSize360 + " bytes");
                BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo360.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo360.getRebufferCount() + " ms");
                BralatroTools.logInfo(getClass().getName(), "---- Video 720p ----");
                BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo720.getPlayStartTime() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo720.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + mMinBufferSize720 + " bytes");
                BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo720.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo720.getRebufferCount() + " ms");


                // On success, both legs' labels are overwritten with the final rebuffer counts and
                // minimum buffer times, replacing the estimate finishTest showed for 720p.
                mRebufferCount360TextView.setText("" + mVideo360.getRebufferCount());
                mRebufferCount720TextView.setText("" + mVideo720.getRebufferCount());
                mMinBuffer360TextView.setText("" + mVideo360.getMinimumBufferTime());
                mMinBuffer720TextView.setText("" + mVideo720.getMinimumBufferTime());

                // Report includes a json array of results, one object per test
                JSONArray tests = new JSONArray();

                // The tests array holds one object per resolution, 360 first and then 720, each
                // with its play, buffer and rebuffer figures.
                JSONObject j360 = new JSONObject();
                j360.put("resolution", 360);
                j360.put("play_time", mVideo360.getPlayStartTime());
                j360.put("buffer_time", mVideo360.getMinimumBufferTime());
                j360.put("buffer_size", mMinBufferSize360);
                j360.put("rebuffer_count", mVideo360.getRebufferCount());
                j360.put("rebuffer_time", mVideo360.getRebufferingDuration());

                tests.put(j360);

                JSONObject j720 = new JSONObject();
                j720.put("resolution", 720);
                j720.put("play_time", mVideo720.getPlayStartTime());
                j720.put("buffer_time", mVideo720.getMinimumBufferTime());
                j720.put("buffer_size", mMinBufferSize720);
                j720.put("rebuffer_count", mVideo720.getRebufferCount());
                j720.put("rebuffer_time", mVideo720.getRebufferingDuration());

                tests.put(j720);

                // Halving uses integer division and truncates; for example, setup times of 301 and
                // 400 ms give 350.
                dc.putLong("json_video_test_setup_time", mTotalSetupTime / 2);
                dc.putLong("json_video_test_download_speed_min", mTotalMinSpeed / 2);
                dc.putLong("json_video_test_download_speed_max", mTotalMaxSpeed / 2);
                dc.putLong("json_video_test_download_speed_avg", mTotalAvgSpeed / 2);
                // Unlike the logged totals, the downloaded size and duration written here come
                // from the last thread only, meaning the 360p leg.
                dc.putLong("json_video_test_total_downloaded", mVideoDownloadThread.getTotalDataTransferred());
                dc.putLong("json_video_test_total_download_duration", mVideoDownloadThread.getTotalDataTransferTime());
                dc.putString("json_video_test_tests", tests.toString());
                dc.putString("json_video_test_url", mVideoDownloadThread.getUrl());

                //////////////////////////////////////////////////
                // Speed Sampler
                //////////////////////////////////////////////////
                if (mSpeedSamples != null && mSpeedSamples.size() > 0) {
                    // Only the 360p leg's samples are present here. Empty strings are skipped, and
                    // a parse failure stops adding further samples but keeps those already added.
                    JSONArray jaSamples = new JSONArray();
                    try {
                        for (int i = 0; i < mSpeedSamples.size(); i++) {
                            if (mSpeedSamples.get(i).isEmpty()) continue;
                            JSONObject jp = new JSONObject(mSpeedSamples.get(i));
                            jaSamples.put(jp);
                        }
                    } catch (Exception ex) {}
                    dc.putString("json_video_test_download_points", jaSamples.toString());
                }

                //////////////////////////////////////////////////
            } else {
                // On failure, the tests array holds a single entry with resolution 240 and zero
                // values, with no buffer_size field.
                JSONArray tests = new JSONArray();

                // Write empty test results on failure
                JSONObject j240 = new JSONObject();
                j240.put("resolution", 240);
                j240.put("play_time", 0);
                j240.put("buffer_time", 0);
                j240.put("rebuffer_count", 0);
                j240.put("rebuffer_time", 0);
                tests.put(j240);
                dc.putString("json_video_test_tests", tests.toString());
            }

            // The event is added to the queue and the queue is saved before sending is attempted.
            EventQueue eventQueue = EventQueue.getInstance(getActivity());
            eventQueue.add(getActivity(), dc);
            eventQueue.saveQueue(getActivity());

            // Try and send the data
            service.sendData();
        } catch (Exception ex) {
            // Any exception, such as a null results object or a missing service, is logged; in
            // that case nothing is queued or sent.
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    @Override
    public int getRequirements() {
        // Fixed requirements value returned to the GridActivityExtensions caller.
        return 513;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataSession) {
        // No download request is supplied for this screen.
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataSession) {
        // No download URL is supplied for this screen.
        return null;
    }
}
