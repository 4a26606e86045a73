/*
 * Runs a video streaming test. A background download thread fetches a test file and reports
 * progress to five virtual video downloads, from 240p to 1080p. One of those downloads is mirrored
 * on a local clip in a VideoView, so the user sees playback start, stall and resume.
 * startSpeedTest builds the thread and the virtual downloads, and the thread's callbacks then
 * drive the sampler, the clip's play and pause state and the on-screen figures. A separate sampler
 * thread records timed throughput points tagged with the latest signal reading. When the download
 * ends, finishTest or the error callback builds a data record from the results and queues it for
 * upload through the bound service.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.HomeGridFragment;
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
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThread.DownloadProgress;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThreadListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VirtualVideoDownload;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the download thread's listener; the callbacks post their view changes through
 * runOnUiThread, and the grid extension methods at the end return fixed answers.
 */
public class VideoSpeedTestFragment extends BoundFragment implements GridActivityExtensions, VideoDownloadThreadListener
{
	private static final String TAG = "VideoSpeedTestFragment";
	public static final String EXTRA_TITLE_STRING = "title_string";
	
	/**
	 * Playback percentage of the local clip, written by the refresh timer task.
	 */
	private long progressValue = 0;
	/**
	 * Polls the VideoView once a second; it is replaced when each download starts and cancelled by
	 * stopSpeedTest.
	 */
	private Timer mRefreshVideoProgressTimer;
	
	/**
	 * True once the local clip has started playing in the current run; cleared on stop, finish and
	 * reinit, so the next progress update restarts the clip from position 0.
	 */
	private boolean mVideoViewSetup = false;
    private boolean mVideoViewPaused = false;
    /**
     * Clip position in milliseconds, saved when a rebuffer pauses playback and used to resume at
     * the same point.
     */
    private int mPausePosition = 0;
	
	/**
	 * Progress callbacks check these flags, so updates that arrive after a stop return early.
	 */
	private boolean mSpeedTestRunning = false;
	private boolean mSpeedTestCancelled = false;
	
	/**
	 * Network type and generation read by refreshNetworkConnectivity for the header label; the
	 * generation shows 3 until the first refresh.
	 */
	private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private int mNetworkGeneration = 3;
	private boolean mWifiConnected = false;
	private boolean mMobileDataConnected = false;
	/**
	 * Network type captured at the first progress update of a run and written into the report; it
	 * stays unknown if no progress arrived.
	 */
	private int mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	
	/**
	 * Index values for unitStrings and for the branches of formatSpeed; both must keep this order.
	 */
	private static final int UNIT_KBPS 				= 0;
	private static final int UNIT_MBPS 				= 1;
	private static final int UNIT_KBYTE_SEC			= 2;
	private static final int UNIT_MBYTE_SEC 		= 3;
	/**
	 * Static, so the localized labels set in onCreateView are shared by every instance.
	 */
	private static String[] unitStrings = new String[] {"kbps","Mbps","kB/s","MB/s"};
	
	private TextView mNetworkTypeTextView;
	private Button mSpeedTestButton;
	
    private ProgressBar mProgressBar;
    private TextView mMainLabel;
    private TextView mSpeedLabel;
    
    private TextView mBufferedVideo480TextView;
    private TextView mBufferedVideo720TextView;
    private TextView mBufferedVideo1080TextView;
    private TextView mSetupTime480TextView;
    private TextView mSetupTime720TextView;
    private TextView mSetupTime1080TextView;
    private TextView mRebufferCount480TextView;
    private TextView mRebufferCount720TextView;
    private TextView mRebufferCount1080TextView;
    private TextView mMinBuffer480TextView;
    private TextView mMinBuffer720TextView;
    private TextView mMinBuffer1080TextView;
    
    private TextView mMinSpeedTextView;

    private TextView mVideoTestLabelSetup;
    private TextView mVideoTestLabelBuffered;
    private TextView mVideoTestLabelRebuffer;
    private TextView mVideoTestLabelMinBuffer;
    private TextView mVideoTestLabel480p;
    private TextView mVideoTestLabel720p;
    private TextView mVideoTestLabel080p;
    private TextView mVideoTestLabelSpeed;
    

    private VideoView mVideoView;
    
    /**
     * The virtual download whose rebuffering pauses and resumes the visible clip; it is chosen
     * from the network at the first progress update.
     */
    private VirtualVideoDownload mVideoDisplayVirtualDownload;
	
	/**
	 * Sample records stored as JSON strings, where an empty string marks a tick with no signal
	 * point; reads and appends hold mSpeedSamplesLock.
	 */
	private ArrayList<String> mSpeedSamples;
	private final Object mSpeedSamplesLock = new Object();
	private long mSpeedSamplerStartTime;
	/**
	 * Previous non-empty sample, used to derive the rate of the next one.
	 */
	private JSONObject mLastSpeedSample;
	/**
	 * Serves as the sampler's sleep interval and as the threshold below which elapsed time is
	 * recorded as 0; onActivityCreated replaces it from settings.
	 */
	private long mMinimumSampleDuration = 250;
	
	private SpeedSamplerThread mSpeedSamplerThread;
	/**
	 * The five virtual downloads of the current run; only 480, 720 and 1080 appear on screen, but
	 * all five go into the report.
	 */
	private VirtualVideoDownload mVideo240, mVideo360, mVideo480, mVideo720, mVideo1080;
	private VideoDownloadThread mVideoDownloadThread;
	
	public VideoSpeedTestFragment()
	{
		super();
		
		// The list exists from construction, so stopSpeedSampler and the report can iterate it
		// before any test has run.
		mSpeedSamples = new ArrayList<String>();
		mSpeedSamplerStartTime = 0;
		mLastSpeedSample = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_speedtest_video, container,false);
		
		CommonResources.applyCustomTypeface(rootView);

		mNetworkTypeTextView = (TextView)rootView.findViewById(R.id.speedTestNetworkType);
		mMainLabel = (TextView)rootView.findViewById(R.id.progress_message);
		mVideoView = (VideoView)rootView.findViewById(R.id.video_view);
		mSpeedLabel = (TextView)rootView.findViewById(R.id.progress_state_message);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);

		mBufferedVideo480TextView = (TextView) rootView.findViewById(R.id.bufferedVideo480);
		mBufferedVideo720TextView = (TextView) rootView.findViewById(R.id.bufferedVideo720);
		mBufferedVideo1080TextView = (TextView) rootView.findViewById(R.id.bufferedVideo1080);
		
		mSetupTime480TextView = (TextView) rootView.findViewById(R.id.setupTime480);
		mSetupTime720TextView = (TextView) rootView.findViewById(R.id.setupTime720);
		mSetupTime1080TextView = (TextView) rootView.findViewById(R.id.setupTime1080);
		mVideoTestLabelSetup = (TextView) rootView.findViewById(R.id.video_test_label_setup);
        
        mRebufferCount480TextView = (TextView) rootView.findViewById(R.id.rebufferCount480);
        mRebufferCount720TextView = (TextView) rootView.findViewById(R.id.rebufferCount720);
        mRebufferCount1080TextView = (TextView) rootView.findViewById(R.id.rebufferCount1080);
        
        mMinBuffer480TextView = (TextView) rootView.findViewById(R.id.minBuffer480);
        mMinBuffer720TextView = (TextView) rootView.findViewById(R.id.minBuffer720);
        mMinBuffer1080TextView = (TextView) rootView.findViewById(R.id.minBuffer1080);
        
        mMinSpeedTextView = (TextView) rootView.findViewById(R.id.video_download_speed);

		mVideoTestLabelBuffered = (TextView) rootView.findViewById(R.id.video_test_label_buffered);
		mVideoTestLabelRebuffer = (TextView) rootView.findViewById(R.id.video_test_label_rebuffer);
		mVideoTestLabelMinBuffer = (TextView) rootView.findViewById(R.id.video_test_label_minbuffer);
		mVideoTestLabel480p = (TextView) rootView.findViewById(R.id.video_test_label_480p);
		mVideoTestLabel720p = (TextView) rootView.findViewById(R.id.video_test_label_720p);
		mVideoTestLabel080p = (TextView) rootView.findViewById(R.id.video_test_label_1080p);
		mVideoTestLabelSpeed= (TextView) rootView.findViewById(R.id.video_test_label_speed);

		mVideoTestLabelSetup.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabelBuffered.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabelRebuffer.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabelMinBuffer.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabel480p.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabel720p.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabel080p.setTypeface(CommonResources.getBoldFont());
		mVideoTestLabelSpeed.setTypeface(CommonResources.getBoldFont());

		// The debug speed panel starts hidden; onActivityCreated shows it only in debug mode.
		rootView.findViewById(R.id.speed_display_container).setVisibility(View.GONE);
        // Swaps in the localized unit labels; the array order must match the UNIT_ constants.
        unitStrings = new String[]{
                getString(R.string.speedunit_kbps),
                getString(R.string.speedunit_mbps),
                getString(R.string.speedunit_kbyte_per_second),
                getString(R.string.speedunit_mbyte_per_second)};

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Connectivity is read first, because refreshDisplay and the wifi check further down both
		// use the fields it sets.
		refreshNetworkConnectivity();
		refreshDisplay();
		
		((ImageButton) getActivity().findViewById(R.id.header_btn_back)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
		
		// Icon and separator tinting runs inside this block; any exception is swallowed, which
		// also skips the two label resets at the end of the block.
		try 
		{		
			BitmapCache bc = BitmapCache.getInstance();

			int topColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
			int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
			
			int leftIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon, R.drawable.speedtest_anim_left);			
			Bitmap leftIcon = bc.loadBitmapWithColourOverlay(getResources(), leftIconResId, topColour, bottomColour);
			if (leftIcon!=null)
			{
				ImageView iconLeftView = (ImageView)getActivity().findViewById(R.id.speedTestAnimLeft);
				if (iconLeftView!=null)
				iconLeftView.setImageBitmap(leftIcon);
			}
						
			int leftSeparatorResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestLeftSeparator, R.drawable.speedtest_separator_left);
			int rightSeparatorResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestRightSeparator, R.drawable.speedtest_separator_right);
			BitmapDrawable leftSeparator = bc.loadBitmapDrawableWithColourOverlay(getResources(), leftSeparatorResId, topColour, bottomColour);
			BitmapDrawable rightSeparator = bc.loadBitmapDrawableWithColourOverlay(getResources(), rightSeparatorResId, topColour, bottomColour);

			if (leftSeparator!=null && rightSeparator!=null)
			{
				if (mNetworkTypeTextView!=null)
				mNetworkTypeTextView.setCompoundDrawablesWithIntrinsicBounds(leftSeparator, null, rightSeparator, null);
			}
			mMainLabel.setText(R.string.video_test_ready);
			mSpeedLabel.setText("");
		}
		catch (Exception e)
		{
            // Do nothing
        }
		
		// Set the activity title
		Bundle extras = getArguments();
		// The arguments bundle must carry EXTRA_TITLE_STRING; a null bundle throws here.
		TextView label = ((TextView) getActivity().findViewById(R.id.header_title_label));		
		label.setText(extras.getString(EXTRA_TITLE_STRING));
		
		// Set up the listener on the 'start test' button
		mSpeedTestButton = (Button)getActivity().findViewById(R.id.speedtest_button);
		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
        mSpeedTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

		// The button toggles between start and cancel by swapping its click listener;
		// stopSpeedTest and finishTest put this start listener back.
		mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{				
				startSpeedTest();
			}
		});
		
		// The progress drawable is built with a fixed colour argument.
		mProgressBar.setProgressDrawable(CommonResources.getProgressBarDrawable(getActivity(), -4210753));

		if (MccServiceSettings.DEBUG_MODE_ENABLED)
			getActivity().findViewById(R.id.speed_display_container).setVisibility(View.VISIBLE);
		else
			getActivity().findViewById(R.id.speed_display_container).setVisibility(View.GONE);
		
		// Give a warning if we're on wifi
		BralatroTelephonyManager bralatroTelephonyManager = BralatroTelephonyManager.getInstance(getContext());
		// On wifi only a warning dialog appears and the test can still run; otherwise a dual-SIM
		// device whose data is not on the operator SIM gets the not-saved notice.
		if (mWifiConnected)
		{
			// Display warning
			displayWifiWarning();
		}
		else
		{
			// Check for dual sim
			if (bralatroTelephonyManager.isDualSim() && !bralatroTelephonyManager.isEnabledDataUsingOperatorSim())
			{
				// Not saved, not running on the chosen sim - inform the user
				HomeGridFragment.showDualSimTestNotSavedMessage(getActivity());
			}
		}
		
		// Must be read before startSpeedSampler creates the sampler thread, which takes this value
		// as its interval.
		mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(getActivity());
		reinitVideoView();
	}

	/**
	 * Points the VideoView at a clip bundled in the app's raw resources, so the picture never
	 * comes from the measured download. It also resets the playback flags so the next progress
	 * update starts the clip from the beginning.
	 */
	public void reinitVideoView()
	{
		// Set up the video using a local raw resource
        final String vidAddress = "android.resource://" + getActivity().getPackageName() + "/raw/bralatro";
        mVideoViewSetup = false;
        mVideoViewPaused = false;
        ProgressBar pb = ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner));
        // The spinner stays hidden until the first response of a run arrives.
        pb.setVisibility(View.INVISIBLE);
        pb.setIndeterminate(true);
        
        mVideoView.setVideoURI(Uri.parse(vidAddress));
        
        // The prepared listener only logs; playback is started by the progress callback, not here.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				BralatroTools.log(getClass().getName(), "Prepared video");
			}
		});
	}
	
	/**
	 * Re-reads the network type and the wifi and mobile connectivity, and returns true only if at
	 * least one of the three changed, so callers redraw only on a change.
	 */
	public boolean refreshNetworkConnectivity()
	{
		boolean prevMobileDataConnected = mMobileDataConnected;
		boolean prevWifiConnected = mWifiConnected;
		int prevNetworkType = mNetworkType;
		
		// Get the network type
		mNetworkType = BralatroTelephonyManager.getInstance(getContext()).getNetworkType();
		// Unknown is counted as 2G along with GPRS and EDGE, LTE as 4G, and every other type as
		// 3G.
		switch(mNetworkType)
		{
			// 2G
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			{
				mNetworkGeneration = 2;
				break;
			}
			case TelephonyManager.NETWORK_TYPE_LTE:
			{
				mNetworkGeneration = 4;
				break;
			}
			default:
			{
				mNetworkGeneration = 3;
				break;
			}
		}
		
		// Get wifi and mobile data connectivity
		mWifiConnected = false;
		mMobileDataConnected = false;
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo!=null && networkInfo.isAvailable() && networkInfo.isConnected())
        {
        	mWifiConnected = true;
        }
        // Check for mobile data connected
        networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo!=null && networkInfo.isAvailable() && networkInfo.isConnected())
        {
        	mMobileDataConnected = true;
        }

		// Did connectivity change?
		if (prevMobileDataConnected!=mMobileDataConnected || prevWifiConnected!=mWifiConnected || prevNetworkType!=mNetworkType)
			return true;
		else
			return false;
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		// The keep-screen-on flag set in onResume is cleared while the fragment is paused.
		if (getActivity()!=null)
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		refreshDisplay();
		
		if (getActivity()!=null)
		{
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
			// Registered here and unregistered in onStop, so connectivity updates reach the header
			// only while the fragment is started; registration errors are ignored.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
		}
		catch (Exception e){}
	}
	
	/**
	 * Stops any run, shown as cancelled, before popping this fragment off the back stack.
	 */
	public void goBack()
	{
		// Stop the test and return to the previous screen
		stopSpeedTest(false);
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
					mUpdateReceiver);
		}
		catch (Exception e){}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Destruction goes through the back-key path, so the download thread, timer and sampler
		// are cancelled.
		onBackKeyPressed();
	}
	
	/**
	 * OK only dismisses the dialog; the other button opens the system wifi settings.
	 */
	public void displayWifiWarning()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			adb.setIconAttribute(android.R.attr.alertDialogIcon);
		}
		adb.setTitle(R.string.speedtest_wifi_warning_title);
		adb.setMessage(R.string.speedtest_wifi_warning_text);
		adb.setPositiveButton(R.string.command_ok, null);
		adb.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		adb.create().show();
	}

	
	/**
	 * Resolves both string resource ids, then shows the same dialog as the String overload.
	 */
	public void displayError(int title, int message)
	{
		displayError(getResources().getString(title), getResources().getString(message));
	}
	
	public void displayError(String title, String message)
	{
    	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
    		adb.setIconAttribute(android.R.attr.alertDialogIcon);
    	adb.setTitle(title);
    	adb.setMessage(message);
    	adb.setPositiveButton(R.string.command_ok, null);
    	adb.create().show();
	}
	
	/**
	 * On each data-collector update, connectivity is re-read on the UI thread and the header is
	 * redrawn only if it changed; exceptions, such as from a null activity, are logged.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				final String action = intent.getAction();
				if (action.equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"))
				{
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (refreshNetworkConnectivity())
				    			refreshDisplay();
						}
					});	
				}
			}
			catch (Exception e)
			{
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	};
	
	/**
	 * Puts the screen back to idle. Passing true selects the error label instead of the cancelled
	 * one; back, destroy and the no-connection case all reach this method.
	 */
	public void stopSpeedTest(boolean error)
	{
		mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
		if (mRefreshVideoProgressTimer!=null)
			mRefreshVideoProgressTimer.cancel();
		
		// The sampler is stopped first, which also logs the collected samples.
		stopSpeedSampler();
        {
        	mVideoViewSetup = false;
        	// Marked paused and not set up, so a later run restarts the clip from 0.
        	mVideoViewPaused = true;
            mVideoView.pause();
        }

		ProgressBar pb = ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner));
		if (pb!=null)
			pb.setVisibility(View.INVISIBLE);
		
		if (error) mMainLabel.setText(R.string.video_test_error);
		else mMainLabel.setText(R.string.video_test_cancelled);
		
		// The cancelled flag is set before the thread is cancelled, so any progress callback still
		// in flight returns early.
		mSpeedTestCancelled = true;
		mSpeedTestRunning = false;
		
		if (mVideoDownloadThread!=null)
			mVideoDownloadThread.cancel();
		
		// The start text and listener are restored whether the stop came from the user or from an
		// error.
		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
		mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				startSpeedTest();
			}
		});
	}
	
	/**
	 * Shows a toast and does nothing more while a run is active. Otherwise it clears old results,
	 * resolves the URL, builds a fresh download thread with five virtual downloads and turns the
	 * button into cancel. The thread starts only when wifi or mobile data is connected.
	 */
	public void startSpeedTest()
	{
		mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel));
		if (mSpeedTestRunning)
		{
			Toast.makeText(getActivity(), R.string.speedtest_already_testing, Toast.LENGTH_SHORT).show();
		}
		else
		{
			mBufferedVideo480TextView.setText("");
			mBufferedVideo720TextView.setText("");
			mBufferedVideo1080TextView.setText("");

			mSetupTime480TextView.setText("");
			mSetupTime720TextView.setText("");
			mSetupTime1080TextView.setText("");
			
			mRebufferCount720TextView.setText("");
			mRebufferCount480TextView.setText("");
			mRebufferCount1080TextView.setText("");
			
			mMinBuffer1080TextView.setText("");
			mMinBuffer720TextView.setText("");
			mMinBuffer480TextView.setText("");
			
			mMinSpeedTextView.setText("");
			
			final String mVideoTestUrl;
			
			String sUrl = MccServiceSettings.getVideoTestUrl(getActivity());
        	Log.v(TAG, "url " + sUrl);
        	                    
            // URL order of preference: the saved setting, then the themed resource string, then a
            // fixed path on the base URL.
            if (sUrl==null || sUrl.length()==0)
            {
                // Use the default that's defined in the theme resource file
                sUrl = ThemeTools.getThemedString(getActivity(), R.attr.url_video_test, "");

                if (sUrl.length()==0)
                {
                   sUrl = MccServiceSettings.getBaseUrl(false) + 
                           "/MCCcollect/videotest_1080p.mp4";
                }
            }
            
            mVideoTestUrl = sUrl;
			
			// In debug mode the resolved URL is shown in a toast.
			if (MccServiceSettings.DEBUG_MODE_ENABLED)
				getActivity().runOnUiThread(new Runnable() { public void run() { Toast.makeText(getActivity(), "Video URL: " + mVideoTestUrl, Toast.LENGTH_LONG).show();}});
			
			// A new thread and new virtual downloads are built on every run, so figures from a
			// previous run do not carry over.
			mVideoDownloadThread = new VideoDownloadThread(getActivity(), 20000, mVideoTestUrl, this);
			
			// Each virtual download is given its resolution and a second figure that rises with
			// resolution, then registered with the thread below.
			mVideo240 = new VirtualVideoDownload(240, 528000);
			mVideo360 = new VirtualVideoDownload(360, 878000);
			mVideo480 = new VirtualVideoDownload(480, 1128000);
			mVideo720 = new VirtualVideoDownload(720, 2628000);
			mVideo1080 = new VirtualVideoDownload(1080, 4628000);
			
			mVideoDownloadThread.addVirtualVideoDownload(mVideo240);
			mVideoDownloadThread.addVirtualVideoDownload(mVideo360);
			mVideoDownloadThread.addVirtualVideoDownload(mVideo480);
			mVideoDownloadThread.addVirtualVideoDownload(mVideo720);
			mVideoDownloadThread.addVirtualVideoDownload(mVideo1080);
			
			// Reset so that the first progress update of this run detects the network again.
			mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			// 720p drives the clip until the first progress update picks one for the network.
			mVideoDisplayVirtualDownload = mVideo720;
			
			mSpeedTestRunning = true;
			mSpeedTestCancelled = false;
			Toast.makeText(getActivity(), R.string.starting_video_test, Toast.LENGTH_SHORT).show();
			mMainLabel.setText(R.string.video_test_streaming);
			mSpeedTestButton.setText(getResources().getString(R.string.command_cancel_speed_test));
			mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					stopSpeedTest(false);
				}
			});
			
			// The flags come from the last connectivity refresh; with neither network connected,
			// the run ends as an error and the thread is never started.
			if (mWifiConnected || mMobileDataConnected)
			{
				mVideoDownloadThread.start();
			}
			else
			{
				stopSpeedTest(true);
		    	displayError(R.string.speedtest_error_no_connection_title, R.string.speedtest_error_no_connection_text);
			}
		}
	}
	
	/**
	 * Normal end of a run: stops the sampler, puts the button back to start and builds the report;
	 * exceptions are logged, not rethrown.
	 */
	public void finishTest()
	{
		try
		{
			stopSpeedSampler();
			mSpeedTestCancelled = false;
			mSpeedTestRunning = false;
			mMainLabel.setText(R.string.video_test_complete);
			mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
			mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
			mSpeedTestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					startSpeedTest();
				}
			});
			if (!mSpeedTestCancelled)
				prepareVideoSpeedTestReport();
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Treats dValue as bytes per second. kbps and Mbps use decimal factors with 8 bits per byte,
	 * while kB/s and MB/s divide by 1024 and 1048576. Example: 1250000 gives "10,000" kbps,
	 * "10.00" Mbps, "1,220.70" kB/s and "1.19" MB/s.
	 */
	public String formatSpeed(double dValue, int iUnit)
	{
		if (iUnit==UNIT_KBPS)
		{
			Long kbps = (long) ((dValue*8)/1000);
			DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
			return decimalFormat.format(kbps);
		}
		else if (iUnit==UNIT_MBPS)
		{
			Double mbps = (dValue*8)/1000000;
			DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
			return decimalFormat.format(mbps);
		}
		else if (iUnit==UNIT_KBYTE_SEC)
		{
			Double kbytess = (dValue/1024);
			DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
			return decimalFormat.format(kbytess);
		}
		else if (iUnit==UNIT_MBYTE_SEC)
		{
			Double mbytess = (dValue/1048576);
			DecimalFormat decimalFormat = new DecimalFormat("###,###,##0.00");
			return decimalFormat.format(mbytess);
		}
		else
		{
			// An unknown unit index returns the truncated raw value.
			return (long) dValue + "";
		}
    }
	
	/**
	 * Shows "WIFI" whenever wifi is up, even if mobile data is also connected; otherwise it shows
	 * the generation and the type name, as in 4G followed by the LTE name in parentheses.
	 */
	public void refreshDisplay()
	{
		if (mWifiConnected)
			mNetworkTypeTextView.setText("WIFI");
		else
		{
			String sNetworkGeneration = mNetworkGeneration + "G";
			String sNetworkType = DataCollectorStrings.getNetworkTypeString(mNetworkType);
			mNetworkTypeTextView.setText(sNetworkGeneration + " (" + sNetworkType + ")");
		}
	}
	
	/**
	 * Posts to the UI thread and refreshes the speed label with the average in Mbps, plus buffered
	 * time as mm:ss, setup duration and rebuffer count for 480, 720 and 1080. It also writes a min
	 * / avg / max line. An exception is printed and leaves the later views unchanged.
	 */
	public void updateDownloadSpeed()
	{
		getActivity().runOnUiThread(new Runnable() { public void run()
		{
			try
			{
				if (mSpeedLabel!=null)
				{
					String text = formatSpeed((double)mVideoDownloadThread.getAvgSpeed(), UNIT_MBPS) + " " + unitStrings[UNIT_MBPS];
					mSpeedLabel.setText(text);
				}
				
				String text480 = durationToTime(mVideo480.getBufferPosition());
				String text720 = durationToTime(mVideo720.getBufferPosition());
				String text1080 = durationToTime(mVideo1080.getBufferPosition());

				mBufferedVideo480TextView.setText(text480);
				mBufferedVideo720TextView.setText(text720);
				mBufferedVideo1080TextView.setText(text1080);

				mSetupTime480TextView.setText(mVideo480.getSetupDuration()+"");
				mSetupTime720TextView.setText(mVideo720.getSetupDuration()+"");
				mSetupTime1080TextView.setText(mVideo1080.getSetupDuration()+"");
				
				mRebufferCount480TextView.setText(mVideo480.getRebufferCount()+"");
				mRebufferCount720TextView.setText(mVideo720.getRebufferCount()+"");
				mRebufferCount1080TextView.setText(mVideo1080.getRebufferCount()+"");
				
				String minSpeedText = formatSpeed((double)mVideoDownloadThread.getMinSpeed(), UNIT_MBPS) + 
						" / " + formatSpeed((double)mVideoDownloadThread.getAvgSpeed(), UNIT_MBPS) + 
						" / " + formatSpeed((double)mVideoDownloadThread.getMaxSpeed(), UNIT_MBPS) + " " + getString(R.string.speedunit_mbps);
				mMinSpeedTextView.setText(minSpeedText);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}});		
	}
	
	/**
	 * Stops the test as cancelled whether or not one is running, and returns false.
	 */
	@Override
	public boolean onBackKeyPressed()
	{
		// Stop the test if it's running
		stopSpeedTest(false);
		return false;
	}
	
	/**
	 * Cancels any earlier timer, resets the bar to 0 of 100, then polls the clip position every
	 * 1000 ms. Example: 30000 ms into a 120000 ms clip gives 25.
	 */
	@Override
	public void videoDownloadThreadStarted(VideoDownloadThread videoDownloadThread, String sUrl)
	{
		if (mRefreshVideoProgressTimer!=null)
			mRefreshVideoProgressTimer.cancel();
		
		progressValue = 0;
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		
	    mRefreshVideoProgressTimer = new Timer();
	    mRefreshVideoProgressTimer.schedule(new TimerTask()
	    {
	        @Override
	        public void run()
	        {
	            long currentPosition = mVideoView.getCurrentPosition();
	            long total = mVideoView.getDuration();

	            // A zero duration is skipped to avoid dividing by zero.
	            if (total!=0)
	            {
	            	progressValue = (currentPosition*100)/total;
	            	mProgressBar.setProgress((int)progressValue);
	            }
	        }
	    }, 0, 1000);
	}
	
	/**
	 * Sampling starts at the first response, so sample elapsed times count from that moment; the
	 * spinner shows until the clip begins playing.
	 */
	@Override
	public void videoDownloadThreadReceivedResponse(VideoDownloadThread videoDownloadThread, String sUrl, long iTime)
	{
		getActivity().runOnUiThread(new Runnable() { public void run()
		{
			BralatroTools.logError(getClass().getName(), "Response received!");
			startSpeedSampler();
			ProgressBar pb = ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner));
			pb.setVisibility(View.VISIBLE);
			pb.setIndeterminate(true);
		}});
	}
	
	/**
	 * Ignored after a stop. The first update of a run picks which virtual download drives the
	 * clip. Every update then starts, resumes or pauses the clip to follow that download's
	 * rebuffering, and refreshes the figures.
	 */
	@Override
	public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread videoDownloadThread, long iBytes, long iTime)
	{
		if (mSpeedTestCancelled || !mSpeedTestRunning)
		{
			BralatroTools.logError(getClass().getName(), "Test cancelled");
			return;
		}
		// Detection runs once per run; if the telephony lookup itself returns unknown, it runs
		// again on the next update.
		if (mDownloadNetworkType==TelephonyManager.NETWORK_TYPE_UNKNOWN)
		{
			mDownloadNetworkType = BralatroTelephonyManager.getInstance(getContext()).getNetworkType();
			// Wifi uses 720p; on mobile data, LTE uses 1080p, EDGE and GPRS use 240p, and every
			// other type uses 720p.
			if (BralatroNetworkTools.isWifiConnected(getActivity()))
			{
				// Wifi
				mVideoDisplayVirtualDownload = mVideo720;
			}
			else
			{
				if (mDownloadNetworkType==TelephonyManager.NETWORK_TYPE_LTE)
				{
					mVideoDisplayVirtualDownload = mVideo1080;
				}
				else if (mDownloadNetworkType==TelephonyManager.NETWORK_TYPE_EDGE || mDownloadNetworkType==TelephonyManager.NETWORK_TYPE_GPRS)
				{
					mVideoDisplayVirtualDownload = mVideo240;
				}
				else
				{
					mVideoDisplayVirtualDownload = mVideo720;
				}
			}
		}
		// Plays when the chosen download is not rebuffering and the clip has not started or is
		// paused; pauses when it rebuffers after playback began; otherwise playback is left alone.
		if (!mVideoDisplayVirtualDownload.isRebuffering() && (!mVideoViewSetup || mVideoViewPaused))
        {
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            	
    			@Override
    			public void onCompletion(MediaPlayer mp)
    			{
					// When the clip plays to its end, the start/cancel button is hidden.
					mSpeedTestButton.setVisibility(View.GONE);
    			}
    		});
        	getActivity().runOnUiThread(new Runnable() { public void run()
        	{
				try {
					((ProgressBar) getActivity().findViewById(R.id.video_view_spinner))
							.setVisibility(View.INVISIBLE);
					// The first start plays from 0; a resume seeks to the position saved when the
					// clip paused.
					if (!mVideoViewSetup) {
						mVideoViewSetup = true;
						mVideoViewPaused = false;
						mVideoView.seekTo(0);
						mVideoView.start();
					} else {
						mVideoViewPaused = false;
						mVideoView.seekTo(mPausePosition);
						mVideoView.start();
					}
				} catch (Exception e) {
				}
        	}});
        }
        else if (mVideoDisplayVirtualDownload.isRebuffering() && mVideoViewSetup)
        {
            // Set on the calling thread before posting, so the next update that sees rebuffering
            // end takes the resume branch.
            mVideoViewPaused = true;
        	getActivity().runOnUiThread(new Runnable() { public void run()
        	{
				try
				{
					((ProgressBar) getActivity().findViewById(R.id.video_view_spinner))
							.setVisibility(View.VISIBLE);

                    // The position is saved before pausing, so the resume branch can seek back to
                    // it.
                    mPausePosition = mVideoView.getCurrentPosition();
                    mVideoView.pause();
				}
				catch (Exception e)
				{

				}

        	}});
        	
        }

		getActivity().runOnUiThread(new Runnable() { public void run()
		{
		}});		
		
		updateDownloadSpeed();
	}
	
	/**
	 * On the UI thread: marks the clip as not set up, hides the spinner, shows the final figures
	 * and hands over to finishTest, which writes the report.
	 */
	@Override
	public void videoDownloadThreadFinished(VideoDownloadThread videoDownloadThread, String sUrl, int totalBytes, long setupTime,
			long duration, ArrayList<TimedDataChunk> dataChunks, ArrayList<DownloadProgress> downloadProgresses)
	{
		getActivity().runOnUiThread(new Runnable() { public void run()
		{
            mVideoViewSetup = false;
            mVideoViewPaused = true;
            ((ProgressBar)getActivity().findViewById(R.id.video_view_spinner)).setVisibility(View.INVISIBLE);
			updateDownloadSpeed();
			mSpeedTestCancelled = false;
			mSpeedTestRunning = false;
            mVideoViewSetup = false;
            finishTest();
		}});
	}
	
	@Override
	public void videoDownloadThreadFinishedWithError(VideoDownloadThread videoDownloadThread, String sUrl, Throwable e)
	{
		// The report is built first, on the callback's thread, so the failure's error code is
		// recorded; the UI is then reset to the error state with a dialog.
		prepareVideoSpeedTestReport();
		
		getActivity().runOnUiThread(new Runnable() { public void run()
		{
			stopSpeedTest(true);
			displayError(R.string.speedtest_error_title, R.string.speedtest_error_text);
		}});
	}
	
	/**
	 * Formats milliseconds as mm:ss, dropping partial seconds. Example: 125000 gives minutes 2 and
	 * seconds 5, so "02:05"; 6000000 gives "100:00".
	 */
	public String durationToTime(long duration)
    {
    	int minutes = (int) (duration / (1000 * 60));
        int seconds = (int) ((duration - (minutes * 60 * 1000L)) / 1000);
        StringBuffer sb = new StringBuffer();
        if (minutes < 10) sb.append('0');
        sb.append(minutes);
        sb.append(':');
        if (seconds < 10) sb.append('0');
        sb.append(seconds);
        return sb.toString();
    }
	
	/**
	 * Loops takeSpeedSample and a sleep of the given interval until cancelled; cancel also
	 * interrupts the sleep, and the resulting exception ends the loop.
	 */
	private class SpeedSamplerThread extends Thread
	{
		private long mSampleTime = 0;

		public boolean isCancelled = false;
		
		public SpeedSamplerThread(long sampleTimeMs)
		{
			mSampleTime = sampleTimeMs;
		}
		
		public void run()
		{
			try
			{
				isCancelled = false;
				// An interval of 10 ms or less cancels before the first sample, so no samples are
				// taken.
				if (mSampleTime<=10)
					this.cancel();
				while (!isCancelled)
				{
					takeSpeedSample();
					Thread.sleep(mSampleTime);
				}
			}
			catch (Exception e) {}
		}
		
		public void cancel()
		{
			isCancelled = true;
			interrupt();
		}
		
	}
	
	/**
	 * Resets the samples, start time and previous sample, cancels any running sampler, and starts
	 * a new one with mMinimumSampleDuration as its interval.
	 */
	public void startSpeedSampler()
	{
		mSpeedSamples = new ArrayList<String>();
		mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
		mLastSpeedSample = null;
		if (mSpeedSamplerThread!=null)
			mSpeedSamplerThread.cancel();
		mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
		mSpeedSamplerThread.start();
	}
	
	/**
	 * Cancels the sampler, then logs each sample with elapsed ms, bytes and rate in kbps. An empty
	 * placeholder sample fails to parse, which ends the logging loop, and that exception is
	 * logged.
	 */
	public void stopSpeedSampler()
	{
		if (mSpeedSamplerThread!=null)
			mSpeedSamplerThread.cancel();
		
		try
		{
			synchronized (mSpeedSamplesLock)
			{
			for (String sample : mSpeedSamples)
			{
				JSONObject jsonSample = new JSONObject(sample);
				BralatroTools.logInfo(getClass().getName(), "Sample: " + jsonSample.getLong("elapsed") + " ms   " + jsonSample.getLong("size") + " bytes   " + ((jsonSample.getLong("rate")*8)/1000) + " kbps");
			}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Appends one sample: the latest signal point as JSON, plus elapsed ms, total bytes and the
	 * rate in bytes per second since the previous sample. With no signal point, an empty string is
	 * added and the previous sample is kept.
	 */
	public void takeSpeedSample()
	{
		try
		{
			long timeNow = SystemClock.elapsedRealtime();
			long currentSize = mVideoDownloadThread.getTotalDataTransferred();
			// Get the signal point
			String sampleString = "";
			MiniTrackerPoint mtp = getService().getDataCollector().getMiniTracker().getLatestPoint();
			if (mtp!=null)
			{
				// Set the timestamp to -1, because we'll be using elapsed real time
				mtp.setTimestamp(-1);
				JSONObject sample = mtp.toJsonObject();
				long elapsed = timeNow - mSpeedSamplerStartTime;
				// Example with a 250 ms interval: a tick 180 ms after the start records elapsed 0.
				if (elapsed<mMinimumSampleDuration)
					elapsed = 0;
				// Rate example: previous sample at elapsed 500 with 100000 bytes, this one at 750
				// with 350000 bytes, gives 250000 bytes over 250 ms, a rate of 1000000 bytes per
				// second. A difference of zero or less records rate 0.
				if (mLastSpeedSample!=null)
				{
					sample.put("elapsed", elapsed);
					sample.put("size", currentSize);
					long prevSize = mLastSpeedSample.getLong("size");
					long duration = elapsed - mLastSpeedSample.getLong("elapsed");
					long durationSize = currentSize - prevSize;
					if (duration>0 && durationSize>0)
					{
						// Get the bytes per second
						sample.put("rate", (durationSize*1000) / duration);
					}
					else
					{
						sample.put("rate", 0);
					}
				}
				else
				{
					// The first sample is a baseline with elapsed, size and rate all 0; because
					// its size is 0, the next rate counts every byte transferred up to then.
					sample.put("elapsed", 0);
					sample.put("size",0);
					sample.put("rate", 0);
				}
				mLastSpeedSample = sample;
				sampleString = sample.toString();
			}
			// The list is shared with stopSpeedSampler and the report, which read it on other
			// threads.
			synchronized (mSpeedSamplesLock)
			{
				mSpeedSamples.add(sampleString);
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	/**
	 * Builds one video-test record from the service's current snapshot and the thread's results,
	 * adds it to the event queue, saves the queue and asks the service to send. Any exception is
	 * logged, and a record that was not yet queued is dropped.
	 */
	public void prepareVideoSpeedTestReport()
	{
		try
		{
			BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");					
			VideoDownloadTestResult result = mVideoDownloadThread.getResults();
			MccService service = getService();
			DataCollection nextData = service.getCurrentStateSnapshot();
			// Both fields take the network type captured at the first progress update, which is
			// unknown if none arrived.
			nextData.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
			nextData.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
			nextData.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST, DataCollection.EVENT_SUBTYPE_NONE);
			// The error code indexes TestTask.ERROR_CODES. A null result falls back to
			// ERROR_NETWORK_CONNECTION_ERROR.
			if (result!=null)
				nextData.putString("json_video_test_error_code", TestTask.ERROR_CODES[result.getErrorCode()]);
			else
				nextData.putString("json_video_test_error_code", TestTask.ERROR_CODES[TestTask.ERROR_NETWORK_CONNECTION_ERROR]);
			nextData.putString("json_video_test_url", mVideoDownloadThread.getUrl());
			// Per-resolution figures, speeds and sample points are stored only when the result
			// exists and its error code is ERROR_NO_ERROR.
			if (result!=null && result.getErrorCode()==TestTask.ERROR_NO_ERROR)
			{
				BralatroTools.logInfo(getClass().getName(), "Setup Time: " + mVideoDownloadThread.getSetupTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Speed: " + formatSpeed(mVideoDownloadThread.getMinSpeed(), UNIT_KBPS) + " kbps");
				BralatroTools.logInfo(getClass().getName(), "Avg Speed: " + formatSpeed(mVideoDownloadThread.getAvgSpeed(), UNIT_KBPS) + " kbps");
				BralatroTools.logInfo(getClass().getName(), "Max Speed: " + formatSpeed(mVideoDownloadThread.getMaxSpeed(), UNIT_KBPS) + " kbps");
				BralatroTools.logInfo(getClass().getName(), "Volume Downloaded: " + mVideoDownloadThread.getTotalDataTransferred() + " bytes");
				BralatroTools.logInfo(getClass().getName(), "Download Duration: " + mVideoDownloadThread.getTotalDataTransferTime() + " ms");
				
				BralatroTools.logInfo(getClass().getName(), "---- Video 240p ----");
				BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo240.getPlayStartTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo240.getMinimumBufferTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo240.getRebufferingDuration() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo240.getRebufferCount());
				// The download progress at each virtual download's minimum buffer time gives the
				// bytes buffered at that moment; a null progress leaves buffer_size out.
				DownloadProgress progress240 = mVideoDownloadThread.downloadProgressAtTime(mVideo240.getMinimumBufferTime());
				if (progress240!=null)
					BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + progress240.bytes + " bytes");
				
				BralatroTools.logInfo(getClass().getName(), "---- Video 360p ----");
				BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo360.getPlayStartTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo360.getMinimumBufferTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo360.getRebufferingDuration() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo360.getRebufferCount());
				DownloadProgress progress360 = mVideoDownloadThread.downloadProgressAtTime(mVideo360.getMinimumBufferTime());
				if (progress360!=null)
					BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + progress360.bytes + " bytes");
				
				BralatroTools.logInfo(getClass().getName(), "---- Video 480p ----");
				BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo480.getPlayStartTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo480.getMinimumBufferTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo480.getRebufferingDuration() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo480.getRebufferCount());
				DownloadProgress progress480 = mVideoDownloadThread.downloadProgressAtTime(mVideo480.getMinimumBufferTime());
				if (progress480!=null)
					BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + progress480.bytes + " bytes");
				
				BralatroTools.logInfo(getClass().getName(), "---- Video 720p ----");
				BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo720.getPlayStartTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo720.getMinimumBufferTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo720.getRebufferingDuration() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo720.getRebufferCount());
				DownloadProgress progress720 = mVideoDownloadThread.downloadProgressAtTime(mVideo720.getMinimumBufferTime());
				if (progress720!=null)
					BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + progress720.bytes + " bytes");
				
				BralatroTools.logInfo(getClass().getName(), "---- Video 1080p ----");
				BralatroTools.logInfo(getClass().getName(), "Play Start Time: " + mVideo1080.getPlayStartTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Min Buffer Time: " + mVideo1080.getMinimumBufferTime() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Time: " + mVideo1080.getRebufferingDuration() + " ms");
				BralatroTools.logInfo(getClass().getName(), "Rebuffering Count: " + mVideo1080.getRebufferCount());
				DownloadProgress progress1080 = mVideoDownloadThread.downloadProgressAtTime(mVideo1080.getMinimumBufferTime());
				if (progress1080!=null)
					BralatroTools.logInfo(getClass().getName(), "Min Buffer Size: " + progress1080.bytes + " bytes");
				
				// Only the three on-screen resolutions get their minimum buffer time, in ms,
				// shown.
				mMinBuffer480TextView.setText(mVideo480.getMinimumBufferTime()+"");
				mMinBuffer720TextView.setText(mVideo720.getMinimumBufferTime()+"");
				mMinBuffer1080TextView.setText(mVideo1080.getMinimumBufferTime()+"");
				
				// One JSON object per resolution, in ascending order, stored as a single string
				// field.
				JSONArray tests = new JSONArray();
				JSONObject j240 = new JSONObject();
				j240.put("resolution", 240);
				j240.put("play_time", mVideo240.getPlayStartTime());
				j240.put("buffer_time", mVideo240.getMinimumBufferTime());
				j240.put("rebuffer_count", mVideo240.getRebufferCount());
				j240.put("rebuffer_time", mVideo240.getRebufferingDuration());
				if (progress240!=null)
					j240.put("buffer_size", progress240.bytes);
				tests.put(j240);
				JSONObject j360 = new JSONObject();
				j360.put("resolution", 360);
				j360.put("play_time", mVideo360.getPlayStartTime());
				j360.put("buffer_time", mVideo360.getMinimumBufferTime());
				j360.put("rebuffer_count", mVideo360.getRebufferCount());
				j360.put("rebuffer_time", mVideo360.getRebufferingDuration());
				if (progress360!=null)
					j360.put("buffer_size", progress360.bytes);
				tests.put(j360);
				JSONObject j480 = new JSONObject();
				j480.put("resolution", 480);
				j480.put("play_time", mVideo480.getPlayStartTime());
				j480.put("buffer_time", mVideo480.getMinimumBufferTime());
				j480.put("rebuffer_count", mVideo480.getRebufferCount());
				j480.put("rebuffer_time", mVideo480.getRebufferingDuration());
				if (progress480!=null)
					j480.put("buffer_size", progress480.bytes);
				tests.put(j480);
				JSONObject j720 = new JSONObject();
				j720.put("resolution", 720);
				j720.put("play_time", mVideo720.getPlayStartTime());
				j720.put("buffer_time", mVideo720.getMinimumBufferTime());
				j720.put("rebuffer_count", mVideo720.getRebufferCount());
				j720.put("rebuffer_time", mVideo720.getRebufferingDuration());
				if (progress720!=null)
					j720.put("buffer_size", progress720.bytes);
				tests.put(j720);
				JSONObject j1080 = new JSONObject();
				j1080.put("resolution", 1080);
				j1080.put("play_time", mVideo1080.getPlayStartTime());
				j1080.put("buffer_time", mVideo1080.getMinimumBufferTime());
				j1080.put("rebuffer_count", mVideo1080.getRebufferCount());
				j1080.put("rebuffer_time", mVideo1080.getRebufferingDuration());
				if (progress1080!=null)
					j1080.put("buffer_size", progress1080.bytes);
				tests.put(j1080);
				
				// Store the test data
				nextData.putLong("json_video_test_setup_time", result.getPingTime());
				nextData.putLong("json_video_test_download_speed_min", result.getMinSpeed());
				nextData.putLong("json_video_test_download_speed_max", result.getMaxSpeed());
				nextData.putLong("json_video_test_download_speed_avg", result.getAvgSpeed());
				nextData.putLong("json_video_test_total_downloaded", result.getSize());
				nextData.putLong("json_video_test_total_download_duration", result.getDuration());
				
				nextData.putString("json_video_test_tests", tests.toString());
				
				// Replaces the URL stored earlier with the one held in the result.
				nextData.putString("json_video_test_url", result.getUrl());
				
				// Get the video download speed points
				if (mSpeedSamples!=null && mSpeedSamples.size()>0)
				{
					JSONArray downloadPoints = new JSONArray();
					try
					{
						synchronized (mSpeedSamplesLock)
						{
						for (int x = 0; x < mSpeedSamples.size(); x++)
						{
							if (mSpeedSamples.get(x).length()>0)
								downloadPoints.put(new JSONObject(mSpeedSamples.get(x)));
						}
						}
					}
					catch (Exception e) { }
					nextData.putString("json_video_test_download_points", downloadPoints.toString());
				}
			}
			// Failed or result-less runs still carry a tests field: a single 240 entry with every
			// figure 0.
			if (!nextData.containsKey("json_video_test_tests"))
			{
				JSONArray tests = new JSONArray();
				JSONObject j240 = new JSONObject();
				j240.put("resolution", 240);
				j240.put("play_time", 0);
				j240.put("buffer_time", 0);
				j240.put("rebuffer_count", 0);
				j240.put("rebuffer_time", 0);
				tests.put(j240);
				
				nextData.putString("json_video_test_tests", tests.toString());
			}
			
			// The record is added and the queue saved before the service is asked to send.
			EventQueue eventQueue = EventQueue.getInstance(getActivity());
			eventQueue.add(getActivity(), nextData);
			eventQueue.saveQueue(getActivity());					
			
			service.sendData();
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	@Override
	public int getRequirements()
	{
		return 513;
	}
	
	/**
	 * Both download methods return null, so this screen offers no download URL or request.
	 */
	@Override
	public String getDownloadUrl(Context context, DataCollection missingLicenceDataItem)
	{
		return null;
	}
	@Override
	public String getDownloadRequest(Context context, DataCollection missingLicenceDataItem)
	{
		return null;
	}
}
