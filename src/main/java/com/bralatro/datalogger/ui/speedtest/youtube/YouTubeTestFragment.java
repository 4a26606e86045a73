/*
 * Runs a timed YouTube playback test and queues its results as a report. initializeYoutubePlayer
 * hands this fragment to the child player fragment. onInitializationSuccess adopts the player and
 * enables the start button. startTest resets the counters, cues the configured video and arms a
 * duration timer; onLoaded measures load time and starts playback. onBuffering opens and closes
 * buffering intervals, timing them and sizing them from the device's total received bytes. The
 * test ends in finishTest, when the video ends or the timer fires, or in onError; both stop
 * through cancelTest and put a DataCollection into the EventQueue. All of these share the
 * measurement fields and the main-looper mHandler, which runs a progress loop every 100 ms.
 */
package com.bralatro.datalogger.ui.speedtest.youtube;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.HomeGridFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.text.DecimalFormat;

public class YouTubeTestFragment extends BoundFragment implements GridActivityExtensions, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.PlayerStateChangeListener {

    /**
     * Argument key whose string onActivityCreated puts in the activity's header title.
     */
    public static final String EXTRA_TITLE_STRING = "title_string";
    private static final String TAG = "YouTubeTestFragment";
    /**
     * Test length in milliseconds, used as the progress bar's starting maximum and as the delay of
     * mTestDurationRunnable. It is static, so the value read in onActivityCreated is shared by
     * every instance.
     */
    public static int TEST_DURATION = 30000;
    private TextView mVideoLoadTime;
    private TextView mVideoInitialBufferTime;
    private TextView mVideoInitialBufferSize;
    private TextView mVideoTotalBufferTime;
    private TextView mVideoReBufferCount;
    private TextView mVideoStatus;
    private TextView mTestCompleteStatus;
    private ProgressBar mVideoProgressBar;
    /**
     * Video length in milliseconds, read from the player in onLoaded and used by the progress loop
     * to size the bar.
     */
    private int mVidDuration = 0;
    /**
     * Timestamps from SystemClock.elapsedRealtime(): the start press and the latest onPlaying.
     * Their gap is added to the video length to give the progress bar's maximum.
     */
    private long startButtonPressedTime = 0;
    private long playbackStartTime = 0;
    private YouTubePlayer mPlayer;
    private Button mStartTestButton;
    /**
     * True until the first buffering start of a test, so that start is not counted as a rebuffer.
     */
    private boolean isInitialBuffer = true;

    /**
     * Either the themed URL or the settings override used by the last started test. It is reported
     * as json_youtube_test_url.
     */
    private String mUrl = "";
    private long mInitialBufferSize = 0;
    private long mInitialBufferingTime = 0;
    /**
     * Non-zero only while a buffering interval is open. It holds that interval's start time.
     */
    private long mStartBufferingTime = 0;
    private long mTotalBufferingTime = 0;
    private long mTotalBufferingSize = 0;

    private boolean mWifiConnected = false;
    private boolean mMobileDataConnected = false;
    private boolean mShownWifiWarning = false;

    private int mReBufferCount = 0;
    /**
     * Device-wide received byte count, captured when a buffering interval opens or the video
     * starts. Each closed interval's size is measured against it.
     */
    private long mDownloadStartAmount = 0;

    /**
     * mLoadStartTime and mTestStartTime are set together in startTest. mLoadTime is the gap until
     * the first onLoaded. mTestDuration is the gap until the test ends.
     */
    private long mLoadStartTime = 0;
    private long mLoadTime = 0;
    private long mTestStartTime = 0;
    private long mTestDuration = 0;

    @Override
    public int getRequirements() {
        return DATA_CONNECTION_REQUIRED;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are cached here for the other methods. The bold face is set after the whole
        // tree gets the custom typeface, so bold is what remains on the value fields.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_youtube, container, false);

        mVideoStatus = view.findViewById(R.id.video_status);
        mVideoLoadTime = (TextView) view.findViewById(R.id.load_time_value);
        mVideoTotalBufferTime = (TextView) view.findViewById(R.id.buffer_time_value);
        mVideoInitialBufferTime = (TextView) view.findViewById(R.id.initial_buffer_time_value);
        mVideoInitialBufferSize = (TextView) view.findViewById(R.id.initial_buffer_size_value);
        mVideoReBufferCount = (TextView) view.findViewById(R.id.buffer_count_value);
        mTestCompleteStatus = view.findViewById(R.id.test_complete_status);
        mVideoProgressBar = (ProgressBar) view.findViewById(R.id.video_progress);
        mStartTestButton = (Button) view.findViewById(R.id.start_test_button);

        CommonResources.applyCustomTypeface(view);

        mVideoLoadTime.setTypeface(CommonResources.getBoldFont());
        mVideoTotalBufferTime.setTypeface(CommonResources.getBoldFont());
        mVideoInitialBufferTime.setTypeface(CommonResources.getBoldFont());
        mVideoInitialBufferSize.setTypeface(CommonResources.getBoldFont());
        mVideoReBufferCount.setTypeface(CommonResources.getBoldFont());
        return view;
    }

    /**
     * Main-looper handler for the progress loop and the duration timer. startTest replaces it
     * before posting the timer, and cancelTest removes callbacks through whichever handler this
     * field holds.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Checks that the YouTube API service is available. If it is, the start button is disabled and
     * the child player fragment is initialised with this fragment as listener, so
     * onInitializationSuccess or onInitializationFailure follows. Otherwise the result's own error
     * dialog is shown, and only when none is already showing.
     */
    public void initializeYoutubePlayer() {

        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity());
        if (result.equals(YouTubeInitializationResult.SUCCESS)) {

            mStartTestButton.setText(getString(R.string.init));
            mStartTestButton.setEnabled(false);
            mVideoStatus.setText(getString(R.string.init));

            refreshStats();

            // Without the child player fragment nothing is initialised, and the start button stays
            // disabled with the init label.
            YouTubePlayerSupportFragment youTubePlayerFragment = (YouTubePlayerSupportFragment) getChildFragmentManager()
                    .findFragmentById(R.id.youtube_fragment);
            if (youTubePlayerFragment != null) {
                youTubePlayerFragment.initialize(API_KEY, this);
                youTubePlayerFragment.setMenuVisibility(false);

                getActivity().findViewById(R.id.youtube_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mTappedToStart) {

                        }

                    }
                });
            }
        } else {
            if (getActivity() != null) {
                if (mYoutubeErrorDialog == null || !mYoutubeErrorDialog.isShowing()) {
                    // The result's ordinal serves as the dialog's request code.
                    mYoutubeErrorDialog = result.getErrorDialog(getActivity(),
                            result.ordinal());
                    mYoutubeErrorDialog.show();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The themed value is in seconds; for example "20" gives 20000 ms. A null or empty value
        // leaves TEST_DURATION unchanged, and a value that fails to parse resets it to 30000.
        String duration = ThemeTools.getThemedString(getActivity(), R.attr.youtube_test_duration, null);
        if (duration != null) {
            try {
                if (duration.length() > 0)
                    TEST_DURATION = Integer.parseInt(duration) * 1000;
            } catch (Exception e) {
                Log.e(TAG, "onActivityCreated: Exception e ", e);
                TEST_DURATION = 30000;

            }
        }

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        Bundle arguments = getArguments();
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
        headerTitle.setText(arguments.getString(EXTRA_TITLE_STRING));

        mVideoProgressBar.setProgressDrawable(CommonResources.getProgressBarDrawable(getActivity(), 0xFFBFBFBF));
        mStartTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        BralatroTelephonyManager telephonyManager = BralatroTelephonyManager.getInstance(getContext());
        // Both branches only inform the user. The test can still be started afterwards.
        if (BralatroNetworkTools.isWifiConnected(getContext())) {
            displayWifiWarning();
        } else {
            if (telephonyManager.isDualSim() && !telephonyManager.isEnabledDataUsingOperatorSim()) {
                HomeGridFragment.showDualSimTestNotSavedMessage(getActivity());
            }
        }

        initializeYoutubePlayer();
    }

    /**
     * Shows a Wi-Fi warning with OK, which just dismisses, and a second button that opens the
     * system Wi-Fi settings. The icon attribute is only set from Honeycomb on.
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
        builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent wifiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiIntent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Leaves the screen by popping the back stack. With no fragment manager it does nothing.
     */
    public void goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Clears every measurement and starts the progress loop. If a player exists and is not
     * playing, it also arms the duration timer, resolves the URL, cues the video and turns the
     * button into a cancel button. Playback itself starts later, in onLoaded. If there is no
     * player, or it is already playing, only the reset and the progress loop happen.
     */
    public void startTest() {
        mStartTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel));
        mTappedToStart = true;
        startButtonPressedTime = SystemClock.elapsedRealtime();
        // Runs the progress loop at once. The loop re-posts itself every 100 ms.
        mHandler.postDelayed(progressUpdateRunnable, 0);

        mTestCompleteStatus.setVisibility(View.GONE);
        mVideoStatus.setVisibility(View.VISIBLE);
        // A single timestamp serves as both the load start and the test start, so load time and
        // test duration share an origin.
        long testStartTime = SystemClock.elapsedRealtime();

        mTestIsCancelled = false;

        mInitialBufferSize = 0;
        mInitialBufferingTime = 0;
        mStartBufferingTime = 0;
        mTotalBufferingTime = 0;
        mTotalBufferingSize = 0;
        mReBufferCount = 0;
        mDownloadStartAmount = 0;
        mLoadStartTime = 0;
        mLoadTime = 0;
        // A zero test start makes the progress loop show 0 until the start time is set below.
        mTestStartTime = 0;

        isInitialBuffer = true;

        mVideoProgressBar.setProgress(0);
        // This maximum only lasts until the next progress tick, which replaces it with the
        // video-based maximum.
        mVideoProgressBar.setMax(TEST_DURATION);

        if (mPlayer != null && !mPlayer.isPlaying()) {
            mLoadStartTime = testStartTime;
            mTestStartTime = testStartTime;

            // The timer is posted on this new handler. cancelTest can remove it only while
            // mHandler still refers to this handler.
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(mTestDurationRunnable, TEST_DURATION);

            String url = ThemeTools.getThemedString(getActivity(), R.attr.url_youtube_test, "");
            String overrideUrl = MccServiceSettings.getYouTubeTestUrl(getActivity());
            // A non-empty URL from the service settings takes precedence over the themed one. The
            // themed default is "".
            if (overrideUrl != null) {
                if (overrideUrl.length() > 0) {
                    url = overrideUrl;
                }
            }
            mUrl = url;

            String videoId = extractYouTubeVideoId(url);

            BralatroTools.log(getClass().getName(), "Cueing up video " + videoId);
            overrideYoutubeSpinner(false);
            // Cueing loads the video without playing it. onLoaded then calls play when a test is
            // active.
            mPlayer.cueVideo(videoId);

            mStartTestButton.setText(getString(R.string.youtube_test_cancel));
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTest();
                }
            });
        }
    }

    /**
     * Developer key passed to YouTubePlayerSupportFragment.initialize.
     */
    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * The maximum is the video length plus the delay from the start press to playback. For
     * example, a 60000 ms video pressed at 1000 and playing at 3500 gives a maximum of 62500.
     * Progress is the time since mTestStartTime. It shows 0 before a test starts and after it is
     * cancelled. The loop keeps going until its callbacks are removed.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            int max = mVidDuration + (int) (playbackStartTime - startButtonPressedTime);
            if (mTestStartTime > 0) {
                if (!mTestIsCancelled) {
                    mVideoProgressBar.setMax(max);
                    mVideoProgressBar.setProgress((int) (SystemClock.elapsedRealtime() - mTestStartTime));
                } else {
                    mVideoProgressBar.setMax(max);
                    mVideoProgressBar.setProgress(0);
                }
            } else {
                mVideoProgressBar.setMax(max);
                mVideoProgressBar.setProgress(0);
            }
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Kept so that repeated calls to initializeYoutubePlayer never stack a second service error
     * dialog.
     */
    private Dialog mYoutubeErrorDialog = null;
    /**
     * Set when onError releases the player, and cleared by onInitializationSuccess. While set,
     * onLoaded re-enables the start button instead of playing.
     */
    private boolean mInitializePlayer = false;

    private boolean mTestIsCancelled = false;
    /**
     * mTappedToStart is true from startTest until cancelTest, and mTestIsCancelled is true after
     * cancelTest. onLoaded plays only when the first is true and the second false.
     */
    private boolean mTappedToStart = false;

    /**
     * The common stop path, used by finishTest, onError, onPause and onDestroyView. It closes any
     * open buffering interval as onBuffering(false) would, removes the timer and the progress
     * loop, restores the start button and pauses the player. It returns true only when a player
     * exists and nothing threw.
     */
    public boolean cancelTest() {
        mStartTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
        try {
            mTestIsCancelled = true;
            mTappedToStart = false;

            mVideoStatus.setText(getString(R.string.video_test_cancelled));

            // An open interval is counted up to now. For example, buffering from 10000 to 10800
            // while received bytes go from 5,000,000 to 5,400,000 adds 800 ms and 400,000 bytes.
            // These become the initial buffer values if none are recorded yet.
            if (mStartBufferingTime > 0) {

                long now = SystemClock.elapsedRealtime();

                long[] rxtxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                // Element 0 is replaced by the device-wide received total, so the byte counts
                // include all traffic on the device, not only this app's.
                rxtxBytes[0] = BralatroTrafficStats.getTotalRxBytes();

                long bytesBuffered = rxtxBytes[0] - mDownloadStartAmount;
                mTotalBufferingSize += bytesBuffered;

                if (mInitialBufferingTime == 0) {
                    mInitialBufferingTime = now - mStartBufferingTime;
                    mInitialBufferSize = bytesBuffered;
                    BralatroTools.logError(getClass().getName(), "Initial Buffer: " + mInitialBufferSize + " bytes in " + mInitialBufferingTime + " ms");
                } else {
                    BralatroTools.logError(getClass().getName(), "Buffered: " + bytesBuffered + " bytes (total = " + mTotalBufferingSize + ")");
                }

                mTotalBufferingTime += (now - mStartBufferingTime);
                mStartBufferingTime = 0;
            }

            if (mHandler != null) {
                mHandler.removeCallbacks(mTestDurationRunnable);
                // The bar keeps its last value, because the loop that would reset it stops here.
                mHandler.removeCallbacks(progressUpdateRunnable);
            }
            mStartTestButton.setText(getString(R.string.youtube_test_btn_label_start));
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });

            if (mPlayer != null) {
                mPlayer.pause();
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "cancelTest: Exception e ", e);
        }
        return false;
    }


    /**
     * Fires TEST_DURATION ms after startTest, 30000 by default, and reports the test as successful
     * with whatever was measured so far.
     */
    private Runnable mTestDurationRunnable = new Runnable() {
        @Override
        public void run() {
            BralatroTools.logInfo(getClass().getName(), "Test duration expired!");
            finishTest();
        }
    };

    @Override
    public void onSeekTo(int i) {

    }

    /**
     * Ends a test normally. It calls cancelTest first, so an open buffering interval is counted
     * and the timer is removed before the values are read. It then queues a report with error code
     * "no_error" and the measured values, measuring duration from mTestStartTime to now. Because
     * the timer is removed, a video that ends first is not reported a second time when the timer
     * would have fired.
     */
    public void finishTest() {
        mStartTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
        cancelTest();



        try {
            long testEndTime = SystemClock.elapsedRealtime();
            mTestDuration = testEndTime - mTestStartTime;
            // A snapshot of the service's current state becomes the report body. If anything here
            // throws, the report is dropped and only logged, but the status still shows complete.
            DataCollection report = getService().getCurrentStateSnapshot();

            // Nothing in this class shows the start button again after a finished test.
            mStartTestButton.setVisibility(View.GONE);


            report.putLong("json_youtube_test_duration", mTestDuration);
            report.putString("json_youtube_test_error_code", "no_error");
            report.putLong("json_youtube_test_initial_buffer_time", mInitialBufferingTime);
            report.putLong("json_youtube_test_initial_buffer_size", mInitialBufferSize);
            report.putLong("json_youtube_test_rebuffer_count", mReBufferCount);
            report.putLong("json_youtube_test_setup_time", mLoadTime);
            report.putLong("json_youtube_test_total_buffering_time", mTotalBufferingTime);
            report.putString("json_youtube_test_url", mUrl);
            report.setEventType(DataCollection.EVENT_TYPE_YOUTUBE_TEST, DataCollection.EVENT_SUBTYPE_NONE);

            EventQueue eventQueue = EventQueue.getInstance(getActivity());
            eventQueue.add(getActivity(), report);
            // The queue is saved right after the add, so the report is persisted.
            eventQueue.saveQueue(getActivity());

        } catch (Exception e) {
            Log.e(TAG, "finishTest: Exception e ", e);

        }

        mVideoStatus.setText(getString(R.string.youtube_test_complete));
        refreshStats();
    }

    @Override
    public void onDestroyView() {
        // A test that onPause left running (the player was still buffering) ends with the screen.
        if (mTappedToStart) {
            cancelTest();
        }
        super.onDestroyView();
        // Removed after super so the loop stops touching the progress bar of the destroyed view.
        mHandler.removeCallbacks(progressUpdateRunnable);
    }

    /**
     * Writes the counters to the value fields. Sizes are shown in whole kilobytes by integer
     * division; for example, 400,000 bytes shows as 390.
     */
    public void refreshStats() {
        mVideoLoadTime.setText(BralatroTools.addCommas(mLoadTime) + " " + getString(R.string.speedunit_ms));
        mVideoInitialBufferTime.setText(BralatroTools.addCommas(mInitialBufferingTime) + " " + getString(R.string.speedunit_ms));
        mVideoInitialBufferSize.setText(BralatroTools.addCommas(mInitialBufferSize / 1024) + " " + getString(R.string.unit_kb));
        mVideoTotalBufferTime.setText(BralatroTools.addCommas(mTotalBufferingTime) + " " + getString(R.string.speedunit_ms));
        mVideoReBufferCount.setText("" + mReBufferCount);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                try {
                    cancelTest();
                } catch (Exception e) {
                    Log.e(TAG, "onPause: Exception e ", e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayer == null) {
            initializeYoutubePlayer();
        }
        if (mHandler != null) {
            mHandler.postDelayed(progressUpdateRunnable, 0);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        mVideoStatus.setText("Video Status: Initialization failure - " + youTubeInitializationResult.toString());
        refreshStats();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        BralatroTools.log(getClass().getName(), "onInitializationSuccess");
        try {
            // The player, whether newly created or restored, is adopted and given listeners.
            if (youTubePlayer != null) {
                mPlayer = youTubePlayer;
                if (mPlayer != null) {
                    mPlayer.setPlaybackEventListener(this);
                    mPlayer.setPlayerStateChangeListener(this);
                    // The chromeless style shows no player controls, so playback is driven only by
                    // this fragment.
                    mPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
                    mVideoStatus.setText(getString(R.string.video_test_ready));
                    overrideYoutubeSpinner(false);
                    // A new player enables the start button here, so the flag left by an error is
                    // cleared; no load follows until a test starts.
                    mInitializePlayer = false;
                    if (!mInitializePlayer) {
                        mStartTestButton.setText(getString(R.string.youtube_test_btn_label_start));
                        mStartTestButton.setEnabled(true);
                        mStartTestButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startTest();
                            }
                        });
                    }
                }
            }
            refreshStats();
        } catch (Exception e) {
            // Any failure while adopting the player is logged and not rethrown.
            BralatroTools.logError(getClass().getName(), e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public void onBuffering(boolean b) {
        BralatroTools.logError(getClass().getName(), "onBuffering:" + b);

        long now = SystemClock.elapsedRealtime();

        if (b) {
            overrideYoutubeSpinner(true);

            long[] rxtxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
            rxtxBytes[0] = BralatroTrafficStats.getTotalRxBytes();
            mDownloadStartAmount = rxtxBytes[0];

            // Only the first buffering start after startTest is exempt. Every later start counts
            // as one rebuffer.
            if (isInitialBuffer) {
                isInitialBuffer = false;
            } else {
                mReBufferCount++;
            }

            // A non-zero start marks the interval as open; the false branch and cancelTest check
            // this.
            mStartBufferingTime = now;
            mVideoStatus.setText(getString(R.string.buffering));

        } else {
            overrideYoutubeSpinner(false);

            long[] rxtxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
            rxtxBytes[0] = BralatroTrafficStats.getTotalRxBytes();

            long bytesBuffered = rxtxBytes[0] - mDownloadStartAmount;
            mTotalBufferingSize += bytesBuffered;

            // The first completed buffering interval sets the initial time and size. Later
            // intervals only add to the totals. A first interval measured at 0 ms leaves the field
            // at zero, so the next interval fills it instead. An end with no recorded start does
            // not set them.
            if (mInitialBufferingTime == 0 && mStartBufferingTime > 0) {
                mInitialBufferingTime = now - mStartBufferingTime;
                mInitialBufferSize = bytesBuffered;
                BralatroTools.logError(getClass().getName(), "Initial Buffer: " + mInitialBufferSize + " bytes in " + mInitialBufferingTime + " ms");
            } else {
                BralatroTools.logError(getClass().getName(), "Buffered: " + bytesBuffered + " bytes (total = " + mTotalBufferingSize + ")");
            }
            if (mStartBufferingTime > 0)
                mTotalBufferingTime += (now - mStartBufferingTime);
            // Closing the interval keeps a later false, or a later cancelTest, from counting it
            // twice.
            mStartBufferingTime = 0;

            mVideoStatus.setText(getString(R.string.playing));

        }
        refreshStats();
    }

    @Override
    public void onPaused() {
        BralatroTools.logInfo(getClass().getName(), "onPaused");
        refreshStats();
    }

    @Override
    public void onPlaying() {
        BralatroTools.log(getClass().getName(), "onPlaying");
        mVideoStatus.setText(getString(R.string.playing));
        playbackStartTime = SystemClock.elapsedRealtime();
        refreshStats();
    }

    @Override
    public void onStopped() {
        BralatroTools.logError(getClass().getName(), "onStopped");
        refreshStats();
    }

    @Override
    public void onAdStarted() {
        mVideoStatus.setText("Ad started");
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        try {
            cancelTest();
            mVideoStatus.setText("Error - " + (errorReason == null ? "null" : errorReason.toString()));

            try {
                long testEndTime = SystemClock.elapsedRealtime();
                mTestDuration = testEndTime - mTestStartTime;

                String youtubeErrorCode = "youtube_unknown_error";
                // Four reasons have their own codes. Any other reason, including null, is reported
                // as "youtube_unknown_error".
                if (errorReason == YouTubePlayer.ErrorReason.INTERNAL_ERROR)
                    youtubeErrorCode = "youtube_internal_error";
                else if (errorReason == YouTubePlayer.ErrorReason.NETWORK_ERROR)
                    youtubeErrorCode = "youtube_network_error";
                else if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE)
                    youtubeErrorCode = "youtube_not_playable";
                else if (errorReason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION)
                    youtubeErrorCode = "youtube_service_disconnection";

                DataCollection report = getService().getCurrentStateSnapshot();
                report.putLong("json_youtube_test_duration", mTestDuration);
                report.putString("json_youtube_test_error_code", youtubeErrorCode);
                report.putLong("json_youtube_test_initial_buffer_time", mInitialBufferingTime);
                report.putLong("json_youtube_test_initial_buffer_size", mInitialBufferSize);
                report.putLong("json_youtube_test_rebuffer_count", mReBufferCount);
                report.putLong("json_youtube_test_setup_time", mLoadTime);
                report.putLong("json_youtube_test_total_buffering_time", mTotalBufferingTime);
                report.putString("json_youtube_test_url", mUrl);
                report.setEventType(DataCollection.EVENT_TYPE_YOUTUBE_TEST, DataCollection.EVENT_SUBTYPE_NONE);

                EventQueue eventQueue = EventQueue.getInstance(getActivity());
                eventQueue.add(getActivity(), report);
                eventQueue.saveQueue(getActivity());
            } catch (Exception e) {
                Log.e(TAG, "onError: Exception e ", e);
            }

            // The player is released and cleared after an error. onResume initialises a new one,
            // whose onInitializationSuccess clears mInitializePlayer and enables the start button.
            if (mPlayer != null) {
                mPlayer.release();
                mInitializePlayer = true;
                mPlayer = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "onError: Exception e ", e);
        }
    }

    @Override
    public void onLoaded(String s) {
        BralatroTools.log(getClass().getName(), "onLoaded:" + s);

        mHandler.removeCallbacks(progressUpdateRunnable);
        mHandler.postDelayed(progressUpdateRunnable, 0);

        mVidDuration = mPlayer.getDurationMillis();

        overrideYoutubeSpinner(false);

        // onInitializationSuccess clears mInitializePlayer, so a load plays only when a test asked
        // for it; a restored player's own load does not start one.
        if (mInitializePlayer) {
            mInitializePlayer = false;
            mStartTestButton.setText(getString(R.string.youtube_test_btn_label_start));
            mStartTestButton.setEnabled(true);
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });
        } else if (mTappedToStart && !mTestIsCancelled) {
            // mLoadTime is zeroed in startTest, so only the first load of a test counts. For
            // example, a start at 5000 and a load at 6200 gives 1200 ms.
            if (mLoadTime == 0) {
                mLoadTime = (SystemClock.elapsedRealtime() - mLoadStartTime);
            }

            mVideoStatus.setText(getString(R.string.loaded));
            mVideoProgressBar.setProgress(0);
            // The next progress tick replaces this maximum with the one computed in the progress
            // loop.
            mVideoProgressBar.setMax(mPlayer.getDurationMillis());
            mPlayer.play();
        }
        refreshStats();
    }

    @Override
    public void onLoading() {
        BralatroTools.logInfo(getClass().getName(), "onLoading");
    }

    @Override
    public void onVideoEnded() {
        BralatroTools.logInfo(getClass().getName(), "onVideoEnded");
        finishTest();
    }

    @Override
    public void onVideoStarted() {
        BralatroTools.logInfo(getClass().getName(), "onVideoStarted");
        long[] rxtxBytes = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
        rxtxBytes[0] = BralatroTrafficStats.getTotalRxBytes();
        mDownloadStartAmount = rxtxBytes[0];

        mHandler.postDelayed(progressUpdateRunnable, 0);
        mVideoStatus.setText(getString(R.string.started));
        refreshStats();
    }

    /**
     * Returns the device-wide received byte count from TrafficStats, or -1 on platforms at or
     * before ECLAIR_MR1.
     */
    public static final long getTotalRxBytes() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            return TrafficStats.getTotalRxBytes();
        } else {
            return -1;
        }
    }

    /**
     * Same as getTotalRxBytes, but for mobile interfaces only.
     */
    public static final long getMobileRxBytes() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            return TrafficStats.getMobileRxBytes();
        } else {
            return -1;
        }
    }

    /**
     * Formats a byte count. Unit 0 gives whole kilobits; 125000 becomes 1,000,000 bits and shows
     * "1,000". Unit 1 gives megabits with two decimals; 1,250,000 shows "10.00". Unit 2 gives KiB,
     * where 2048 shows "2.00", and unit 3 gives MiB. Any other unit gives the truncated number as
     * is.
     */
    public String formatSpeed(double speed, int units) {
        if (units == 0) {
            Long kb = (long) ((speed * 8) / 1000);
            DecimalFormat form = new DecimalFormat("###,###,###");
            return form.format(kb);
        } else if (units == 1) {
            Double mb = (speed * 8) / 1000000;
            DecimalFormat form = new DecimalFormat("###,###,##0.00");
            return form.format(mb);
        } else if (units == 2) {
            Double kb = speed / 1024;
            DecimalFormat form = new DecimalFormat("###,###,##0.00");
            return form.format(kb);
        } else if (units == 3) {
            Double mb = speed / 1048576;
            DecimalFormat form = new DecimalFormat("###,###,##0.00");
            return form.format(mb);
        } else {
            return "" + (long) speed;
        }
    }

    public static String extractYouTubeVideoId(String ytUrl) {
        String vId = ytUrl;
        try {

            if (ytUrl.indexOf("youtu.be/") != -1) {
                vId = ytUrl.substring(ytUrl.indexOf("youtu.be/") + 9);
                if (vId.endsWith("/")) {
                    vId = vId.substring(0, vId.length() - 1);
                }

            } else if (ytUrl.indexOf("watch?v=") != -1) {
                vId = ytUrl.substring(ytUrl.indexOf("watch?v=") + 8);
                if (vId.indexOf('&') != -1) {
                    vId = vId.substring(0, vId.indexOf('&'));
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "extractYouTubeVideoId: Exception e ", ex);

        }
        return vId;
    }

    /**
     * Shows or hides the first ProgressBar inside the player fragment's view, and hides the first
     * TextView whose text starts with "Ad". INVISIBLE keeps their layout space. With no player
     * view, neither is changed.
     */
    private void overrideYoutubeSpinner(boolean visible) {
        final YouTubePlayerSupportFragment youTubePlayerFragment = (YouTubePlayerSupportFragment) getChildFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        if (youTubePlayerFragment != null) {
            ViewGroup v = (ViewGroup) youTubePlayerFragment.getView();
            ProgressBar bar = null;
            if (v != null)
                bar = findProgressBar(v);
            if (bar != null)
                bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            // Hide ads
            TextView tv = findAdTextView(v);
            if (tv != null) {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Depth-first search in child order. It returns the view itself if it is a ProgressBar, or
     * else the first one found below it, or null.
     */
    private ProgressBar findProgressBar(View v) {
        ProgressBar bar = null;
        if (v instanceof ProgressBar) {
            bar = (ProgressBar) v;
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                bar = findProgressBar(vg.getChildAt(i));
                if (bar != null) {
                    break;
                }
            }
        }
        return bar;
    }

    /**
     * Depth-first search that keeps only TextViews below a ViewGroup whose text starts with "Ad",
     * case-sensitive, and stops at the first match. A view that is itself a TextView is returned
     * without the text check.
     */
    private TextView findAdTextView(View v) {
        TextView tv = null;
        if (v instanceof TextView) {
            tv = (TextView) v;
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                tv = findAdTextView(vg.getChildAt(i));
                if (tv != null) {
                    // if this text view is 'Ad' return that one
                    if (tv.getText().toString().startsWith("Ad")) {
                        break;
                    } else {
                        tv = null;
                    }
                }
            }
        }
        return tv;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

}
