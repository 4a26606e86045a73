/*
 * Runs the screen for surveying one floor of a building while route tracking records in the
 * service. It shows the elapsed time on the floor, progress and results of speed tests, the
 * current network type and signal, and a user-set tag. A 100 ms Timer posts two UI-thread
 * refreshes: one advances an activity animation, the other redraws every label from fields that a
 * local broadcast receiver updates. Leaving, by dialog or by the fragment stopping while recording
 * is active, pauses recording; a stop during active recording also flags the fragment to pop
 * itself on the next onStart.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * getService() from BoundFragment can be null, so each service call here is either null-checked or
 * inside a try block.
 */
public class MyBuildingsSurveyFragment extends BoundFragment
{
	/**
	 * Animation frames keyed by drawable id; the first two entries share one id, so frame 0 is
	 * held for two ticks at the start of each cycle. With 34 entries at one entry per 100 ms tick,
	 * a full cycle takes 3.4 seconds.
	 */
	private static final int[] FRAMES = {
			R.drawable.speedtest_anim_0, // initial image
			R.drawable.speedtest_anim_0,
		    R.drawable.speedtest_anim_1, R.drawable.speedtest_anim_2, R.drawable.speedtest_anim_3, R.drawable.speedtest_anim_4, R.drawable.speedtest_anim_5,
		    R.drawable.speedtest_anim_6, R.drawable.speedtest_anim_7, R.drawable.speedtest_anim_8, R.drawable.speedtest_anim_9, R.drawable.speedtest_anim_10,
		    R.drawable.speedtest_anim_11, R.drawable.speedtest_anim_12, R.drawable.speedtest_anim_13, R.drawable.speedtest_anim_14, R.drawable.speedtest_anim_15,
		    R.drawable.speedtest_anim_16,
		    R.drawable.speedtest_anim_1b, R.drawable.speedtest_anim_2b, R.drawable.speedtest_anim_3b, R.drawable.speedtest_anim_4b, R.drawable.speedtest_anim_5b,
		    R.drawable.speedtest_anim_6b, R.drawable.speedtest_anim_7b, R.drawable.speedtest_anim_8b, R.drawable.speedtest_anim_9b, R.drawable.speedtest_anim_10b,
		    R.drawable.speedtest_anim_11b, R.drawable.speedtest_anim_12b, R.drawable.speedtest_anim_13b, R.drawable.speedtest_anim_14b, R.drawable.speedtest_anim_15b,
		    R.drawable.speedtest_anim_16b};

	private TextView mCurrentFloorLabel = null;
	private TextView mFloorDurationLabel = null;
	private TextView mSurveyStatusLabel = null;
	private TextView mSpeedTestsPerformedLabel = null;
	private TextView mLastSpeedTestDownloadLabel = null;
	private TextView mLastSpeedTestUploadLabel = null;
	private TextView mLastSpeedTestPingLabel = null;
	private TextView mCurrentTechnologyLabel = null;
	private TextView mCurrentSignalLabel = null;
	private TextView mCurrentTagLabel = null;

	private Button mFinishFloorButton = null;
	private Button mPerformSpeedTestButton = null;

	private ImageView mAnimationImage = null;

	/**
	 * Maps drawable resource id to its tinted bitmap, not frame index to bitmap; the duplicated
	 * first id gives a single entry.
	 */
	private SparseArray<Bitmap> mCachedBitmaps = null;
	
	/**
	 * Floor name from the fragment arguments; it is shown on screen, put in toasts and prefixed to
	 * every tag sent to the route tracker.
	 */
	private String mFloor = "";
	/**
	 * Set in onStop when recording had to be paused, so the next onStart leaves the screen instead
	 * of resuming it.
	 */
	private boolean mPopBackStackOnResume = false;
	/**
	 * Zero means not started yet; the first updateDurationLabel call stamps it with
	 * elapsedRealtime, so the floor clock starts when the view is set up.
	 */
	private long mFloorStartTime = 0;
	/**
	 * Index into FRAMES, advanced on the UI thread by updateServiceProgress and reset to 0 when
	 * the receiver is unregistered.
	 */
	private int mAnimationFrame = 0;
	/**
	 * Kept so the OK handler in addTag can find the input field of the dialog it belongs to.
	 */
	private AlertDialog mTagAlertDialog = null;
	private ImageButton mNewTagButton = null;
	private String mCurrentTag = "";

	/**
	 * Replaced with a string resource in onCreateView before it is ever shown.
	 */
	private String mSurveyStatus = "Monitoring Service ...";
	private int mSpeedTestsPerformed = 0;
	/**
	 * A value of -1 means no result for the current test, which makes the label fall back to
	 * in-progress, error or pending text.
	 */
	private int mLastSpeedTestDownloadSpeed = -1;
	private int mLastSpeedTestUploadSpeed = -1;
	private int mLastSpeedTestPingSpeed = -1;

	/**
	 * Last known signal in dBm and TelephonyManager network type, refreshed by registerReceiver
	 * and by data-collector broadcasts.
	 */
	private int mCurrentSignalStrength = 0;
	private int mCurrentTechnology = 0;

	private BitmapDrawable mTech2gDrawable = null;
	private BitmapDrawable mTech3gDrawable = null;
	private BitmapDrawable mTech4gDrawable = null;

	private boolean mSpeedTestInProgress = false;
	private boolean mSpeedTestDownloadInProgress = false;
	private boolean mSpeedTestUploadInProgress = false;
	private boolean mSpeedTestPingInProgress = false;

	/**
	 * One drawable per signal bar count from 0 to 5, indexed directly by the bar count.
	 */
	private BitmapDrawable[] mSignalDrawables = new BitmapDrawable[6];

	/**
	 * Error codes from the SPEEDTEST_FINISHED extras; null or NO_ERROR or NOT_EXECUTED all count
	 * as no error for display.
	 */
	private String mLastSpeedTestDownloadErrorCode = null;
	private String mLastSpeedTestUploadErrorCode = null;
	private String mLastSpeedTestPingErrorCode = null;

	private Timer mRefreshTimer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Views are looked up and click handlers wired here; theming and bitmaps wait for
		// onActivityCreated.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_survey, container, false);
		CommonResources.applyCustomTypeface(rootView);

		Bundle bundle = this.getArguments();
		// Without arguments the floor name stays the empty string.
		if (bundle != null)
        	mFloor = bundle.getString("building_current_floor");

		mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);

        mCurrentFloorLabel = rootView.findViewById(R.id.building_current_floor);
        mFloorDurationLabel = rootView.findViewById(R.id.building_current_floor_duration);
        mSurveyStatusLabel = rootView.findViewById(R.id.surveyStatusLabel);
        mSpeedTestsPerformedLabel = rootView.findViewById(R.id.speedTestsPerformedLabel);
        mLastSpeedTestDownloadLabel = rootView.findViewById(R.id.lastSpeedTestDownloadLabel);
        mLastSpeedTestUploadLabel = rootView.findViewById(R.id.lastSpeedTestUploadLabel);
        mLastSpeedTestPingLabel = rootView.findViewById(R.id.lastSpeedTestPingLabel);
        mCurrentTechnologyLabel = rootView.findViewById(R.id.currentTechnologyLabel);
        mCurrentSignalLabel = rootView.findViewById(R.id.currentSignalLabel);
        mCurrentTagLabel = rootView.findViewById(R.id.currentTagLabel);

        mAnimationImage = rootView.findViewById(R.id.activityAnimationImage);

		mNewTagButton = rootView.findViewById(R.id.newTagButton);
		mNewTagButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						addTag();
					}
				}
		);
		
		mPerformSpeedTestButton = rootView.findViewById(R.id.performSpeedTestButton);
        mPerformSpeedTestButton.setOnClickListener(
        		new View.OnClickListener()
        		{
					@Override
					public void onClick(View v)
					{
						// The button stays disabled until a SPEEDTEST_FINISHED broadcast arrives
						// while the receiver is registered, or onStart finds no test running.
						MccService service = getService();
						// With no bound service the click does nothing and the button stays
						// enabled.
						if (service == null)
						{
							return;
						}
						mPerformSpeedTestButton.setEnabled(false);
						mPerformSpeedTestButton.setText(R.string.building_route_tracker_speed_test_in_progress);
						service.getRouteTrackerManager().startSpeedTest();
					}
				}
        );

        mFinishFloorButton = rootView.findViewById(R.id.stopSurveyButton);
        mFinishFloorButton.setOnClickListener(
        		new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v)
        			{
        				goBack();
					}
				}
        );
		return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Sets the shared activity header: small logo, title text, a back button that asks before
		// leaving, and a hidden right panel.
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
		TextView titleLabel = getActivity().findViewById(R.id.header_title_label);
		titleLabel.setVisibility(View.VISIBLE);
		titleLabel.setText(getString(R.string.icon_my_buildings));
		LinearLayout leftPanel = getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.VISIBLE);
		ImageButton backButton = leftPanel.findViewById(R.id.header_btn_back);
		backButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		backButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						goBack();
					}
				}
		);
		View rightPanel = getActivity().findViewById(R.id.header_btn_right_panel);
		rightPanel.setVisibility(View.INVISIBLE);
		
        mFinishFloorButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		mNewTagButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
        mPerformSpeedTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        // This first call also starts the floor clock, since mFloorStartTime is still zero here.
        updateDurationLabel();
        mCurrentFloorLabel.setText(mFloor);

        // Both theme colours fall back to the given light-theme colour resources when the
        // attribute is not set.
        int iconTopColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int iconHighlightColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

        //Initialise Bitmaps, Drawables and Button Bounds to current theme
    	try
    	{
	        // All icons are tinted with the theme colour through the shared cache; an exception
	        // anywhere in this block is logged and every later step in it is skipped.
	        BitmapCache bitmapCache = BitmapCache.getInstance();
	        BitmapDrawable downloadDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_download,
	        		iconTopColour,
	        		iconTopColour);
	        mLastSpeedTestDownloadLabel.setCompoundDrawablesWithIntrinsicBounds(downloadDrawable, null, null, null);    		
	        BitmapDrawable uploadDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_upload,
	        		iconTopColour,
	        		iconTopColour);
	        mLastSpeedTestUploadLabel.setCompoundDrawablesWithIntrinsicBounds(uploadDrawable, null, null, null);
	        BitmapDrawable pingDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_ping,
	        		iconTopColour,
	        		iconTopColour);
	        mLastSpeedTestPingLabel.setCompoundDrawablesWithIntrinsicBounds(pingDrawable, null, null, null);

	        mTech2gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_tech2g,
	        		iconTopColour,
	        		iconTopColour);

	        mTech3gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_tech3g,
	        		iconTopColour,
	        		iconTopColour);

	        mTech4gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_icon_tech4g,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[0] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal0,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[1] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal1,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[2] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal2,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[3] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal3,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[4] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal4,
	        		iconTopColour,
	        		iconTopColour);

	        mSignalDrawables[5] = bitmapCache.loadBitmapDrawableWithColourOverlay(
	        		getResources(),
	        		R.drawable.building_route_tracker_signal5,
	        		iconTopColour,
	        		iconTopColour);

	        // Every frame is decoded up front so the 10 fps refresh only swaps stored bitmaps.
	        mCachedBitmaps = new SparseArray<>();
	        for (int i = 0; i < FRAMES.length; i++)
	    	{
	        	mCachedBitmaps.put(FRAMES[i],
	        			bitmapCache.loadBitmapWithColourOverlay(
	        			getResources(),
	        			FRAMES[i],
	        			iconTopColour,
        				iconTopColour));
	    	}
	        
			mAnimationImage.setImageBitmap(mCachedBitmaps.get((FRAMES[0])));

			//Set New Tag Button Bitmap
			Bitmap newTagBitmap = bitmapCache.loadBitmapWithColourOverlay(
					getResources(),
					R.drawable.building_route_tracker_icon_tag,
					iconTopColour,
					iconTopColour);
			
			// A second copy tinted with the highlight colour is used while the tag button is
			// pressed.
			Bitmap highlightNewTagBitmap = ThemeTools.applyColourOverlay(newTagBitmap, iconHighlightColour, iconHighlightColour);

			StateListDrawable newTagDrawable = new StateListDrawable();
			BitmapDrawable newTagHighlightDrawable = new BitmapDrawable(getResources(), highlightNewTagBitmap);
			BitmapDrawable newTagStandardDrawable = new BitmapDrawable(getResources(), newTagBitmap);

			// StateListDrawable picks the first state that matches, so the pressed state must be
			// added before the wildcard, which matches every state.
			newTagDrawable.addState(new int[] {android.R.attr.state_pressed}, newTagHighlightDrawable);
			newTagDrawable.addState(StateSet.WILD_CARD, newTagStandardDrawable);
			mNewTagButton.setImageDrawable(newTagDrawable);
	        
			//Show Route Tracker instructions the first time used
        	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        	// The key is written only when OK is pressed and the dialog cannot be cancelled, so
        	// the instructions keep appearing on each visit until OK is tapped.
        	if (!pref.contains("building_route_tracker_first_time_instructions"))
        	{
	    	    AlertDialog.Builder alertDialogBuilder = UITools
	    	    		.buildStandardAlert(
	    	    				getActivity(),
	    	    				0,
	       						getString(R.string.building_route_tracker_instructions_title),
	       						getString(R.string.building_route_tracker_instructions_text));
	    	    alertDialogBuilder.setPositiveButton(
	    	    		R.string.command_ok,
	    	    		new DialogInterface.OnClickListener()
	    	    		{
	    	    			public void onClick(DialogInterface dialog,int id)
	    	    			{
	    	    				pref.edit().putBoolean("building_route_tracker_first_time_instructions", true).apply();
	    	    			}
	    	    		}
	    	    );
	    	    alertDialogBuilder.setCancelable(false);
	    	    AlertDialog alertDialog = alertDialogBuilder.create();
	    	    alertDialog.show();
        	}
    	}
    	catch (Exception e)
    	{
    		BralatroTools.logException(getClass().getName(), e);
    	}
	}

	/**
	 * Runs on a Timer background thread; both callbacks post their view work to the UI thread
	 * through runOnUiThread.
	 */
	public void startRefreshTimer()
	{

		try
		{
			// Cancelling any previous timer keeps a single timer ticking, so frames do not advance
			// twice per period.
			if (mRefreshTimer != null)
			{
				mRefreshTimer.cancel();
			}

			mRefreshTimer = new Timer();
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					updateServiceProgress();
					updateDurationLabel();
				}
			};

			long delay = 0;
			
			int FRAME_DELAY_10FPS = 100;
			
			long timerRate = FRAME_DELAY_10FPS;
			// First tick immediately, then one every 100 ms, which is ten animation frames and
			// label refreshes per second.
			mRefreshTimer.schedule(timerTask, delay, timerRate);
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Only resets the image when a timer was running, leaving the animation on its first frame.
	 */
	public void stopRefreshTimer()
	{
		if (mRefreshTimer != null)
		{
			mRefreshTimer.cancel();
			mRefreshTimer = null;			
			mAnimationImage.setImageBitmap(mCachedBitmaps.get((FRAMES[0])));
			mAnimationImage.invalidate();
		}
	}

	@Override
	public void onStart()
	{
		// A stop during active recording paused it, so the screen is popped at once rather than
		// shown again.
		if (mPopBackStackOnResume)
		{
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null)
			{
				fragmentManager.popBackStackImmediate();
			}
		}
		else
		{
			// Timer and receiver are started together here and stopped together in onStop.
			startRefreshTimer();
			registerReceiver();
			// A speed test that finished while the receiver was unregistered frees the button here
			MccService service = getService();
			if (service != null && !service.getRouteTrackerManager().getSpeedTestManager().isSpeedTestRunning())
			{
				mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);
				mPerformSpeedTestButton.setEnabled(true);
				mPerformSpeedTestButton.setText(R.string.command_perform_speedtest);
			}
		}
		super.onStart();
	}

	@Override
	public void onStop()
	{
		// Receiver and timer are torn down on every stop; recording is paused only if it is
		// running and not already paused.
		super.onStop();

		try
		{
			unregisterReceiver();
			stopRefreshTimer();
			MccService service = getService();
			if (service != null)
			{
				RouteTrackerManager routeTrackerManager = service.getRouteTrackerManager();
				if (routeTrackerManager.isRecording() && !routeTrackerManager.isPaused())
				{
					pauseRecordingFloor();
					mPopBackStackOnResume = true;
				}
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	/**
	 * Synchronized on the fragment, as is setNewTagFloor; does nothing without a bound service.
	 */
	public synchronized void pauseRecordingFloor()
	{
        MccService service = getService();
        if (service != null)
        {
        	service.getRouteTrackerManager().pauseRecording(false);
        }
	}

	@Override
    public boolean onBackKeyPressed()
    {
    	// Always routes the hardware back key to the exit confirmation and returns true.
    	goBack();
    	return true;
    }
    /**
     * Shared by the hardware back key, the header back button and the finish-floor button, so all
     * three ask for confirmation first.
     */
    public void goBack()
    {
		showPopup(R.string.building_route_tracker_exit_floor_popup_title, R.string.building_route_tracker_exit_floor_popup_content);
    }
    private void showPopup(int titleRes, int contentRes)
    {
		// Not cancellable, so only Yes or Cancel closes it; Cancel has no listener and just
		// dismisses.
		AlertDialog.Builder alertExit = UITools.buildStandardAlert(
				getActivity(),
				0,
				getString(titleRes),
				getString(contentRes));
		alertExit.setCancelable(false);
	    alertExit.setPositiveButton(
				R.string.command_yes,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Yes reports the floor as recorded, pauses recording, stops the timer and
						// pops the fragment off the back stack.
						Toast.makeText(getActivity(), String.format(getString(R.string.building_route_tracker_floor_recorded), mFloor), Toast.LENGTH_LONG).show();
						pauseRecordingFloor();
						stopRefreshTimer();
						FragmentManager fragmentManager = getFragmentManager();
			            if (fragmentManager != null)
			            {
			                fragmentManager.popBackStack();
			            }
					}
				}
		);
	    alertExit.setNegativeButton(
				R.string.command_cancel,
				null
		);
	    alertExit.create().show();
    }

	private void addTag()
	{
		// The current tag is passed in as the initial text, so the dialog opens with the last tag
		// entered.
		AlertDialog.Builder newTagDialog = UITools.buildStandardInputAlert(
				getActivity(),
				R.string.building_route_tracker_new_tag_header,
				R.string.building_route_tracker_new_tag_hint,
				mCurrentTag);
		newTagDialog.setCancelable(false);
		newTagDialog.setPositiveButton(
				R.string.command_ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// Reads the typed text from the view with id android.R.id.message inside
						// the dialog built above; mTagAlertDialog is assigned before show(), so it
						// is set by the time OK can be clicked.
						EditText editText = mTagAlertDialog.findViewById(android.R.id.message);
						mCurrentTag = editText.getText().toString();
						setNewTagFloor(mCurrentTag);
						String toastText = String.format(getString(R.string.building_route_tracker_tag_updated_toast_text), mCurrentTag);
						Toast.makeText(getActivity(), toastText, Toast.LENGTH_LONG).show();
					}
				}
		);
		newTagDialog.setNegativeButton(
				R.string.command_cancel,
				null
		);
		
		mTagAlertDialog = newTagDialog.create();
		mTagAlertDialog.show();
	}

	/**
	 * Colons in the tag become dashes because a colon separates floor from tag; floor "Level 2"
	 * and tag "room:A" give "Level 2:room-A".
	 */
	public synchronized void setNewTagFloor(String tag)
	{
        MccService service = getService();
        if (service != null)
        {
            RouteTrackerManager buildingsManager = service.getRouteTrackerManager();
            tag= tag.replaceAll(":","-");
            buildingsManager.setTag(mFloor + ":" + tag);
        }
        // Runs even without a service, and shows mCurrentTag as typed, with any colons left in.
        mCurrentTagLabel.setText(mCurrentTag);
	}

	public void updateServiceProgress()
	{
		// The frame index is read and advanced inside the UI runnable, so only the UI thread
		// touches it.
		getActivity().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						Bitmap frameBitmap = mCachedBitmaps.get(FRAMES[mAnimationFrame]);
						// With no bitmap stored for the current id the first frame is shown
						// instead.
						if (frameBitmap != null)
						{
							mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[mAnimationFrame]));
						}
						else
						{
							mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));
						}
						mAnimationImage.invalidate();
						// Wraps after the last entry: with 34 frames, index 33 shows and then
						// resets to 0.
						if (mAnimationFrame < FRAMES.length -1)
						{
							mAnimationFrame++;
						}
						else
						{
							mAnimationFrame = 0;
						}
					}
				});

	}

	public void updateDurationLabel()
	{
		// The start time is stamped on the caller's thread before posting, so the first tick sees
		// a nonzero value.
		if (mFloorStartTime == 0)
		{
			mFloorStartTime = SystemClock.elapsedRealtime();
		}
		getActivity().runOnUiThread(
				new Runnable()
				{

					@Override
					public void run()
					{
						// Elapsed time uses elapsedRealtime, so changes to the wall clock do not
						// affect the floor duration.
						long duration = SystemClock.elapsedRealtime() - mFloorStartTime;
						String durationString = String.format(getString(R.string.building_route_tracker_floor_duration), BralatroTools.ageToDigitString(duration));
						mFloorDurationLabel.setText(durationString);
						mSurveyStatusLabel.setText(mSurveyStatus);
						mSpeedTestsPerformedLabel.setText(mSpeedTestsPerformed + "");
						// Each result label takes the first matching state in order: a measured
						// value, a stage in progress, a real error code, else pending. After
						// SPEEDTEST_STARTED and DL_STARTED, download shows in progress while
						// upload and ping show pending until their own stages begin.
						if (mLastSpeedTestDownloadSpeed >= 0)
						{
							mLastSpeedTestDownloadLabel.setText(CommonResources.formatSpeedWithUnit(getResources(), mLastSpeedTestDownloadSpeed, CommonResources.UNIT_MBPS));
						}
						else if (mSpeedTestDownloadInProgress)
						{
							mLastSpeedTestDownloadLabel.setText(R.string.building_route_tracker_test_in_progress);
						}
						else if (mLastSpeedTestDownloadErrorCode != null && !mLastSpeedTestDownloadErrorCode.equals("NO_ERROR") && !mLastSpeedTestDownloadErrorCode.equals("NOT_EXECUTED"))
						{
							mLastSpeedTestDownloadLabel.setText(R.string.speedtest_error_title);
						}
						else
						{
							mLastSpeedTestDownloadLabel.setText(R.string.building_route_tracker_pending);
						}

						if (mLastSpeedTestUploadSpeed >= 0)
						{
							mLastSpeedTestUploadLabel.setText(CommonResources.formatSpeedWithUnit(getResources(), mLastSpeedTestUploadSpeed, CommonResources.UNIT_MBPS));
						}
						else if (mSpeedTestUploadInProgress)
						{
							mLastSpeedTestUploadLabel.setText(R.string.building_route_tracker_test_in_progress);
						}
						else if (mLastSpeedTestUploadErrorCode != null && !mLastSpeedTestUploadErrorCode.equals("NO_ERROR") && !mLastSpeedTestUploadErrorCode.equals("NOT_EXECUTED"))
						{
							mLastSpeedTestUploadLabel.setText(R.string.speedtest_error_title);
						}
						else
						{
							mLastSpeedTestUploadLabel.setText(R.string.building_route_tracker_pending);
						}

						if (mLastSpeedTestPingSpeed >= 0)
						{
							mLastSpeedTestPingLabel.setText(mLastSpeedTestPingSpeed + " " + getString(R.string.speedunit_ms));
						}
						else if (mSpeedTestPingInProgress)
						{
							mLastSpeedTestPingLabel.setText(R.string.building_route_tracker_test_in_progress);
						}
						else if (mLastSpeedTestPingErrorCode != null && !mLastSpeedTestPingErrorCode.equals("NO_ERROR") && !mLastSpeedTestPingErrorCode.equals("NOT_EXECUTED"))
						{
							mLastSpeedTestPingLabel.setText(R.string.speedtest_error_title);
						}
						else
						{
							mLastSpeedTestPingLabel.setText(R.string.building_route_tracker_pending);
						}

						// GPRS and EDGE count as 2G and LTE as 4G; every other type, unknown
						// included, gets the 3G icon and the 3G bar mapping.
						BitmapDrawable technologyDrawable;
						int numSignalBars = 0;
						switch (mCurrentTechnology)
						{
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_EDGE:
								technologyDrawable = mTech2gDrawable;
								numSignalBars = BralatroTools.dbmToSignalBars2g(mCurrentSignalStrength);
								break;
							case TelephonyManager.NETWORK_TYPE_LTE:
								technologyDrawable = mTech4gDrawable;
								numSignalBars = BralatroTools.dbmToSignalBars4g(mCurrentSignalStrength);
								break;
							default:
								technologyDrawable = mTech3gDrawable;
								numSignalBars = BralatroTools.dbmToSignalBars3g(mCurrentSignalStrength);
								break;
						}
						mCurrentTechnologyLabel.setText(DataCollectorStrings.getNetworkTypeString(mCurrentTechnology));
						mCurrentTechnologyLabel.setCompoundDrawablesWithIntrinsicBounds(null, technologyDrawable, null, null);

						// A bar count outside 0 to 5 would fall outside mSignalDrawables, so it
						// shows the zero-bar icon instead.
						if (numSignalBars >= 0 && numSignalBars <= 5)
						{
							mCurrentSignalLabel.setCompoundDrawablesWithIntrinsicBounds(null, mSignalDrawables[numSignalBars], null, null);
						}
						else
						{
							mCurrentSignalLabel.setCompoundDrawablesWithIntrinsicBounds(null, mSignalDrawables[0], null, null);
						}
						mCurrentSignalLabel.setText(mCurrentSignalStrength + " " + getString(R.string.unit_dbm));
					}
				}
		);
	}

	//Broadcast Update
    private void unregisterReceiver()
    {
    	if (mUpdateReceiver != null)
		{
			// LocalBroadcastManager removes every filter registered for this receiver in one call,
			// covering all nine actions added in registerReceiver.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
			// The animation is also reset to its first frame here.
			mAnimationFrame = 0;
			mAnimationImage.setImageBitmap(mCachedBitmaps.get((FRAMES[0])));
			mAnimationImage.invalidate();
		}
    }

    private void registerReceiver()
    {
    	LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());

		// The same receiver is registered once per action, so one onReceive handles speed test
		// stages and data collector updates.
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED"));
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED"));
        
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED"));
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED"));

		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED"));
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED"));

		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED"));
		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED"));

		broadcastManager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));

        // Seeds network type and signal so the labels show current values before the first
        // data-collector broadcast.
        mCurrentTechnology = BralatroTelephonyManager.getInstance(requireContext()).getNetworkType();

        try
		{
			// Without a service getService() returns null and the exception is swallowed, so the
			// signal keeps its previous value.
			mCurrentSignalStrength = getService().getCurrentState().getInt("signal_strength", 0);
		}
        catch (Exception ignored) { }
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try
        	{
	        	// Checked separately from the chain below, so a data update never interferes with
	        	// speed test handling.
	        	if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"))
				{
	        		MccService commsService = getService();
					if (commsService != null)
        			{
						BralatroTelephonyManager bralatroTelephonyManager = BralatroTelephonyManager.getInstance(getContext());
						DataCollection bundle = commsService.getCurrentState();
			        	mCurrentSignalStrength = bundle.getInt("signal_strength", 0);
			        	mCurrentTechnology = bralatroTelephonyManager.getNetworkType();
        			}
	        	}
				// A new test clears every result and error so the labels go back to in-progress or
				// pending text.
				if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED"))
				{
					mSurveyStatus = getString(R.string.building_route_tracker_performing_speed_test);
					mSpeedTestInProgress = true;
					mLastSpeedTestDownloadSpeed = -1;
					mLastSpeedTestUploadSpeed = -1;
					mLastSpeedTestPingSpeed = -1;
					mSpeedTestDownloadInProgress = false;
					mSpeedTestUploadInProgress = false;
					mSpeedTestPingInProgress = false;
					mLastSpeedTestDownloadErrorCode = null;
					mLastSpeedTestUploadErrorCode = null;
					mLastSpeedTestPingErrorCode = null;
	        	}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED"))
				{
					mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);
					// Counts completed tests, whatever their error codes; missing error extras
					// give null, which displays as pending rather than an error.
					mSpeedTestsPerformed++;
					mSpeedTestInProgress = false;
					mSpeedTestDownloadInProgress = false;
					mSpeedTestUploadInProgress = false;
					mSpeedTestPingInProgress = false;
					// This is the only place the speed test button is enabled again while the
					// screen is showing and a test was started from it.
					mPerformSpeedTestButton.setEnabled(true);
					mPerformSpeedTestButton.setText(R.string.command_perform_speedtest);
					mLastSpeedTestDownloadErrorCode = intent.getStringExtra("dl_error_code");
					mLastSpeedTestUploadErrorCode = intent.getStringExtra("ul_error_code");
					mLastSpeedTestPingErrorCode = intent.getStringExtra("ping_error_code");
	        	}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED"))
				{
					// Each stage start marks only its own stage as in progress, so at most one of
					// the three labels shows in-progress text.
					mSpeedTestDownloadInProgress = true;
					mSpeedTestUploadInProgress = false;
					mSpeedTestPingInProgress = false;
				}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED"))
				{
					// Speeds arrive as long extras and are narrowed to int; a missing extra gives
					// 0, which displays as a measured 0.
					mLastSpeedTestDownloadSpeed = (int) intent.getLongExtra("download_speed", 0l);
				}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED"))
				{
					mSpeedTestUploadInProgress = true;
					mSpeedTestDownloadInProgress = false;
					mSpeedTestPingInProgress = false;
				}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED"))
				{
					mLastSpeedTestUploadSpeed = (int) intent.getLongExtra("upload_speed", 0l);
				}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED"))
				{
					mSpeedTestPingInProgress = true;
					mSpeedTestDownloadInProgress = false;
					mSpeedTestUploadInProgress = false;
				}
				else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED"))
				{
					mLastSpeedTestPingSpeed = (int) intent.getLongExtra("ping_speed", 0l);
				}								
        	}
        	catch (Exception e)
        	{
        		// Any exception while handling a broadcast is logged and the broadcast is dropped,
        		// leaving the fields as they were.
        		BralatroTools.logException(getClass().getName(), e);
        	}
        }
    };

}
