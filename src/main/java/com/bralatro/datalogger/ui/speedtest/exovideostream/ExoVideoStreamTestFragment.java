/*
 * Runs a timed video streaming test: it measures the connection, chooses a stream, plays it in
 * ExoPlayer and records playback statistics. startTest checks for a data connection and starts a
 * connection test through the monitor; a successful result picks a stream with getTestServer and
 * calls startPlayback. Playback ends by reaching the end of the video, by the TEST_DURATION timer,
 * by a player error or by cancellation, and every one of these goes through cancelTest. Reports
 * are queued as events with generateTestReport, while mExoPlayerMonitor holds the shared
 * measurement state that refreshStats and the report read.
 */
package com.bralatro.datalogger.ui.speedtest.exovideostream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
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
import com.bralatro.mcc.api.videotest.PlayerMonitor;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExoVideoStreamTestFragment extends BoundFragment implements GridActivityExtensions, ExoPlayer.EventListener {

	private TextView mVideoStatus;
	private TextView mVideoLoadTime;
	private TextView mVideoTotalBufferTime;
	private TextView mVideoInitialBufferTime;
	private TextView mVideoInitialBufferSize;
	private TextView mVideoReBufferCount;
	private ImageView mVideoIcon;
	private ProgressBar mTestProgressBar;
	private Button mStartTestButton;

	/**
	 * Collects setup, buffering and rebuffer figures from player callbacks; it is reset in
	 * startTest and re-initialised in startPlayback, so its values describe only the latest test.
	 */
	private BralatroExoPlayerMonitor mExoPlayerMonitor;

	/**
	 * Only one player exists at a time: startPlayback releases any earlier one and cancelTest
	 * stops, releases and clears it.
	 */
	private SimpleExoPlayer mSimpleExoPlayer;

	/**
	 * Created with no looper argument, so it uses the looper of the thread that constructs the
	 * fragment; the track selector and media source post their events through it.
	 */
	private Handler mMainHandler = new Handler();
    /**
     * Shared by the adaptive track selection and the HTTP data sources, so bytes fetched during
     * playback feed the same bandwidth estimate that drives track choice.
     */
    private DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter();
    private ProgressBar mVideoViewSpinner;
	private View mVideoViewTint;

	/**
	 * Length of the playback phase: startPlayback posts mTestDurationRunnable with this delay, and
	 * the progress bar uses it as its maximum.
	 */
	public static final int TEST_DURATION = 40000; //ms
	/**
	 * Zero until startPlayback sets it, which keeps the progress bar at 0 during the connection
	 * test; cancelTest leaves it set, so a report written afterwards can still compute a duration.
	 */
	private long mTestStartTime = 0;

	/**
	 * Main-looper handler for the progress ticker and the duration timer; cancelTest removes both
	 * callbacks from it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mInitializePlayer = true;

	/**
	 * Checked by the player callbacks so that events arriving after a cancel or finish do not
	 * update the screen, finish twice or write a second report.
	 */
	private boolean mTestIsCancelled = false;
    private SimpleExoPlayerView simpleExoPlayerView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_exovideostream, container, false);

		mVideoStatus = (TextView) view.findViewById(R.id.video_status);
		mVideoLoadTime = (TextView) view.findViewById(R.id.load_time_value);
		mVideoTotalBufferTime = (TextView) view.findViewById(R.id.buffer_time_value);
		mVideoInitialBufferTime= (TextView) view.findViewById(R.id.initial_buffer_time_value);
		mVideoInitialBufferSize= (TextView) view.findViewById(R.id.initial_buffer_size_value);
		mVideoReBufferCount = (TextView) view.findViewById(R.id.buffer_count_value);

		mVideoIcon = (ImageView) view.findViewById(R.id.video_icon);
		mTestProgressBar = (ProgressBar) view.findViewById(R.id.video_progress);
		mStartTestButton = (Button) view.findViewById(R.id.start_test_button);

		// Text values
		CommonResources.applyCustomTypeface(view);

		mVideoLoadTime.setTypeface(CommonResources.getBoldFont());
		mVideoTotalBufferTime.setTypeface(CommonResources.getBoldFont());
		mVideoInitialBufferTime.setTypeface(CommonResources.getBoldFont());
		mVideoInitialBufferSize.setTypeface(CommonResources.getBoldFont());
		mVideoReBufferCount.setTypeface(CommonResources.getBoldFont());

		mVideoViewSpinner = (ProgressBar) view.findViewById(R.id.video_view_spinner);
		mVideoViewSpinner.setVisibility(View.INVISIBLE);

		mVideoViewTint = view.findViewById(R.id.video_view_tint);
		mVideoViewTint.setVisibility(View.VISIBLE);

		// A new monitor for each created view; its fields are used by every later step, so nothing
		// in the test may run before this view is created.
		mExoPlayerMonitor = new BralatroExoPlayerMonitor();

        mInitializePlayer = true;

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Setup the action bar
		TextView actionBarTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
		actionBarTitle.setVisibility(View.VISIBLE);
		actionBarTitle.setText(getString(R.string.icon_video_streaming_test));

		LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.VISIBLE);
		ImageButton backButton = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
		backButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
		rightPanel.setVisibility(View.VISIBLE);
		ImageButton menuButton = (ImageButton) rightPanel.findViewById(R.id.header_btn_menu);
		menuButton.setVisibility(View.VISIBLE);
		menuButton.setImageDrawable(CommonResources.getNavigationMenuButtonDrawable(getActivity()));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displaySelectResolutionPopup();
			}
		});

		View registrationIndicator = getActivity().findViewById(R.id.header_registration_indicator);
		registrationIndicator.setVisibility(View.GONE);
		View spinner = getActivity().findViewById(R.id.header_spinner);
		spinner.setVisibility(View.GONE);

		mTestProgressBar.setProgressDrawable(CommonResources.getProgressBarDrawable(getActivity(), 0xFFBFBFBF));
		mStartTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		mStartTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startTest();
			}
		});

		// Icons
		int iconTopColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, 0x666666);
		int iconBottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, 0x666666);
		Bitmap b = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(),R.drawable.grid_large_icon_speedtest_videostream, iconTopColour, iconBottomColour);
		mVideoIcon.setImageBitmap(b);

		// Get the maximum resolution supported on this device
		mMaximumSupportedResolution = BralatroExoPlayerMonitor.maxSupportedResolution(getActivity());
		BralatroTools.log(getClass().getName(), "Maximum Supported Resolution: " + mMaximumSupportedResolution + "p");
	}

	public void goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}

	/**
	 * Upper bound for offered and chosen resolutions, in lines, such as 720 for 720p.
	 */
	private int mMaximumSupportedResolution = 1080;
	/**
	 * Position of the choice in the dialog list, kept so that reopening the dialog shows the
	 * previous choice checked.
	 */
	private int mSelectedResolutionIndex = 0;
	/**
	 * Requested resolution; 0 means automatic, which makes startTest ask for a full connection
	 * test and lets getTestServer choose by bandwidth.
	 */
	private int mSelectedResolution = 0;

	/**
	 * Shows a single-choice list whose entry 0 is always "Automatic", followed by each resolution
	 * from the first test server that does not exceed mMaximumSupportedResolution.
	 */
	public void displaySelectResolutionPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Select Resolution");

		final ArrayList<Integer> resolutions = new ArrayList<>();
		// The list index and this value line up, so item n in the dialog maps to
		// resolutions.get(n).
		resolutions.add(0); //Automatic = 0

		JSONArray testServers = MccServiceSettings.getVideoStreamingTestServers(getActivity(),0,0);

		// Without server data only the automatic entry is offered; a parsing failure keeps
		// whatever resolutions were added before it.
		if (testServers!=null) {
			//Generate a list of all supported resolutions
			try
			{
				JSONObject cachedServer = testServers.optJSONObject(0);
				JSONArray urls = cachedServer.optJSONArray("urls");

				for (int x=0;x<urls.length();x++)
				{
					JSONObject url = urls.getJSONObject(x);

					int resolution = url.getInt("resolution");

					if (mMaximumSupportedResolution >= resolution) {
						resolutions.add(resolution);
					}
				}
			}catch (Exception e)
			{
			}

        }

		// The OK button only closes the dialog; the choice takes effect as soon as an item is
		// tapped.
		builder.setPositiveButton(R.string.command_ok, null);

		CharSequence[] items = new CharSequence[resolutions.size()];
		items[0] = "Automatic";
		for (int x=1;x<resolutions.size();x++)
		{
			items[x] = resolutions.get(x) + "p";
		}

		// The listener stores both the index and the resolution value; the value is what startTest
		// and getTestServer read.
		builder.setSingleChoiceItems(items, mSelectedResolutionIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					if (item==0)
					{
						mSelectedResolution=0;
						mSelectedResolutionIndex = 0;
						BralatroTools.log(getClass().getName(), "Selected JSON: Automatic");

					}else{
						mSelectedResolutionIndex=item;
						mSelectedResolution = resolutions.get(item);
						BralatroTools.log(getClass().getName(), "Selected Resolution:" + mSelectedResolution);
					}
				}catch (Exception e)
				{
				}

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

    /**
     * Given a bandwidth and resolution, return the best matching video stream JSON object
     * @param bw If provided, this is used to find the highest video that can be played from this connection
     * @param res If provided (>0), this is used to select the video quality to use
     * @return A JSON object containing url and resolution, or null if no test servers are available
     */
	public JSONObject getTestServer(long bw, int res)
    {
        // Stays null while bandwidth matching runs, and is filled by a match or, failing that, by
        // the default.
        JSONObject videoStream = null;
        JSONObject defaultUrl = null;

        try {
			JSONArray testServers = MccServiceSettings.getVideoStreamingTestServers(getActivity(), 0, 0);

			if (testServers == null)
				return videoStream;

			JSONObject testServer = testServers.getJSONObject(0);

			JSONArray urls = testServer.getJSONArray("urls");
			// The first URL entry acts as the default when neither an exact resolution nor a
			// bandwidth match is found.
			defaultUrl = new JSONObject(urls.getJSONObject(0).toString());

			//try to find the requested resolution
			if (res>0)
			{
				//Loop through resolutions and see if we can find a match
				for (int x=0;x<urls.length();x++)
				{
					JSONObject url = urls.getJSONObject(x);

					if (res == url.getInt("resolution"))
					{
						// An exact resolution match wins outright, before bandwidth is considered;
						// for example res=720 returns the first entry whose resolution is 720.
						return new JSONObject(url.toString());
					}

				}
			}

			// Picks the stream with the largest required_bandwidth that fits within bw, skipping
			// resolutions above the device maximum. With entries needing 100000, 300000 and 600000
			// and bw=400000, the 300000 entry is chosen; on a tie the earlier entry stays, because
			// only a strictly larger requirement replaces it.
			if (bw>0) {

				for (int x = 0; x < urls.length(); x++) {
					JSONObject url = urls.getJSONObject(x);

					// An entry without required_bandwidth counts as needing 0, so it always fits.
					long requiredBandwidth = url.optLong("required_bandwidth", 0);
					int res2 = url.getInt("resolution");

					if (res2 > mMaximumSupportedResolution) {
						continue;
					}

					if (bw >= requiredBandwidth) {

						if (videoStream == null) {
							//no stream to compare this against, so always use this
							videoStream = new JSONObject(url.toString());
						} else {
							if (requiredBandwidth > videoStream.optLong("required_bandwidth", 0)) {
								videoStream = new JSONObject(url.toString());
							}
						}
					}
				}
			}

			//If we didn't find a resolution, return the default
			if (videoStream==null)
			{
				videoStream = defaultUrl;
			}
        }catch (Exception e)
        {
            //Fall back to the default stream, if one was read
            videoStream = defaultUrl;
        }

        return videoStream;
    }

    private JSONObject mVideoTestServer;
    private PlayerMonitor.ConnectionTestThread mConnectionTestThread;

	/**
	 * Entry point for the Start button: it checks the network, resets state, starts the progress
	 * ticker, switches the button to cancel and runs the connection test, whose result starts
	 * playback.
	 */
	public void startTest()
	{
		if (!BralatroNetworkTools.hasDataConnection(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				builder.setIconAttribute(android.R.attr.alertDialogIcon);

			builder.setTitle(R.string.speedtest_error_no_connection_title);
			builder.setMessage(R.string.speedtest_error_no_connection_text);

			builder.setPositiveButton(R.string.command_ok, null);
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}

		mTestIsCancelled = false;

		mExoPlayerMonitor.reset();
		mTestStartTime = 0;
		mTestProgressBar.setProgress(0);
		mTestProgressBar.setMax(TEST_DURATION);
		// Both callbacks are removed before posting so that repeated starts never leave two
		// tickers or an old duration timer running.
		mHandler.removeCallbacks(progressRunnable);
		mHandler.removeCallbacks(mTestDurationRunnable);
		mHandler.postDelayed(progressRunnable, 0);

		//take a best guess, use cached server
		JSONObject cachedServer = getTestServer(0,0);
		String url = "http://media.example/collect/videotest_720p.mp4";
		if (cachedServer != null) {
			url = cachedServer.optString("url", url);
		}

		mStartTestButton.setText("Cancel Test");
		mStartTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelTest();
				mVideoStatus.setText("Test Cancelled");
			}
		});

		mVideoStatus.setText("Testing connection");
		mVideoViewSpinner.setVisibility(View.VISIBLE);
		mVideoViewTint.setVisibility(View.VISIBLE);

		try
		{
			// A specific resolution needs only a partial connection test, since the measured
			// bandwidth will not change the stream that is chosen.
			boolean performFullTest = mSelectedResolution == 0;
			mExoPlayerMonitor.setUrl(url);
			mConnectionTestThread = mExoPlayerMonitor.performConnectionTest(url, performFullTest, new PlayerMonitor.ConnectionTestListener() {
				@Override
				public void onConnectionTestResult(int result, Bundle data) {
					BralatroTools.log(getClass().getName(), "ConnectionTestResult:" + result);

					try
					{
						if (result==0)
						{
							long bandwidth= data.getLong("bandwidth");
							BralatroTools.log(getClass().getName(), "Measured Bandwidth:" + bandwidth + " bytes/sec");

							// A null return makes the next line throw, which lands in the catch
							// below and is reported as a network error.
							mVideoTestServer = getTestServer(bandwidth, mSelectedResolution);

							String url = mVideoTestServer.optString("url", "");
							int res = mVideoTestServer.optInt("resolution", 0);

							startPlayback(url, res);
						}else{
							cancelTest();
							mVideoStatus.setText("Network Error");
							generateTestReport(mExoPlayerMonitor.getErrorCode());
						}
					}catch (Exception e)
					{
						//something very bad happened, make sure to stop and display a network error
						BralatroTools.logException(getClass().getName(),e);
						cancelTest();
						mVideoStatus.setText("Network Error");
						generateTestReport(mExoPlayerMonitor.getErrorCode());
					}

				}
			});
		}catch (Exception e)
		{
			Log.e(getClass().getName(),e.toString(),e);
		}

	}

    /**
     * Stops everything that a test may have running: the flag, both timers, the connection test
     * thread and the player, and restores the Start button. It is safe to call when no test is
     * running, because each step checks for null or only removes callbacks.
     */
    public boolean cancelTest() {
        // Set first, so that player callbacks triggered while the player stops see the test as
        // over.
        mTestIsCancelled = true;

		if (mHandler!=null) {
			mHandler.removeCallbacks(mTestDurationRunnable);
			mHandler.removeCallbacks(progressRunnable);
		}

        mStartTestButton.setText("Start Test");
        mStartTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest();
            }
        });

        if (mConnectionTestThread!=null)
        {
            mConnectionTestThread.cancel();
        }

		mVideoViewSpinner.setVisibility(View.INVISIBLE);
		mVideoViewTint.setVisibility(View.INVISIBLE);

        if (mSimpleExoPlayer != null) {
            mSimpleExoPlayer.stop();
            mSimpleExoPlayer.release();
            mSimpleExoPlayer = null;
        }

		// Tells the monitor playback stopped, so its buffering totals are final before finishTest
		// or the error paths read them.
		mExoPlayerMonitor.playbackStopped();

        // The return value is always false.
        return false;
    }

	/**
	 * Ticks every 100 ms for as long as it stays posted; for example 10 s after playback starts
	 * the bar shows 10000 of 40000, a quarter.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mTestIsCancelled && mTestStartTime > 0) {
				mTestProgressBar.setMax(TEST_DURATION);
				mTestProgressBar.setProgress((int) (SystemClock.elapsedRealtime() - mTestStartTime));

			} else {
				mTestProgressBar.setMax(TEST_DURATION);
				mTestProgressBar.setProgress(0);
			}

			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Runs cancelTest first so the player and timers stop before the report is built; the report
	 * records "NO_ERROR" because no code is passed.
	 */
	public void finishTest() {
		cancelTest();
		generateTestReport(null);
		mVideoStatus.setText("Test Complete");
		refreshStats();
	}

	/**
	 * Posted by startPlayback with a TEST_DURATION delay and removed by cancelTest, so it only
	 * fires for a test that is still running.
	 */
	private Runnable mTestDurationRunnable = new Runnable() {
		@Override
		public void run() {
			BralatroTools.logInfo(getClass().getName(), "Test duration expired!");
			finishTest();
		}
	};

	/**
	 * Formats the monitor's current figures; the initial buffer size is stored in bytes and is
	 * shown in KB by whole-number division, so 5000 bytes shows as 4 KB.
	 */
	public void refreshStats()
	{
		mVideoLoadTime.setText(BralatroTools.addCommas(mExoPlayerMonitor.getSetupTime()) + " ms");
		mVideoInitialBufferTime.setText(BralatroTools.addCommas(mExoPlayerMonitor.getInitialBufferingTime()) + " ms");
		mVideoInitialBufferSize.setText(BralatroTools.addCommas((mExoPlayerMonitor.getInitialBufferSize() / 1024L)) + " KB");
		mVideoTotalBufferTime.setText(BralatroTools.addCommas(mExoPlayerMonitor.getTotalBufferingTime()) + " ms");
		mVideoReBufferCount.setText("" + mExoPlayerMonitor.getRebufferCount());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (getActivity()!=null) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Leaving the screen always ends a running test, so playback never continues in the
		// background.
		cancelTest();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity()!=null) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (mHandler!=null) {
			// Restarts the ticker that cancelTest removed during onPause; it shows 0 while no test
			// is running.
			mHandler.postDelayed(progressRunnable, 0);
		}

		if (mTestIsCancelled)
		{
			mVideoStatus.setText("Test cancelled");
		}
	}

	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		Log.i(getClass().getName(), "onLoadingChanged:" + isLoading  );
		// Forwarded so the monitor can track the amount of data loaded; mSimpleExoPlayer is passed
		// because the monitor reads player state.
		mExoPlayerMonitor.onLoadingChanged(mSimpleExoPlayer, isLoading);
	}

	@Override
	public void onPositionDiscontinuity() {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

		// The monitor is updated first so that isBuffering and the stats below reflect this new
		// state.
		mExoPlayerMonitor.onPlayerStateChanged(mSimpleExoPlayer, playWhenReady, playbackState);

		String stateString;

		switch (playbackState) {
			case ExoPlayer.STATE_IDLE:
				stateString = "Idle";
				break;
			case ExoPlayer.STATE_BUFFERING:
				stateString = "Buffering";
				break;
			case ExoPlayer.STATE_READY:
				stateString = "Ready";
				break;
			case ExoPlayer.STATE_ENDED:
				stateString = "Ended";

				// Reaching the end of the video before the timer finishes the test early;
				// finishTest sets the cancelled flag, so the block below is skipped and "Test
				// Complete" stays on screen.
				if (!mTestIsCancelled)
				{
					finishTest();
				}

				break;
			default:
				stateString = "unknown";
				break;
		}

		// The spinner and tint follow the monitor's buffering state, and the status names the
		// resolution being played.
		if (!mTestIsCancelled) {

			if (mExoPlayerMonitor.isBuffering()) {
				mVideoViewSpinner.setVisibility(View.VISIBLE);
				mVideoViewTint.setVisibility(View.VISIBLE);
				mVideoStatus.setText("Buffering " + mExoPlayerMonitor.getResolution() + "p");
			} else {
				mVideoViewSpinner.setVisibility(View.INVISIBLE);
				mVideoViewTint.setVisibility(View.INVISIBLE);
				mVideoStatus.setText("Playing " + mExoPlayerMonitor.getResolution() + "p");
			}

			refreshStats();
		}

		Log.i(getClass().getName(), "onPlayerStateChanged:" + playWhenReady + " state="+stateString);
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		Log.i(getClass().getName(), "onPlayerError:" + error.toString());

		// The monitor receives the error before the report is built, so getErrorCode and
		// getErrorReason describe this failure.
		if (!mTestIsCancelled) {
			mExoPlayerMonitor.onPlayerError(mSimpleExoPlayer, error);
			cancelTest();
			generateTestReport(mExoPlayerMonitor.getErrorCode());
			String reason = mExoPlayerMonitor.getErrorReason();
			mVideoStatus.setText(reason == null ? "null" : reason.toString());
		}
	}

	@Override
	public String getDownloadUrl(Context context, DataCollection dataCollection) {
		// TODO - Not implemented.
		return null;
	}

	@Override
	public String getDownloadRequest(Context context, DataCollection dataCollection) {
		// TODO - Not implemented.
		return null;
	}

	@Override
	public int getRequirements() {
		return DATA_CONNECTION_REQUIRED;
	}

	/**
	 * Builds a VIDEO_TEST_V2 event from the bound service's current state snapshot and appends it
	 * to the event queue, which is saved at once. A null errorCode is stored as "NO_ERROR".
	 */
	public void generateTestReport(String errorCode) {
		BralatroTools.log(getClass().getName(), "Generating test report ("+errorCode+") ...");

		DataCollection d = getService().getCurrentStateSnapshot();

		if (errorCode!=null) {
			d.putString("json_videostream_test_error_code", errorCode);
		}else{
			d.putString("json_videostream_test_error_code", "NO_ERROR");
		}

		// Duration is only known once playback has started; a failure during the connection test
		// leaves it out.
		if (mTestStartTime>0) {
			d.putLong("json_videostream_test_duration", (SystemClock.elapsedRealtime() - mTestStartTime));
		}

		// Playback figures are added only when the monitor has a URL; startTest sets one before
		// the connection test, so even an early failure includes them.
		if (mExoPlayerMonitor.getUrl() != null) {
			d.putString("json_videostream_test_url", mExoPlayerMonitor.getUrl());
			d.putInt("json_videostream_resolution", mExoPlayerMonitor.getResolution());
			d.putLong("json_videostream_test_initial_buffer_time", mExoPlayerMonitor.getInitialBufferingTime());
			d.putLong("json_videostream_test_initial_buffer_size", mExoPlayerMonitor.getInitialBufferSize());
			d.putLong("json_videostream_test_rebuffer_count", mExoPlayerMonitor.getRebufferCount());
			d.putLong("json_videostream_test_setup_time", mExoPlayerMonitor.getSetupTime());
			d.putLong("json_videostream_test_total_buffering_time", mExoPlayerMonitor.getTotalBufferingTime());
		}

		d.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST_V2, DataCollection.EVENT_SUBTYPE_NONE);

		EventQueue eq = EventQueue.getInstance(getActivity());
		eq.add(getActivity(),d);

		eq.saveQueue(getActivity());
	}

    /**
     * Formats a bytes-per-second rate: units 0 gives whole kbps, 1 Mbps with two decimals, 2 KB/s
     * and 3 MB/s (1024-based); any other value gives the raw bytes per second. For example 125000
     * bytes/s gives "1,000" for units 0 and "1.00" for units 1.
     */
    public String formatSpeed(double bytesPerSec, int units)
    {
        if (units==0)
        {
            Double kbps = 8.0 * bytesPerSec / 1000.0;
            Long longKbps = (long)( kbps.doubleValue() );
            java.text.DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
            return decimalFormat.format(longKbps);

        }else if (units==1)
        {
            Double mbps = 8.0 * bytesPerSec / (1000.0 * 1000.0);
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mbps);
        }else if (units==2) //bytes
        {
            Double kB = bytesPerSec / 1024.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(kB);
        }else if (units==3) //bytes
        {
            Double mB = bytesPerSec / (1024.0*1024.0);
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mB);
        }

        //Fallback
        long dataPerSec = (long)bytesPerSec;
        return "" + dataPerSec;
    }

    /**
     * Starts the playback phase: it sets the start time, prepares the monitor, posts the duration
     * timer, then builds a fresh player that streams the URL through the shared bandwidth meter.
     */
    public void startPlayback(String url, int resolution) {
        BralatroTools.log(getClass().getName(), "Performing test on:" + url + "(" + resolution + "p)");
        // Setting this before anything else starts the progress bar and gives the report its
        // duration base.
        mTestStartTime = SystemClock.elapsedRealtime();

        // Called after the connection test, so the connection test's figures are not mixed into
        // the playback statistics.
        mExoPlayerMonitor.init();

        mExoPlayerMonitor.setUrl(url);
        mExoPlayerMonitor.setResolution(resolution);

        refreshStats();
        mVideoViewSpinner.setVisibility(View.VISIBLE);
        mVideoViewTint.setVisibility(View.VISIBLE);
        // The timer runs from this point, so the connection test time does not count toward
        // TEST_DURATION.
        mHandler.postDelayed(mTestDurationRunnable, TEST_DURATION);

        mVideoStatus.setText("Buffering " + mExoPlayerMonitor.getResolution() + "p");

        // Adaptive selection may switch between video tracks using the estimate from
        // mBandwidthMeter.
        TrackSelection.Factory videoTrackSelectionFactory =
				new AdaptiveVideoTrackSelection.Factory(mBandwidthMeter);
		TrackSelector trackSelector =
				new DefaultTrackSelector(mMainHandler, videoTrackSelectionFactory);
		LoadControl loadControl = new DefaultLoadControl();

		// Releasing any earlier player keeps its resources and callbacks from outliving the new
		// test.
		if (mSimpleExoPlayer != null) {
			mSimpleExoPlayer.release();
			mSimpleExoPlayer = null;
		}

		mSimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, loadControl);

		// The player view is found through the activity; the controller is hidden so the user
		// cannot pause or seek during the test.
		simpleExoPlayerView = (SimpleExoPlayerView) getActivity().findViewById(R.id.player_view);
		simpleExoPlayerView.setPlayer(mSimpleExoPlayer);
		simpleExoPlayerView.setUseController(false);
		simpleExoPlayerView.setResizeMode(1);

		DefaultBandwidthMeter bandwidthMeter = mBandwidthMeter;
		DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getActivity(),
				bandwidthMeter, new DefaultHttpDataSourceFactory("ExoPlayerDemo", bandwidthMeter));

		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		Uri videoURL = Uri.parse(mExoPlayerMonitor.getUrl());
		// ExtractorMediaSource plays the file progressively from the single URL taken from the
		// monitor.
		MediaSource videoSource = new ExtractorMediaSource(videoURL,
				dataSourceFactory, extractorsFactory, mMainHandler, null);

		// The listener is added before prepare so that the first state changes, including initial
		// buffering, reach this fragment and the monitor.
		mSimpleExoPlayer.addListener(this);
        // Play-when-ready starts playback as soon as enough data is buffered, so initial buffering
        // time is measured up to the first frame.
        mSimpleExoPlayer.setPlayWhenReady(true);
		mSimpleExoPlayer.prepare(videoSource);
	}
}
