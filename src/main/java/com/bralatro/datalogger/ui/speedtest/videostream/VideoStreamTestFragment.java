/*
 * Runs a timed video streaming test. The start button checks for a data connection, takes an
 * initial stream URL from the configured server list, and has a player monitor run a connection
 * test. On success, the measured bandwidth or a resolution chosen by the user selects the final
 * stream, the VideoView starts loading it, and a 40-second timer is armed. MediaPlayer callbacks
 * feed the monitor and update the spinner, status text and figures, and the test ends through
 * cancelTest, finishTest or the error path. A main-thread handler runs the progress loop and the
 * timer, and the callbacks share mTestStartTime and mTestIsCancelled to know whether a test is
 * live.
 */
package com.bralatro.datalogger.ui.speedtest.videostream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.videotest.MediaPlayerMonitor;
import com.bralatro.mcc.api.videotest.PlayerMonitor;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer listener interfaces so the VideoView can pass its prepare, info,
 * error and completion events, plus the buffering updates registered in onPrepared, straight to
 * this fragment.
 */
public class VideoStreamTestFragment extends BoundFragment implements GridActivityExtensions, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Holds the elapsedRealtime at which streaming began after a successful connection test. A
     * value of 0 means not started, and then the progress bar shows 0 and the report has no
     * duration.
     */
    private long mTestStartTime = 0;

    private TextView mVideoStatus;
    private TextView mVideoLoadTime;
    private TextView mVideoTotalBufferTime;
    private TextView mVideoInitialBufferTime;
    private TextView mVideoInitialBufferSize;
    private TextView mVideoReBufferCount;

    private ImageView mVideoIcon;
    private ProgressBar	mTestProgressBar;
    private Button 		mStartTestButton;
    private VideoView	mVideoView;
    private ProgressBar	mVideoViewSpinner;
    private View		mVideoViewTint;
    /**
     * Kept so cancelTest can stop a connection test that is still running.
     */
    private PlayerMonitor.ConnectionTestThread mConnectionTestThread;

    /**
     * Holds the server entry chosen after the connection test, or null when the list could not be
     * read.
     */
    private JSONObject mVideoTestServer;
    /**
     * Bound to the main looper, so the posted progress and timer runnables touch views on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by every cancelTest call and cleared only by startTest. The player callbacks check it so
     * late events from a stopped stream change nothing.
     */
    private boolean mTestIsCancelled = false;

    /**
     * In milliseconds. It serves both as the progress bar maximum and as the delay before the
     * timer ends the test.
     */
    public static final int TEST_DURATION = 40000;

    private MediaPlayerMonitor mMediaPlayerMonitor;

    /**
     * Reposts itself every 100 ms until cancelTest or startTest removes it. It shows the time
     * elapsed since streaming began, so 12,500 ms after the start the bar reads 12500 of 40000. It
     * also resets the maximum to TEST_DURATION on every tick.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if(!mTestIsCancelled && mTestStartTime > 0)
            {
                mTestProgressBar.setMax(TEST_DURATION);
                mTestProgressBar.setProgress((int)(SystemClock.elapsedRealtime() - mTestStartTime));
            }
            else
            {
                mTestProgressBar.setMax(TEST_DURATION);
                mTestProgressBar.setProgress(0);
            }

            // Schedule next update
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Posted TEST_DURATION ms after streaming begins. If it fires first, the test ends as a normal
     * completion and reports NO_ERROR.
     */
    private Runnable mTestDurationRunnable = new Runnable() {
        @Override
        public void run() {
            BralatroTools.logInfo(getClass().getName(), "Test duration expired!");
            finishTest();
        }
    };

    /**
     * Binds the views, registers this fragment as the VideoView's listener, and creates the
     * monitor that startTest and every callback rely on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_videostream, container, false);

        mVideoStatus = (TextView) layout.findViewById(R.id.video_status);
        mVideoLoadTime = (TextView) layout.findViewById(R.id.load_time_value);
        mVideoTotalBufferTime = (TextView) layout.findViewById(R.id.buffer_time_value);
        mVideoInitialBufferTime = (TextView) layout.findViewById(R.id.initial_buffer_time_value);
        mVideoInitialBufferSize = (TextView) layout.findViewById(R.id.initial_buffer_size_value);
        mVideoReBufferCount = (TextView) layout.findViewById(R.id.buffer_count_value);

        mVideoIcon = layout.findViewById(R.id.video_icon);

        mTestProgressBar = (ProgressBar) layout.findViewById(R.id.video_progress);
        mStartTestButton	= (Button) layout.findViewById(R.id.start_test_button);

        CommonResources.applyCustomTypeface(layout);

        mVideoLoadTime.setTypeface(CommonResources.getBoldFont());
        mVideoTotalBufferTime.setTypeface(CommonResources.getBoldFont());
        mVideoInitialBufferTime.setTypeface(CommonResources.getBoldFont());
        mVideoInitialBufferSize.setTypeface(CommonResources.getBoldFont());
        mVideoReBufferCount.setTypeface(CommonResources.getBoldFont());

        // Video View setup
        mVideoView = (VideoView) layout.findViewById(R.id.video_view);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        // The VideoView info listener only exists from API 17 onward, so on older devices no
        // onInfo calls arrive and the spinner is not driven by buffering events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mVideoView.setOnInfoListener(this);
        }

        mVideoViewSpinner = (ProgressBar) layout.findViewById(R.id.video_view_spinner);
        // At rest the spinner is hidden while the tint stays over the video area.
        mVideoViewSpinner.setVisibility(View.INVISIBLE);

        mVideoViewTint = layout.findViewById(R.id.video_view_tint);
        mVideoViewTint.setVisibility(View.VISIBLE);

        mMediaPlayerMonitor = new MediaPlayerMonitor();


        return layout;
    }

    /**
     * Does the styling that needs the activity: the progress drawable, the button background and
     * click handler, and the icon tinted with theme colours that fall back to 0x666666.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mTestProgressBar.setProgressDrawable(CommonResources.getProgressBarDrawable(getActivity(), 0xFFBFBFBF));

        // Button setup
        mStartTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        mStartTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        int topColour = ThemeTools.getThemedColor(this.getActivity(), R.attr.iconTopColour, 0x666666);
        int bottomColour = ThemeTools.getThemedColor(this.getActivity(), R.attr.iconBottomColour, 0x666666);
        Bitmap icon = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), R.drawable.grid_large_icon_speedtest_videostream, topColour, bottomColour);
        mVideoIcon.setImageBitmap(icon);
    }

    /**
     * Pops the back stack only when the fragment is still attached to a manager.
     */
    public void goBack()
    {
        FragmentManager manager = getFragmentManager();
        if (manager != null)
        {
            manager.popBackStack();
        }
    }

    /**
     * mSelectedResolutionIndex is the row checked in the dialog. mSelectedResolution is the
     * resolution value from that row, or 0 for automatic, and only the value is read by startTest.
     */
    private int mSelectedResolutionIndex = 0;
    private int mSelectedResolution = 0;

    /**
     * Lists Automatic at row 0, then one row per entry of the first server's "urls" array in
     * order, so row i maps to resolutions.get(i). For example, entries 360 and 720 give Automatic,
     * 360p and 720p, and tapping row 2 stores 720. A tap applies at once; the OK button only
     * closes the dialog.
     */
    public void displaySelectResolutionPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Resolution");

        final ArrayList<Integer> resolutions = new ArrayList<Integer>();
        resolutions.add(0); // Indicates automatic quality

        final JSONArray videoStreamingTestServers = MccServiceSettings.getVideoStreamingTestServers(getActivity(), 0, 0);
        if (videoStreamingTestServers != null) {
            try
            {
                // If the first server or its urls array is missing, the resulting exception is
                // swallowed. Rows read before the failure stay, so the list may hold only
                // Automatic.
                JSONArray urls = videoStreamingTestServers.optJSONObject(0).optJSONArray("urls");
                for(int i = 0; i < urls.length(); i++)
                {
                    JSONObject jsonObject = urls.getJSONObject(i);
                    resolutions.add(jsonObject.getInt("resolution"));
                }
            }
            catch(Exception ex)
            {
                // Ignore for now
            }
        }

        builder.setPositiveButton(R.string.command_ok, null);

        // Built in step with resolutions so each label's index matches the value stored when it is
        // tapped.
        CharSequence[] sequences = new CharSequence[resolutions.size()];
        sequences[0] = "Automatic";
        for(int resCount = 1; resCount < resolutions.size(); resCount++)
        {
            sequences[resCount] = resolutions.get(resCount) + "p";
        }

        builder.setSingleChoiceItems(sequences, mSelectedResolutionIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try
                {
                    if(which == 0)
                    {
                        // Automatic
                        mSelectedResolution = 0;
                        mSelectedResolutionIndex = 0;
                        BralatroTools.log(getClass().getName(), "Selected JSON: Automatic");
                    }
                    else
                    {
                        // Specified resolution
                        mSelectedResolutionIndex = which;
                        mSelectedResolution = resolutions.get(which);
                        BralatroTools.log(getClass().getName(), "Selected Resolution:" + mSelectedResolution);
                    }
                }
                catch(Exception ex)
                {
                    // Ignore
                }
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Picks one entry from the first server's "urls" array. An exact resolution match wins first.
     * Otherwise, when bandwidth is positive, it picks the entry with the highest
     * required_bandwidth that still fits. Otherwise it takes the first entry. With entries needing
     * 1,000,000 and 3,000,000, a bandwidth of 2,000,000 gives the first and 5,000,000 gives the
     * second. The result is a reparsed copy, or null when the list is absent or its first entry is
     * unreadable.
     */
    public JSONObject getTestServer(long bandwidth, int resolution)
    {
        JSONObject bestJSON = null;
        JSONObject defaultJSON = null;

        try
        {
            final JSONArray videoStreamingTestServers = MccServiceSettings.getVideoStreamingTestServers(getActivity(), 0, 0);
            if (videoStreamingTestServers != null) {
                JSONArray urls = videoStreamingTestServers.getJSONObject(0).getJSONArray("urls");

                // First look for a specific resolution
                defaultJSON = new JSONObject(urls.getJSONObject(0).toString());
                if(resolution > 0)
                {
                    for(int i = 0; i < urls.length(); i++)
                    {
                        JSONObject jsonObject = urls.getJSONObject(i);
                        // The first entry with a matching resolution is taken, and any later
                        // duplicates are ignored.
                        if(resolution == jsonObject.getInt("resolution"))
                        {
                            bestJSON = new JSONObject(jsonObject.toString());
                            break;
                        }
                    }
                }

                if(bestJSON == null && bandwidth > 0)
                {
                    // Otherwise figure out the best option given available bandwidth
                    for(int i = 0; i < urls.length(); i++)
                    {
                        JSONObject jsonObject = urls.getJSONObject(i);
                        // An entry without required_bandwidth counts as 0, so it always qualifies.
                        long bandwidthRequirement = jsonObject.optLong("required_bandwidth", 0);
                        if(bandwidth >= bandwidthRequirement)
                        {
                            if(bestJSON == null)
                            {
                                bestJSON = new JSONObject(jsonObject.toString());
                            }
                            else
                            {
                                long chosenBandwidthRequirement = bestJSON.optLong("required_bandwidth", 0);
                                // Strictly greater, so of two entries with equal requirements the
                                // earlier one is kept.
                                if(bandwidthRequirement > chosenBandwidthRequirement)
                                {
                                    // This option is better (higher quality)
                                    bestJSON = new JSONObject(jsonObject.toString());
                                }
                            }
                        }
                    }
                }

                if(bestJSON == null)
                {
                    bestJSON = defaultJSON;
                }
            }
        }
        catch(Exception ex)
        {
            // In case of error return the default server, or null if it could not be read
            bestJSON = defaultJSON;
        }
        return bestJSON;
    }

    /**
     * Starts a run only when a data connection exists and the VideoView is not already playing. It
     * resets the monitor, starts the progress loop, shows the cancel button, and runs the
     * connection test on the first configured URL, or on a fixed fallback when no server entry
     * exists. The listener below decides what happens next.
     */
    public void startTest()
    {
        // Make sure we have data connection before we do anything
        if (!BralatroNetworkTools.hasDataConnection(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder.setIconAttribute(android.R.attr.alertDialogIcon);
            }
            builder.setTitle(R.string.speedtest_error_no_connection_title);
            builder.setMessage(R.string.speedtest_error_no_connection_text);
            builder.setPositiveButton(R.string.command_ok, null);
            builder.create().show();
            return;
        }
        mStartTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel));


        mTestIsCancelled = false;
        mMediaPlayerMonitor.reset();
        // Zeroed so the progress bar and any report treat the run as not started until the
        // connection test succeeds.
        mTestStartTime = 0;
        mTestProgressBar.setProgress(0);
        mTestProgressBar.setMax(TEST_DURATION);

        if (mVideoView != null && !mVideoView.isPlaying())
        {
            // Both runnables are removed before the loop is reposted, so repeated starts keep a
            // single 100 ms loop and drop any timer left from an earlier run.
            mHandler.removeCallbacks(progressUpdateRunnable);
            mHandler.removeCallbacks(mTestDurationRunnable);
            mHandler.postDelayed(progressUpdateRunnable, 0);

            // Initial server only; the final choice is made after the connection test
            final long bandwidth = 0;
            final int resolution = 0;

            final JSONObject jsonTestServer = getTestServer(bandwidth, resolution);
            final String fallbackUrl = "http://media.example/collect/videotest_720p.mp4";
            final String url = jsonTestServer != null ? jsonTestServer.optString("url", fallbackUrl) : fallbackUrl;

            mStartTestButton.setText("Cancel Test");
            mStartTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTest();
                    mVideoStatus.setText("Test Cancelled");
                }
            });

            mVideoStatus.setText("Testing connection");
            mVideoViewSpinner.setVisibility(View.VISIBLE);
            mVideoViewTint.setVisibility(View.VISIBLE);

            try
            {
                // True when the dialog was left on Automatic, which tells the monitor whether a
                // fixed resolution was requested.
                boolean automaticResolution = (mSelectedResolution == 0);
                mMediaPlayerMonitor.setUrl(url);
                mConnectionTestThread = mMediaPlayerMonitor.performConnectionTest(url, automaticResolution, new PlayerMonitor.ConnectionTestListener() {
                    @Override
                    public void onConnectionTestResult(int resultCode, Bundle measurements) {
                        BralatroTools.log(getClass().getName(), "ConnectionTestResult:" + resultCode);

                        try
                        {
                            // 0 means the connection test succeeded
                            if(resultCode == 0)
                            {
                                // Read from the measurement bundle and logged as bytes per second,
                                // the same unit the required_bandwidth comparison in getTestServer
                                // uses.
                                long measuredBandwidth = measurements.getLong("bandwidth");
                                BralatroTools.log(getClass().getName(), "Measured Bandwidth:" + measuredBandwidth + " bytes/sec");

                                // A resolution chosen by the user takes priority in getTestServer;
                                // with Automatic, the measured bandwidth decides. A null result
                                // keeps the initial URL, and an entry without "url" yields an
                                // empty string.
                                mVideoTestServer = getTestServer(measuredBandwidth, mSelectedResolution);
                                mMediaPlayerMonitor.setUrl(mVideoTestServer != null ? mVideoTestServer.optString("url","") : url);
                                mMediaPlayerMonitor.setResolution(mVideoTestServer != null ? mVideoTestServer.optInt("resolution",0) : 0);

                                BralatroTools.log(getClass().getName(), "Performing test on:" +  mMediaPlayerMonitor.getUrl() + "(" + mMediaPlayerMonitor.getResolution() + "p)");

                                // This only sets up the MediaPlayer, we still have to call start on the VideoView
                                mTestStartTime = SystemClock.elapsedRealtime();
                                // The start time is set just before this, so the report duration
                                // covers player setup and buffering as well as playback.
                                mMediaPlayerMonitor.init();
                                refreshStats();

                                mVideoViewSpinner.setVisibility(View.VISIBLE);
                                mVideoViewTint.setVisibility(View.VISIBLE);
                                // Counts from streaming start, so the timer fires 40 s later
                                // unless cancelTest removes it first.
                                mHandler.postDelayed(mTestDurationRunnable, TEST_DURATION);
                                mVideoStatus.setText("Buffering " + mMediaPlayerMonitor.getResolution() + "p");

                                if (mVideoView != null)
                                {
                                    // Kicks off the streaming behaviour in the VideoView, update UI accordingly in onPrepared
                                    mVideoView.setVideoURI(Uri.parse(mMediaPlayerMonitor.getUrl()));
                                }
                            }
                            else
                            {
                                // The teardown runs before the report, so both runnables are
                                // stopped. mTestStartTime is still 0 here, so the report carries
                                // no duration.
                                cancelTest();
                                mVideoStatus.setText("Network Error");
                                generateTestReport(mMediaPlayerMonitor.getErrorCode());
                            }
                        }
                        catch(Exception ex)
                        {
                            // Any exception while switching to the final stream is treated the
                            // same as a failed connection test.
                            BralatroTools.logException(getClass().getName(), ex);

                            cancelTest();
                            mVideoStatus.setText("Network Error");
                            generateTestReport(mMediaPlayerMonitor.getErrorCode());
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(getClass().getName(), e.toString(), e);
            }
        }
    }

    /**
     * Shared teardown for the cancel button, errors, onPause and finishTest. It marks the run
     * cancelled so later player callbacks are ignored, stops both runnables, restores the start
     * button, stops the connection test and playback, and hides the spinner and tint.
     * mTestStartTime is left intact, so a report made right after still gets a duration. It
     * returns true whenever the VideoView exists.
     */
    public boolean cancelTest() {
        mStartTestButton.setBackground(ContextCompat.getDrawable(requireContext(),
                R.drawable.button_kyivstar_default));
        mTestIsCancelled = true;
        if(mHandler != null)
        {
            mHandler.removeCallbacks(mTestDurationRunnable);
            mHandler.removeCallbacks(progressUpdateRunnable);
        }

        mStartTestButton.setText("Start Test");
        mStartTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        if (mConnectionTestThread != null)
        {
            mConnectionTestThread.cancel();
        }

        mVideoViewSpinner.setVisibility(View.INVISIBLE);
        mVideoViewTint.setVisibility(View.INVISIBLE);

        if (mVideoView != null)
        {
            mVideoView.stopPlayback();
            mMediaPlayerMonitor.playbackStopped();
            return true; // Reflects whether there was an active test for us to cancel
        }

        return false;
    }



    /**
     * Normal end, reached from the duration timer or onCompletion. Cancelling first stops further
     * callbacks; the null error code is then reported as NO_ERROR, and the final figures are
     * shown.
     */
    public void finishTest()
    {
        cancelTest();
        generateTestReport(null);
        mVideoStatus.setText("Test Complete");
        refreshStats();
    }

    /**
     * Shows the monitor's current figures. The initial buffer size is divided by 1024 for display,
     * so 524,288 becomes 512 KB.
     */
    public void refreshStats()
    {
        mVideoLoadTime.setText(BralatroTools.addCommas(mMediaPlayerMonitor.getSetupTime()) + " ms");
        mVideoInitialBufferTime.setText(BralatroTools.addCommas(mMediaPlayerMonitor.getInitialBufferingTime()) + " ms");
        mVideoInitialBufferSize.setText(BralatroTools.addCommas(mMediaPlayerMonitor.getInitialBufferSize()/1024) + " KB");
        mVideoTotalBufferTime.setText(BralatroTools.addCommas(mMediaPlayerMonitor.getTotalBufferingTime()) + " ms");
        mVideoReBufferCount.setText("" + mMediaPlayerMonitor.getRebufferCount());
    }

    /**
     * Leaving the screen cancels any run without a report. Because cancelTest always sets
     * mTestIsCancelled, the next onResume shows the cancelled text even if no test was started.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        cancelTest();
    }

    /**
     * Keeps the screen on while visible and restarts the progress loop, which shows 0 while no run
     * is active.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if(mHandler != null)
        {
            mHandler.postDelayed(progressUpdateRunnable, 0);
        }

        if (mTestIsCancelled) {
            mVideoStatus.setText("Test cancelled");
        }
    }

    /**
     * Takes a state snapshot from the bound service and adds the error code, or NO_ERROR when it
     * is null. It adds the duration once streaming has begun and the monitor's figures once a URL
     * is set, which startTest does before the connection test. The snapshot is then tagged as a
     * video test event, queued and saved.
     */
    public void generateTestReport(String errorCode)
    {
        BralatroTools.log(getClass().getName(), "Generating test report (" + errorCode + ") ...");

        DataCollection dataCollection = getService().getCurrentStateSnapshot();
        if (errorCode != null)
        {
            dataCollection.putString("json_videostream_test_error_code", errorCode);
        }
        else
        {
            dataCollection.putString("json_videostream_test_error_code", "NO_ERROR");
        }

        if(mTestStartTime > 0)
        {
            // Measured from streaming start to report time, so a start at 100,000 ms and a timer
            // firing at 140,000 ms records 40,000.
            dataCollection.putLong("json_videostream_test_duration", SystemClock.elapsedRealtime() - mTestStartTime);
        }

        if(mMediaPlayerMonitor.getUrl() != null)
        {
            dataCollection.putString("json_videostream_test_url", mMediaPlayerMonitor.getUrl());
            dataCollection.putInt("json_videostream_resolution", mMediaPlayerMonitor.getResolution());
            dataCollection.putLong("json_videostream_test_initial_buffer_time", mMediaPlayerMonitor.getInitialBufferingTime());
            dataCollection.putLong("json_videostream_test_initial_buffer_size", mMediaPlayerMonitor.getInitialBufferSize());
            dataCollection.putLong("json_videostream_test_rebuffer_count", mMediaPlayerMonitor.getRebufferCount());
            dataCollection.putLong("json_videostream_test_setup_time", mMediaPlayerMonitor.getSetupTime());
            dataCollection.putLong("json_videostream_test_total_buffering_time", mMediaPlayerMonitor.getTotalBufferingTime());
        }

        dataCollection.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST_V2, DataCollection.EVENT_SUBTYPE_NONE);

        EventQueue queue = EventQueue.getInstance(getActivity());
        queue.add(getActivity(), dataCollection);
        queue.saveQueue(getActivity());
    }

    /**
     * Converts bytes per second into one of five forms. Unit 0 gives kilobits with no decimals, 1
     * gives megabits, 2 gives KiB and 3 gives MiB, each with two decimals; any other unit gives
     * raw bytes. For 1,250,000 B/s these read 10,000, 10.00, 1,220.70 and 1.19.
     */
    public String formatSpeed(double bytesPerSecond, int speedUnit) {

        if (speedUnit == 0) {
            // The cast truncates toward zero, so 999.9 kbit/s is shown as 999.
            Long kbps = (long) (bytesPerSecond * 8 / 1000);
            return new DecimalFormat("###,###,###").format(kbps);
        }
        else if (speedUnit == 1) {
            Double mbps = bytesPerSecond * 8 / 1000000;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mbps);

        }
        else if (speedUnit == 2) {
            Double kbps = bytesPerSecond/1024;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(kbps);
        }
        else if (speedUnit == 3) {
            Double mbps = bytesPerSecond/(1024*1024);
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mbps);
        }
        else {
            return "" + (long) (bytesPerSecond);
        }
    }

    /**
     * Runs once the VideoView has loaded the stream and is ignored after cancellation. It informs
     * the monitor, mutes playback and starts the video. The buffering listener is set on the
     * MediaPlayer here because VideoView offers no way to register one itself.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        BralatroTools.log(getClass().getName(), "onPrepared");
        if(!mTestIsCancelled)
        {
            mMediaPlayerMonitor.onPrepared(mp);

            if (mp != null)
            {
                mp.setVolume(0, 0);
            }
            mTestProgressBar.setProgress(0);

            if (mVideoView != null)
            {
                // Set to the video's length in ms, but the progress runnable posted below puts the
                // maximum back to TEST_DURATION on its first tick.
                mTestProgressBar.setMax(mVideoView.getDuration());
                mVideoView.start();
            }
            refreshStats();
            mHandler.postDelayed(progressUpdateRunnable, 0);

            mp.setOnBufferingUpdateListener(this);
        }
    }

    /**
     * The monitor interprets each info code, and its isBuffering result switches between the
     * spinner with a Buffering label and a clear view with a Playing label. Returning false
     * reports the event as not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        if(!mTestIsCancelled)
        {
            BralatroTools.log(getClass().getName(), "onInfo: " + what + " extra=" + extra);
            mMediaPlayerMonitor.onInfo(mp, what, extra);

            if (mMediaPlayerMonitor.isBuffering()) {
                mVideoViewSpinner.setVisibility(View.VISIBLE);
                mVideoViewTint.setVisibility(View.VISIBLE);

                mVideoStatus.setText("Buffering " + mMediaPlayerMonitor.getResolution() + "p");
            } else {
                mVideoViewSpinner.setVisibility(View.INVISIBLE);
                mVideoViewTint.setVisibility(View.INVISIBLE);
                mVideoStatus.setText("Playing " + mMediaPlayerMonitor.getResolution() + "p");
            }
            
            refreshStats();
        }
        return false;
    }

    /**
     * Always logged. During a live run the monitor records the error, the run is torn down and
     * reported with the monitor's code, and the status shows its reason. Returning true marks the
     * error as handled, so the player does not go on to its completion callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        BralatroTools.logError(getClass().getName(), "onError:" + what + " extra=" + extra);
        if(!mTestIsCancelled)
        {
            mMediaPlayerMonitor.onError(mp, what, extra);
            cancelTest();
            generateTestReport(mMediaPlayerMonitor.getErrorCode());

            String reason = mMediaPlayerMonitor.getErrorReason();
            mVideoStatus.setText(reason == null ? "null" : reason.toString());
        }
        return true;
    }

    /**
     * A stream that ends before the timer finishes the test early. The monitor is told first so
     * its figures include the completion.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        BralatroTools.log(getClass().getName(), "onCompletion");
        if(!mTestIsCancelled)
        {
            mMediaPlayerMonitor.onCompletion(mp);
            finishTest();
        }
    }

    /**
     * Forwards every buffering percentage to the monitor, with no check of the cancelled flag.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mMediaPlayerMonitor.onBufferingUpdate(mp, percent);
    }

    /**
     * Tells the hosting grid that this test needs a data connection.
     */
    @Override
    public int getRequirements() {
        return DATA_CONNECTION_REQUIRED;
    }

    /**
     * Supplies no download URL; the stream URL is chosen in startTest instead.
     */
    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    /**
     * Supplies no download request either, for the same reason.
     */
    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }
}
