/*
 * Shows a battery status screen with these parts: the charge level drawn as a coloured battery
 * image, how long the device has been charging, discharging or full, an estimated time to full or
 * to empty, a High/Normal/Low consumption rank, and a list of tips. The figures come from the
 * bound MccService's data collector. refreshPage fetches its battery monitor and daily usage
 * objects and caches them in fields that estimateFullChargeTime and calculateConsuptionLevel then
 * read. Two receivers trigger refreshes: a local broadcast on battery state change and a repeating
 * alarm about once a minute. Both are created in onActivityCreated, registered in onStart and
 * removed in onStop. The header menu button opens the system power usage screen, and a details
 * button opens a web page in a WebViewFragment when a data connection exists.
 */
package com.bralatro.datalogger.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.batterymonitor.BatteryMonitor;
import com.bralatro.mcc.api.batterymonitor.DailyBatteryUsage;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Locale;

/**
 * InflateParams is suppressed because the popup and tip layouts are inflated with a null parent
 * and only attached afterwards, by the dialog or the tip container.
 */
@SuppressLint("InflateParams")
public class BatteryManagerFragment extends BoundFragment implements GridActivityExtensions {

    /**
     * Period of the refresh alarm in milliseconds (60,000), also used as the delay before its
     * first firing; the separate BATTERY_SCALE of 100 is the divisor that turns a percentage into
     * a fraction.
     */
    private static long BATTERY_STATUS_INTERVAL = 1000L*60;
    // 1 minute

    private static int BATTERY_SCALE = 100;

    /**
     * Text views filled by refreshPage and estimateFullChargeTime; all are looked up once in
     * onCreateView and stay bound to that view hierarchy.
     */
    private TextView mBatteryLevel;
    private TextView mConsumptionRank;
    private TextView mEstimateTitle;
    private TextView mEstimateValue;
    private TextView mBatteryStateTitle;
    private TextView mBatteryStateValue;
    /**
     * The one AC charging tip currently in the tip list, or null before one is added; kept so it
     * can be removed before a fresh one is added and when the battery stops charging or becomes
     * full.
     */
    private LinearLayout mEstimateTimeInACTip;

    private ImageView mACIcon;
    private ImageView mUSBIcon;
    /**
     * Receives the composed battery bitmap from refreshBatteryRepresentation.
     */
    private ImageView mBatteryBackgroundImage;

    /**
     * Holds the tip rows: five fixed tips added in onActivityCreated, plus at most one AC tip
     * appended later.
     */
    private LinearLayout mTipContainerLayout;

    /**
     * Created in onActivityCreated, registered in onStart and unregistered in onStop; both stay
     * null if their construction throws.
     */
    private BatteryManagerFragment.BatteryRefreshWatchdog mBatteryRefreshWatchdog;
    private BatteryManagerFragment.BatteryStatusBroadcastReceiver mBatteryStatusBroadcastReceiver;

    /**
     * Cached by refreshPage from the service's data collector each time the service is available;
     * null until the first successful refresh, which is why the status receiver checks them before
     * calling estimateFullChargeTime.
     */
    private BatteryMonitor mBatteryMonitor;
    private DailyBatteryUsage mDailyBatteryUsage;
    /**
     * Intent for the system power usage summary, used both to check whether any activity handles
     * it and to launch it from the menu button.
     */
    private Intent mPowerUsageIntent;

    // ---------------------------------------------------------------------------------------------
    // ANDROID LIFECYCLE
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getRequirements() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as the fragment manager adds the returned view to the
        // container; the custom typeface is applied to the whole tree before the child views are
        // looked up.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_battery_manager, container, false);
        
        CommonResources.applyCustomTypeface(viewGroup);

        mTipContainerLayout = (LinearLayout) viewGroup.findViewById(R.id.battery_monitor_tip_container);

        mBatteryLevel = (TextView) viewGroup.findViewById(R.id.bat_level);
        mBatteryStateTitle = (TextView) viewGroup.findViewById(R.id.bat_charging_discharging_title);
        mBatteryStateValue = (TextView) viewGroup.findViewById(R.id.bat_charging_discharging_time);
        mConsumptionRank = (TextView) viewGroup.findViewById(R.id.bat_consuption_level);
        mEstimateTitle = (TextView) viewGroup.findViewById(R.id.estimate_title);
        mEstimateValue = (TextView) viewGroup.findViewById(R.id.bat_estimate_time);
        mACIcon = (ImageView) viewGroup.findViewById(R.id.ac_icon);
        mUSBIcon = (ImageView) viewGroup.findViewById(R.id.usb_icon);
        mBatteryBackgroundImage = (ImageView) viewGroup.findViewById(R.id.bat_icon);

        mPowerUsageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);


        return viewGroup;

    }

    /**
     * Configures the activity's shared header, shows the one-time notice, builds the receivers,
     * fills the fixed tips and wires the details button, then runs a first refresh. It calls
     * getView, so it relies on onCreateView having returned the layout.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        //  Header and menu
        activity.findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        // The header views belong to the activity's layout, not this fragment's view, so they are
        // found through the activity rather than getView.
        activity.findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

        TextView titleTextView = (TextView) activity.findViewById(R.id.header_title_label);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(getString(R.string.icon_battery_manager));

        LinearLayout leftPanelLayout = (LinearLayout) activity.findViewById(R.id.header_btn_left_panel);
        leftPanelLayout.setVisibility(View.VISIBLE);
        // The back button pops the fragment back stack through goBack.
        ImageButton backButton = (ImageButton) leftPanelLayout.findViewById(R.id.header_btn_back);
        backButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(activity));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });


        LinearLayout rightPanelLayout = (LinearLayout) activity.findViewById(R.id.header_btn_right_panel);
        rightPanelLayout.setVisibility(View.VISIBLE);
        // The menu button launches the power usage summary; its panel is made visible here, but
        // the resolve check below may hide it again.
        final ImageButton menuButton = (ImageButton) rightPanelLayout.findViewById(R.id.header_btn_menu);
        menuButton.setImageDrawable(CommonResources.getNavigationMenuButtonDrawable(activity));
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(mPowerUsageIntent);
            }
        });

        activity.findViewById(R.id.header_registration_indicator).setVisibility(View.GONE);
        activity.findViewById(R.id.header_spinner).setVisibility(View.GONE);


        // INVISIBLE rather than GONE keeps the panel's space in the header while hiding the button
        // when no activity can handle the power usage intent.
        if(activity.getPackageManager().resolveActivity(mPowerUsageIntent, 0) != null){
            rightPanelLayout.setVisibility(View.VISIBLE);
        } else {
            rightPanelLayout.setVisibility(View.INVISIBLE);
        }




        // Shown at most once, because displayInformationPopup returns early once its preference
        // key exists.
        displayInformationPopup(getString(R.string.battery_manager_user_notice_title), getString(R.string.battery_manager_user_notice_message));

        try {
            // Both receivers keep a reference to this fragment and call back into refreshPage. If
            // either constructor throws, its field stays null, and the calls in onStart and onStop
            // then throw inside their own try blocks.
            mBatteryStatusBroadcastReceiver = new BatteryStatusBroadcastReceiver(this);
            mBatteryRefreshWatchdog = new BatteryRefreshWatchdog(this);
        } catch(Exception ex){
            // Do nothing
        }

        // The five fixed tips are added in order, each from a title and text string resource; any
        // AC tip is appended after them.
        addBatteryTipOnLayout(createTipLayout(getString(R.string.battery_manager_tip1_title), getString(R.string.battery_manager_tip1_text)));
        addBatteryTipOnLayout(createTipLayout(getString(R.string.battery_manager_tip2_title), getString(R.string.battery_manager_tip2_text)));
        addBatteryTipOnLayout(createTipLayout(getString(R.string.battery_manager_tip3_title), getString(R.string.battery_manager_tip3_text)));
        addBatteryTipOnLayout(createTipLayout(getString(R.string.battery_manager_tip4_title), getString(R.string.battery_manager_tip4_text)));
        addBatteryTipOnLayout(createTipLayout(getString(R.string.battery_manager_tip5_title), getString(R.string.battery_manager_tip5_text)));

        // More details button
        Button detailsButton = (Button) getView().findViewById(R.id.battery_details_button);
        detailsButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        // The details page opens only when displayDataConnectionWarning returns false, meaning a
        // data connection exists; otherwise that method has already shown a dialog offering Wi-Fi
        // settings.
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no data or wifi, warn
                boolean noConnection = displayDataConnectionWarning();
                // Open detailed page on webview
                if (!noConnection)
                    openMoreDetailsWebView();
            }
        });

        // First fill of the page; it does nothing while the service is unbound, and the watchdog
        // started in onStart refreshes again at once.
        refreshPage();
    }

    @Override
    public void onStart() {
        // Registers the status receiver with LocalBroadcastManager, so it only sees broadcasts
        // sent inside this app's process with that action. It then starts the alarm watchdog,
        // which also forces an immediate refresh.
        super.onStart();

        // Register BroadcastReceiver
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBatteryStatusBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.BATTERY_STATE_CHANGE_ACTION"));
            mBatteryRefreshWatchdog.start();
        } catch(Exception ex){
            Log.e(getClass().getName(), ex.toString());
        }
    }

    /**
     * Reverses onStart: the status receiver is unregistered and the alarm cancelled, so refreshes
     * stop while the fragment is stopped; any exception is ignored.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBatteryStatusBroadcastReceiver);
            mBatteryRefreshWatchdog.stop();
        } catch(Exception ex){
            // do nothing
        }
    }

    // ---------------------------------------------------------------------------------------------
    // MENU
    // ---------------------------------------------------------------------------------------------

    public void goBack(){
        // getFragmentManager can return null when the fragment is not attached, in which case the
        // back press does nothing.
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null){
            fragmentManager.popBackStack();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // POP-UP
    // ---------------------------------------------------------------------------------------------

    private void displayInformationPopup(String popupTitle, String popupMessage){
        // Check if we've already displayed once
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The presence of this key, not its value, marks the notice as shown. The flag is written
        // with apply before the dialog is built, so the notice does not reappear even if the user
        // leaves before dismissing it.
        String prefKey = "displayed_battery_manager_popup";

        if(prefs.contains(prefKey)){
            // if yes, no need to display again
            return;
        } else {
            // if not, display popup, then mark as been displayed
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(prefKey, true);
            prefsEditor.apply();
        }

        // Translucent theme with no title bar, so only the inflated popup layout is visible over
        // the screen.
        final Dialog popupDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // Inflated with a null parent because the dialog becomes its parent through setContentView
        // below.
        ViewGroup popupView = (ViewGroup) ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_popup_layout, null);
        
        CommonResources.applyCustomTypeface(popupView);

        TextView popupTitleTextView = (TextView) popupView.findViewById(R.id.generic_popup_title);
        popupTitleTextView.setText(popupTitle);

        TextView popupMessageTextView = (TextView) popupView.findViewById(R.id.generic_popup_message);
        popupMessageTextView.setText(popupMessage);

        Button okButton = (Button) popupView.findViewById(R.id.generic_popup_button_OK);
        okButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        popupDialog.setContentView(popupView);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // Width fixed at 300 density-independent pixels converted to pixels, e.g. density 2.0
        // gives 600 px; the height wraps the content.
        int popupWidth = (int) (metrics.density*300);

        popupDialog.getWindow().setLayout(popupWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        popupDialog.show();

    }

    /**
     * Builds one tip row from the tip layout with its title and text set. It returns null if
     * inflation or lookup throws, and the row is not yet attached to any parent.
     */
    private LinearLayout createTipLayout(String tipTitle, String tipContent){
        //create tip item
        LinearLayout batteryTipLayout = null;
        try {
            batteryTipLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.battery_manager_tip_layout, null);
            if(batteryTipLayout != null){
                
                CommonResources.applyCustomTypeface((ViewGroup)batteryTipLayout);

                TextView tipTitleTV = (TextView) batteryTipLayout.findViewById(R.id.tip_title);
                TextView tipContentTV = (TextView) batteryTipLayout.findViewById(R.id.tip_content);

                tipTitleTV.setText(tipTitle);
                tipContentTV.setText(tipContent);
            }
        }
        catch (Exception ignored){

        }

        return batteryTipLayout;
    }

    /**
     * Appends the row at the end of the tip container, so the most recently added tip is always
     * last.
     */
    private void addBatteryTipOnLayout(LinearLayout batteryTipLayout){
        mTipContainerLayout.addView(batteryTipLayout);
    }

    /**
     * Fetches the battery monitor and daily usage from the bound service and updates the state
     * title and elapsed time. It then runs the estimate, the battery image and the consumption
     * rank in that order, and the estimate and rank read the fields set here. It does nothing
     * while getService returns null.
     */
    private void refreshPage(){
        MccService mccService = getService();

        // Taken once, so every elapsed time in one refresh is measured against the same instant.
        long currentSysTime = System.currentTimeMillis();
        if (mccService != null) {
            mBatteryMonitor = mccService.getDataCollector().getBatteryMonitor();
            mDailyBatteryUsage = mccService.getDataCollector().getDailyBatteryUsage();

            int batteryLevel = mDailyBatteryUsage.getBatteryLevel();

            // Any other value leaves the state title and value unchanged.
            if(mDailyBatteryUsage.getBatteryState() == BatteryManager.BATTERY_STATUS_CHARGING){
                // Charging since
                mBatteryStateTitle.setText(getResources().getString(R.string.battery_manager_battery_status_charging));

                // Under one minute the elapsed time is replaced by a "less than a minute" string;
                // e.g. a charge started 45 s ago shows that string, one started 90 s ago shows the
                // formatted age.
                if((currentSysTime - mBatteryMonitor.getLastChargeStartTime()) > 60*1000){
                    mBatteryStateValue.setText(BralatroTools.ageToStringNoSeconds(currentSysTime - mBatteryMonitor.getLastChargeStartTime()));
                } else {
                    mBatteryStateValue.setText(getResources().getString(R.string.battery_manager_battery_less_than_minute));
                }
            } else if(mDailyBatteryUsage.getBatteryState() == BatteryManager.BATTERY_STATUS_DISCHARGING || mDailyBatteryUsage.getBatteryState() == BatteryManager.BATTERY_STATUS_NOT_CHARGING){
                // We removed the AC Charge Tip when the status changes
                mTipContainerLayout.removeView(mEstimateTimeInACTip);

                // Discharging since
                mBatteryStateTitle.setText(getResources().getString(R.string.battery_manager_battery_status_discharging));

                // Shown only after half an hour of discharging
                if((currentSysTime - mBatteryMonitor.getLastDischargeStartTime()) > 30L*60*1000){
                    // Discharging uses a 30-minute floor instead: 20 minutes after unplugging
                    // shows the "less than half an hour" string, 45 minutes shows the formatted
                    // age.
                    mBatteryStateValue.setText(BralatroTools.ageToStringNoSeconds(currentSysTime - mBatteryMonitor.getLastDischargeStartTime()));
                } else {
                    mBatteryStateValue.setText(getResources().getString(R.string.battery_manager_battery_less_half_hour));
                }

            } else if(mDailyBatteryUsage.getBatteryState() == BatteryManager.BATTERY_STATUS_FULL){

                // We removed the AC Charge Tip when the status changes
                mTipContainerLayout.removeView(mEstimateTimeInACTip);

                // Battery full since
                mBatteryStateTitle.setText(getResources().getString(R.string.battery_manager_battery_status_full));

                // Same one-minute floor as charging, measured from when the battery last became
                // full.
                if(currentSysTime - mBatteryMonitor.getLastFullStartTime() > 60*1000){
                    mBatteryStateValue.setText(BralatroTools.ageToStringNoSeconds(currentSysTime - mBatteryMonitor.getLastFullStartTime()));
                } else {
                    mBatteryStateValue.setText(getResources().getString(R.string.battery_manager_battery_less_than_minute));
                }
            }

            // Estimate time to fully charged
            estimateFullChargeTime();

            // Refresh battery graph
            refreshBatteryRepresentation(batteryLevel);

            // Calculating Consumption
            calculateConsuptionLevel();

        }
    }

    /**
     * Draws the battery from two tinted copies of the themed empty-battery image: a base in the
     * background colour, and a gradient copy clipped to a bottom band whose height matches the
     * level.
     */
    private void refreshBatteryRepresentation(int batteryLevel) {
        final int batteryBackgroundColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerBatteryBackgroundColour, 0xCCCCCC);

        final int batteryEmptyImageId = ThemeTools.getThemedResourceId(getActivity(),R.attr.batteryManagerBatteryEmptyImage, -1);

        final Bitmap emptyBatteryMutatedBitmap = ThemeTools.applyColourOverlay(getResources(), batteryEmptyImageId, batteryBackgroundColour, batteryBackgroundColour);

        int topColour;
        int bottomColour;
        // Bands: above 39 is good, 21 to 39 is medium, 20 and below is low; each band reads its
        // top and bottom gradient colours from theme attributes.
        if(batteryLevel > 39){
            // Good level
            topColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerTopGoodBatteryLevel, 0xFFFFFF);
            bottomColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerBottomGoodBatteryLevel,0x0);
        } else if(batteryLevel > 20 && batteryLevel < 40){
            // Medium level
            topColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerTopMediumBatteryLevel, 0xFFFFFF);
            bottomColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerBottomMediumBatteryLevel,0x0);
        } else if(batteryLevel < 21){
            // Low level
            topColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerTopLowBatteryLevel, 0xFFFFFF);
            bottomColour = ThemeTools.getThemedColor(getActivity(),R.attr.batteryManagerBottomLowBatteryLevel,0x0);
        } else {
            // level not recognised. Just clear color - white to transparent
            topColour = 0xFFFFFF;
            bottomColour = 0x0;
        }

        // The same base image tinted with the band's top and bottom colours, drawn over the
        // background copy below.
        final Bitmap batteryLevelMutatedBitmap = ThemeTools.applyColourOverlay(getResources(), batteryEmptyImageId, topColour, bottomColour);

        if (batteryLevelMutatedBitmap != null) {

            // Set level of battery life
            int batteryContentWidth = emptyBatteryMutatedBitmap.getWidth();
            int batteryContentHeight = batteryLevelMutatedBitmap.getHeight();
            // Integer arithmetic scales the level to pixels; e.g. a 200 px tall image at 45 %
            // gives 200 * 45 / 100 = 90 px of fill.
            int batteryContentFillUpHeight = batteryContentHeight * batteryLevel / BATTERY_SCALE;


            // Combine all our bitmap into same Canvas
            Bitmap combinedBitmap = emptyBatteryMutatedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas combinedCanvas = new Canvas(combinedBitmap);

            // Draw clip over batteryLevelBitmap and combine into our canvas
            combinedCanvas.clipRect(0, emptyBatteryMutatedBitmap.getHeight() - batteryContentFillUpHeight, batteryContentWidth, emptyBatteryMutatedBitmap.getHeight());
            combinedCanvas.drawBitmap(batteryLevelMutatedBitmap, 0, 0, null);

            // Set our bitmap to the background of battery ImageView
            mBatteryBackgroundImage.setImageBitmap(combinedBitmap);
        }

    }

    /**
     * Ranks consumption only once the monitor has more than six collected samples. With fewer
     * samples, or no monitor, it shows Collecting Data...; with enough samples but no daily usage
     * object, the text is left as it was.
     */
    private void calculateConsuptionLevel() {
        if(mBatteryMonitor != null && mBatteryMonitor.getOverallCollectedDataSize() > 6){

            if(mDailyBatteryUsage != null){
                // Calculated monthly and daily rate of battery discharge, from battery monitor
                float monthRate = mBatteryMonitor.getDischargeRateOfMonth();
                float dayRate = mBatteryMonitor.getDischargeRateOfLastDay();

                // Calculate upper and lower threshold
                // if the battery consumes more/less than the upper/lower threshold
                // it is classified as high/low consumer
                float upperThreshold = ((monthRate*40)/BATTERY_SCALE);
                float lowerThreshold = ((monthRate*10)/BATTERY_SCALE);
                float consumingRateDuringUsage = 0;
                // The usage term is added only when the discharging delta is positive, which also
                // keeps its divisor from being zero.
                if(mDailyBatteryUsage.getDischargingDelta() > 0){
                    consumingRateDuringUsage = mDailyBatteryUsage.getTotalDischargedTime() / mDailyBatteryUsage.getDischargingDelta();
                }
                // Today's rate plus the usage term is compared with the thresholds; with the
                // numbers above, 3 + 4 = 7 lies between 5 and 20 and reads Normal.
                float calculatedRate = dayRate + consumingRateDuringUsage;
                if(calculatedRate > upperThreshold){
                    mConsumptionRank.setText("High");
                } else if (calculatedRate < upperThreshold && calculatedRate > lowerThreshold){
                    mConsumptionRank.setText("Normal");
                } else if (calculatedRate < lowerThreshold) {
                    mConsumptionRank.setText("Low");
                } else {
                    // Reached when the combined rate equals either threshold exactly, since both
                    // comparisons are strict.
                    mConsumptionRank.setText("Collecting Data...");
                }
            }
        } else {
            mConsumptionRank.setText("Collecting Data...");
        }

    }

    /**
     * Sets the level text, shows the AC or USB icon, and fills the estimate title and value for
     * the current state. It reads mDailyBatteryUsage and mBatteryMonitor directly, so it may run
     * only after refreshPage has set them.
     */
    private void estimateFullChargeTime(){
        int currentBatteryLevel = mDailyBatteryUsage.getBatteryLevel();
        int currentBatteryState = mDailyBatteryUsage.getBatteryState();
        int currentPowerSource = mDailyBatteryUsage.getCurrentPowerSource();

        mBatteryLevel.setText(currentBatteryLevel + "%");

        mACIcon.setVisibility(View.INVISIBLE);
        mUSBIcon.setVisibility(View.INVISIBLE);
        // Both icons are hidden first, so at most one power source icon shows. Any other source
        // shows neither.
        if(currentPowerSource == BatteryManager.BATTERY_PLUGGED_AC){
            mACIcon.setVisibility(View.VISIBLE);
        } else if(currentPowerSource == BatteryManager.BATTERY_PLUGGED_USB){
            mUSBIcon.setVisibility(View.VISIBLE);
        }

        if(currentBatteryState == BatteryManager.BATTERY_STATUS_CHARGING){

            // Battery is charging
            if(currentPowerSource == BatteryManager.BATTERY_PLUGGED_AC){
                // currently using AC source
                if(mBatteryMonitor.getACChargeRateOfMonth() > 0){
                    // The monthly AC rate acts as milliseconds per percentage point, since the
                    // product is formatted as an age. E.g. at 60 % with a rate of 36,000, the
                    // estimate is 40 * 36,000 = 1,440,000 ms, about 24 minutes.
                    float timeToFull = ((100 - currentBatteryLevel) * mBatteryMonitor.getACChargeRateOfMonth());
                    String tempText = getResources().getString(R.string.battery_manager_estimate_time_about) + BralatroTools.ageToStringNoSeconds((long)timeToFull);
                    mEstimateValue.setText(tempText);
                } else {
                    // A rate of zero or below means there is no AC history yet, so a "collecting"
                    // string replaces the estimate.
                    String tempText = getResources().getString(R.string.battery_manager_estimate_time_collecting);
                    mEstimateValue.setText(tempText);
                }
            }
            else if(currentPowerSource == BatteryManager.BATTERY_PLUGGED_USB){
                // currently using USB source

                if(mBatteryMonitor.getUSBChargeRateOfMonth() > 0){
                    float timeToFullUsb = (100 - currentBatteryLevel) * (mBatteryMonitor.getUSBChargeRateOfMonth());
                    // The AC estimate is computed for comparison while charging on USB; with no AC
                    // history it is zero.
                    float timeToFullAc= (100 - currentBatteryLevel) * (mBatteryMonitor.getACChargeRateOfMonth());
                    int totalACDelta = mBatteryMonitor.getACTotalChargeDelta();
                    String tempText = getResources().getString(R.string.battery_manager_estimate_time_about) + BralatroTools.ageToStringNoSeconds((long)timeToFullUsb);
                    mEstimateValue.setText(tempText);

                    // The switch-to-AC tip needs AC to be faster and a total AC charge delta above
                    // 99. Otherwise, an English default locale gets the generic AC power tip
                    // instead.
                    if(timeToFullUsb > timeToFullAc && totalACDelta > 99){
                        // In case USB seems slower that AC and AC has at least more than 100 data
                        // display a tip to suggest to switch to AC charge
                        calculateChargeTimeIfWasAC(timeToFullAc);
                    } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
                        // In case more than normally or if we don't have enough data to compare
                        // stick with normal opening statement

                        // In case any tip about AC charge was already added, remove it to add fresh new one
                        if(mEstimateTimeInACTip != null)
                            mTipContainerLayout.removeView(mEstimateTimeInACTip);

                        // add battery charge by AC tips
                        mEstimateTimeInACTip = createTipLayout(getString(R.string.battery_manager_acpower_tip_title), getString(R.string.battery_manager_acpower_tip_text));
                        // Any previous AC tip is removed first and the new one appended, so each
                        // refresh leaves a single AC tip at the end of the list.
                        addBatteryTipOnLayout(mEstimateTimeInACTip);

                    }

                } else {
                    String tempText = getResources().getString(R.string.battery_manager_estimate_time_collecting);
                    mEstimateValue.setText(tempText);
                }
            }
            // The "time to full" title is set for every charging source, including sources other
            // than AC and USB, whose value text is left as it was.
            mEstimateTitle.setText(getResources().getString(R.string.battery_manager_estimate_time_full));

        } else if(currentBatteryState == BatteryManager.BATTERY_STATUS_DISCHARGING || currentBatteryState == BatteryManager.BATTERY_STATUS_NOT_CHARGING){

            // Battery is discharging or not charging
            if(mBatteryMonitor.getDischargeRateOfMonth() > 0){
                // Time to empty is the current level times the monthly discharge rate, formatted
                // the same way; e.g. 50 % at 72,000 per point gives 3,600,000 ms, one hour.
                float timeToEmpty = currentBatteryLevel * (mBatteryMonitor.getDischargeRateOfMonth());
                String tempText = getResources().getString(R.string.battery_manager_estimate_time_about) + BralatroTools.ageToStringNoSeconds((long)timeToEmpty);
                mEstimateValue.setText(tempText);
            } else {
                String tempText = getResources().getString(R.string.battery_manager_estimate_time_collecting);
                mEstimateValue.setText(tempText);
            }

            mEstimateTitle.setText(getResources().getString(R.string.battery_manager_estimate_time_empty));

        } else if(currentBatteryState == BatteryManager.BATTERY_STATUS_FULL){

            // A full battery shows a fixed message instead of a computed time.
            mEstimateTitle.setText(getResources().getString(R.string.battery_manager_estimate_time_full));
            mEstimateValue.setText(getResources().getString(R.string.battery_manager_estimate_time_fully));
        }
    }

    /**
     * Adds an "In hurry?" tip stating the AC charge time. Its text is built in English in code, so
     * it is shown only when the default locale's language is English, and it replaces any earlier
     * AC tip.
     */
    private void calculateChargeTimeIfWasAC(float timeToFullAc){
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
            String tipContent = "By switching to an AC plug, you can fully charge your phone in " + BralatroTools.ageToStringNoSeconds((long)timeToFullAc);

            // In case any tip about AC charge was already added, remove it to add fresh new one
            if(mEstimateTimeInACTip != null)
                mTipContainerLayout.removeView(mEstimateTimeInACTip);

            // add battery charge by AC tips
            mEstimateTimeInACTip = createTipLayout("In hurry?", tipContent);
            addBatteryTipOnLayout(mEstimateTimeInACTip);

        }
    }

    /**
     * Returns true when a dialog was shown because there is no data connection, and false when a
     * connection exists. The two dialogs differ only in their strings, one for Wi-Fi off and one
     * for Wi-Fi on but not connected, and both offer to open Wi-Fi settings.
     */
    private boolean displayDataConnectionWarning(){
        boolean result = false;

        boolean hasDataConnection = BralatroNetworkTools.hasDataConnection(getActivity());
        boolean wifiEnabled = BralatroNetworkTools.isWifiEnabled(getActivity());

        if(!hasDataConnection) {

            if(!wifiEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.alert_no_data_no_wifi_title);
                String msg = getResources().getString(R.string.alert_no_data_no_wifi_text);
                String noLabel = getResources().getString(R.string.command_no);
                String yesLabel = getResources().getString(R.string.command_yes);

                builder.setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Open settings to allow user to enable Wi-Fi
                                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                startActivity(i);
                            }
                        });

                builder.create().show();

                return true;

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.alert_no_data_no_wifi_connection_title);
                String msg = getResources().getString(R.string.alert_no_data_no_wifi_connection_text);
                String noLabel = getResources().getString(R.string.command_no);
                String yesLabel = getResources().getString(R.string.command_yes);

                builder.setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Open settings to allow user to enable Wi-Fi
                                Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                startActivity(i);
                            }
                        });

                builder.create().show();

                return true;
            }

        }
        // Only reached with a data connection, and result is still false here.
        return result;
    }

    /**
     * Opens the battery summary page in a WebViewFragment that replaces this one in the fragment
     * container, passing the screen width in pixels to the URL builder.
     */
    private void openMoreDetailsWebView(){
        // Retrieve screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;


        // Kept as the default if the registration lookup throws, and the URL is then built with
        // it.
        String registrationId = "";

        try {
            registrationId = RegistrationManager.getInstance(getActivity()).getRegistrationDetails().getRegistrationId();
        } catch(Exception ex){
            // do nothing
        }

        // The width is passed as its decimal string form.
        String url = MccServiceSettings.batterySummaryUrl(getActivity(), registrationId, width + "");
        Log.v("johto", "battery url=" + url);

        WebViewFragment webViewFragment = new WebViewFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Added to the back stack under the same name as its tag, so popping the back stack
        // returns to this fragment.
        ft.addToBackStack("batterydetails");
        Bundle params = new Bundle();
        // The URL and header title go to the web view as arguments under the keys url and
        // title_string.
        params.putString("url", url);
        params.putString("title_string", getString(R.string.icon_battery_manager));
        webViewFragment.setArguments(params);
        ft.replace(R.id.fragment_container, webViewFragment, "batterydetails").commit();

    }

    // ---------------------------------------------------------------------------------------------
    // INTERNAL CLASSES
    // ---------------------------------------------------------------------------------------------
    private class BatteryStatusBroadcastReceiver extends BroadcastReceiver {

        /**
         * The fragment whose fields and methods this receiver uses; set once in the constructor.
         */
        private BatteryManagerFragment mBatteryManagerFragment;

        public BatteryStatusBroadcastReceiver(BatteryManagerFragment batteryManagerFragment) {
            mBatteryManagerFragment = batteryManagerFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // This first call uses the usage and monitor objects from the previous refreshPage, so
            // it runs only once refreshPage has succeeded at least once. refreshPage then runs the
            // estimate again with freshly fetched data.
            if (mBatteryManagerFragment.mDailyBatteryUsage != null && mBatteryManagerFragment.mBatteryMonitor != null) {
                mBatteryManagerFragment.estimateFullChargeTime();
            }

            mBatteryManagerFragment.refreshPage();

        }
    }

    /**
     * An inexact repeating wake-up alarm sends BATTERY_REFRESH_ACTION about every minute. This
     * receiver is registered on the activity while the fragment is started and turns each alarm
     * into a refreshPage call.
     */
    private class BatteryRefreshWatchdog extends BroadcastReceiver {

        public static final String BATTERY_REFRESH_ACTION = "com.bralatro.datalogger.ui.batterymanager.BATTERY_REFRESH_ACTION";

        private BatteryManagerFragment mBatteryManagerFragment;

        private PendingIntent mBatteryRefreshPendingIntent;

        public BatteryRefreshWatchdog(BatteryManagerFragment batteryManagerFragment) {
            this.mBatteryManagerFragment = batteryManagerFragment;
            // Request code 0 with FLAG_UPDATE_CURRENT gives one pending broadcast per action, so
            // the cancel in stop matches the alarm set in start.
            mBatteryRefreshPendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(BATTERY_REFRESH_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        public void start() {
            try {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // The first firing is one interval from now; the repeats are inexact, so Android
                // may shift and batch them.
                long nextAlarm = System.currentTimeMillis() + BATTERY_STATUS_INTERVAL;

                // RTC_WAKEUP wakes the device for each firing while the alarm stays set.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextAlarm, BATTERY_STATUS_INTERVAL, mBatteryRefreshPendingIntent);

                // Listen for the refresh alarm
                getActivity().registerReceiver(this, new IntentFilter(BATTERY_REFRESH_ACTION));

                // Force a check now
                mBatteryManagerFragment.refreshPage();
            } catch(Exception ex){
                Log.e(getClass().getName(), ex.toString());
            }
        }

        /**
         * Undoes start. If the receiver is not registered at the time, unregisterReceiver throws
         * IllegalArgumentException, which is caught and logged.
         */
        public void stop() {

            try {
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mBatteryRefreshPendingIntent);

                // Un-register the receiver
                getActivity().unregisterReceiver(this);
            } catch(Exception ex){
                Log.e(getClass().getName(), ex.toString());
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh action triggers a refresh; the registered filter already limits
            // delivery to that action.
            if (intent.getAction().equalsIgnoreCase(BATTERY_REFRESH_ACTION)) {
                mBatteryManagerFragment.refreshPage();
            }
        }
    }

    /**
     * This screen provides no download URL or request; both methods return null.
     */
    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }
}
