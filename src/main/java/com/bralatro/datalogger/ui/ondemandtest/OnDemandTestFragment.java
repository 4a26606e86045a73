/*
 * Runs an on-demand script of network tests (speed, video, browser, SMS, call, email, wait) and
 * shows live progress and a final HTML report. onActivityCreated creates a ScriptProcessorManager
 * with this fragment as its listener, registers a local broadcast receiver for phase text, and
 * builds the looping speed-test animation. The start button either starts the script, after a
 * connectivity check, or cancels it through stopTest. The listener callbacks update the labels for
 * each test. onScriptComplete renders the results into mTestResult, sets the static resReady flag
 * and opens them in a DebugLogFragment; onResume and onDestroyView restore or tear down that state
 * across the lifecycle.
 */
package com.bralatro.datalogger.ui.ondemandtest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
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
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.DebugLogFragment;
import com.bralatro.datalogger.ui.fragments.HomeGridFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManagerListener;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.parser.CallTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SmsTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest.BrowserGroupTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.emailtest.EmailTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.sms.SmsTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VirtualVideoDownloadTestResult;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a grid screen through GridActivityExtensions and receives script events through
 * ScriptProcessorManagerListener, so the UI reacts to callbacks that the manager makes while the
 * script runs.
 */
public class OnDemandTestFragment extends BoundFragment implements GridActivityExtensions, ScriptProcessorManagerListener {
	/**
	 * Tag under which showResults adds the DebugLogFragment that replaces this fragment in the
	 * activity's fragment container.
	 */
	public static final String TEST_TAG = "com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment";
	/**
	 * Argument key for the header title, which onActivityCreated reads and places in the
	 * activity's header label.
	 */
	public static final String EXTRA_TITLE_STRING ="title_string";
    /**
     * Argument key for a test script; when it is absent, the start button falls back to the script
     * named in MccServiceSettings.
     */
    public static final String EXTRA_TEST_SCRIPT = "testscript";
	
	private boolean mVideoViewSetup = false;
	private boolean mVideoViewPaused = false;
	/**
	 * Decides what the start button does: true means the next press cancels, false means it starts
	 * a run. stopTest and the restored-result path in onResume clear it.
	 */
	private boolean isTestRunning = false;
    private static boolean testStarted = false;
	/**
	 * Static, so it outlives this instance: onScriptComplete sets it, onResume then reopens the
	 * results, and onDestroyView clears it.
	 */
	private static boolean resReady = false;
    /**
     * Index into mFrames used by updateAnimation; it wraps to 0 after the last entry and is reset
     * to 0 by stopAnimation.
     */
    private int mAnimFrame = 0;
	
	/**
	 * Bitmaps keyed by drawable resource id, as read by updateAnimation; onActivityCreated creates
	 * it as an empty array.
	 */
	private SparseArray<Bitmap> mCachedBitmaps = null;
	/**
	 * Thirty-two frame ids: sixteen plain frames, then speedtest_anim_0 again and the fifteen "b"
	 * frames. With 50 ms each in mAnimDraw, one loop takes 32 × 50 = 1600 ms.
	 */
	private int [] mFrames = { 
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
	        R.drawable.speedtest_anim_15b};
	
	/**
	 * Non-null only while startAnimation's periodic task is scheduled; stopAnimation uses that
	 * null check to decide whether there is anything to cancel.
	 */
	private Timer mAnimTimer = null;
	private TextView mShowWebTestProgressText;
	/**
	 * Looping drawable built from mFrames; onScriptStarted starts it, while stopTest, goBack,
	 * onBackKeyPressed and onDestroyView stop it and rewind it to frame 0.
	 */
	private AnimationDrawable mAnimDraw = null;
	private static final String TAG = " OnDemandTestFragment";

    /**
     * mTestResult holds the HTML report built by onScriptComplete, which also drives whether the
     * results button is shown; mTestScript holds the optional script from the arguments.
     */
    private String mTestResult, mTestScript;
    private TextView mTestOrderText;
    private TextView mTestLabelText;
    private TextView mTestLabelStart;
    private Button bStartTest;
    private Button mShowResultsButton;
	private VideoView mVideoView;
    private SimpleExoPlayerView  simpleExoPlayerView;

    private SimpleExoPlayer player;
	private LinearLayout mVideoContainer;
	private ImageView mBrowserTestAnim;
	/**
	 * Created once per view in onActivityCreated and shut down on cancel, on back and in
	 * onDestroyView.
	 */
	private ScriptProcessorManager mScriptManager = null;
	private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Both flags are refreshed by checkConnectivity from the system ConnectivityManager and are
     * read before each start and for the Wi-Fi warning.
     */
    private boolean mWifiConnected = false;

    private boolean mMobileDataConnected = false;
    private boolean mShownWifiWarning = false;

    /**
     * Number of tests reported by onScriptStarted; it serves as the denominator in the "n of N"
     * texts.
     */
    private int mTestsCount;

    public OnDemandTestFragment() {
        super();
    }
	
	/**
	 * The arguments bundle starts empty, so the title and script extras read later give null
	 * unless a caller adds them before the fragment is attached.
	 */
	public static OnDemandTestFragment newInstance() {
		Bundle bundle = new Bundle();
		OnDemandTestFragment fragment = new OnDemandTestFragment();
		
		fragment.setArguments(bundle);
		
		return fragment;
	}

	/**
	 * Inflates the layout, applies the shared typeface and caches the views used by every later
	 * callback, so those fields stay null until this has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate( R.layout.fragment_ondemand_test, container, false);

		CommonResources.applyCustomTypeface(rootView);

        bStartTest = rootView.findViewById(R.id.bStartingTest);
        mShowResultsButton = rootView.findViewById(R.id.bShowResults);

        mTestOrderText = rootView.findViewById(R.id.test_order);
        mTestLabelText = rootView.findViewById(R.id.test_label);
		mTestLabelStart = rootView.findViewById(R.id.text_please_start);
		mShowWebTestProgressText = rootView.findViewById(R.id.tvShowTestPhase);
        mVideoView = rootView.findViewById(R.id.video_view_op_test);
        mVideoContainer = rootView.findViewById(R.id.video_view_container_op_test);
 		mBrowserTestAnim = rootView.findViewById(R.id.browserTestAnim);


		// The script has to be read here, before onActivityCreated, because the start button's
		// listener uses mTestScript when it is pressed.
		Bundle args = getArguments();

        if (args != null) {
            mTestScript = args.getString(EXTRA_TEST_SCRIPT);
        }
 		return rootView;
	}

	/**
	 * Wires the fragment up once its activity exists, because the service, the header views and
	 * the theme colours all come from the activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTestOrderText.setText("");
        mTestLabelStart.setText("");
        // The manager reports back to this fragment through the ScriptProcessorManagerListener
        // callbacks set on the next line.
        mScriptManager = new ScriptProcessorManager(getService(), false, false);
        mScriptManager.setListener(this);



        // The receiver only listens on the given action through LocalBroadcastManager;
        // onDestroyView unregisters it and sets the field back to null.
        mBroadcastReceiver = createBroadcastReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter("com.bralatro.mcc.api.scriptprocessor.tasks"));

		Bundle args = getArguments();
		
		TextView headerLabel = getActivity().findViewById(R.id.header_title_label);
		
		// Assumes the arguments exist, which newInstance guarantees; the title is null if
		// EXTRA_TITLE_STRING was never set.
		headerLabel.setText(args.getString(EXTRA_TITLE_STRING));
		// Fills mWifiConnected and mMobileDataConnected, which the Wi-Fi warning at the end of
		// this method relies on.
		checkConnectivity();
		
		ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});

		// Each frame is recoloured with the themed top and bottom icon colours. Any failure here
		// leaves the animation as it is and is not reported.
		try {

            BitmapCache bitmapCache = BitmapCache.getInstance();

            int topColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
            int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

            mCachedBitmaps = new SparseArray<>();

			mAnimDraw = new AnimationDrawable();
			mAnimDraw.setOneShot(false);

			// Every frame gets a fixed 50 ms duration; frames are added in mFrames order, so frame
			// index matches array index.
			for (int i = 0; i < mFrames.length; i++) {
                mAnimDraw.addFrame(
                        new BitmapDrawable(
                                getResources(),
                                bitmapCache.loadBitmapWithColourOverlay(getResources(), mFrames[i], topColour, bottomColour)), 50);
			}
			
			// On API 15 and below the drawable is set as the view background; on newer versions it
			// is the image content.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				mBrowserTestAnim.setImageBitmap(null);
				mBrowserTestAnim.setBackgroundDrawable(mAnimDraw);
			}else{
				mBrowserTestAnim.setImageDrawable(mAnimDraw);
			}
			// Shows the first frame at rest, so the animation looks idle until onScriptStarted
			// calls start.
			mAnimDraw.selectDrawable(0);
			mAnimDraw.stop();
		}
		catch (Exception e) {
			// do nothing - animation failed to create
		}

        // Shows the Wi-Fi or LTE icon on the right-hand indicator before any test is run.
        refreshConnectivityIndicator();

        // The colours are read again because the ones above are scoped to the try block.
        int topColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

        // Set phone icons
        Bitmap bitmap;
        ImageView imageView;
        BitmapCache bitmapCache = BitmapCache.getInstance();
        int drawableResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon, R.drawable.speedtest_anim_left);

        bitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), drawableResId, topColour, bottomColour);
        // The bitmap may be null and the activity may not contain the left icon view, so both are
        // checked before the image is set.
        if (bitmap != null) {
            imageView = (ImageView) getActivity().findViewById(R.id.speedTestAnimLeft);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
		}
        // Opens the stored HTML report in a DebugLogFragment through showResults.
        mShowResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("results", mTestResult);
                OnDemandTestFragment.this.showResults(mTestResult);
            }
        });
		bStartTest.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

		// The same button toggles between starting and cancelling, based on isTestRunning.
		bStartTest.setOnClickListener(new View.OnClickListener() {
			
		@Override
			public void onClick(View v) {
                // The cancel background is applied first; each branch that does not end with a
                // running test puts the default background back.
                bStartTest.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.button_kyivstar_test_cancel));
                mShowWebTestProgressText.setText("");
                mShowWebTestProgressText.setVisibility(View.VISIBLE);
				// Cancel path: stopTest shuts down the manager and resets the labels, then the
				// video area is hidden and playback stops.
				if (isTestRunning) {
                    bStartTest.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.button_kyivstar_default));
                    stopTest();
					isTestRunning = false;
					mVideoContainer.setVisibility(View.GONE);
					mVideoView.stopPlayback();
				} else {
                    mShowResultsButton.setVisibility(View.INVISIBLE);
                    // Connectivity is checked again on every start, because the network may have
                    // changed since the screen opened.
                    checkConnectivity();
                    // Refuses to start when neither Wi-Fi nor mobile data is connected, or when
                    // BralatroNetworkTools reports no data connection. The error dialog's OK
                    // button then closes this screen.
                    if ((!mWifiConnected && !mMobileDataConnected)
                            || !BralatroNetworkTools.hasDataConnection(getActivity())) {
                        displayError(
                                R.string.browsing_test_error_no_connection_title,
                                R.string.browsing_test_error_no_connection_text);
                        bStartTest.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.button_kyivstar_default));
                        return;
                    } else {
                        // A script passed in the arguments takes priority; otherwise the script
                        // name stored in MccServiceSettings is used.
                        if(mTestScript != null){
                            mScriptManager.start(true, mTestScript);
                        }else {
                            String fileNameOnDemandBrowserTest = MccServiceSettings.getOnDemandTestScript(getActivity());
                            mScriptManager.start(true, fileNameOnDemandBrowserTest);
                        }
					}
                    // The flag is set only after start has been called, so the next press of the
                    // button takes the cancel path.
                    isTestRunning = true;
					mTestLabelStart.setText("");
                    // update start button label
                    bStartTest.setText(getString(R.string.browsing_test_cancel));
				}
			}
        }) ;

		// When a previous result is kept in mTestResult, the results button stays visible and the
		// phase text is hidden.
		if (mTestResult != null && mTestResult.length() > 0) {
            mShowResultsButton.setVisibility(View.VISIBLE);
			mShowWebTestProgressText.setVisibility(View.GONE);
		}

        BralatroTelephonyManager bralatroTelephonyManager = BralatroTelephonyManager.getInstance(getContext());

		// On Wi-Fi the Wi-Fi warning is shown. Otherwise, on a dual-SIM phone whose data is not on
		// the operator SIM, HomeGridFragment shows its not-saved notice; only one of the two
		// messages is shown.
		if (mWifiConnected) {
			displayWifiWarning();
        } else if (bralatroTelephonyManager.isDualSim() && !bralatroTelephonyManager.isEnabledDataUsingOperatorSim()) {
            HomeGridFragment.showDualSimTestNotSavedMessage(getActivity());
        }
    }

    /**
     * Drops the keep-screen-on flag that onResume sets, so the screen can turn off while this
     * fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() called");

        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Refreshes the network icon and, if a report exists, puts the screen into its completed state
     * with a repeat button; it also keeps the screen on while visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");

        refreshConnectivityIndicator();

        // With no report the results button is hidden. With one, the labels, button text and
        // running flag are all reset, and the animation timer is stopped.
        if (mTestResult == null) {
            mShowResultsButton.setVisibility(View.INVISIBLE);
        } else {
            mShowWebTestProgressText.setVisibility(View.GONE);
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
		Log.d(TAG, "onResume: resReady " + resReady);
		// Because resReady is static, a report finished earlier is opened again each time this
		// fragment resumes until onDestroyView clears the flag.
		if (resReady) {
			Log.d(TAG, "onResume: mTestResult " + mTestResult);
			showResults(mTestResult);
		}
    }

    /**
     * Tears down what onActivityCreated set up: it shuts down the manager, unregisters the
     * receiver, stops the animation and clears resReady.
     */
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (mScriptManager != null) {
			mScriptManager.shutdown();
		}

		if (mBroadcastReceiver != null && getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		
		if (mAnimDraw.isRunning()) {
			mAnimDraw.stop();
			mAnimDraw.selectDrawable(0);
		}

        // Clearing the static flag stops a later instance from reopening results that belong to
        // this one.
        resReady = false;
	}

    /**
     * A network counts as connected only when its NetworkInfo exists and is both available and
     * connected. For example, Wi-Fi that is available but not yet connected gives false.
     */
    public void checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mWifiConnected = wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected();

        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        mMobileDataConnected = mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected();

        // The indicator touches views, so the refresh is posted to the UI thread even when this is
        // called from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshConnectivityIndicator();
            }
        });
    }

	/**
	 * Returns the screen to its idle state. Both buttons get the default background, the manager
	 * is shut down, the drawable is rewound to frame 0, and the labels show the start prompt.
	 */
	public void stopTest(){

        mShowResultsButton.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.button_kyivstar_default));
        bStartTest.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.button_kyivstar_default));
		if (mScriptManager != null) {
			mScriptManager.shutdown();
		}

        if (mAnimDraw.isRunning()) {
            mAnimDraw.stop();
            mAnimDraw.selectDrawable(0);
        }

		// The label and flag updates are wrapped so that any exception is printed instead of
		// thrown.
		try {
            // update start button label
            bStartTest.setText(getString(R.string.browsing_test_start));
            isTestRunning = false;
            mTestLabelText.setText(null);
            mTestOrderText.setText(null);
			mTestLabelStart.setText(getString(R.string.browsing_test_please_press_button));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back-key handler: it shuts the manager down and stops the animation before popping the back
	 * stack, then returns true.
	 */
	@Override
	public boolean onBackKeyPressed() {
		if (mScriptManager != null) {
			mScriptManager.shutdown();
		}
		
		if (mAnimDraw.isRunning()) {
			mAnimDraw.stop();
			mAnimDraw.selectDrawable(0);
		}

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
		return true;
	}

	/**
	 * Header back button: it does the same shutdown as the back key but pops through the
	 * activity's support fragment manager.
	 */
	public void goBack() {

        if (mScriptManager != null) {
			mScriptManager.shutdown();
		}
		
		if (mAnimDraw.isRunning()) {
			mAnimDraw.stop();
			mAnimDraw.selectDrawable(0);
		}
		
		getActivity().getSupportFragmentManager().popBackStack();
	}

	/**
	 * Rounds to one decimal place: 12.345 becomes 123.45, which Math.round turns into 123, and
	 * dividing by 10 gives 12.3.
	 */
	public double round(double value) {
		return ((double)Math.round(value * 10))/10;
	}

    /**
     * Resolves both string resources and delegates to the String overload, so the dialog behaves
     * the same either way.
     */
    public void displayError(int titleResId, int messageResId) {
        displayError(getResources().getString(titleResId), getResources().getString(messageResId));
    }

    /**
     * Shows a Wi-Fi warning with an OK button that only dismisses it and a second button that
     * opens the system Wi-Fi settings; it also records that the warning was shown.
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
        // Starting the settings activity leaves this fragment in place, so onResume refreshes the
        // indicator when the user returns.
        builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.create().show();
    }

    /**
     * Error dialog whose OK button also closes this screen through the activity's back handling,
     * for example after the no-connection check fails.
     */
    public void displayError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        }
        builder.setTitle(title);
        builder.setMessage(message);

        // getActivity may be null if the fragment was detached while the dialog was open, so it is
        // checked first.
        builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(getActivity() != null) {
					// close the fragment
					getActivity().onBackPressed();
				}
			}
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Synchronized together with startAnimation and updateAnimation, so the timer and frame index
     * change under a single lock. Cancelling also resets the frame to 0 and triggers one last
     * update on the UI thread.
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
     * Any timer that is already running is cancelled first, so at most one timer drives the frames
     * at a time.
     */
    public synchronized void startAnimation() {
        stopAnimation();

        mAnimTimer = new Timer();
        // The first tick comes after 150 ms and then every 150 ms; each tick hops to the UI thread
        // before touching views.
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
     * Reads the bitmap for the current frame id from mCachedBitmaps, advances the index, and swaps
     * the image only when a bitmap was found.
     */
    public synchronized void updateAnimation() {
        Bitmap bitmap = mCachedBitmaps.get(mFrames[mAnimFrame]);


        // Wraps after the last index: with 32 frames, index 31 goes back to 0 and every other
        // index moves up by one.
        if (mAnimFrame < mFrames.length-1) {
            mAnimFrame++;
        } else {
            mAnimFrame = 0;
        }

        if (bitmap != null) {
            mBrowserTestAnim.setImageBitmap(bitmap);
            mBrowserTestAnim.invalidate();
        }
    }

	/**
	 * Opens the HTML report in a DebugLogFragment with both HTML display flags set, replacing this
	 * fragment in the activity container and using the enter, exit and pop animations.
	 */
	public void showResults(String result) {
		DebugLogFragment fragment = new DebugLogFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		Bundle args = new Bundle();
        args.putString("DEBUG_STRING", result);
        args.putBoolean("display_as_html", true);
        args.putBoolean("display_as_web_html", true);
		fragment.setArguments(args);

        try {
            // A commit that throws, for example after the state has been saved, is printed instead
            // of crashing the callback.
            ft.replace(R.id.fragment_container, fragment, TEST_TAG).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also removes any child fragment tagged "on_demand_test" from this fragment's own child
        // manager.
        Fragment fragmentById = getChildFragmentManager().findFragmentByTag("on_demand_test");
        if (fragmentById != null)
            getChildFragmentManager().beginTransaction().remove(fragmentById).commit();
    }

	/**
	 * Stores the test count for the "n of N" labels and starts the frame animation; any exception
	 * is logged without details.
	 */
	@Override
	public void onScriptStarted(ArrayList<BaseTest> tests) {
        try {
            BralatroTools.log(OnDemandTestFragment.this.getClass().getName(), "onScriptStarted: " + tests.size() + " tests");
            mTestsCount = tests.size();
            mAnimDraw.start();
        }catch(Exception e){
            BralatroLogger.e(TAG, "onScriptStarted: ");
        }
	}

	/**
	 * Updates the labels for the test that is starting. The index is zero-based, so index 0 of 3
	 * tests is formatted with the values 1 and 3.
	 */
	@Override
	public void onTaskStarted(final int index, final TestTask testTask) {
		final BaseTest test = testTask.getTest();

		// The work is posted to the UI thread because this callback may come from the manager's
		// thread and the method changes views.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final String testNumText = String.format(getString(R.string.operator_test_test_n_of_n), index + 1, mTestsCount);
				mTestOrderText.setText(testNumText);

				if (test instanceof WaitTest) {
					// The wait test's duration is divided by 1000 before formatting, so a duration
					// of 5000 is shown as 5.
					String text = String.format(getString(R.string.operator_test_signal), test.getDuration()/1000);
					mTestLabelText.setText(text);
				}
				else if (test instanceof SmsTest) {
					String text = String.format(getString(R.string.operator_test_smstest), ((SmsTest)test).getPhoneNumber());
					mTestLabelText.setText(text);

				}
				else if (test instanceof SpeedTest) {
                    mTestLabelText.setText(getString(R.string.operator_test_speedtest));
					// The video area is shown only during a video download test; speed and browser
					// tests hide it and stop playback. Other test types leave it unchanged.
					mVideoContainer.setVisibility(View.GONE);
					mVideoView.stopPlayback();
				}
				else if (test instanceof VideoDownloadTest) {
                    mTestLabelText.setText(getString(R.string.operator_test_videotest));

					// The bundled clip plays while the video download test runs.
					mVideoContainer.setVisibility(View.VISIBLE);
					playVideo();
				}
				else if (test instanceof BrowserGroupTest) {
                    mTestLabelText.setText(getString(R.string.operator_test_browsertest));
					mVideoContainer.setVisibility(View.GONE);
                    mVideoView.stopPlayback();
				}
				else if (test instanceof CallTest) {
                    mTestLabelText.setText(getString(R.string.operator_test_calltest));
				}
				else if (test instanceof EmailTest) {
                    mTestLabelText.setText(getString(R.string.operator_test_emailtest));
				}
			}
		});
	}

	/**
	 * Progress and completion of single tasks are not shown; the whole report is built in
	 * onScriptComplete.
	 */
	@Override
	public void onTaskProgressUpdated(int index, TestTask testTask, TestResult result) {
	}

	@Override
	public void onTaskComplete(int index, TestTask testTask, TestResult result) {
	}

	/**
	 * Errors and timeouts are only logged here; they show up in the report through each result's
	 * own error and timeout flags.
	 */
	@Override
	public void onTaskError(int index, TestTask testTask, Exception exception, TestResult result) {
        BralatroLogger.e(TAG, "onTaskError: ");
    }

	@Override
	public void onTaskTimedOut(int index, TestTask testTask, TestResult result) {
		BralatroLogger.e(TAG, "onTaskTimedOut: ");
    }

	/**
	 * Resets the UI through stopTest, then builds one HTML page with one section per result, in
	 * the order of the results list. It stores the page, sets resReady and opens it.
	 */
	@Override
	public void onScriptComplete(ArrayList<TestResult> results) {
        stopTest();

		StringBuffer stringBuffer = new StringBuffer();
        // Turns the themed text colour into a CSS colour by dropping the first two hex digits,
        // which hold alpha. For example, 0xFF333333 gives "ff333333" and then "#333333".
        String text = "#"+Integer.toHexString(getResources().getColor(R.color.operatorNormalText)).substring(2);
        // The inline stylesheet gives tables full width with three equal columns and left-aligns
        // cells with the textLeft class.
        stringBuffer.append("<html lang=\"ru\"><head><style>" +
                "body{color:"+text+"} " +
                "table{width:100%; text-align:center;} " +
                "tr{vertical-align:top; font-weight: normal;} " +
                "td{vertical-align:top; font-weight: bold;} " +
                "th {font-weight: normal;} " +
                "h4{vertical-align:top;margin:0px; font-weight: normal;} " +
                "h3{text-align:left;} " +
                ".textLeft{text-align:left; font-weight:normal;} " +
                "colgroup{width:33%;}" +
                "</style></head>");

        stringBuffer.append("<body>");

		// Counts results from 1 for the "n of N" string, using the same denominator as during the
		// run.
		int testNumber = 0;
		for (TestResult result:results) {
			testNumber++;
			String testNumString = String.format(getString(R.string.operator_test_test_n_of_n), testNumber, mTestsCount);

			// An SMS result lists the number and message. A failure above zero is then described
			// by its error code, and zero shows the send and delivery times.
			if (result instanceof SmsTestResult) {
				SmsTestResult smsTestResult = (SmsTestResult) result;

                stringBuffer.append("<strong> - " + getString(R.string.operator_test_result_smstest) + "</strong><Br/><br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_number_label) + " </strong>" + smsTestResult.getNumber() + "<br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_message_label) + " </strong>" + smsTestResult.getMessage() + "<br/>");

				// Unknown failure codes fall through to the default "failed to send" text.
				if (smsTestResult.getFailure() > 0) {
					if (smsTestResult.getFailure() == SmsTestTask.ERROR_NO_SERVICE) {
                        stringBuffer.append("<strong>" + getString(R.string.operator_test_result_failure_label) + " </strong>" + getString(R.string.operator_test_result_failed_sent_no_service) + "<br/><br/>");
					}
					else if (smsTestResult.getFailure() == SmsTestTask.ERROR_RADIO_OFF) {
                        stringBuffer.append("<strong>" + getString(R.string.operator_test_result_failure_label) + " </strong>" + getString(R.string.operator_test_result_failed_sent_radio_off) + "<br/><br/>");
					}
					else if (smsTestResult.getFailure() == SmsTestTask.ERROR_TEST_TIMED_OUT) {
                        stringBuffer.append("<strong>" + getString(R.string.operator_test_result_failure_label) + " </strong>" + getString(R.string.operator_test_result_failed_sent_timed_out) + "<br/><br/>");
					}
					else {
                        stringBuffer.append("<strong>" + getString(R.string.operator_test_result_failure_label) + " </strong>" + getString(R.string.operator_test_result_failed_sent_default) + "<br/><br/>");
					}
				}
				else {
                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_send_time_label) + " </strong>" + smsTestResult.getSendTime() + "<br/>");
                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_delivery_time_label) + " </strong>" + smsTestResult.getSmscDeliveryTime() + "<br/><br/>");
				}
			}
			else if (result instanceof SpeedTestResult) {
				// A speed test result is split into download, upload and ping sub-results, and
				// each one is rendered on its own.
				SpeedTestResult speedTestResult = (SpeedTestResult) result;

				DownloadTestResult downloadTestResult = speedTestResult.getDownloadTestResult();
				UploadTestResult uploadTestResult = speedTestResult.getUploadTestResult();
				PingTestResult pingTestResult = speedTestResult.getPingTestResult();

                stringBuffer.append("<h3>" + getString(R.string.operator_test_result_speedtest) + "</h3>");
                stringBuffer.append("<table>");
                stringBuffer.append("<colgroup/><colgroup/><colgroup/>");
                stringBuffer.append("<tr><th></th><th>" + getString(R.string.operator_test_result_average) + "<br/>(" + getString(R.string.speedunit_mbps) + ")</th><th>" + getString(R.string.operator_test_result_max) + "<br/>(" + getString(R.string.speedunit_mbps) + ")</th></tr>");

				// A row shows average and maximum Mbps only when the sub-result exists, has not
				// timed out and has no error; otherwise the row holds a network error text.
				if (downloadTestResult != null && !downloadTestResult.hasTimedOut() && !downloadTestResult.isError()) {
                    stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + getString(R.string.operator_test_result_download_label) + "</h4></td><td>" + CommonResources.formatSpeed(downloadTestResult.getAvgSpeed(), CommonResources.UNIT_MBPS) + "</td><td>" + CommonResources.formatSpeed(downloadTestResult.getMaxSpeed(), CommonResources.UNIT_MBPS) + "</td></tr>");
				}
				else {
                    stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + getString(R.string.operator_test_result_download_label) + "</h4></td><td>" + getString(R.string.operator_test_result_network_error)+ "</td></tr>");
				}

				if (uploadTestResult != null && !uploadTestResult.hasTimedOut() && !uploadTestResult.isError()) {
                    stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + getString(R.string.operator_test_result_upload_label) + "</h4></td><td>" + CommonResources.formatSpeed(uploadTestResult.getAvgSpeed(), CommonResources.UNIT_MBPS) + "</td><td>" + CommonResources.formatSpeed(uploadTestResult.getMaxSpeed(), CommonResources.UNIT_MBPS) + "</td></tr>");
                } else {
                    stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + getString(R.string.operator_test_result_upload_label) + "</h4></td><td>" + getString(R.string.operator_test_result_network_error) + "</td></tr>");
				}
                stringBuffer.append("</table>");

                stringBuffer.append("<table>");
                stringBuffer.append("<colgroup/><colgroup/><colgroup/>");
                stringBuffer.append("<tr><th></th><th><br/></th><th></th></tr>");

				// Ping and jitter go in a second table and share the same three checks, with a
				// single error row if any of them fails.
				if (pingTestResult != null && !pingTestResult.hasTimedOut() && !pingTestResult.isError()) {
                    stringBuffer.append("<tr><td class=\"textLeft\">" + getString(R.string.operator_test_result_ping_label) + "</td><td>" + pingTestResult.getPingTime() + "</td></tr>");
                    stringBuffer.append("<tr><td class=\"textLeft\">" + getString(R.string.speedtest_jitter_label) + ":</td><td>" + pingTestResult.getJitter() + "</td></tr>");
				}
				else {
                    stringBuffer.append("<tr><td>" + getString(R.string.operator_test_result_ping_label) + "</td><td>" + getString(R.string.operator_test_result_network_error) + "</td><td></td></tr>");
				}
                stringBuffer.append("</table>");
            }
			else if (result instanceof VideoDownloadTestResult) {
				VideoDownloadTestResult videoTestResult = (VideoDownloadTestResult) result;

                stringBuffer.append("<h3>" + getString(R.string.operator_test_result_videotest) + "</h3>");

				// Speed and per-resolution rows appear only when the video test neither failed nor
				// timed out; otherwise only a network error heading is added.
				if (!videoTestResult.isError() && !videoTestResult.hasTimedOut()) {
                    stringBuffer.append("<table>");
                    stringBuffer.append("<colgroup/><colgroup/><colgroup/>");
                    stringBuffer.append("<tr><th></th><th>" + getString(R.string.operator_test_result_average) + "<br/>(" + getString(R.string.speedunit_mbps) + ")</th><th>" + getString(R.string.operator_test_result_max) + "<br/>(" + getString(R.string.speedunit_mbps) + ")</th></tr>");

                    stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + getString(R.string.operator_test_result_speed_label) + "</h4></td><td>" + CommonResources.formatSpeed(videoTestResult.getAvgSpeed(), CommonResources.UNIT_MBPS) + "</td><td>" + CommonResources.formatSpeed(videoTestResult.getMaxSpeed(), CommonResources.UNIT_MBPS) + "</td></tr>");
                    stringBuffer.append("</table><br/>");

                    stringBuffer.append("<table>");
                    stringBuffer.append("<colgroup/><colgroup/><colgroup/>");
                    stringBuffer.append("<tr><th class=\"textLeft\"><h4>" + getString(R.string.detailed_status_resolution) + "</h4></th><td><h4>" + getString(R.string.operator_test_result_min_buffer) + "<br/>(" + getString(R.string.unit_bytes) + ")</h4></td><th><h4>" + getString(R.string.video_test_label_minbuffer) + "</h4></th></tr>");

					// Adds one row for each virtual video download, showing its resolution with a
					// "p" suffix, its minimum buffer size and its play start time.
					ArrayList<VirtualVideoDownloadTestResult> virtualVideoDownloadTestResults = videoTestResult.getTestResults();
					for (int i = 0; i < virtualVideoDownloadTestResults.size(); i++) {
						VirtualVideoDownloadTestResult videoDownloadTestResult = virtualVideoDownloadTestResults.get(i);

                        stringBuffer.append("<tr><td class=\"textLeft\"><h4>" + videoDownloadTestResult.getResolution() + "p:</h4></td><td>" + videoDownloadTestResult.getMinBufferSize() + "</td><td>" + videoDownloadTestResult.getPlayStartTime() + "</td></tr>");
					}
                    stringBuffer.append("</table>");

                }else {
                    stringBuffer.append("<h3>" + getString(R.string.operator_test_result_network_error) + "</h3>");
                }
            }
			else if (result instanceof BrowserGroupTestResult) {
				BrowserGroupTestResult browserGroupTestResult = (BrowserGroupTestResult) result;

                stringBuffer.append("<h3>" + getString(R.string.operator_test_result_browsertest) +"</h3>");

                stringBuffer.append("<table>");
                stringBuffer.append("<colgroup/><colgroup/><colgroup/>");
                stringBuffer.append("<tr><th class=\"textLeft\">"+getString(R.string.operator_test_result_site)+"</th><th>"+getString(R.string.speedtest_download_label)+"<br/>("+getString(R.string.speedunit_ms)+")</th><th>"+getString(R.string.operator_test_result_browser_setup)+"<br/>("+getString(R.string.speedunit_ms)+")</th></tr>");
				
				// The browser group result is read as JSON, giving one row for each site with its
				// duration and setup time.
				JSONArray jsonResults = browserGroupTestResult.toJsonArray();
				for (int i = 0; i < jsonResults.length(); i++) {

					try {
						JSONObject resultObj = jsonResults.getJSONObject(i);
						String label = resultObj.optString("label", null);
						
						// Falls back to the "url" field when "label" is absent. If that field or a
						// number is missing, the exception is logged and the site is left out.
						if (label == null) {
							label = resultObj.getString("url");
						}
						if (label != null) {
							stringBuffer.append("<tr><td class=\"textLeft\"><h4>"+label+":</h4></td><td>"+resultObj.getLong("duration")+"</td><td> " + resultObj.getLong("setup_time") + " </td></tr>");
						}
					}
					catch (Exception e) {
                        BralatroLogger.getInstance().logError(TAG, "e " + e);
                    }
				}
                stringBuffer.append("</table>");
            }
			else if (result instanceof CallTestResult) {
				CallTestResult callTestResult = (CallTestResult) result;

                stringBuffer.append("<strong>"+ getString(R.string.operator_test_result_calltest) + "</strong><br/><br/>");

                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_number_label) + " </strong>" + callTestResult.getNumber() + "<br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_duration_label) + " </strong>" + callTestResult.getDuration() + "<br/>");

                // Shows yes for a successful call, and otherwise no followed by the failure type
                // in parentheses.
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_successful_label) + " </strong>" + (callTestResult.isSuccessfulCall() ? getString(R.string.command_yes) : getString(R.string.command_no) + " ("+callTestResult.getFailureType()+")") + "<br/>");
                stringBuffer.append("<br/>");
            }
			else if (result instanceof EmailTestResult) {
				EmailTestResult emailTestResult = (EmailTestResult) result;

                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_emailtest) +"</strong><br/><br/>");

                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_host_label) + " </strong>" + emailTestResult.getHostName() + "<br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_to_label) + " </strong>" + emailTestResult.getEmailAddressTo() + "<br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_from_label) + " </strong>" + emailTestResult.getEmailAddressFrom() + "<br/>");
                stringBuffer.append("<strong>" + getString(R.string.operator_test_result_size_label) + " </strong>" + emailTestResult.getEmailSize() + " " + getString(R.string.unit_bytes) + "<br/>");

				// A failed email shows no with its error code; a successful one shows yes followed
				// by the connection and send times in milliseconds.
				if (emailTestResult.isError()) {
                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_successful_label) + " </strong>" + getString(R.string.command_no) + " (" + emailTestResult.getErrorCode() + ")<br/>");
				}
				else {
                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_successful_label) + " </strong>" + getString(R.string.command_yes) + "<br/>");

                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_connection_time_label) + " </strong>" + emailTestResult.getPingTime() + " " + getString(R.string.speedunit_ms) + "<br/>");
                    stringBuffer.append("<strong>" + getString(R.string.operator_test_result_send_time_label) + " </strong>" + emailTestResult.getTotalTime() + " " + getString(R.string.speedunit_ms) + "<br/>");
				}
                stringBuffer.append("<br/>");
            }
		}
		stringBuffer.append("</body></html>");
		// The report is stored before resReady is set, so onResume and the results button can open
		// it again later.
		mTestResult = stringBuffer.toString();
		Log.v(TAG, "onScriptComplete: mTestResult " + mTestResult);
		resReady = true;
		Log.d(TAG, "onScriptComplete: mTestResult " + mTestResult);
		showResults(mTestResult);
	}

	@Override
	public int getRequirements() {
		return 513;
	}

    /**
     * Neither download hook supplies a URL or request; both return null.
     */
    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    /**
     * Picks the Wi-Fi icon when BralatroNetworkTools reports Wi-Fi and the LTE icon otherwise. Any
     * exception, such as the activity lacking the view, is logged and ignored.
     */
    public void refreshConnectivityIndicator() {
		try {
            ImageView view = (ImageView) getActivity().findViewById(R.id.speedTestAnimRight);
            if (BralatroNetworkTools.isWifiConnected(getContext())) {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_wifi));
            } else {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_lte));
            }
		}catch(Exception e){
			BralatroLogger.e(TAG, "refreshConnectivityIndicator: ");
        }
    }

    /**
     * Shows the phase reported by the running tests: the three speed-test keys map to localized
     * strings, and any other value is shown as sent.
     */
    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Reads the phase key from the "result" extra of the broadcast intent.
                String result = intent.getStringExtra("result");
                switch (result) {
                    case "operator_test_speedtest_download":
                        // getString needs an attached fragment, so localized texts are set only
                        // while isAdded is true.
                        if (isAdded())
                            mShowWebTestProgressText.setText(getString(R.string.operator_test_speedtest_download));
                        break;
                    case "operator_test_speedtest_upload":
                        if (isAdded())
                            mShowWebTestProgressText.setText(getString(R.string.operator_test_speedtest_upload));
                        break;
                    case "operator_test_speedtest_ping":
                        if (isAdded())
                            mShowWebTestProgressText.setText(getString(R.string.operator_test_speedtest_ping));
                        break;
                    // Unknown keys are written to the label as raw text without the isAdded check.
                    default:
                        mShowWebTestProgressText.setText(result);
                        break;
                }
            }
        };
    }

	/**
	 * Plays the app's raw "bralatro" clip in the video view on the UI thread; any exception while
	 * setting up or starting playback is ignored.
	 */
	private void playVideo() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
                    Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/bralatro");
                    mVideoView.setVideoURI(uri);
                    mVideoView.requestFocus();
                    mVideoView.start();
                } catch (Exception e) {
                }

			}
		});
	}
}
