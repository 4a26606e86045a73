/*
 * Drives the screen for surveying one building floor. It shows the floor name, how long the floor
 * has been open, speed test progress and results, the current network technology and signal, and
 * the active tag. A Timer started in onStart fires every 100 ms and posts two UI-thread updates:
 * one steps the FRAMES animation and the other redraws every label from fields. Those fields are
 * written by mUpdateReceiver from local broadcasts sent during a speed test and on data collector
 * updates, so a label shows an event's effect by the next tick. onStop pauses an active recording
 * and marks the fragment to remove itself on the next onStart, while the confirmation popup behind
 * the finish button and back key also pauses recording and leaves the screen.
 */
package com.bralatro.datalogger.ui.mybuildings.timcabinets;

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
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Timer;
import java.util.TimerTask;

public class MyBuildingsSurveyFragment extends BoundFragment {

    /**
     * Animation frames in playback order. Frame 0 is listed twice, so it stays on screen for two
     * ticks. The 34 entries, at one step per 100 ms tick, make a full cycle of about 3.4 seconds.
     * Each id is also the key into mCachedBitmaps.
     */
    private static final int[] FRAMES = {
            R.drawable.speedtest_anim_0,R.drawable.speedtest_anim_0,R.drawable.speedtest_anim_1,R.drawable.speedtest_anim_2,R.drawable.speedtest_anim_3,R.drawable.speedtest_anim_4,R.drawable.speedtest_anim_5,R.drawable.speedtest_anim_6,R.drawable.speedtest_anim_7,R.drawable.speedtest_anim_8,R.drawable.speedtest_anim_9,R.drawable.speedtest_anim_10,R.drawable.speedtest_anim_11,R.drawable.speedtest_anim_12,R.drawable.speedtest_anim_13,R.drawable.speedtest_anim_14,R.drawable.speedtest_anim_15,R.drawable.speedtest_anim_16,R.drawable.speedtest_anim_1b,R.drawable.speedtest_anim_2b,R.drawable.speedtest_anim_3b,R.drawable.speedtest_anim_4b,R.drawable.speedtest_anim_5b,R.drawable.speedtest_anim_6b,R.drawable.speedtest_anim_7b,R.drawable.speedtest_anim_8b,R.drawable.speedtest_anim_9b,R.drawable.speedtest_anim_10b,R.drawable.speedtest_anim_11b,R.drawable.speedtest_anim_12b,R.drawable.speedtest_anim_13b,R.drawable.speedtest_anim_14b,R.drawable.speedtest_anim_15b,R.drawable.speedtest_anim_16b
    ,
    };

    /**
     * Tinted frame bitmaps keyed by drawable resource id, filled in onActivityCreated. The
     * repeated frame 0 id just overwrites its own entry.
     */
    private SparseArray<Bitmap> mCachedBitmaps = null;
    /**
     * Non-null only while refreshing; startRefreshTimer and stopRefreshTimer use null as the
     * stopped marker.
     */
    private Timer mRefreshTimer;

    private String mFloor = "";
    /**
     * Set by onStop when it pauses a running recording, so the next onStart pops this fragment
     * instead of resuming the survey.
     */
    private boolean mPopBackStackOnResume = false;
    /**
     * Zero means not started. updateDurationLabel replaces it with SystemClock.elapsedRealtime()
     * on its first call, so the shown duration counts from that moment.
     */
    private long mFloorStartTime = 0;
    private TextView mCurrentFloorLabel;
    private TextView mFloorDurationLabel;
    private ImageView mAnimationImage;

    private ImageButton mNewTagButton;
    private Button mFinishFloorButton;
    /**
     * Kept in a field so the OK handler in addTag can find the dialog's text field.
     */
    private AlertDialog mTagAlertDialog;
    /**
     * Last tag as typed, before colon replacement; it prefills the next tag dialog and is what the
     * tag label shows.
     */
    private String mCurrentTag = "";

    private Button mPerformSpeedTestButton;

    private TextView mSurveyStatusLabel;
    private TextView mSpeedTestsPerformedLabel;
    private TextView mLastSpeedTestDownloadLabel;
    private TextView mLastSpeedTestUploadLabel;
    private TextView mLastSpeedTestPingLabel;
    private TextView mCurrentTechnologyLabel;
    private TextView mCurrentSignalLabel;
    private TextView mCurrentTagLabel;

    /**
     * Tinted technology icons picked by the switch in updateDurationLabel.
     */
    private BitmapDrawable mTech2gDrawable;
    private BitmapDrawable mTech3gDrawable;
    private BitmapDrawable mTech4gDrawable;

    private int mAnimationFrame = 0;
    private String mSurveyStatus = "Monitoring Service ...";
    private int mSpeedTestsPerformed = 0;
    /**
     * Speed results use -1 for no result yet; any value of 0 or more is displayed as a result.
     */
    private int mLastSpeedTestDownloadSpeed = -1;
    private int mLastSpeedTestUploadSpeed = -1;
    private int mLastSpeedTestPingSpeed = -1;
    /**
     * Signal in dBm and a TelephonyManager network type. The starting 0 type is
     * NETWORK_TYPE_UNKNOWN, which falls into the 3G branch of updateDurationLabel.
     */
    private int mCurrentSignalStrength = 0;
    private int mCurrentTechnology = 0;

    private boolean mSpeedTestInProgress = false;
    /**
     * Phase flags. Each *_STARTED broadcast sets one and clears the other two, so at most one
     * result label shows the in-progress text.
     */
    private boolean mSpeedTestDownloadInProgress = false;
    private boolean mSpeedTestUploadInProgress = false;
    private boolean mSpeedTestPingInProgress = false;

    /**
     * One drawable per signal bar count from 0 to 5; updateDurationLabel keeps its index inside
     * this range.
     */
    private BitmapDrawable[] mSignalDrawables = new BitmapDrawable[6];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_survey, container, false);
        CommonResources.applyCustomTypeface(mainView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The floor name comes only from the arguments; without a bundle mFloor stays the
            // empty string.
            mFloor = bundle.getString("building_current_floor");
        }

        // Replaces the literal default with the localized monitoring text, the same text
        // SPEEDTEST_FINISHED and onStart restore.
        mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);

        mCurrentFloorLabel = (TextView) mainView.findViewById(R.id.building_current_floor);
        mFloorDurationLabel = (TextView) mainView.findViewById(R.id.building_current_floor_duration);

        mSurveyStatusLabel = (TextView) mainView.findViewById(R.id.surveyStatusLabel);
        mSpeedTestsPerformedLabel = (TextView) mainView.findViewById(R.id.speedTestsPerformedLabel);
        mLastSpeedTestDownloadLabel = (TextView) mainView.findViewById(R.id.lastSpeedTestDownloadLabel);
        mLastSpeedTestUploadLabel = (TextView) mainView.findViewById(R.id.lastSpeedTestUploadLabel);
        mLastSpeedTestPingLabel = (TextView) mainView.findViewById(R.id.lastSpeedTestPingLabel);
        mCurrentTechnologyLabel = (TextView) mainView.findViewById(R.id.currentTechnologyLabel);
        mCurrentSignalLabel = (TextView) mainView.findViewById(R.id.currentSignalLabel);
        mCurrentTagLabel = (TextView) mainView.findViewById(R.id.currentTagLabel);

        mAnimationImage = (ImageView) mainView.findViewById(R.id.activityAnimationImage);
        mNewTagButton = (ImageButton) mainView.findViewById(R.id.newTagButton);
        mNewTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTag();
            }
        });

        mPerformSpeedTestButton = (Button) mainView.findViewById(R.id.performSpeedTestButton);
        mPerformSpeedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the test starts so repeated taps cannot start
                // another one. It is re-enabled when SPEEDTEST_FINISHED is received, or when onStart
                // finds no test running.
                MccService service = getService();
                if (service == null) {
                    return;
                }
                mPerformSpeedTestButton.setEnabled(false);
                mPerformSpeedTestButton.setText(R.string.building_route_tracker_speed_test_in_progress);
                service.getRouteTrackerManager().startSpeedTest();
            }
        });

        // Finishing a floor goes through the same confirmation popup as the back key and header
        // back button.
        mFinishFloorButton = (Button) mainView.findViewById(R.id.stopSurveyButton);
        mFinishFloorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(R.string.building_route_tracker_exit_floor_popup_title, R.string.building_route_tracker_exit_floor_popup_content);
            }
        });

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reconfigures the activity's shared header for this screen: small logo, a fixed title, a
        // back button wired to the exit popup, and the right panel hidden while still taking its
        // layout space.
        getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
        headerTitle.setVisibility(View.VISIBLE);
        headerTitle.setText("Cabinet Survey");
        LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        leftPanel.setVisibility(View.VISIBLE);
        ImageButton leftButton = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
        leftButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        rightPanel.setVisibility(View.INVISIBLE);

        mFinishFloorButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        mNewTagButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
        mPerformSpeedTestButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        // This first call starts the floor clock by setting mFloorStartTime and fills the labels
        // before the timer's first tick.
        updateDurationLabel();

        mCurrentFloorLabel.setText(mFloor);

        // Every icon is tinted with the theme's top colour; the highlight colour is used only for
        // the pressed tag icon.
        int iconTopColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int iconHighlightColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

        // Any exception while loading icons or building the instructions dialog is logged, and the
        // rest of this block is skipped.
        try {
            BitmapCache bitmapCache = BitmapCache.getInstance();

            // Top icons
            BitmapDrawable downloadIcon = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_download, iconTopColour, iconTopColour);
            mLastSpeedTestDownloadLabel.setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);
            BitmapDrawable uploadIcon = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_upload, iconTopColour, iconTopColour);
            mLastSpeedTestUploadLabel.setCompoundDrawablesWithIntrinsicBounds(uploadIcon, null, null, null);
            BitmapDrawable pingIcon = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_ping, iconTopColour, iconTopColour);
            mLastSpeedTestPingLabel.setCompoundDrawablesWithIntrinsicBounds(pingIcon, null, null, null);

            mTech2gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_tech2g, iconTopColour, iconTopColour);
            mTech3gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_tech3g, iconTopColour, iconTopColour);
            mTech4gDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_tech4g, iconTopColour, iconTopColour);

            // Signal icons
            mSignalDrawables[0] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal0, iconTopColour, iconTopColour);
            mSignalDrawables[1] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal1, iconTopColour, iconTopColour);
            mSignalDrawables[2] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal2, iconTopColour, iconTopColour);
            mSignalDrawables[3] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal3, iconTopColour, iconTopColour);
            mSignalDrawables[4] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal4, iconTopColour, iconTopColour);
            mSignalDrawables[5] = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), R.drawable.building_route_tracker_signal5, iconTopColour, iconTopColour);

            // Animation icons
            mCachedBitmaps = new SparseArray<>();
            // Every frame is tinted once here, so each timer tick only swaps in a cached bitmap.
            for (int i = 0; i < FRAMES.length; i++) {
                mCachedBitmaps.put(FRAMES[i], bitmapCache.loadBitmapWithColourOverlay(getResources(), FRAMES[i], iconTopColour, iconTopColour));
            }
            // Frame 0 stays on screen until the refresh timer starts stepping frames.
            mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));

            // Buttons
            Bitmap tag = bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.building_route_tracker_icon_tag, iconTopColour, iconTopColour);
            Bitmap tagPressed = ThemeTools.applyColourOverlay(tag, iconHighlightColour, iconHighlightColour);
            StateListDrawable stateDrawable = new StateListDrawable();
            // StateListDrawable uses the first state that matches, so the pressed state must be
            // added before the WILD_CARD default, which matches every state.
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), tagPressed));
            stateDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), tag));
            mNewTagButton.setImageDrawable(stateDrawable);

            // Instructions
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The instructions appear until OK is pressed once. Only the key's presence is
            // checked, and because the dialog cannot be cancelled, OK is the only way to close it
            // and store the key.
            if (!prefs.contains("building_route_tracker_first_time_instructions")) {
                AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                        0,
                        getString(R.string.building_route_tracker_instructions_title),
                        getString(R.string.building_route_tracker_instructions_text));
                builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("building_route_tracker_first_time_instructions", true).commit();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Cancels any running timer first so only one refresh loop exists, then ticks at once and
     * every 100 ms after. Both calls run on the Timer's thread and post their view work with
     * runOnUiThread; updateDurationLabel sets mFloorStartTime on that thread.
     */
    public void startRefreshTimer() {
        try {
            if (mRefreshTimer != null) {
                mRefreshTimer.cancel();
            }
            mRefreshTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    updateServiceProgress();
                    updateDurationLabel();
                }
            };
            mRefreshTimer.schedule(timerTask, 0, 100);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Resets the image to frame 0 only when a timer was running. mAnimationFrame itself is reset
     * by unregisterReceiver, not here, so after the Yes popup path the index keeps its value.
     */
    public void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
            mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));
            mAnimationImage.invalidate();
        }
    }

    @Override
    public void onStart() {
        // After onStop paused a recording, this screen is removed at once rather than restarted,
        // and neither the timer nor the receiver is started.
        if (mPopBackStackOnResume) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStackImmediate();
            }
        } else {
            startRefreshTimer();
            registerReceiver();
            // A speed test that finished while the receiver was unregistered frees the button here
            MccService service = getService();
            if (service != null && !service.getRouteTrackerManager().getSpeedTestManager().isSpeedTestRunning()) {
                // Status also returns to the monitoring text, since a SPEEDTEST_FINISHED missed
                // while stopped would otherwise leave the performing text on screen.
                mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);
                mPerformSpeedTestButton.setEnabled(true);
                mPerformSpeedTestButton.setText(R.string.command_perform_speedtest);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Receiver and timer are stopped on every stop. A recording is paused only if it is
        // running and not already paused, and only then is the fragment marked to leave on the
        // next start.
        super.onStop();
        try {
            unregisterReceiver();
            stopRefreshTimer();
            MccService service = getService();
            if (service != null) {
                RouteTrackerManager mngr = service.getRouteTrackerManager();
                if (mngr.isRecording() && !mngr.isPaused()) {
                    pauseRecordingFloor();
                    mPopBackStackOnResume = true;
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Synchronized on the fragment, like setNewTagFloor; it does nothing while no service is
     * bound.
     */
    public synchronized void pauseRecordingFloor() {
        MccService service = getService();
        if (service != null) {
            service.getRouteTrackerManager().pauseRecording(false);
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        // The back key goes to the same exit confirmation as the finish button, and true is
        // returned in every case.
        goBack();
        return true;
    }

    public void goBack() {
        showPopup(R.string.building_route_tracker_exit_floor_popup_title, R.string.building_route_tracker_exit_floor_popup_content);
    }

    /**
     * The dialog cannot be cancelled, so only Yes or Cancel closes it. Yes shows the
     * floor-recorded toast with mFloor, pauses recording, stops the refresh timer and pops this
     * fragment, while Cancel leaves everything running.
     */
    private void showPopup(int titleRes, int contentRes) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(),
                0,
                getString(titleRes),
                getString(contentRes));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getActivity(), String.format(getString(R.string.building_route_tracker_floor_recorded), mFloor), Toast.LENGTH_LONG).show();
                pauseRecordingFloor();
                stopRefreshTimer();
                FragmentManager manager = getFragmentManager();
                if (manager != null) {
                    // popBackStack is queued, unlike the immediate pop used in onStart.
                    manager.popBackStack();
                }
            }
        });
        builder.setNegativeButton(R.string.command_cancel, null);
        builder.create().show();
    }

    private void addTag() {
        // The input field is prefilled with the previous tag, so the user edits rather than
        // retypes it.
        AlertDialog.Builder builder = UITools.buildStandardInputAlert(getActivity(),
                R.string.building_route_tracker_new_tag_header,
                R.string.building_route_tracker_new_tag_hint,
                mCurrentTag);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text field is found by android.R.id.message through mTagAlertDialog, which
                // is assigned before show(), so it is set by the time OK can be pressed.
                EditText editText = (EditText) mTagAlertDialog.findViewById(android.R.id.message);
                mCurrentTag = editText.getText().toString();
                setNewTagFloor(mCurrentTag);

                String txt = String.format(getString(R.string.building_route_tracker_tag_updated_toast_text), mCurrentTag);
                Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
            }

        });
        builder.setNegativeButton(R.string.command_cancel, null);
        mTagAlertDialog = builder.create();
        mTagAlertDialog.show();
    }

    public synchronized void setNewTagFloor(String tagStr) {
        MccService service = getService();
        if (service != null) {
            RouteTrackerManager mngr = service.getRouteTrackerManager();
            // Floor and tag are joined with a colon, so colons inside the tag become dashes: floor
            // "2" with tag "Room:4" sends "2:Room-4". The label below shows mCurrentTag as typed,
            // and it is updated even when no service is bound.
            tagStr = tagStr.replaceAll(":", "-");
            mngr.setTag(mFloor + ":" + tagStr);
        }

        mCurrentTagLabel.setText(mCurrentTag);
    }

    /**
     * Posts one animation step. It shows the current frame, falling back to frame 0 if that bitmap
     * is missing, then advances the index. At the last index it wraps: index 33 shows the final
     * frame and the next tick shows index 0.
     */
    public void updateServiceProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap overlayBitmap = mCachedBitmaps.get(FRAMES[mAnimationFrame]);
                if (overlayBitmap != null) {
                    mAnimationImage.setImageBitmap(overlayBitmap);
                } else {
                    mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));
                }
                mAnimationImage.invalidate();

                if (mAnimationFrame >= FRAMES.length - 1) {
                    mAnimationFrame = 0;
                } else {
                    mAnimationFrame++;
                }
            }
        });
    }

    /**
     * Runs on every tick and only reads state, redrawing all labels from the fields written by
     * mUpdateReceiver and the tag handler.
     */
    public void updateDurationLabel() {
        if (mFloorStartTime == 0) {
            mFloorStartTime = SystemClock.elapsedRealtime();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update recording floor duration
                long recordingDuration = SystemClock.elapsedRealtime() - mFloorStartTime;
                String formattedDurationString = String.format(getString(R.string.building_route_tracker_floor_duration), BralatroTools.ageToDigitString(recordingDuration));
                mFloorDurationLabel.setText(formattedDurationString);

                mSurveyStatusLabel.setText(mSurveyStatus);
                mSpeedTestsPerformedLabel.setText("" + mSpeedTestsPerformed);
                // Each result label shows its value once it is 0 or more, otherwise the
                // in-progress text while its phase runs, otherwise pending. Because
                // SPEEDTEST_STARTED resets the values to -1, old results disappear when a new test
                // begins.
                if (mLastSpeedTestDownloadSpeed >= 0) {
                    mLastSpeedTestDownloadLabel.setText(CommonResources.formatSpeedWithUnit(getResources(), mLastSpeedTestDownloadSpeed, CommonResources.UNIT_MBPS));
                } else if (mSpeedTestDownloadInProgress) {
                    mLastSpeedTestDownloadLabel.setText(R.string.building_route_tracker_test_in_progress);
                } else {
                    mLastSpeedTestDownloadLabel.setText(R.string.building_route_tracker_pending);
                }

                if (mLastSpeedTestUploadSpeed >= 0) {
                    mLastSpeedTestUploadLabel.setText(CommonResources.formatSpeedWithUnit(getResources(), mLastSpeedTestUploadSpeed, CommonResources.UNIT_MBPS));
                } else if (mSpeedTestUploadInProgress) {
                    mLastSpeedTestUploadLabel.setText(R.string.building_route_tracker_test_in_progress);
                } else {
                    mLastSpeedTestUploadLabel.setText(R.string.building_route_tracker_pending);
                }

                if (mLastSpeedTestPingSpeed >= 0) {
                    mLastSpeedTestPingLabel.setText(mLastSpeedTestPingSpeed + " " + getString(R.string.speedunit_ms));
                } else if (mSpeedTestPingInProgress) {
                    mLastSpeedTestPingLabel.setText(R.string.building_route_tracker_test_in_progress);
                } else {
                    mLastSpeedTestPingLabel.setText(R.string.building_route_tracker_pending);
                }

                BitmapDrawable technologyDrawable;
                int signalBars;
                // GPRS and EDGE use the 2G icon and bar scale, LTE the 4G ones, and every other
                // type, including unknown, the 3G ones.
                switch (mCurrentTechnology) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        technologyDrawable = mTech2gDrawable;
                        signalBars = BralatroTools.dbmToSignalBars2g(mCurrentSignalStrength);
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        technologyDrawable = mTech4gDrawable;
                        signalBars = BralatroTools.dbmToSignalBars4g(mCurrentSignalStrength);
                        break;
                    default:
                        technologyDrawable = mTech3gDrawable;
                        signalBars = BralatroTools.dbmToSignalBars3g(mCurrentSignalStrength);
                }

                mCurrentTechnologyLabel.setText(DataCollectorStrings.getNetworkTypeString(mCurrentTechnology));
                mCurrentTechnologyLabel.setCompoundDrawablesWithIntrinsicBounds(null, technologyDrawable, null, null);

                // A bar count outside 0 to 5 would index past mSignalDrawables, so it falls back
                // to the zero-bar icon.
                if (signalBars >= 0 && signalBars <= 5) {
                    mCurrentSignalLabel.setCompoundDrawablesWithIntrinsicBounds(null, mSignalDrawables[signalBars], null, null);
                } else {
                    mCurrentSignalLabel.setCompoundDrawablesWithIntrinsicBounds(null, mSignalDrawables[0], null, null);
                }

                mCurrentSignalLabel.setText(mCurrentSignalStrength + " " + getString(R.string.unit_dbm));
            }
        });
    }

    /**
     * Also resets the animation index and shows frame 0, so the next start begins the cycle from
     * the first frame.
     */
    private void unregisterReceiver() {
        if (mUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            mAnimationFrame = 0;
            mAnimationImage.setImageBitmap(mCachedBitmaps.get(FRAMES[0]));
            mAnimationImage.invalidate();
        }
    }

    /**
     * The same receiver object is registered with nine filters, one per action, and the single
     * unregister call in unregisterReceiver removes all of them.
     */
    private void registerReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED"));
        manager.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));

        // Sync the technology and signal state with the current state on the service
        mCurrentTechnology = BralatroTelephonyManager.getInstance(requireContext()).getNetworkType();
        try {
            // If getService() returns null this call throws; the exception is ignored and the
            // previous signal value stays.
            mCurrentSignalStrength = getService().getCurrentState().getInt("signal_strength", 0);
        } catch (Exception ignored) {}
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, the same thread as the
     * runnables that read these fields, so updates and reads happen in sequence.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A data collector update refreshes signal and technology; the speed test actions
                // below form a separate else-if chain.
                if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION")) {
                    MccService service = getService();
                    if (service != null) {
                        BralatroTelephonyManager telManager = BralatroTelephonyManager.getInstance(getContext());
                        mCurrentSignalStrength = service.getCurrentState().getInt("signal_strength", 0);
                        mCurrentTechnology = telManager.getNetworkType();
                    }
                }
                if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_STARTED")) {
                    mSurveyStatus = getString(R.string.building_route_tracker_performing_speed_test);
                    mSpeedTestInProgress = true;
                    // A new test clears the previous results and phase flags, so every result
                    // label shows pending until its own phase starts.
                    mLastSpeedTestDownloadSpeed = mLastSpeedTestUploadSpeed = mLastSpeedTestPingSpeed = -1;
                    mSpeedTestDownloadInProgress = mSpeedTestUploadInProgress = mSpeedTestPingInProgress = false;
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_FINISHED")) {
                    mSurveyStatus = getString(R.string.building_route_tracker_monitoring_service);
                    // Counts finished tests only in this field, so the count starts at 0 for each
                    // new fragment.
                    mSpeedTestsPerformed++;
                    mSpeedTestInProgress = false;
                    mSpeedTestDownloadInProgress = mSpeedTestUploadInProgress = mSpeedTestPingInProgress = false;
                    mPerformSpeedTestButton.setEnabled(true);
                    mPerformSpeedTestButton.setText(R.string.command_perform_speedtest);
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_STARTED")) {
                    mSpeedTestDownloadInProgress = true;
                    mSpeedTestUploadInProgress = mSpeedTestPingInProgress = false;
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_DL_FINISHED")) {
                    // Speeds arrive as long extras and are narrowed to int. A missing extra reads
                    // as 0, which is shown as a result rather than pending.
                    mLastSpeedTestDownloadSpeed = (int)intent.getLongExtra("download_speed", 0);
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_STARTED")) {
                    mSpeedTestUploadInProgress = true;
                    mSpeedTestDownloadInProgress = mSpeedTestPingInProgress = false;
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_UL_FINISHED")) {
                    mLastSpeedTestUploadSpeed = (int)intent.getLongExtra("upload_speed", 0);
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_STARTED")) {
                    mSpeedTestPingInProgress = true;
                    mSpeedTestDownloadInProgress = mSpeedTestUploadInProgress = false;
                } else if (intent.getAction().equals("com.bralatro.mcc.api.routetracker.SPEEDTEST_PING_FINISHED")) {
                    mLastSpeedTestPingSpeed = (int)intent.getLongExtra("ping_speed", 0);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };
}
