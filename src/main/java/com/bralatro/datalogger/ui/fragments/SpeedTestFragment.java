/*
 * Runs a phone network speed test screen: it starts a three-phase test (ping, then download, then
 * upload) through a SpeedTestManager and receives its progress through the listener callbacks at
 * the bottom of the class. Each callback updates shared result fields, the main readout and a
 * frame animation whose index mFrame is handed from one phase's image sequence to the next. When
 * the manager reports the whole test finished, finishTest stores the results as a speed-test event
 * in the event queue, unless the user cancelled. If the screen was opened for a reported problem,
 * it also appends a summary message to that problem and leaves the screen. Connectivity state, the
 * chosen speed unit and the header bar shared with the host activity are refreshed around the
 * fragment lifecycle and on connectivity broadcasts.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.speedtest.SpeedTestManager;
import com.bralatro.mcc.api.speedtest.SpeedTestManagerListerner2;
import com.bralatro.mcc.api.speedtest.SpeedTestStats;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.text.DecimalFormat;

import org.json.JSONArray;

/**
 * Acts as the manager's listener (it passes itself to the SpeedTestManager constructor), so every
 * test callback runs against this fragment's fields and views; the views must already exist,
 * because the callbacks write to them without null checks.
 */
public class SpeedTestFragment extends BoundFragment 
							   implements GridActivityExtensions, 
							              SpeedTestManagerListerner2 {
	
	/**
	 * Passed unchanged as the first argument of both startSpeedTest calls; it is a public field,
	 * so callers can change it before a test starts.
	 */
	public long TEST_TIMEOUT = 15000;
	
	/**
	 * Argument key for the header title; onCreateView reads it without a null check on the bundle,
	 * so the arguments must be present.
	 */
	public static final String EXTRA_TITLE_STRING = "title_string";
	
	/**
	 * Optional argument key; when it is present, a successful test also writes an auto message to
	 * that reported problem and then closes the screen.
	 */
	public static final String EXTRA_PROBLEM_UID = "problem_uid";
	
	
	// UNITS FOR SPEED - NOTE, CHANGING THE ORDER AND POSITION OF ANY VALUE WILL LEAD TO PROBLEMS WITH RESUMING / SAVING THE USERS CHOSEN UNIT.
	// NEW UNITS SHOULD BE ADDED TO THE END, AND DECLARED AS 'PRIVATE'.

	private static final int UNIT_KBPS       = 0;
	/**
	 * These values are also the item positions in the units dialog: setSingleChoiceItems checks
	 * position mDisplayUnit and stores the tapped position as the unit, so the order of
	 * R.array.speedtest_units must match these constants.
	 */
	private static final int UNIT_MBPS       = 1;
	private static final int UNIT_KBYTE_SEC  = 2;
	private static final int UNIT_MBYTE_SEC  = 3;
	
	// UI ELEMENTS
	private TextView mDownloadSpeedTextView, 
					 mDownloadSpeedUnitTextView, 
					 mUploadSpeedTextView, 
					 mUploadSpeedUnitTextView, 
					 mPingTimeTextView, 
					 mPingSpeedUnitTextView, 
					 mNetworkTypeTextView, 
					 mMainSpeedTextView, 
					 mMainSpeedUnitTextView;
	
	/**
	 * Latitude and longitude fields stay hidden unless getLocation finds a last known GPS fix.
	 */
	private TextView mLocLatitudeTextView;
	
	private TextView mLocLongitudeTextView;
	
	private LinearLayout mLatitudeLinearLayout;
	
	private LinearLayout mLongitudeLinearLayout;
	
	/**
	 * Its label, background and click handler are swapped between "start" and "cancel" by
	 * startSpeedTest, stopSpeedTest and finishTest.
	 */
	private Button mSpeedTestButton;
	private ImageView mSpeedTestAnim;

	// SPEED TEST MANAGER
	private SpeedTestManager mSpeedTestManager;

	
	// MISC
	private boolean mSpeedTestRunning = false;
	/**
	 * Set by stopSpeedTest; finishTest checks it to skip the report and the problem message for a
	 * run the user aborted.
	 */
	private boolean mSpeedTestCancelled = false;
	
	/**
	 * Live value for the main readout during the download and upload phases; mPingSpeed holds the
	 * live ping value and is also what togglePingJitter shows.
	 */
	private long mDisplaySpeed = 0;
	private long mDisplayDownloadSpeedFinal = 0;
	private long mDisplayUploadSpeedFinal = 0;
	private long mPingSpeed = 0;

	/**
	 * Per-phase results copied from the finished-phase stats and sent by prepareSpeedtestReport;
	 * startSpeedTest zeroes them all at the start of each run.
	 */
	private long mDownloadSpeedAvgFinal = 0;
	private long mDownloadSpeedMaxFinal = 0;
	private long mDownloadSize = 0;
	private long mDownloadDuration = 0;
	private long mUploadSpeedAvgFinal = 0;
	private long mUploadSpeedMaxFinal = 0;
	private long mUploadSize = 0;
	private long mUploadDuration = 0;
	private long mPingSpeedFinal = 0;
	private long mPingJitter = 0;
	private boolean mPingDisplayJitter = false;
	
	private boolean mDownloadMultithreaded = false;

	/**
	 * Each phase starts as NOT_EXECUTED, changes to NO_ERROR when that phase starts, and takes the
	 * manager's code on an error, so the report shows which phases never ran.
	 */
	private String mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
	private String mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
	private String mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];

	/**
	 * Filled first by setupFinished and then replaced by each phase's own finished stats or URL;
	 * the report adds these only when they are non-null.
	 */
	private String mDownloadUrl;
	private String mUploadUrl;
	private String mPingUrl;

	/**
	 * Per-sample speed arrays from the finished stats, serialised into the report as JSON strings.
	 */
	private JSONArray mDownloadSamplePoints = null;
	private JSONArray mUploadSamplePoints = null;

	/**
	 * Ping-phase frame sequence, 18 entries, stepped once per ping sample and wrapped back to
	 * index 0 after index 17.
	 */
	private int[] mPingDrawableResourceIds = {R.drawable.speedtest_anim_0, 
											  R.drawable.speedtest_anim_1, 
											  R.drawable.speedtest_anim_3, 
											  R.drawable.speedtest_anim_5, 
											  R.drawable.speedtest_anim_7, 
											  R.drawable.speedtest_anim_9, 
											  R.drawable.speedtest_anim_11,
											  R.drawable.speedtest_anim_13,
											  R.drawable.speedtest_anim_15,
											  R.drawable.speedtest_anim_0, 
											  R.drawable.speedtest_anim_1b, 
											  R.drawable.speedtest_anim_3b, 
											  R.drawable.speedtest_anim_5b, 
											  R.drawable.speedtest_anim_7b, 
											  R.drawable.speedtest_anim_9b, 
											  R.drawable.speedtest_anim_11b,
											  R.drawable.speedtest_anim_13b,
											  R.drawable.speedtest_anim_15b
											  };

	/**
	 * Download-phase frame sequence, 17 entries; pingTestFinished shows entry 0 and
	 * downloadTestUpdate then steps through it.
	 */
	private int[] mDownloadResourceIds = {R.drawable.speedtest_anim_0, 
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
										  R.drawable.speedtest_anim_16b
										  };

	/**
	 * Upload-phase frame sequence, 17 entries; downloadTestFinished shows entry 0 and
	 * uploadTestUpdate then steps through it.
	 */
	private int[] mUploadResourceIds = {R.drawable.speedtest_anim_0, 
										R.drawable.speedtest_anim_1, 
										R.drawable.speedtest_anim_2, 
										R.drawable.speedtest_anim_3, 
										R.drawable.speedtest_anim_4, 
										R.drawable.speedtest_anim_5, 
										R.drawable.speedtest_anim_6, 
										R.drawable.speedtest_anim_7, 
										R.drawable.speedtest_anim_8, 
										R.drawable.speedtest_anim_9, 
										R.drawable.speedtest_anim_10, 
										R.drawable.speedtest_anim_11,
										R.drawable.speedtest_anim_12,
										R.drawable.speedtest_anim_13,
										R.drawable.speedtest_anim_14,
										R.drawable.speedtest_anim_15,
										R.drawable.speedtest_anim_16,
										};
	
	// You must include all frames of the animation ALSO if updating it at a lesser rate than the animation is changing
	private static final int[] FRAMES = {
										R.drawable.speedtest_anim_0,
										R.drawable.speedtest_anim_0,
										R.drawable.speedtest_anim_1, 
										R.drawable.speedtest_anim_2, 
										R.drawable.speedtest_anim_3, 
										R.drawable.speedtest_anim_4, 
										R.drawable.speedtest_anim_5, 
										R.drawable.speedtest_anim_6,
										R.drawable.speedtest_anim_7,
										R.drawable.speedtest_anim_8,
										R.drawable.speedtest_anim_9,
										R.drawable.speedtest_anim_10,
										R.drawable.speedtest_anim_11,
										R.drawable.speedtest_anim_12,
										R.drawable.speedtest_anim_13,
										R.drawable.speedtest_anim_14,
										R.drawable.speedtest_anim_15,
										R.drawable.speedtest_anim_16,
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
										R.drawable.speedtest_anim_16b
										};
	
	
	
	/**
	 * Index into whichever frame sequence belongs to the current phase; it is shared by all three
	 * phases, so each phase handoff (startSpeedTest, pingTestFinished, downloadTestFinished)
	 * resets it to 0 before the next sequence is used.
	 */
	int mFrame = 0;

	
	/**
	 * Coloured bitmaps keyed by drawable resource id and filled from FRAMES in onActivityCreated.
	 * An id missing from FRAMES returns null and that frame is not drawn, so the previous image
	 * stays. Duplicate ids in FRAMES just overwrite the same key.
	 */
	private SparseArray<Bitmap> mCachedBitmaps = null;
	
	// Current display unit, saved to preferences
	private int mDisplayUnit = UNIT_MBPS;
	
	// Holding the new display unit chosen from the menu until 'OK' has been clicked
	private int mDisplayUnitTemp = UNIT_MBPS;
	
	/**
	 * Last network type read from the telephony manager; refreshNetworkConnectivity compares it
	 * with the new value to decide whether the display must be redrawn.
	 */
	private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	
	/**
	 * Generation label derived from mNetworkType: 2 for GPRS or EDGE, 4 for LTE, 0 for unknown (no
	 * "G" prefix is shown), 3 otherwise.
	 */
	private int mNetworkGeneration = 3;
	
	/**
	 * Both flags are recomputed from ConnectivityManager on every refresh; if neither is set,
	 * startSpeedTest shows the no-connection error instead of running a test.
	 */
	private boolean mWifiConnected = false;
	private boolean mMobileDataConnected = false;
	
	/**
	 * The technology seen during the download phase, not the current network; it is used for the
	 * report's network fields and for the 2G/3G/4G word in the problem message.
	 */
	private int mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	
	// locally cached copy of passed in problem uid
	private String mProblemUid = null;
	

	/**
	 * Registered in onStart and unregistered in onStop, so connectivity updates only arrive while
	 * the fragment is started.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
            	// Only this action is handled; the receiver is registered with a filter for the
            	// same string, and any exception is logged rather than thrown.
            	if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION")) {
					// Redraws only when refreshNetworkConnectivity reports a change in Wi-Fi,
					// mobile data or network type, which avoids a full redraw on every collector
					// update.
					SpeedTestFragment.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// only refresh the whole display if network connectivity has changed
							if (SpeedTestFragment.this.refreshNetworkConnectivity()) {
								refreshDisplay();	
							}
						}
					});
            	}
            } catch(Exception e) {
                BralatroTools.logException(getClass().getName(),e);
            }
        }
    };
    
	
	
	/**
	 * Posts to the host activity's UI thread; when the fragment is detached the runnable is
	 * dropped without running.
	 */
	public void runOnUiThread(Runnable runner) {
		if (getActivity() != null)
			getActivity().runOnUiThread(runner);
	}



	/**
	 * Header widgets (title, menu button) belong to the host activity rather than this layout, so
	 * they are looked up through getActivity().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest, container, false);

		CommonResources.applyCustomTypeface(rootView);

		// get the arguments
		Bundle args = getArguments();
		// Stores the problem uid only if it was passed; finishTest checks it for null to decide
		// whether to write the auto message.
		if (args != null && args.containsKey(EXTRA_PROBLEM_UID)) {
			mProblemUid = args.getString(EXTRA_PROBLEM_UID);
		}

		mDownloadSpeedTextView = (TextView)rootView.findViewById(R.id.downloadSpeed);
		mDownloadSpeedUnitTextView = (TextView)rootView.findViewById(R.id.downloadSpeedUnit);
		mUploadSpeedTextView = (TextView)rootView.findViewById(R.id.uploadSpeed);
		mUploadSpeedUnitTextView = (TextView)rootView.findViewById(R.id.uploadSpeedUnit);
		mPingTimeTextView = (TextView)rootView.findViewById(R.id.pingSpeed);
		mPingSpeedUnitTextView = (TextView)rootView.findViewById(R.id.pingSpeedUnit);
		mMainSpeedTextView = (TextView)rootView.findViewById(R.id.mainSpeed);
		mMainSpeedUnitTextView = (TextView)rootView.findViewById(R.id.mainSpeedUnit);
		mNetworkTypeTextView = (TextView)rootView.findViewById(R.id.speedTestNetworkType);
		mSpeedTestAnim = (ImageView)rootView.findViewById(R.id.speedTestAnim);
		
		mLocLatitudeTextView = (TextView)rootView.findViewById(R.id.speedtest_loc_lat_value_tv);
		mLocLongitudeTextView = (TextView)rootView.findViewById(R.id.speedtest_loc_lon_value_tv);
		mLatitudeLinearLayout = (LinearLayout)rootView.findViewById(R.id.speed_test_lin_layout_lat);
		mLongitudeLinearLayout = (LinearLayout)rootView.findViewById(R.id.speed_test_lin_layout_lon);
		
		Bundle bundle = getArguments();
		TextView labelTextView = (TextView)getActivity().findViewById(R.id.header_title_label);
		// Sets the title from the arguments first; setupNavigation, called later from
		// onActivityCreated and onResume, overwrites it with the fixed speed-test label.
		labelTextView.setText(bundle.getString(EXTRA_TITLE_STRING));

		// Displays the units menu if user clicks the settings button in top-right
		menuButton = (ImageButton)getActivity().findViewById(R.id.header_btn_menu);
		// The menu button is shared activity chrome, which is why onDestroy hides it again;
		// setupNavigation later replaces this drawable and listener with equivalent ones.
		menuButton.setVisibility(View.VISIBLE);
		Drawable d = getResources().getDrawable(R.drawable.ic_menu_icon);
		menuButton.setImageDrawable(d);
		menuButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				displayUnitsMenu();
			}
		});

		// The location rows are shown for one specific application package only; in every other
		// build they stay hidden.
		if (getActivity().getApplicationContext().getPackageName().equals("com.bralatro.jazz.mcc2"))
		{
			getLocation();

		}

		return rootView;
	}
	
	/**
	 * Uses only the cached GPS fix and requests no update, so nothing is shown when the device has
	 * no last known fix.
	 */
	private void getLocation(){

		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 if(lastKnownLocation != null)
		 {
			 mLatitudeLinearLayout.setVisibility(View.VISIBLE);
			 mLongitudeLinearLayout.setVisibility(View.VISIBLE);
			 double latitude = lastKnownLocation.getLatitude();
			 double longitude = lastKnownLocation.getLongitude();
			 
			 mLocLatitudeTextView.setText(String.valueOf(latitude));
			 mLocLongitudeTextView.setText(String.valueOf(longitude));
		 } 
	}

	/**
	 * Kept as a field so onDestroy can hide the same activity-owned button that onCreateView made
	 * visible.
	 */
	private ImageButton menuButton;
	
	/**
	 * Must run after onCreateView: it creates the manager, reads the unit and connectivity state,
	 * loads the themed images and wires the start button that the callbacks later rely on.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getService() comes from the bound-fragment base and supplies the state snapshot used
		// later in prepareSpeedtestReport.
		mSpeedTestManager = new SpeedTestManager(getService(), this);
		
		int appTheme = getActivity().getApplicationInfo().theme;
		
		// For three listed application themes, the manager is limited to a single thread.
		if (appTheme == R.style.CelcomMyBB10Theme || appTheme == R.style.CelcomMyTheme || appTheme == R.style.CelcomMyDevTheme) {
			mSpeedTestManager.setOnlyUseSingleThread(true);
		}
	
		ImageButton backButton = (ImageButton)getActivity().findViewById(R.id.header_btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		// The saved unit and the connectivity state are loaded before the first refreshDisplay, so
		// the first draw already uses the right unit and network label.
		loadDisplayUnit();
		refreshNetworkConnectivity();
		refreshDisplay();
		
		setupNavigation();
		
		// Any failure while theming images is swallowed and the layout's default images remain.
		// mCachedBitmaps may then be null or only partly filled, and frames absent from it are not
		// drawn.
		try {
			int topColour =    ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour,    R.color.basicLightIconTopColour);
			int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
	
			int pingResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPingIcon, R.drawable.speedtest_label_ping);
			int dlResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestDownloadIcon, R.drawable.speedtest_label_dl);
			int ulResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestUploadIcon, R.drawable.speedtest_label_ul);
			int separatorLeftResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestLeftSeparator, R.drawable.speedtest_separator_left);
			int separatorRightResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestRightSeparator, R.drawable.speedtest_separator_right);
			int leftPhoneResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon, R.drawable.speedtest_anim_left);
			
			BitmapCache bitmapCache = BitmapCache.getInstance();
			
			BitmapDrawable pingIconDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), pingResId , topColour, bottomColour);
			BitmapDrawable dlIconDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), dlResId , topColour, bottomColour);
			BitmapDrawable ulIconDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), ulResId , topColour, bottomColour);
			BitmapDrawable separatorLeftDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), separatorLeftResId, topColour, bottomColour);
			BitmapDrawable separatorRightDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), separatorRightResId, topColour, bottomColour);
			Bitmap leftPhoneAnimBmp = bitmapCache.loadBitmapWithColourOverlay(getResources(), leftPhoneResId, topColour, bottomColour);
			
			if (pingIconDrawable != null) {

				TextView tv = (TextView)getView().findViewById(R.id.speedtest_ping_label_tv);
				if (tv != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(pingIconDrawable, null, null, null);
				} 
			}
			
			if (dlIconDrawable != null) {
				TextView tv = (TextView)getView().findViewById(R.id.speedtest_download_label_tv);
				if (tv != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(dlIconDrawable, null, null, null);
				} 
			}
			
			if (ulIconDrawable != null) {
				TextView tv = (TextView)getView().findViewById(R.id.speedtest_upload_label_tv);
				if (tv != null) {
					tv.setCompoundDrawablesWithIntrinsicBounds(ulIconDrawable, null, null, null);
				} 
			}
			
			if (leftPhoneAnimBmp != null) {
				ImageView iv = (ImageView)getView().findViewById(R.id.speedTestAnimLeft);
				if (iv != null) {
					iv.setImageBitmap(leftPhoneAnimBmp);
				}
			}
			
			if (separatorLeftDrawable != null && separatorRightDrawable != null) {
				if (mNetworkTypeTextView != null) {
					mNetworkTypeTextView.setCompoundDrawablesWithIntrinsicBounds(
							separatorLeftDrawable, 
							null, 
							separatorRightDrawable, 
							null
					);
				}
			}
	
			// Colours every animation frame once up front, so the per-sample callbacks only look
			// up a ready bitmap by resource id.
			mCachedBitmaps = new SparseArray<Bitmap>();
			for (int i = 0; i < FRAMES.length; i++) {
				mCachedBitmaps.put(FRAMES[i], bitmapCache.loadBitmapWithColourOverlay(getResources(), FRAMES[i], topColour, bottomColour));
			}
			mSpeedTestAnim.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));
		} catch (Exception e) {
			// just use the default images in this case...
		}
		
		
		// Clicking the button calls startSpeedTest; the handler is later swapped to stopSpeedTest
		// while a test runs and swapped back when it ends or is cancelled.
		mSpeedTestButton = (Button)getView().findViewById(R.id.speedtest_button);
		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
		mSpeedTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		mSpeedTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startSpeedTest();
			}
		});
		
		BralatroTelephonyManager bralatroTelephonyManager = BralatroTelephonyManager.getInstance(getContext());
		
		// mWifiConnected was just set by refreshNetworkConnectivity above. On Wi-Fi, a warning
		// dialog is offered; on mobile, a dual-SIM device whose data is not on the operator SIM
		// gets HomeGridFragment's dual-SIM message.
		if (mWifiConnected) {
			displayWifiWarning();
		} else {
			if (bralatroTelephonyManager.isDualSim()) {
				if (!bralatroTelephonyManager.isEnabledDataUsingOperatorSim()) {
					// speedtest with a non-data enabled SIM??
					HomeGridFragment.showDualSimTestNotSavedMessage(getActivity());
				}
			}
		}
	
		// Tapping the ping value switches it between ping time and jitter.
		mPingTimeTextView.setClickable(true);
		mPingTimeTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				togglePingJitter();
			}
		});
		
	}



	/**
	 * Resets the activity-owned header for this screen; it runs from onActivityCreated and
	 * onResume so the header is set again after returning from another screen, and any missing
	 * header view simply aborts the rest silently.
	 */
	public void setupNavigation() {
		try {
			// Shows the small logo and hides the large one.
			getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
			
			TextView labelTextView = (TextView)getActivity().findViewById(R.id.header_title_label);
			labelTextView.setVisibility(View.VISIBLE);
			labelTextView.setText(getString(R.string.icon_speed_test));

			View leftPanelView = getActivity().findViewById(R.id.header_btn_left_panel);
			leftPanelView.setVisibility(View.VISIBLE);
			LinearLayout rightPanelView = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
			rightPanelView.setVisibility(View.VISIBLE);
			ImageButton btnMenu = (ImageButton)rightPanelView.findViewById(R.id.header_btn_menu);
			btnMenu.setVisibility(View.VISIBLE);

			btnMenu.setImageDrawable(CommonResources.getNavigationMenuButtonDrawable(getActivity()));

			btnMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayUnitsMenu();
				}
			});
			getActivity().findViewById(R.id.header_registration_indicator).setVisibility(View.GONE);
			getActivity().findViewById(R.id.header_spinner).setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	
	/**
	 * Hides the shared header menu button so it does not stay visible on the next screen.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		menuButton.setVisibility(View.GONE);
	}
	
	
	/**
	 * Stops a running test before popping the back stack; if the fragment has no FragmentManager,
	 * it only stops the test.
	 */
	public void goBack() {
		if (mSpeedTestRunning) 
			stopSpeedTest();
		
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null)
			return;
		
		fragmentManager.popBackStack();
	}

	/**
	 * Stops a running test and returns false, doing no navigation itself.
	 */
	@Override
	public boolean onBackKeyPressed() {
		if (mSpeedTestRunning) 
			stopSpeedTest();
		
		return false;
	}
	
	// Toggle between Ping time and Jitter
	public void togglePingJitter()
	{
		// Each tap flips mPingDisplayJitter. Ping is shown comma-grouped from mPingSpeed with the
		// ping label, and jitter is shown as "±" plus mPingJitter with the jitter label. Only this
		// method reads the flag; startSpeedTest and refreshDisplay reset the label without
		// clearing it.
		if (mPingDisplayJitter)
		{
			mPingDisplayJitter = false;
			mPingTimeTextView.setText(""+BralatroTools.addCommas(mPingSpeed));
			TextView tv = (TextView)getView().findViewById(R.id.speedtest_ping_label_tv);
			if (tv != null)
			{
				tv.setText(getString(R.string.speedtest_ping_label));
			}
		}
		else
		{
			mPingDisplayJitter = true;
			mPingTimeTextView.setText("\u00B1"+mPingJitter);
			TextView tv = (TextView)getView().findViewById(R.id.speedtest_ping_label_tv);
			if (tv != null)
			{
				tv.setText(getString(R.string.speedtest_jitter_label));
			}
		}
	}

	
	/**
	 * Re-reads the network type, generation and Wi-Fi and mobile-data connection state. It returns
	 * true only if at least one of Wi-Fi, mobile data or network type differs from the values
	 * before the call; the generation is not compared.
	 */
	public boolean refreshNetworkConnectivity() {
		boolean wifiConnected = mWifiConnected;
		boolean mobileDataConnected = mMobileDataConnected;
		int networkType = mNetworkType;
		
		BralatroTelephonyManager bralatroTelephonyManager = BralatroTelephonyManager.getInstance(getContext());
		mNetworkType = bralatroTelephonyManager.getNetworkType();
		
		// Example: NETWORK_TYPE_EDGE gives 2 and a "2G" label, LTE gives 4, UNKNOWN gives 0 and no
		// prefix, and any other type such as HSPA falls to 3.
		switch(mNetworkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
			mNetworkGeneration = 2;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			mNetworkGeneration = 4;
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			mNetworkGeneration = 0;
			break;
		
		default: 
			mNetworkGeneration = 3;
			break;
		}
		
		// Both flags are cleared first, so a network that is missing, unavailable or not connected
		// counts as disconnected.
		mWifiConnected = false;
		mMobileDataConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            mWifiConnected = true;
        }

        ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            mMobileDataConnected = true;
        }
        
        // Old values were captured at the top of the method; if all three match, no redraw is
        // needed.
        if (wifiConnected == mWifiConnected && mobileDataConnected == mMobileDataConnected && networkType == mNetworkType) {
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Leaving the screen always stops the manager and marks the run cancelled, so a test
	 * interrupted by pausing is never reported.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Also restores the start button, which onActivityCreated created before the first pause
		// can happen.
		stopSpeedTest();
		
		if (getActivity() != null) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	
	/**
	 * Rebuilds the header and display and keeps the screen on while this fragment is visible;
	 * onPause clears the same flag.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		setupNavigation();
		refreshDisplay();

		if (getActivity() != null) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Registration errors are ignored, so the display then only updates through the test
	 * callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		try
		{
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
			bm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
		}
		catch (Exception ex)
		{
			// ignore
		}
	}
	
	/**
	 * Unregisters the receiver added in onStart; unregister errors are ignored as well.
	 */
	@Override
	public void onStop() {
		super.onStop();

		try
		{
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
			bm.unregisterReceiver(mUpdateReceiver);
		}
		catch (Exception ex)
		{
			// ignore
		}
	}


    @Override
	public String getDownloadRequest(Context ctx, DataCollection data)
    {
		return null;
	}

    @Override
	public String getDownloadUrl(Context ctx, DataCollection data)
    {
		return null;
	}

    @Override
	public int getRequirements()
    {
		return 513;
	}
	
	
	
	/**
	 * Stores mDisplayUnit under "speedtestDisplayUnit" in default preferences; apply() writes in
	 * the background, and any failure leaves the unit unsaved.
	 */
	public void saveDisplayUnit() {
		try {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor preferenceEditor = defaultSharedPreferences.edit();
			preferenceEditor.putInt("speedtestDisplayUnit", mDisplayUnit);
			preferenceEditor.apply();
		} catch (Exception e) {
			// ignore, don't save the units
		}
	}
	
	
	/**
	 * Reads the unit saved by saveDisplayUnit, defaulting to UNIT_MBPS; on failure the current
	 * value is kept.
	 */
	public void loadDisplayUnit() {
		try {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			mDisplayUnit = defaultSharedPreferences.getInt("speedtestDisplayUnit", UNIT_MBPS);
		} catch (Exception e) {
			// ignore, don't load the saved units
		}
	}
	
	
	/**
	 * Uses a staged value so that tapping items changes nothing until OK is pressed; dismissing
	 * the dialog keeps the old unit.
	 */
	public void displayUnitsMenu() {
		Resources r = getResources();
		// Starts the staged value at the current unit, so pressing OK without a tap keeps it
		// unchanged.
		mDisplayUnitTemp = mDisplayUnit;
		
		String[] units = r.getStringArray(R.array.speedtest_units);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.speedtest_units_title);

		// OK commits, saves and redraws with the staged unit in that order.
		alert.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mDisplayUnit = mDisplayUnitTemp;
				saveDisplayUnit();
				refreshDisplay();
			}
		});
		
		// The checked item is the current unit's index, so the units array order must match the
		// UNIT_ constants.
		alert.setSingleChoiceItems(units, mDisplayUnit, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	mDisplayUnitTemp = which;
		    }
		});
		
		alert.create().show();
	}
	
	
	/**
	 * OK only dismisses; the other button opens the system Wi-Fi settings so the user can turn
	 * Wi-Fi off and test the mobile network.
	 */
	public void displayWifiWarning() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		// setIconAttribute exists only from API 11, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alert.setIconAttribute(android.R.attr.alertDialogIcon);
		}
		
		alert.setTitle(R.string.speedtest_wifi_warning_title);
		alert.setMessage(R.string.speedtest_wifi_warning_text);

		alert.setPositiveButton(R.string.command_ok, null);
		
		alert.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});

		alert.create().show();
	}

	/**
	 * Resolves both string resources and delegates to the string version.
	 */
	public void displayError(int titleId, int textId) {
		String title = getResources().getString(titleId);
		String text = getResources().getString(textId);
		displayError(title, text);
	}
	
	/**
	 * Pressing OK triggers the activity's back handling, so every error dialog also leaves the
	 * screen, provided the fragment is still attached.
	 */
	public void displayError(String title, String text) {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alert.setIconAttribute(android.R.attr.alertDialogIcon);
		}
		
		alert.setTitle(title);
		alert.setMessage(text);

		// getActivity() is checked because the dialog can outlive the fragment's attachment.
		alert.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		});

		alert.create().show();
	}

	
	
	// Stop the speed test...
	public void stopSpeedTest() {
		// Restores the idle button look; requireContext() throws if the fragment is no longer
		// attached.
		mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));
		// Marking the run cancelled makes finishTest skip the report and problem message for this
		// run.
		mSpeedTestCancelled = true;
		mSpeedTestRunning = false;
		mSpeedTestManager.stopSpeedTest();

		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
		mSpeedTestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startSpeedTest();
			}
		});		
	}
	
	
	
	/**
	 * Guards against a second start, clears every result from the previous run, switches the
	 * button to cancel and, only when a network is connected, asks the manager to begin; the phase
	 * callbacks then drive the rest.
	 */
	public void startSpeedTest() 
	{
		mSpeedTestButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel));
		
		// A second start while running only shows a toast; the state of the running test is left
		// untouched.
		if (mSpeedTestRunning) {
			Toast.makeText(getActivity(), R.string.speedtest_already_testing, Toast.LENGTH_SHORT).show();
		} else {
			/* hide unneeded textviews */
			LinearLayout parentLayout = (LinearLayout) mMainSpeedUnitTextView.getParent();
			// Removes the verdict TextViews that speedTestFinished adds by tag, so they do not
			// pile up across runs.
			TextView dlSpeedTv = (TextView) parentLayout.findViewWithTag("downloadSpeedTv");
			parentLayout.removeView(dlSpeedTv);
			TextView ulSpeedTv = (TextView) parentLayout.findViewWithTag("uploadSpeedTv");
			parentLayout.removeView(ulSpeedTv);
			/* hide unneeded textviews end  */
			
			mSpeedTestRunning = true;
			mSpeedTestCancelled = false;
	
			// Every phase is marked not executed until its own started callback sets NO_ERROR.
			mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
			mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
			mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NOT_EXECUTED];
	
			Toast.makeText(getActivity(), R.string.speedtest_starting_speed_test, Toast.LENGTH_SHORT).show();
			
			mDownloadSpeedTextView.setText("0");
			mUploadSpeedTextView.setText("0");
			mPingTimeTextView.setText("0");
			TextView tv = (TextView)getView().findViewById(R.id.speedtest_ping_label_tv);
			if (tv != null)
			{
				tv.setText(getString(R.string.speedtest_ping_label));
			}
			mMainSpeedTextView.setText("0");
	
			mDisplaySpeed = 0;
			mDisplayUploadSpeedFinal = 0;
			mDisplayDownloadSpeedFinal = 0;
			mPingSpeed = 0;
	
			mDownloadSpeedMaxFinal = 0;
			mDownloadSpeedAvgFinal = 0;
			mUploadSpeedMaxFinal = 0;
			mUploadSpeedAvgFinal = 0;
			mPingSpeedFinal = 0;
			mPingJitter = 0;
			mUploadSize = 0;
			mDownloadSize = 0;
			mUploadDuration = 0;
			mDownloadDuration = 0;
	
			mDownloadSamplePoints = null;
			mUploadSamplePoints = null;
	
			mPingUrl = null;
			mDownloadUrl = null;
			mUploadUrl = null;
	
			// Shows the first ping frame directly and leaves mFrame at 1, so the first
			// pingTestUpdate continues from the second frame.
			mFrame = 0;
			mSpeedTestAnim.setImageResource(mPingDrawableResourceIds[mFrame++]);
	
			mDownloadMultithreaded = false;
	
			mSpeedTestButton.setText(getResources().getString(R.string.command_cancel_speed_test));
			mSpeedTestButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					stopSpeedTest();
				}
			});
	
			
			// Connectivity comes from the flags set by the last refresh, not a fresh check.
			if (!(mWifiConnected || mMobileDataConnected)) {
				displayError(R.string.speedtest_error_no_connection_title, R.string.speedtest_error_no_connection_text);
			} else {
				// The two checked operator themes use the manager's three-argument start; all
				// other themes use the timeout-only overload.
				if (!isOperatorTheme(R.style.RobiBdTheme) && !isOperatorTheme(R.style.RobiBdSalesTheme)) {
					mSpeedTestManager.startSpeedTest(TEST_TIMEOUT);
				} else {
					mSpeedTestManager.startSpeedTest(TEST_TIMEOUT, true, 0);
					Log.v("johto", "speed test done");
				}
			}
		}
	}
	
	/**
	 * Compares the application's manifest theme id, not the activity theme, with the given style.
	 */
	private boolean isOperatorTheme(int operatorTheme) {
		int appTheme = getActivity().getApplicationInfo().theme;
		return (appTheme == operatorTheme);
	}
	
	/**
	 * Builds one speed-test event from the service's current state snapshot plus this run's
	 * results and persists it through the event queue.
	 */
	public void prepareSpeedtestReport() {
    	BralatroTools.log(getClass().getName(), "Speed test finished, preparing report...");
    	
    	DataCollection data = getService().getCurrentStateSnapshot();
    	// Each long result is cast to int, which keeps only the low 32 bits, so values above
    	// Integer.MAX_VALUE would wrap.
    	data.putInt("download_avg", (int)mDownloadSpeedAvgFinal);
    	data.putInt("download_max", (int)mDownloadSpeedMaxFinal);
    	data.putInt("download_size", (int)mDownloadSize);
    	data.putInt("download_duration", (int)mDownloadDuration);
    	if (mDownloadErrorCode != null) {
    		data.putString("download_error_code", mDownloadErrorCode);
    	}
    	data.putInt("upload_avg", (int)mUploadSpeedAvgFinal);
    	data.putInt("upload_max", (int)mUploadSpeedMaxFinal);
    	data.putInt("upload_size", (int)mUploadSize);
    	data.putInt("upload_duration", (int)mUploadDuration);
    	if (mUploadErrorCode != null) {
    		data.putString("upload_error_code", mUploadErrorCode);
    	}
    	data.putInt("data_ping_time", (int)mPingSpeedFinal);
    	data.putInt("data_ping_jitter", (int)mPingJitter);
    	if (mDownloadUrl != null) {
    		data.putString("download_url", mDownloadUrl);
    	}
    	if (mUploadUrl != null) {
    		data.putString("upload_url", mUploadUrl);
    	}
    	if (mPingUrl != null) {
    		data.putString("data_ping_url", mPingUrl);
    	}
    	if (mPingErrorCode != null) {
    		data.putString("ping_error_code", mPingErrorCode);
    	}
    	
    	data.putBoolean("download_multithreaded", mDownloadMultithreaded);
    	
    	// put sample points
    	if (mDownloadSamplePoints != null) {
    		data.putString("json_data_download_points", mDownloadSamplePoints.toString());
    	}
    	if (mUploadSamplePoints != null) {
    		data.putString("json_data_upload_points", mUploadSamplePoints.toString());
    	}
    	
    	// Both network fields use the technology seen during the download phase, not the current
    	// network type.
    	data.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
    	data.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
    	
    	// Tags the snapshot as a manual report with the speed-test subtype.
    	data.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_SPEED_TEST);
    	
    	// The event is added and then the queue is saved at once, so it is stored on disk even if
    	// the app stops before the queue is sent.
    	EventQueue eventQueue = EventQueue.getInstance(getActivity());
    	eventQueue.add(getActivity(), data);
    	eventQueue.saveQueue(getActivity());
	}
	
	/**
	 * Called from speedTestFinished once the manager is done: it restores the start button and,
	 * for a run that was not cancelled, reports the results.
	 */
	public void finishTest() {
		try {
			mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));
			mSpeedTestButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					startSpeedTest();
				}
			});
			
			// Cancelled runs, whether stopped by the user, by onPause or by an error that stopped
			// the test, end here without a report.
			if (!mSpeedTestCancelled) {
				
				prepareSpeedtestReport();
				
				// Only screens opened for a reported problem get the auto message and close
				// themselves afterwards.
				if (mProblemUid != null) {
					
					String autoMessage = getResources().getString(R.string.speedtest_auto_message);
					String networkType = "3G"; // Just default!
					
					// Example: if the download ran on EDGE the label is "2G", on LTE "4G", and on
					// any other type it stays "3G"; an active Wi-Fi connection then overrides it
					// with "Wi-Fi".
					if (mDownloadNetworkType == TelephonyManager.NETWORK_TYPE_GPRS || mDownloadNetworkType == TelephonyManager.NETWORK_TYPE_EDGE) {
						networkType = "2G";
					} else if (mDownloadNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
						networkType = "4G";
					} 
					
					if (mWifiConnected) {
						networkType = "Wi-Fi";
					}
					
					// The message always uses Mbps, whatever unit the user picked, and fills four
					// placeholders in order: network, maximum download, average upload and ping.
					String maxDownload = UITools.formatSpeed(mDownloadSpeedMaxFinal, UNIT_MBPS);
					String avgUpload = UITools.formatSpeed(mUploadSpeedAvgFinal, UNIT_MBPS);
					String ping = "" + mPingSpeedFinal;
					autoMessage = String.format(autoMessage, networkType, maxDownload, avgUpload, ping);
					
					ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());

					// Add the auto message to the reported problem
					if (reportedProblems.get(mProblemUid) != null) {
						// The same millisecond timestamp serves as both the message time and its
						// message id.
						long messageTime = System.currentTimeMillis();
						ReportedProblemMessage rpm = new ReportedProblemMessage("normal", autoMessage, messageTime);
						rpm.setMessageId(messageTime);
						rpm.setEventUid(mProblemUid);
						rpm.setIsUserMessage(true);
						reportedProblems.addMessage(rpm);
						reportedProblems.saveReportedProblems(getActivity());
						
						// Send the message
						ReportedProblemMessageQueue messageQueue = ReportedProblemMessageQueue.getInstance(getActivity());
						messageQueue.add(getActivity(), rpm);
						messageQueue.save(getActivity());
					}
					
					// Pop the speed test fragment
					FragmentManager fragmentManager = getFragmentManager();
					// Without a FragmentManager the screen stays open; the message has already
					// been saved at this point.
					if (fragmentManager == null)
						return;
					fragmentManager.popBackStack();
				}
			}
			return;
		} catch (Exception e) {
    		BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	
	/**
	 * Converts a speed in bytes per second to the given unit and returns it as grouped text; an
	 * unknown unit returns the raw whole number.
	 */
	public String formatSpeed(double speed, int unit) {

		String output = "";

		switch (unit) {
			case UNIT_KBPS:
				// Kbps example: 1,250,000 B/s × 8 / 1000 = 10,000, formatted as "10,000" with no
				// decimals.
				Long kbps = (long)(speed * 8 / 1000);
				output = new DecimalFormat("###,###,###").format(kbps);
				break;

			case UNIT_MBPS:
				// Mbps example: 1,250,000 × 8 / 1,000,000 = 10, formatted as "10.00".
				Double mbps = (speed * 8 / 1000000);
				output = new DecimalFormat("###,###,##0.00").format(mbps);
				break;

			case UNIT_KBYTE_SEC:
				// Byte units use binary divisors: 1,250,000 / 1024 ≈ 1220.70, shown as "1,220.70".
				Double kbyte_sec = (speed / 1024);
				output = new DecimalFormat("###,###,##0.00").format(kbyte_sec);
				break;

			case UNIT_MBYTE_SEC:
				// 1,250,000 / 1,048,576 ≈ 1.19, shown as "1.19".
				Double mbyte_sec = (speed / 1048576);
				output = new DecimalFormat("###,###,##0.00").format(mbyte_sec);
				break;

			// An unknown unit, such as a value saved by a later version, falls back to the
			// unconverted value truncated to a long.
			default:
				output = "" + ((long)speed);
		}

		return output;
	}

	
	/**
	 * Redraws all readouts from the stored final values in the current unit, plus the network icon
	 * and label; it runs on start, on resume, after a unit change and after connectivity changes,
	 * including in the middle of a test.
	 */
	public void refreshDisplay() {
		mUploadSpeedTextView.setText(formatSpeed(mDisplayUploadSpeedFinal, mDisplayUnit));
		mPingTimeTextView.setText(BralatroTools.addCommas(mPingSpeedFinal));
		TextView jitterLabelTextView = (TextView)getActivity().findViewById(R.id.speedtest_ping_label_tv);
		if (jitterLabelTextView != null)
			jitterLabelTextView.setText(getString(R.string.speedtest_ping_label));

		String units = getString(R.string.speedunit_mbps);
		if (mDisplayUnit == UNIT_KBPS) {
			units = getString(R.string.speedunit_kbps);
		} else if (mDisplayUnit == UNIT_KBYTE_SEC) {
			units = getString(R.string.speedunit_kbyte_per_second);
		} else if (mDisplayUnit == UNIT_MBYTE_SEC) {
			units = getString(R.string.speedunit_mbyte_per_second);
		}
		
		// The units come in three forms: UL speed, DL speed, and main speed
		mUploadSpeedUnitTextView.setText(units);
		
		// When average and maximum are both shown, the download value reads "avg / max", for
		// example "8.00 / 12.50" in Mbps.
		if (CommonResources.getDisplayAvgMaxSpeedResults(getActivity())) {
			mDownloadSpeedUnitTextView.setText(units + " " + getString(R.string.speedtest_avg_max_label));
			mDownloadSpeedTextView.setText(formatSpeed(mDownloadSpeedAvgFinal, mDisplayUnit) + " / " + formatSpeed(mDownloadSpeedMaxFinal, mDisplayUnit));
		} else {
			mDownloadSpeedUnitTextView.setText(units);
			mDownloadSpeedTextView.setText(formatSpeed(mDisplayDownloadSpeedFinal, mDisplayUnit));	
		}
		
		// While the main unit label reads the literal "ms", it is left alone, so a redraw during
		// the ping phase does not swap in a speed unit.
		if (!mMainSpeedUnitTextView.getText().toString().equals("ms")) {
			mMainSpeedUnitTextView.setText(units);
		}
		mPingSpeedUnitTextView.setText(getString(R.string.speedunit_ms));
		
		// A finished run is recognised by no test running and non-zero maximums in both
		// directions; the main area then shows the completion text instead of a number.
		if (!mSpeedTestRunning && mDownloadSpeedMaxFinal > 0 && mUploadSpeedMaxFinal > 0) {
			// Test has finished, blank the main display
			mMainSpeedTextView.setText("");
			mMainSpeedUnitTextView.setText(R.string.speedtest_test_complete);
		}
		
		// The right-hand icon shows Wi-Fi or mobile. When the colour overlay gives no bitmap, the
		// plain themed resource is used instead.
		ImageView rightImageView = (ImageView)getView().findViewById(R.id.speedTestAnimRight);
		if (mWifiConnected) {
			if (rightImageView != null) {
				int wifiResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestWifiIcon, R.drawable.speedtest_anim_right_wifi);
				int topColour =    ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour,    R.color.basicLightIconTopColour);
				int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
				Bitmap bm = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), wifiResId, topColour, bottomColour);
				if (bm != null)
					rightImageView.setImageBitmap(bm);
				
				else
					rightImageView.setImageResource(wifiResId);
			}
		} else {
			if (rightImageView != null) {
				int mobileResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestMobileIcon, R.drawable.speedtest_anim_right_mobile);
				int topColour =    ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour,    R.color.basicLightIconTopColour);
				int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
				Bitmap bm = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), mobileResId, topColour, bottomColour);
				if (bm != null)
					rightImageView.setImageBitmap(bm);
				
				else
					rightImageView.setImageResource(mobileResId);
			}
		}
		
			
		// Example label off Wi-Fi: generation 4 on LTE gives "4G (" plus the type string plus ")";
		// generation 0 gives only " (" plus the type string plus ")".
		if (mWifiConnected) {
			mNetworkTypeTextView.setText(getString(R.string.speedunit_wifi));
		} else {

			String networkString = "";
			
			if (mNetworkGeneration != 0) {
				networkString = mNetworkGeneration + "G";
			}
			
			String networkTypeString = DataCollectorStrings.getNetworkTypeString(mNetworkType);
			
			mNetworkTypeTextView.setText(networkString + " (" + networkTypeString + ")");
		}
	}
	
	
	
	// ****************************** MANAGER LISTENER FUNCTIONS ***************************
	
	@Override
	public void testError(String error) {
		// Passes no result, so no phase error code is recorded and only the stop-on-error handling
		// below applies.
		testError(null, error);
	}
	
	/**
	 * Records the manager's error code for the phase matching the result's class; the code indexes
	 * ERROR_CODES directly.
	 */
	@Override
	public void testError(TestResult result, String error) {
	    // A null result or an unrecognised result class leaves all three phase codes unchanged.
	    if (result != null) {
	        if (result instanceof UploadTestResult) {
	            mUploadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
	        }
            else if (result instanceof DownloadTestResult) {
                mDownloadErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
            }
            else if (result instanceof PingTestResult) {
                mPingErrorCode = SpeedTestManager.ERROR_CODES[result.getErrorCode()];
            }
	    }
	    
		// Only when stop-on-error is enabled: the partial results are reported first, then an
		// error dialog is shown, then the test is stopped. Because stopSpeedTest marks the run
		// cancelled, a later finishTest does not report it a second time.
		if (MccServiceSettings.getSpeedtestShouldStopOnError(getActivity())) {
			prepareSpeedtestReport();
			String msg = getResources().getString(R.string.speedtest_error_text);
			if (error != null && error.length() > 0) {
				msg += "\n\n" + error;
			}
			displayError(getResources().getString(R.string.speedtest_error_title), msg);
			stopSpeedTest();
		}
	}
	
	
	/**
	 * Marks download as executed and prepares the main readout: it resets to 0 and switches the
	 * unit label from ping's "ms" back to the chosen speed unit.
	 */
	@Override
	public void downloadTestStarted(String message) {
		mDownloadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
		if (MccServiceSettings.DEBUG_MODE_ENABLED) {
			Toast.makeText(getActivity(),"Download: " + message,Toast.LENGTH_SHORT).show();
		}
		
		mMainSpeedTextView.setText("0");
		String units = getString(R.string.speedunit_mbps);
		if (mDisplayUnit == UNIT_KBPS) {
			units = getString(R.string.speedunit_kbps);
		} else if (mDisplayUnit == UNIT_KBYTE_SEC) {
			units = getString(R.string.speedunit_kbyte_per_second);
		} else if (mDisplayUnit == UNIT_MBYTE_SEC) {
			units = getString(R.string.speedunit_mbyte_per_second);
		}
		mMainSpeedUnitTextView.setText(units);		
	}
	
	
	/**
	 * Called for each download sample: it computes the live speed, records the technology type and
	 * advances the download animation by one frame.
	 */
	@Override
	public void downloadTestUpdate(SpeedTestStats stats) {
		
		// On GPRS or EDGE the speed is computed from size over elapsed seconds: 50,000 bytes in
		// 2,000 ms gives 25,000 B/s, and under one second of data gives 0.
		if (stats.technologyType == TelephonyManager.NETWORK_TYPE_EDGE || stats.technologyType == TelephonyManager.NETWORK_TYPE_GPRS) {
			// If not enough data has yet been calculated, show 0
			double speed = 0;
			if (stats.duration >= 1000) {
				speed = (double)stats.size / ((double)stats.duration / 1000.0);
			}
			
			mDisplaySpeed = (long)speed;		
		} else {
			// On other networks, a display setting chooses between the manager's maximum speed and
			// its average speed.
			if (CommonResources.getDisplayMaxSpeedResults(getActivity())) {
				mDisplaySpeed = stats.speedMax;
			} else {
				mDisplaySpeed = stats.speedAvg;
			}
		}
		
		// The last sample's technology is kept for the report and the auto message.
		mDownloadNetworkType = stats.technologyType;
		
		// A frame missing from the cache is skipped, leaving the previous image on screen.
		Bitmap b = mCachedBitmaps.get(mDownloadResourceIds[mFrame]);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
		
		// Wraps after the last of the 17 download frames, index 16, back to index 0.
		if (mFrame < mDownloadResourceIds.length-1) {
			mFrame++;
		} else {
			mFrame = 0;
		}
		mMainSpeedTextView.setText(formatSpeed(mDisplaySpeed, mDisplayUnit));
	}
	
	/**
	 * Stores the download results for the display and the report, shows the final download value,
	 * and prepares the upload animation.
	 */
	@Override
	public void downloadTestFinished(SpeedTestStats stats) {
		BralatroTools.log(getClass().getName(), "downloadTaskFinished");
		
		if (stats.technologyType == TelephonyManager.NETWORK_TYPE_EDGE || stats.technologyType == TelephonyManager.NETWORK_TYPE_GPRS) {
			
			// If not enough data has yet been calculated, show 0
			double speed = 0;
			if (stats.duration >= 1000) {
				speed = (double)stats.size / ((double)stats.duration / 1000.0);
			}
			
			mDownloadSpeedAvgFinal = (long)speed;
			mDownloadSpeedMaxFinal = (long)speed;
			mDisplayDownloadSpeedFinal = (long)speed;		
		} else {
			// Average and maximum come straight from the manager; the displayed single value is
			// the maximum unless the display setting selects the average.
			mDownloadSpeedAvgFinal = stats.speedAvg;
			mDownloadSpeedMaxFinal = stats.speedMax;
			mDisplayDownloadSpeedFinal = stats.speedMax;
			// This setting is the same one that downloadTestUpdate uses to choose between maximum
			// and average.
			if (!CommonResources.getDisplayMaxSpeedResults(getActivity())) {
				mDisplayDownloadSpeedFinal = stats.speedAvg;
			}
		}
		
		// Size, duration, URL, threading mode and samples all come from the final stats and go
		// into prepareSpeedtestReport.
		mDownloadDuration = stats.duration;
		mDownloadSize = stats.size;
		mDownloadNetworkType = stats.technologyType;
		
		mDownloadUrl = stats.url;
		mDownloadMultithreaded = stats.multithreaded;
		mDownloadSamplePoints = stats.speedSamples;
	
		// Same "avg / max" versus single-value choice as in refreshDisplay.
		if (CommonResources.getDisplayAvgMaxSpeedResults(getActivity())) {
			mDownloadSpeedTextView.setText(formatSpeed(mDownloadSpeedAvgFinal, mDisplayUnit) + " / " + formatSpeed(mDownloadSpeedMaxFinal, mDisplayUnit));
		} else {
			mDownloadSpeedTextView.setText(formatSpeed(mDisplayDownloadSpeedFinal, mDisplayUnit));
		}
		mMainSpeedTextView.setText("0");
		// Hands the shared frame index over to the upload sequence, showing its first frame now.
		mFrame = 0;
		Bitmap b = mCachedBitmaps.get(mUploadResourceIds[mFrame]);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
	}
	
	/**
	 * Marks upload as executed and resets the main readout and its unit, like downloadTestStarted.
	 */
	@Override
	public void uploadTestStarted(String message) {
		mUploadErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
		if (MccServiceSettings.DEBUG_MODE_ENABLED) {
			Toast.makeText(getActivity(),"Upload: " + message,Toast.LENGTH_SHORT).show();
		}
		
		mMainSpeedTextView.setText("0");
		String units = getString(R.string.speedunit_mbps);
		if (mDisplayUnit == UNIT_KBPS) {
			units = getString(R.string.speedunit_kbps);
		} else if (mDisplayUnit == UNIT_KBYTE_SEC) {
			units = getString(R.string.speedunit_kbyte_per_second);
		} else if (mDisplayUnit == UNIT_MBYTE_SEC) {
			units = getString(R.string.speedunit_mbyte_per_second);
		}
		mMainSpeedUnitTextView.setText(units);		
	}
	
	/**
	 * Same per-sample steps as downloadTestUpdate, but on GPRS or EDGE it logs a message, and on
	 * other networks it always shows the average speed.
	 */
	@Override
	public void uploadTestUpdate(SpeedTestStats stats) {
		

		if (stats.technologyType == TelephonyManager.NETWORK_TYPE_EDGE || stats.technologyType == TelephonyManager.NETWORK_TYPE_GPRS) {
			Log.v("johto","uploadTestUpdate in 2g");
			// If not enough data has yet been calculated, show 0
			double speed = 0;
			if (stats.duration >= 1000) {
				speed = (double)stats.size / ((double)stats.duration / 1000.0);
			}
			
			mDisplaySpeed = (long)speed;		
		} else {
			// Unlike download, no display setting is consulted: the upload live value is always
			// the average.
			mDisplaySpeed = stats.speedAvg;
		}

		Bitmap b = mCachedBitmaps.get(mUploadResourceIds[mFrame]);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
		
		if (mFrame < mUploadResourceIds.length-1) {
			mFrame++;
		} else {
			mFrame = 0;
		}
		mMainSpeedTextView.setText(formatSpeed(mDisplaySpeed, mDisplayUnit));
	}
	
	/**
	 * Stores the upload results, shows the final upload value (the average outside GPRS and EDGE)
	 * and sets the animation back to its first frame.
	 */
	@Override
	public void uploadTestFinished(SpeedTestStats stats) {
		BralatroTools.log(getClass().getName(), "uploadTaskFinished");
		
		if (stats.technologyType == TelephonyManager.NETWORK_TYPE_EDGE || stats.technologyType == TelephonyManager.NETWORK_TYPE_GPRS) {
			Log.v("johto","uploadTestFinished in 2g");
			// If not enough data has yet been calculated, show 0
			double speed = 0;
			if (stats.duration >= 1000) {
				speed = (double)stats.size / ((double)stats.duration / 1000.0);
			}
			
			mUploadSpeedAvgFinal = (long)speed;
			mUploadSpeedMaxFinal = (long)speed;
			mDisplayUploadSpeedFinal = (long)speed;			
		} else {
			mUploadSpeedAvgFinal = stats.speedAvg;
			mUploadSpeedMaxFinal = stats.speedMax;
			// The maximum is kept for the report, but only the average is displayed.
			mDisplayUploadSpeedFinal = stats.speedAvg;
		}
		
		mUploadSize = stats.size;
		mUploadDuration = stats.duration;
		mUploadUrl = stats.url;
		mUploadSamplePoints = stats.speedSamples;
		
		// Upload is the last phase, so the animation goes back to the idle first frame.
		Bitmap b = mCachedBitmaps.get(R.drawable.speedtest_anim_0);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
		
		mUploadSpeedTextView.setText(formatSpeed(mDisplayUploadSpeedFinal, mDisplayUnit));
	}
	
	/**
	 * Marks ping as executed and switches the main unit label to milliseconds.
	 */
	@Override
	public void pingTestStarted(String message) {
		mPingErrorCode = SpeedTestManager.ERROR_CODES[SpeedTestManager.NO_ERROR];
		mMainSpeedUnitTextView.setText(getString(R.string.speedunit_ms));	
		if (MccServiceSettings.DEBUG_MODE_ENABLED) {
			Toast.makeText(getActivity(),"Ping: " + message,Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called for each ping sample: it stores the live ping, checks whether the network changed,
	 * and advances the ping animation.
	 */
	@Override
	public void pingTestUpdate(double sampleValue) {
		mPingSpeed = (long)sampleValue;
		// Refresh network connectivity & display in case ping test has brought about network changes
        int oldNetworkType = mNetworkType;
        // Only a change in network type triggers a redraw here; a change in Wi-Fi or mobile-data
        // state alone only updates the flags.
        refreshNetworkConnectivity();
        if (mNetworkType != oldNetworkType) {
        	// If it has changed, refresh display
        	refreshDisplay();
        }
        
		// Wraps after index 17, the last of the 18 ping frames.
		Bitmap b = mCachedBitmaps.get(mPingDrawableResourceIds[mFrame]);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
		
		if (mFrame < mPingDrawableResourceIds.length-1) {
			mFrame++;
		} else {
			mFrame = 0;
		}
		mMainSpeedTextView.setText(BralatroTools.addCommas(mPingSpeed));		
	}
	
	/**
	 * Stores the final ping, jitter and server URL, shows the ping value and prepares the download
	 * animation.
	 */
	@Override
	public void pingTestFinished(double averageValue, double jitterValue, String url) {
		// Updating mPingSpeed as well keeps togglePingJitter showing the final average rather than
		// the last sample.
		mPingSpeedFinal = mPingSpeed = (long)averageValue;
		mPingJitter = (long)jitterValue;
		mPingUrl = url;
		mPingTimeTextView.setText(BralatroTools.addCommas(mPingSpeedFinal));
		TextView tv = (TextView)getActivity().findViewById(R.id.speedtest_ping_label_tv);
		if (tv != null)
		{
			tv.setText(getString(R.string.speedtest_ping_label));
		}
	
		// Hands the shared frame index over to the download sequence, showing its first frame now.
		mFrame = 0;
		Bitmap b = mCachedBitmaps.get(mDownloadResourceIds[mFrame]);
		if (b != null)
			mSpeedTestAnim.setImageBitmap(b);
		mSpeedTestAnim.invalidate();
	}
	
	/**
	 * A non-empty message means the test is being configured; an empty or null message shows the
	 * "locating server" text instead.
	 */
	@Override
	public void setupStarted(String message) {
	    if (MccServiceSettings.DEBUG_MODE_ENABLED) {
	        if (message != null && message.length() != 0)
	            Toast.makeText(getActivity(),"Setup: " + message, Toast.LENGTH_SHORT).show();
	        else
	            Toast.makeText(getActivity(),"Locating speedtest server", Toast.LENGTH_SHORT).show();
	    }
        // The main number is blanked in both cases, so only the status text is visible.
        if (message != null && message.length() != 0) {
            mMainSpeedTextView.setText("");
            mMainSpeedUnitTextView.setText(R.string.speedtest_configuring_test);
        } else {
            mMainSpeedTextView.setText("");
            mMainSpeedUnitTextView.setText(R.string.speedtest_locating_server);
        }
	}
	
	/**
	 * Storing the server URLs now means the report has them even if a phase fails before its own
	 * finished callback supplies its URL.
	 */
	@Override
	public void setupFinished(String url, String name, String download, String upload, String ping, String key) {
		mUploadUrl = upload;
		mDownloadUrl = download;
		mPingUrl = ping;
	}
	
	
	/**
	 * Final callback of a run: it shows the completion text, adds verdict labels for two operator
	 * themes, clears the running flag and hands over to finishTest.
	 */
	@Override
	public void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long downloadSize, long uploadSize, String message) {
		mMainSpeedTextView.setText("");
		mMainSpeedUnitTextView.setText(R.string.speedtest_test_complete);		
		
		// The verdict views are tagged so that the next startSpeedTest can find and remove them.
		if (isOperatorTheme(R.style.RobiBdTheme) || isOperatorTheme(R.style.RobiBdSalesTheme)) {
			/* Show text verdicts if Robi theme */
			LinearLayout parentLayout = (LinearLayout) mMainSpeedUnitTextView.getParent();
			
			// Verdicts use the average speeds from the manager's stats directly; they do not
			// depend on the user's chosen unit.
			TextView tv = new TextView(getContext());
			tv.setTag("downloadSpeedTv");
			tv.setGravity(Gravity.CENTER);
			int greenColour = Color.parseColor("#8BC34A");
			int redColour = Color.parseColor("#F44336");
			String m = "";
			
			tv.setTextColor(greenColour);
			// Download example: an average of 2.5 falls in the 2–3 band and shows "Great" in
			// green; below 1 shows "A bit slow" in red.
			if (downloadStats.speedAvg < 1) {
				tv.setTextColor(redColour);
				m = "A bit slow";
			} else if (1 < downloadStats.speedAvg && downloadStats.speedAvg < 2) {
				m = "Good";
			} else if (2 < downloadStats.speedAvg && downloadStats.speedAvg < 3) {
				m = "Great";
			} else if (3 < downloadStats.speedAvg) {
				m = "Excellent";
			}
			tv.setText("DL Speed: " + m);
			parentLayout.addView(tv);
			
			
			TextView tv2 = new TextView(getContext());
			tv2.setTag("uploadSpeedTv");
			tv2.setGravity(Gravity.CENTER);
			m = "";
			tv2.setTextColor(greenColour);
			// Upload uses its own bands: below 200 is red "A bit slow", 200–400 "Good", 400–500
			// "Great", above 500 "Excellent".
			if (uploadStats.speedAvg < 200) {
				tv2.setTextColor(redColour);
				m = "A bit slow";
			} else if (200 < uploadStats.speedAvg && uploadStats.speedAvg < 400) {
				m = "Good";
			} else if (400 < uploadStats.speedAvg && uploadStats.speedAvg < 500) {
				m = "Great";
			} else if (500 < uploadStats.speedAvg) {
				m = "Excellent";
			}
			tv2.setText("UL Speed: " + m);
			parentLayout.addView(tv2);

		}
		
		// The flag is cleared before finishTest so that later refreshDisplay calls treat the run
		// as complete, and a new start is no longer rejected.
		mSpeedTestRunning = false;
		finishTest();
	}
	
}
