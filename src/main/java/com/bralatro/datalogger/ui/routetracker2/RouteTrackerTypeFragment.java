/*
 * Lets the user pick a route type (road, rail or walk) and a duration in minutes, then starts
 * route tracking. onActivityCreated wires the start button, the duration seek bar and the three
 * type buttons. The seek bar keeps mRouteDuration current and toggleButtons keeps mRouteType
 * current; startRoute reads both and hands them to RouteTrackerRecordingMapFragment. The views are
 * looked up in onActivityCreated, so the click and seek handlers and updateRouteDurationValue
 * depend on it having run first.
 */
package com.bralatro.datalogger.ui.routetracker2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

public class RouteTrackerTypeFragment extends BoundFragment {

    // Resources for start fragment
    private TextView mRouteDurationTextView;
    private int mSelectedRouteType = 0;
    private Button mRoadButton;
    private Button mRailButton;
    private Button mWalkButton;
    private TextView mRoadText;
    private TextView mRailText;
    private TextView mWalkText;
    /**
     * Icon resources indexed by the toggleButtons position (0 road, 1 rail, 2 walk); the white set
     * marks the selected button and the blue set the other two.
     */
    private int[] whiteIcons =  {R.drawable.ic_car_white,
                                 R.drawable.ic_train_white,
                                 R.drawable.ic_person_white};
    private int[] blueIcons = {R.drawable.ic_car_blue,
                               R.drawable.ic_train_blue,
                               R.drawable.ic_person_blue};

    /**
     * Holds a RouteTrackerSetup route type constant; it is written only by toggleButtons and sent
     * as route_type by startRoute.
     */
    private int mRouteType = 0;
    /**
     * Duration in minutes; updateRouteDurationValue keeps it between 1 and mRouteMaximumDuration,
     * and startRoute converts it to milliseconds.
     */
    private int mRouteDuration = 0;
    /**
     * Upper bound of the seek bar in minutes, read from the theme in onActivityCreated.
     */
    private int mRouteMaximumDuration = 0;

    public RouteTrackerTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_route_tracker_type, container, false);
        CommonResources.applyCustomTypeface(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button startRouteButton = (Button)getActivity().findViewById(R.id.startRouteButton);
        startRouteButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        startRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoute();
            }
        });
        startRouteButton.setText(R.string.route_tracker_start_route);

        SeekBar mSeekBar = (SeekBar)getActivity().findViewById(R.id.durationSeekBar);

        // These are the defaults when parsing the themed strings throws. The catch resets both
        // values together, so a non-numeric maximum also discards a valid themed default and
        // leaves 60 and 15.
        mRouteMaximumDuration = 60;
        mRouteDuration = 15;
        try {
            mRouteMaximumDuration = Integer.parseInt(ThemeTools.getThemedString(getActivity(), R.attr.routeTrackerMaximumDuration, "60"));
            mRouteDuration = Integer.parseInt(ThemeTools.getThemedString(getActivity(), R.attr.routeTrackerDefaultDuration, "15"));
        } catch (Exception e) {
            mRouteMaximumDuration = 60;
            mRouteDuration = 15;
        }

        mSeekBar.setMax(mRouteMaximumDuration);
        // If the themed default exceeds the maximum, ProgressBar clamps the progress to the max,
        // and the later getProgress call reads back that clamped value.
        mSeekBar.setProgress(mRouteDuration);

        // The listener is attached after setProgress, so the initial progress does not reach
        // updateRouteDurationValue before the label view is found. All three callbacks feed
        // updateRouteDurationValue, so the label follows the thumb both while dragging and after
        // release.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateRouteDurationValue(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                updateRouteDurationValue(seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                updateRouteDurationValue(progress);
            }
        });

        mSeekBar.setThumb(CommonResources.getSliderThumbDrawable(getActivity()));

        mRouteDurationTextView = (TextView)getActivity().findViewById(R.id.route_tracker_duration);
        // Sets the initial label, which needs mRouteDurationTextView to be assigned just above.
        updateRouteDurationValue(mSeekBar.getProgress());

        int top = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int bottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
        BitmapCache bitmapCache = BitmapCache.getInstance();

        // Requests overlaid bitmaps of the three blue icons from the shared cache, using the
        // theme's top and bottom colours; the returned bitmaps are not kept here.
        bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.ic_car_blue, top, bottom);
        bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.ic_train_blue, top, bottom);
        bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.ic_person_blue, top, bottom);

        // Setup road button
        mRoadButton = (Button)getView().findViewById(R.id.route_tracker_road_button);
        mRoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleButtons(0);
            }
        });
        mRoadText = (TextView)getView().findViewById(R.id.route_tracker_road_text);

        // Setup rail button
        mRailButton = (Button)getView().findViewById(R.id.route_tracker_rail_button);
        mRailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleButtons(1);
            }
        });
        mRailText = (TextView)getView().findViewById(R.id.route_tracker_rail_text);
        // Setup walk button
        mWalkButton = (Button)getView().findViewById(R.id.route_tracker_walk_button);
        mWalkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleButtons(2);
            }
        });
        mWalkText = (TextView)getView().findViewById(R.id.route_tracker_walk_text);

        // Selects road at start so that mRouteType and the button styling agree before any tap.
        toggleButtons(0);
    }

    /**
     * Clamps progress into 1..mRouteMaximumDuration and shows the result. For example, 0 becomes 1
     * and shows the one-minute string, while 75 with a maximum of 60 becomes 60 and is formatted
     * into the x-minutes string. mRouteDuration is assigned before any text is set, so if
     * getString or setText throws, the exception is swallowed and the new value still reaches
     * startRoute.
     */
    public void updateRouteDurationValue(int progress) {
        if (progress <= 0) {
            progress = 1;
        }
        try {
            mRouteDuration = progress;
            if (mRouteDuration > mRouteMaximumDuration) {
                mRouteDuration = mRouteMaximumDuration;
            }
            if (mRouteDuration == 1) {
                mRouteDurationTextView.setText(getString(R.string.route_tracker_duration_one_minute));
            } else {
                mRouteDurationTextView.setText(String.format(getString(R.string.route_tracker_duration_x_minutes), mRouteDuration + ""));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the recording screen only when battery power is sufficient; otherwise it shows an
     * information dialog. Any exception is caught and logged, and the current screen stays as it is.
     */
    public void startRoute() {
        try {
            if (getService().getRouteTrackerManager().isBatteryPowerSufficient()) {
                Location startLocation = getService().getCurrentState().getBestLocation();

                Fragment fragment = new RouteTrackerRecordingMapFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter,
                        R.anim.exit,
                        R.anim.pop_enter,
                        R.anim.pop_exit);
                // The entry name matches the fragment tag; Back pops it and plays
                // pop_enter/pop_exit to return to this screen.
                transaction.addToBackStack("routetracker_map");
                // Create and add the fragment
                Bundle args = new Bundle();
                args.putParcelable("location", startLocation);
                args.putString("title_string", getString(R.string.icon_route_tracker));
                // Converts minutes to milliseconds, so 15 minutes gives 15*60*1000 = 900000. The
                // product is computed as an int and then widened to long.
                args.putLong("route_duration", mRouteDuration * 60 * 1000);
                args.putInt("route_type", mRouteType);
                // The map is flagged as displayed only when mapping is both supported and enabled.
                boolean isMapDisplayed = (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity()));
                args.putBoolean("mapping_enabled", isMapDisplayed);
                fragment.setArguments(args);
                // replace removes this fragment from fragment_container, and the back-stack entry
                // added above restores it.
                transaction.replace(R.id.fragment_container, fragment, "routetracker_map").commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.route_tracker_battery_too_low_title)
                        .setMessage(R.string.route_tracker_battery_too_low_text)
                        .setPositiveButton(R.string.command_ok, null);
                builder.create().show();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }
    /**
     * Positions 0, 1 and 2 select road, rail and walk; any other value changes nothing. Each
     * branch restyles all three buttons: the chosen one gets button_clicked, its white icon and a
     * white label, and the other two get button_unclicked, blue icons and black labels.
     */
    public void toggleButtons(int position) {
        if (position == 0) {
            mRouteType = RouteTrackerSetup.ROUTE_TYPE_ROAD;
            mRoadButton.setBackground(getResources().getDrawable(R.drawable.button_clicked));
            mRoadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(whiteIcons[0]), null, null, null);
            mRoadText.setTextColor(Color.WHITE);
            mRailButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mRailButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[1]), null, null, null);
            mRailText.setTextColor(Color.BLACK);
            mWalkButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mWalkButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[2]), null, null, null);
            // The walk button gets 20 pixels of bottom padding in every branch, each time after
            // its compound drawable is set.
            mWalkButton.setPadding(0,0,0,20);
            mWalkText.setTextColor(Color.BLACK);
        } else if (position == 1) {
            mRouteType = RouteTrackerSetup.ROUTE_TYPE_RAIL;
            mRailButton.setBackground(getResources().getDrawable(R.drawable.button_clicked));
            mRailButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(whiteIcons[1]), null, null, null);
            mRailText.setTextColor(Color.WHITE);
            mRoadButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mRoadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[0]), null, null, null);
            mRoadText.setTextColor(Color.BLACK);
            mWalkButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mWalkButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[2]), null, null, null);
            mWalkButton.setPadding(0,0,0,20);
            mWalkText.setTextColor(Color.BLACK);
        } else if (position == 2) {
            mRouteType = RouteTrackerSetup.ROUTE_TYPE_WALK;
            mWalkButton.setBackground(getResources().getDrawable(R.drawable.button_clicked));
            mWalkButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(whiteIcons[2]), null, null, null);
            mWalkButton.setPadding(0,0,0,20);
            mWalkText.setTextColor(Color.WHITE);
            mRoadButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mRoadButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[0]), null, null, null);
            mRoadText.setTextColor(Color.BLACK);
            mRailButton.setBackground(getResources().getDrawable(R.drawable.button_unclicked));
            mRailButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(blueIcons[1]), null, null, null);
            mRailText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Opens RouteTrackerDurationFragment in the same container and passes mSelectedRouteType as
     * route_type. Like startRoute, it pushes the transaction onto the back stack so Back returns
     * here.
     */
    public void displayDurationFragment() {
        Fragment fragment = new RouteTrackerDurationFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter,
                R.anim.exit,
                R.anim.pop_enter,
                R.anim.pop_exit);
        transaction.addToBackStack("routetracker_duration");
        // Create and add the fragment
        Bundle args = new Bundle();
        args.putInt("route_type", mSelectedRouteType);

        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, "routetracker_duration").commit();
    }

}
