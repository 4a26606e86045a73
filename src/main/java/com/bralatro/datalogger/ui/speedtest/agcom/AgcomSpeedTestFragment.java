/*
 * Runs a speed test screen. A start/cancel button drives AgcomSpeedtestManager, and its listener
 * callbacks switch a timer-driven frame animation and a status line until agcomTestComplete hands
 * off to finishTest. finishTest averages the manager's ping, page load, download and upload
 * results and shows them. It then builds a report from the service's state snapshot, queues it,
 * and asks the service to send it. Connectivity is sampled into the Wi-Fi, mobile and network type
 * fields by refreshNetworkConnectivity, at setup and on each local service broadcast while the
 * fragment is started, and refreshDisplay draws those fields. Views, cached bitmaps and the
 * manager are created in onActivityCreated, and the other methods rely on it having run first.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AgcomSpeedTestFragment extends BoundFragment implements GridActivityExtensions, AgcomSpeedtestListener
{

	// broadcast receiver to listen for service broadcasts
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{

				// Only the service's data-collector-updated action is handled. The display is
				// redrawn only when refreshNetworkConnectivity reports that Wi-Fi, mobile data or
				// the network type changed, so repeated identical broadcasts cost just one
				// connectivity query each.
				if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"))
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(refreshNetworkConnectivity())
							{
								refreshDisplay();
							}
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

	private TextView mNetworkTypeTextView;

	/**
	 * Wall-clock start time in milliseconds, set by startSpeedTest and subtracted in
	 * agcomTestComplete to log the total duration.
	 */
	private long mTestStartTime = 0L;

	/** Button to control starting/cancelling the speed test */
	private Button mSpeedTestButton;

	private TextView mMainLabel;

	private LinearLayout mResultsContainer;
	private TextView mPingLabel;
	private TextView mPageLoadLabel;
	private TextView mHttpDlLabel;
	private TextView mFtpUlLabel;

	/**
	 * Created in onActivityCreated with this fragment as its listener; finishTest reads its public
	 * result fields directly once the test completes.
	 */
	private AgcomSpeedtestManager mSpeedtestManager;

	private static final int ANIM_PING = 0;
	private static final int ANIM_UL = 1;
	private static final int ANIM_DL = 2;

	/**
	 * Every drawable that any of the three animation sequences uses, loaded once in
	 * onActivityCreated into mCachedBitmaps keyed by resource id. speedtest_anim_0 is listed
	 * twice, so its second load just replaces the first entry.
	 */
	private static final int[] FRAMES = new int[]
	{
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

	private Timer mAnimTimer;
	private ImageView mSpeedTestAnim;

	/**
	 * Ping sequence of 18 frames: the odd-numbered frames of the plain set, a return to frame 0,
	 * then the odd-numbered frames of the b set. At one frame per 150 ms tick, a full cycle takes
	 * 2.7 seconds.
	 */
	private int[] mPingDrawableResourceIds = new int[]
	{
			R.drawable.speedtest_anim_0,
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
	 * Download sequence of 17 frames: frame 0, then the b set 1b to 16b in order, giving a 2.55
	 * second cycle. Every sequence starts at speedtest_anim_0, which is therefore the image left
	 * showing when the animation stops.
	 */
	private int[] mDownloadResourceIds = new int[]
			{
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
					R.drawable.speedtest_anim_16b
			};

	/**
	 * Upload sequence of 17 frames: frame 0, then the plain set 1 to 16 in order, with the same
	 * length and timing as the download sequence.
	 */
	private int[] mUploadResourceIds = new int[]
			{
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
					R.drawable.speedtest_anim_16
			};

	/**
	 * Index into whichever sequence mAnimType selects. startAnimation and stopAnimation reset it
	 * to 0, so an index from the 18-frame ping sequence never reaches a 17-frame one.
	 */
	private int mAnimFrame = 0;
	private int mAnimType = ANIM_PING;
	/**
	 * Bitmaps keyed by drawable resource id and filled in onActivityCreated. A missing entry makes
	 * updateAnimation skip that frame.
	 */
	private SparseArray<Bitmap> mCachedBitmaps = null;

	/**
	 * mSpeedTestRunning blocks a second start, and mSpeedTestCancelled makes agcomTaskStarted
	 * ignore task callbacks after a stop.
	 */
	private boolean mSpeedTestRunning = false;
	private boolean mSpeedTestCancelled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speedtest_agcom, container, false);

		CommonResources.applyCustomTypeface(rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keeps the screen awake while this fragment's view exists; onDestroyView clears the flag
		// again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mSpeedtestManager = new AgcomSpeedtestManager(getActivity(), this);

		// Views are looked up through the activity rather than the fragment's root, which works
		// because by onActivityCreated the fragment's view is already in the activity's hierarchy.
		mNetworkTypeTextView = (TextView) getActivity().findViewById(R.id.speedTestNetworkType);
		mSpeedTestAnim = (ImageView) getActivity().findViewById(R.id.speedTestAnim);
		mMainLabel = (TextView) getActivity().findViewById(R.id.progress_message);
		mResultsContainer = (LinearLayout) getActivity().findViewById(R.id.resultsContainer);
		mPingLabel = (TextView) getActivity().findViewById(R.id.ping_speed);
		mPageLoadLabel = (TextView) getActivity().findViewById(R.id.page_load_speed);
		mHttpDlLabel = (TextView) getActivity().findViewById(R.id.dl_speed);
		mFtpUlLabel = (TextView) getActivity().findViewById(R.id.ftp_speed);

		// set title
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
		TextView tvTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
		if (tvTitle!=null)
		{
			tvTitle.setText("AGCOM Speed Test");
		}

		// Connectivity is sampled before refreshDisplay so the icon and network label reflect the
		// current state. mWifiConnected is read again at the end of this method to decide on the
		// Wi-Fi warning.
		refreshNetworkConnectivity();

		refreshDisplay();

		LinearLayout btnLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
		btnLeftPanel.setVisibility(View.VISIBLE);
		ImageButton imgBtnBack = (ImageButton)btnLeftPanel.findViewById(R.id.header_btn_back);
		Drawable backDrawable = CommonResources.getNavigationBackButtonDrawable(getActivity());
		imgBtnBack.setImageDrawable(backDrawable);
		// Back cancels any running test before popping the back stack, so the manager is told to
		// stop before the fragment's view goes away.
		imgBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stopSpeedTest();
				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					fm.popBackStack();
				}
			}
		});
		LinearLayout btnRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
		btnRightPanel.setVisibility(View.GONE);

		// cache the bitmaps in memory to prevent constantly loading and recycling
		try
		{
			BitmapCache bitmapCache = BitmapCache.getInstance();

			Integer topColour = ThemeTools.getThemedColor(getActivity(),
															com.bralatro.datalogger.R.attr.iconTopColour,
															R.color.basicLightIconTopColour);
			Integer bottomColour = ThemeTools.getThemedColor(getActivity(),
																com.bralatro.datalogger.R.attr.iconBottomColour,
																R.color.basicLightIconBottomColour);


			// Load the bitmaps with the colour overlay and cache them locally
			mCachedBitmaps = new SparseArray<>();
			// Each frame is tinted with the same themed top and bottom colours that refreshDisplay
			// later uses for the right-hand icon, so the timer only swaps already-tinted bitmaps.
			for (int frame : FRAMES)
			{
				Bitmap b = bitmapCache.loadBitmapWithColourOverlay(getResources(), frame, topColour, bottomColour);
				mCachedBitmaps.put(frame, b);
			}


			mSpeedTestAnim.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));

			// LEFT PHONE
			int resPhone = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestPhoneIcon,
															R.drawable.speedtest_anim_left);
			Bitmap bmp = bitmapCache.loadBitmapWithColourOverlay(getResources(),
																	resPhone,
																	topColour,
																	bottomColour);
			ImageView leftSpeedTestAnim = (ImageView) getActivity().findViewById(R.id.speedTestAnimLeft);
			if (bmp!=null && leftSpeedTestAnim!=null)
			{
				leftSpeedTestAnim.setImageBitmap(bmp);
			}


			// MIDDLE FRAME
			int resIdLeft = ThemeTools.getThemedResourceId(getActivity(),
															R.attr.speedtestLeftSeparator,
															R.drawable.speedtest_separator_left);
			int resIdRight = ThemeTools.getThemedResourceId(getActivity(),
																R.attr.speedtestRightSeparator,
																R.drawable.speedtest_separator_right);
			BitmapDrawable separatorLeft = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(),
																							resIdLeft,
																							topColour,
																							bottomColour);
			BitmapDrawable separatorRight = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(),
																							resIdRight,
																							topColour,
																							bottomColour);
			// The separators are attached only when both loaded, so the label never shows one side
			// alone.
			if (separatorLeft!=null && separatorRight!=null && mNetworkTypeTextView!=null)
			{
				mNetworkTypeTextView.setCompoundDrawablesWithIntrinsicBounds(separatorLeft,
																				null,
																				separatorRight,
																				null);
			}


			// Results stay hidden until finishTest fills and shows them.
			mResultsContainer.setVisibility(View.GONE);

			mMainLabel.setText("Ready.");
		}
		catch (Exception e)
		{
		}

		mSpeedTestButton = (Button) getActivity().findViewById(R.id.speedtest_button);
		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));

		// startSpeedTest, stopSpeedTest and finishTest each replace this listener, so the button
		// toggles between start and cancel by swapping listeners; this one serves only until the
		// first start replaces it.
		mSpeedTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				startSpeedTest();

			}
		});

		if(mWifiConnected)
		{
			displayWifiWarning();
		}
	}

	/**
	 * Cancels the timer, resets the frame index and posts one more updateAnimation to the UI
	 * thread, so the view shows speedtest_anim_0, the first frame of every sequence. Does nothing
	 * when no timer is running. It is synchronized on the fragment, like startAnimation and
	 * updateAnimation, so the timer field and frame index change under one lock.
	 */
	public synchronized void stopAnimation()
	{
		if (mAnimTimer!=null)
		{
			mAnimTimer.cancel();
			mAnimTimer = null;
			mAnimFrame = 0;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					updateAnimation();
				}
			});
		}
	}

	public synchronized void startAnimation(int animType)
	{
		// Nothing happens when animType equals the current type and a timer is already running.
		if (mAnimType!=animType || mAnimTimer==null)
		{
			mAnimType = animType;
			mAnimFrame = 0;

			// stopAnimation is re-entered under the same reentrant lock. It cancels any old timer
			// and posts a redraw of frame 0 before the new timer starts.
			stopAnimation();

			mAnimTimer = new Timer();
			// The first tick comes after 150 ms and then every 150 ms. The Timer thread only posts
			// to the UI thread, because views may be touched only there.
			mAnimTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							updateAnimation();
						}
					});
				}
			}, 150,150);
		}
	}

	/**
	 * Shows the current frame of the selected sequence and advances the index, wrapping after the
	 * last entry. For the download sequence, index 16 shows speedtest_anim_16b and resets to 0, so
	 * the next tick shows speedtest_anim_0. A type matching none of the three constants leaves bmp
	 * null and the image unchanged.
	 */
	public synchronized void updateAnimation()
	{
		Bitmap bmp = null;

		if (mAnimType == ANIM_PING)
		{
			bmp = mCachedBitmaps.get(mPingDrawableResourceIds[mAnimFrame]);
			if (mAnimFrame < mPingDrawableResourceIds.length - 1)
			{
				mAnimFrame++;
			}
			else
			{
				mAnimFrame = 0;
			}
		}
		else if (mAnimType == ANIM_UL)
		{
			bmp = mCachedBitmaps.get(mUploadResourceIds[mAnimFrame]);
			if (mAnimFrame < mUploadResourceIds.length - 1)
			{
				mAnimFrame++;
			}
			else
			{
				mAnimFrame = 0;
			}
		}
		else if (mAnimType == ANIM_DL)
		{
			bmp = mCachedBitmaps.get(mDownloadResourceIds[mAnimFrame]);
			if (mAnimFrame < mDownloadResourceIds.length - 1)
			{
				mAnimFrame++;
			}
			else
			{
				mAnimFrame = 0;
			}
		}

		// bmp is null when the cache lacks the id, for example if loading in onActivityCreated
		// failed partway through.
		if (bmp != null)
		{
			mSpeedTestAnim.setImageBitmap(bmp);
			mSpeedTestAnim.invalidate();
		}
	}

	/**
	 * These connectivity fields are written only by refreshNetworkConnectivity; mNetworkGeneration
	 * starts at 3 before the first refresh.
	 */
	private boolean mWifiConnected = false;
	private boolean mMobileDataConnected = false;
	private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private int mNetworkGeneration = 3;
	private int mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

	/**
	 * Checks the network connection state
	 * @return true if anything has changed
	 */
	public boolean refreshNetworkConnectivity()
	{
		boolean changed = false;

		boolean wasWifiConnected = mWifiConnected;
		boolean wasMobileDataConnected = mMobileDataConnected;
		int prevNetworkType = mNetworkType;

		// get network type
		mNetworkType = BralatroTelephonyManager.getInstance(getContext()).getNetworkType();
		// Maps the network type to the digit that refreshDisplay shows. Unknown, GPRS and EDGE
		// give 2, LTE gives 4, and every other type, such as HSPA or UMTS, gives 3. An HSPA
		// connection is therefore shown as "3G (" followed by the name DataCollectorStrings
		// returns for that type.
		if(mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ||
			mNetworkType == TelephonyManager.NETWORK_TYPE_GPRS ||
			mNetworkType == TelephonyManager.NETWORK_TYPE_EDGE)
		{
			mNetworkGeneration = 2;
		}
		else if(mNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
		{
			mNetworkGeneration = 4;
		}
		else
		{
			mNetworkGeneration = 3;
		}

		// Both flags are cleared first, so a missing or disconnected NetworkInfo leaves them
		// false. Each flag needs its network to be both available and connected, and both can be
		// true at once.
		mWifiConnected = false;
		mMobileDataConnected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.isConnected())
		{
			mWifiConnected = true;
		}
		NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.isConnected())
		{
			mMobileDataConnected = true;
		}

		// The generation is derived from the type, so comparing these three values catches every
		// change the display can show. The returned flag lets the broadcast receiver skip
		// redundant redraws.
		if (wasWifiConnected != mWifiConnected || wasMobileDataConnected != mMobileDataConnected || prevNetworkType != mNetworkType)
		{
			changed = true;
		}

		return changed;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		refreshDisplay();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			// The receiver is registered in onStart and removed in onStop, so connectivity updates
			// reach this fragment only while it is started. onResume redraws from the last sampled
			// fields without sampling again.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
		}
		catch(Exception e)
		{
		}
	}

	@Override
	public void onDestroyView()
	{
		// A running test is stopped while the button and labels still exist, because stopSpeedTest
		// updates them and tells the manager to stop.
		if (mSpeedTestRunning)
		{
			stopSpeedTest();
		}
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroyView();
	}

	public void displayWifiWarning()
	{
        // Shown from onActivityCreated when Wi-Fi was connected at setup. OK dismisses with no
        // action, and the negative button opens the system Wi-Fi settings screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		}

		builder.setTitle(R.string.speedtest_wifi_warning_title);
		builder.setMessage(R.string.speedtest_wifi_warning_text);

		builder.setPositiveButton(R.string.command_ok, null);
		builder.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void displayError(int titleResourceId, int messageResourceId)
	{
		// Resolves both string resources and delegates to the String overload.
		displayError(getResources().getString(titleResourceId), getResources().getString(messageResourceId));
	}

	public void displayError(String title, String message)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder.setIconAttribute(android.R.attr.alertDialogIcon);
		}

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.command_ok, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void stopSpeedTest()
	{
		// Returns the screen to its idle state and tells the manager to stop. startSpeedTest also
		// calls it when no connection is found, before the manager was started. The log call comes
		// first, while the manager may still report itself running, because log writes nothing
		// otherwise.
		log("Speedtest Cancelled!");

		stopAnimation();

		updateStateMessage("Speedtest cancelled");

		mMainLabel.setText("Ready.");

		// The cancelled flag makes agcomTaskStarted ignore any later task callbacks from this run.
		mSpeedTestCancelled = true;
		mSpeedTestRunning = false;
		mSpeedtestManager.stopSpeedtest();
		mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));

		mSpeedTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startSpeedTest();

			}
		});
	}

	public void startSpeedTest()
	{
		if (mSpeedTestRunning)
		{
			Toast.makeText(getActivity(), R.string.speedtest_already_testing, Toast.LENGTH_SHORT).show();
			return;
		}

		// mDownloadNetworkType is reset so that agcomTaskStarted records only the types seen
		// during this run.
		mDownloadNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

		startAnimation(ANIM_DL);

		// Set before the manager starts, so the same value feeds the start log line and the
		// duration logged in agcomTestComplete.
		mTestStartTime = System.currentTimeMillis();

		mSpeedTestRunning = true;

		mSpeedTestCancelled = false;

		Toast.makeText(getActivity(), R.string.speedtest_starting_speed_test, Toast.LENGTH_SHORT).show();

		mResultsContainer.setVisibility(View.GONE);

		mMainLabel.setText("Speedtest in progress ...");

		mSpeedTestButton.setText(getResources().getString(R.string.command_cancel_speed_test));

		mSpeedTestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				stopSpeedTest();

			}
		});

		// The manager is started only when Wi-Fi or mobile data is connected. The flags, animation
		// and cancel button above are set first, and are reset when there is no connection.
		if(!mWifiConnected && !mMobileDataConnected)
		{
			displayError(R.string.speedtest_error_no_connection_title, R.string.speedtest_error_no_connection_text);
			stopSpeedTest();
		}
		else
		{
            mSpeedtestManager.startSpeedtest();
            // log writes this line only if the manager reports running after startSpeedtest.
            log("Started speedtest at " + BralatroTools.utcToWordyTimestamp(mTestStartTime));
		}
	}

	public void finishTest()
	{
		// Reached from agcomTestComplete. Clearing both flags here means the report branch below
		// runs whenever no exception is thrown first. Any exception is logged and ends the method,
		// leaving whatever labels were already set.
		try
		{
			stopAnimation();

			mSpeedTestCancelled = false;
			mSpeedTestRunning = false;
			mMainLabel.setText("Ready.");

			// ping
			long pingTotalTime = 0;
			long pingTotalJitter = 0;
			long pingSampleCount = 0;
			// Averages use integer division and truncate: ping times of 40, 45 and 46 ms total 131
			// and average 43 ms. With no samples, both averages stay 0.
			for (TestResult tr : mSpeedtestManager.mPingResults)
			{
				pingTotalTime += tr.time;
				pingTotalJitter += tr.jitter;
				pingSampleCount++;
			}
			long pingAvgTime = 0;
			long pingAvgJitter = 0;
			if (pingSampleCount > 0)
			{
				pingAvgTime = pingTotalTime / pingSampleCount;
				pingAvgJitter = pingTotalJitter / pingSampleCount;
			}

			// page load
			long pageDuration = 0;
			long pageBytesTotal = 0;
			long pageSampleCount = 0;
			for (TestResult tr : mSpeedtestManager.mPageLoadResults)
			{
				pageDuration += tr.duration;
				pageBytesTotal += tr.size;
				pageSampleCount++;
			}
			// the totals are kept when no average can be taken
			long pageAvgBytes = pageBytesTotal;
			long pageAvgDuration = pageDuration;
			double pageMbps = 0;
			if (pageDuration > 0 && pageSampleCount > 0)
			{
				// Mbps is bytes × 8 bits × 1000 ms/s ÷ duration in ms ÷ 1,000,000, taken over the
				// totals: 2,500,000 bytes in 4,000 ms gives 5.0 Mbps. pageAvgRate uses the same
				// totals as bytes per second, 625,000 in this example.
				pageMbps = (double)pageBytesTotal * 8000d / (double)pageDuration / 1000000d;

				// These per-sample averages go into the label and the report; with 2 samples, the
				// example above gives 1,250,000 bytes and 2,000 ms.
				pageAvgBytes = pageBytesTotal / pageSampleCount;
				pageAvgDuration = pageDuration / pageSampleCount;
			}
			long pageAvgRate = 0;
			if (pageDuration > 0)
			{
				pageAvgRate = pageBytesTotal * 1000L / pageDuration;
			}

			// download
			double downloadMbps = 0;
			// Download and upload each have a single result, so there is no averaging, and a zero
			// duration leaves both rates at 0. A 10,000,000-byte download in 8,000 ms gives
			// 1,250,000 bytes per second and 10.0 Mbps.
			long downloadBytes = mSpeedtestManager.mDownloadResult.size;
			long downloadDuration = mSpeedtestManager.mDownloadResult.duration;
			long downloadAvgRate = 0;
			if (mSpeedtestManager.mDownloadResult.duration > 0)
			{
				downloadAvgRate = (mSpeedtestManager.mDownloadResult.size * 1000L / mSpeedtestManager.mDownloadResult.duration);
				downloadMbps = (double)mSpeedtestManager.mDownloadResult.size * 8000d / (double)mSpeedtestManager.mDownloadResult.duration / 1000000d;
			}

			// upload
			double uploadMbps = 0;
			long uploadBytes = mSpeedtestManager.mUploadResult.size;
			long uploadDuration = mSpeedtestManager.mUploadResult.duration;
			long uploadAvgRate = 0;
			if (mSpeedtestManager.mUploadResult.duration > 0)
			{
				uploadAvgRate = (mSpeedtestManager.mUploadResult.size * 1000L / mSpeedtestManager.mUploadResult.duration);
				uploadMbps = (double)mSpeedtestManager.mUploadResult.size * 8000d / (double)mSpeedtestManager.mUploadResult.duration / 1000000d;
			}

			mResultsContainer.setVisibility(View.VISIBLE);

			mPingLabel.setText("Ping: " + pingAvgTime + " ms (jitter " + pingAvgJitter + " ms)");
			// The Mbps figures are rounded to 4 decimal places by BralatroTools.round before
			// display.
			mPageLoadLabel.setText("Page Load Time: " + pageAvgDuration + " ms (" + BralatroTools.round(pageMbps, 4) + " Mbps)");
			mHttpDlLabel.setText("HTTP Download Speed: " + BralatroTools.round(downloadMbps, 4) + " Mbps");
			mFtpUlLabel.setText("FTP Upload Speed: " + BralatroTools.round(uploadMbps, 4) + " Mbps");

			mSpeedTestButton.setText(getResources().getString(R.string.command_start_speed_test));

			mSpeedTestButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startSpeedTest();
				}
			});

			if (!mSpeedTestCancelled)
			{
				BralatroTools.log(this.getClass().getName(), "Speed test finished, preparing report...");

				// The report starts from the service's current state snapshot and adds the results
				// as int values, each long narrowed by a cast. Rates are in bytes per second,
				// sizes in bytes and durations in milliseconds.
				DataCollection report = getService().getCurrentStateSnapshot();

				// Generic Tool Specific Values
				report.putInt("agcom_download_avg", (int)downloadAvgRate);
				// Each max key gets the same average rate as its avg key, since there is only one
				// download result and one upload result.
				report.putInt("agcom_download_max", (int)downloadAvgRate);
				report.putInt("agcom_download_size", (int)downloadBytes);
				report.putInt("agcom_download_duration", (int)downloadDuration);
				report.putInt("agcom_upload_avg", (int)uploadAvgRate);
				report.putInt("agcom_upload_max", (int)uploadAvgRate);
				report.putInt("agcom_upload_size", (int)uploadBytes);
				report.putInt("agcom_upload_duration", (int)uploadDuration);
				report.putInt("agcom_data_ping_time", (int)pingAvgTime);
				report.putInt("agcom_data_ping_jitter", (int)pingAvgJitter);
				report.putInt("agcom_page_load_avg", (int)pageAvgRate);
				report.putInt("agcom_page_load_size", (int)pageAvgBytes);
				report.putInt("agcom_page_load_duration", (int)pageAvgDuration);

				// Other Values
				report.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
				report.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));

				// Set report event type
				report.setEventType(DataCollection.EVENT_TYPE_MANUAL_REPORT, DataCollection.EVENT_SUBTYPE_SPEED_TEST_AGCOM);

				// The report is added, the queue is saved, and only then is the service asked to
				// send, so the queued report is already saved when sending begins.
				EventQueue queue = EventQueue.getInstance(getActivity());

				// put the report on the queue
				queue.add(getActivity(), report);

				// save the queue
				queue.saveQueue(getActivity());

				// send the queue
				getService().sendData();
			}
		}
		catch(Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}


	//// UTILITY METHODS /////

	public String formatSpeed(double value, int formatType)
	{

		// kbps
		if (formatType == UNIT_KBPS)
		{
			// The conversions treat value as bytes per second. Kbps multiplies by 8 and divides by
			// 1000, truncating, so 125,000 gives "1,000", with grouping separators taken from the
			// default locale.
			Long kbps = (long) (value * 8 / 1000);
			DecimalFormat formatter = new DecimalFormat("###,###,###");
			return formatter.format(kbps);
		}
		// Mbps
		if (formatType == UNIT_MBPS)
		{
			// Mbps keeps two decimals: 1,250,000 bytes per second gives "10.00".
			Double mbps = (value * 8) / 1000000;
			DecimalFormat formatter;
			formatter = new DecimalFormat("###,###,##0.00");
			return formatter.format(mbps);
		}
		if (formatType == UNIT_KBYTE_SEC)
		{
			// The byte units use steps of 1024: 2048 gives "2.00" here, and 1,048,576 in the
			// megabyte branch gives "1.00".
			Double kbps = value / 1024;
			DecimalFormat formatter;
			formatter = new DecimalFormat("###,###,##0.00");
			return formatter.format(kbps);
		}
		if (formatType == UNIT_MBYTE_SEC)
		{
			Double mbps = value / (1024 * 1024);
			DecimalFormat formatter;
			formatter = new DecimalFormat("###,###,##0.00");
			return formatter.format(mbps);
		}
		else
		{
			// The else belongs only to the UNIT_MBYTE_SEC check; any format type outside the four
			// constants reaches it and returns the value truncated to a whole number.
			return "" + (long) value;
		}
	}

	private static final int UNIT_KBPS = 0;
	private static final int UNIT_MBPS = 1;
	private static final int UNIT_KBYTE_SEC = 2;
	private static final int UNIT_MBYTE_SEC = 3;

	///// VIEW METHODS ////

	public void refreshDisplay()
	{
		// The Wi-Fi icon is chosen when Wi-Fi is up, and the mobile icon otherwise, even when
		// mobile data is also down. Both are tinted with the same themed colours as the animation
		// frames.
		ImageView rightImageView = (ImageView) getActivity().findViewById(R.id.speedTestAnimRight);
		if(mWifiConnected)
		{
			if (rightImageView!=null)
			{
				int rightDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestWifiIcon,
																		R.drawable.speedtest_anim_right_wifi);
				Integer topColour = ThemeTools.getThemedColor(getActivity(),
																com.bralatro.datalogger.R.attr.iconTopColour,
																R.color.basicLightIconTopColour);
				Integer bottomColour = ThemeTools.getThemedColor(getActivity(),
																	com.bralatro.datalogger.R.attr.iconBottomColour,
																	R.color.basicLightIconBottomColour);
				Bitmap bmp = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(),
																					rightDrawableId,
																					topColour,
																					bottomColour);
				if (bmp!=null)
				{
					rightImageView.setImageBitmap(bmp);
				}
			}
		}
		else
		{
			if (rightImageView!=null)
			{
				int rightDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.speedtestMobileIcon,
																		R.drawable.speedtest_anim_right_mobile);
				Integer topColour = ThemeTools.getThemedColor(getActivity(),
																com.bralatro.datalogger.R.attr.iconTopColour,
																R.color.basicLightIconTopColour);
				Integer bottomColour = ThemeTools.getThemedColor(getActivity(),
																	com.bralatro.datalogger.R.attr.iconBottomColour,
																	R.color.basicLightIconBottomColour);
				Bitmap bmp = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(),
																					rightDrawableId,
																					topColour,
																					bottomColour);
				if (bmp!=null)
				{
					rightImageView.setImageBitmap(bmp);
				}
			}
		}

		// Shows "WIFI" or the generation digit with the type name. Only the stored fields are
		// read, so callers run refreshNetworkConnectivity first when they need the current state.
		if(mWifiConnected)
		{
			mNetworkTypeTextView.setText("WIFI");
		}
		else
		{
			String generation = mNetworkGeneration + "G";
			String technology = DataCollectorStrings.getNetworkTypeString(mNetworkType);
			mNetworkTypeTextView.setText(generation + " (" + technology + ")");
		}
	}

	public void updateStateMessage(final String msg)
	{
		// Posts the text change to the UI thread, so this may be called from any thread. The view
		// is looked up on each call, and a missing view is skipped.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView stateMessage = (TextView) getActivity().findViewById(R.id.progress_state_message);
				if (stateMessage!=null)
				{
					stateMessage.setText(msg);
				}
			}
		});
	}

	public void log(String message)
	{
		// Writes only while the manager reports it is running, so messages logged when no test is
		// active are dropped.
		if (mSpeedtestManager!=null && mSpeedtestManager.isRunning())
		{
			BralatroTools.log(getClass().getName(), message);
		}
	}

	@Override
	public void agcomTestComplete()
	{
		// The manager's completion callback. The total time is logged in whole seconds, so 95,400
		// ms logs as 95 seconds. The cancelled flag set here blocks further agcomTaskStarted
		// handling, and finishTest clears it again before its report check.
		updateStateMessage("Speedtest Finished!");
		stopAnimation();

		mSpeedTestCancelled = true;
		mSpeedTestRunning = false;

    	long testDuration = System.currentTimeMillis() - mTestStartTime;
    	log("Finished speedtest at " + BralatroTools.utcToWordyTimestamp(System.currentTimeMillis()) + " Total Duration: " + (int)(testDuration / 1000l) + " seconds");

		finishTest();
	}

	@Override
	public void agcomTaskStarted(int taskId)
	{
		if (!mSpeedTestCancelled && mSpeedTestRunning)
		{
			try
			{
				// Keeps the largest network type value seen at any task start. UNKNOWN is 0, so
				// the first known type replaces it, and a failing lookup leaves the previous
				// value.
				int networkType = BralatroTelephonyManager.getInstance(getContext()).getNetworkType();
				if (networkType > mDownloadNetworkType)
				{
					mDownloadNetworkType = networkType;
				}
			}
			catch (Exception e)
			{}

			// Page load and HTTP download share the download animation. Because startAnimation
			// ignores a repeat of the running type, moving from one to the other keeps the cycle
			// going. The delay task stops the timer, so the next task starts a fresh one. Task ids
			// without a case only update mDownloadNetworkType.
			switch (taskId)
			{
				case AGCOM_PING:
					updateStateMessage("Performing PING test ...");
					startAnimation(ANIM_PING);
					break;
				case AGCOM_PAGE_LOAD:
					updateStateMessage("Performing page load test ...");
					startAnimation(ANIM_DL);
					break;
				case AGCOM_HTTP_DOWNLOAD:
					updateStateMessage("Performing HTTP download test ...");
					startAnimation(ANIM_DL);
					break;
				case AGCOM_FTP_UPLOAD:
					updateStateMessage("Performing FTP upload test ...");
					startAnimation(ANIM_UL);
					break;
				case AGCOM_DELAY:
					updateStateMessage("Pausing ...");
					stopAnimation();
					break;
			}
		}
	}

	@Override
	public void agcomTaskFinished(int taskId)
	{
		// do nothing
	}

	@Override
	public void agcomTaskFinishedWithError(int taskId)
	{
		// do nothing
	}

	@Override
	public int getRequirements() {
		return 513;
	}

	@Override
	public String getDownloadUrl(Context context, DataCollection dataCollection) {
		return null; // no custom download URL
	}

	@Override
	public String getDownloadRequest(Context context, DataCollection dataCollection) {
		return null; // no custom download request
	}
}
