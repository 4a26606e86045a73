/*
 * Lets the user pick a route duration in minutes on a seek bar, then starts recording by replacing
 * this fragment with RouteTrackerRecordingMapFragment. onCreateView reads the route type from the
 * arguments. onActivityCreated wires the start button and seek bar and loads the maximum and
 * default durations from the theme. updateRouteDurationValue clamps each seek bar value and shows
 * it. startRoute asks the bound service whether battery power is sufficient. If it is, it passes
 * the duration in milliseconds, the route type, the best location and a mapping flag to the map
 * fragment; otherwise it shows a low-battery dialog.
 */
package com.bralatro.datalogger.ui.routetracker2;

import android.app.AlertDialog;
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
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.ui.BoundFragment;

public class RouteTrackerDurationFragment extends BoundFragment {
	private TextView mRouteDurationTextView;
	/**
	 * Passed unchanged to the map fragment; stays 0 when the fragment has no arguments.
	 */
	private int mRouteType = 0;
	/**
	 * In minutes; updateRouteDurationValue keeps it between 1 and mRouteMaximumDuration.
	 */
	private int mRouteDuration = 0;
	private int mRouteMaximumDuration = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_route_tracker_duration, container, false);
		CommonResources.applyCustomTypeface(view);
		
		// Get the route type from the arguments
		Bundle arguments = getArguments();        
		if (arguments != null) {
			// ROUTE_TYPE_ROAD is used only when the bundle lacks the key; a null bundle leaves
			// mRouteType at 0.
			mRouteType = arguments.getInt("route_type", RouteTrackerSetup.ROUTE_TYPE_ROAD);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Set the style of start route button
		Button startRouteButton = (Button)getActivity().findViewById(R.id.startRouteButton);		
		startRouteButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		startRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startRoute();
			}
		});
		startRouteButton.setText(R.string.route_tracker_start_route);
		
		SeekBar durationSeekBar = (SeekBar)getActivity().findViewById(R.id.durationSeekBar);
		mRouteMaximumDuration = 60;
		mRouteDuration = 15;
		// Theme attributes can override both values, with "60" and "15" used when an attribute is
		// missing. A non-numeric value throws and resets both to 60 and 15, even if the first
		// parse succeeded.
		try {
			mRouteMaximumDuration = Integer.parseInt(ThemeTools.getThemedString(getActivity(), R.attr.routeTrackerMaximumDuration, "60"));
			mRouteDuration =  Integer.parseInt(ThemeTools.getThemedString(getActivity(), R.attr.routeTrackerDefaultDuration, "15"));
		} catch (Exception e) {
			mRouteMaximumDuration = 60;
			mRouteDuration = 15;
		}
		// The maximum is set before the progress so the default is clamped against the themed
		// maximum, not the seek bar's earlier maximum.
		durationSeekBar.setMax(mRouteMaximumDuration);
		durationSeekBar.setProgress(mRouteDuration);
		durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateRouteDurationValue(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateRouteDurationValue(seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateRouteDurationValue(progress);
			}
		});
		durationSeekBar.setThumb(CommonResources.getSliderThumbDrawable(getActivity()));
		
		mRouteDurationTextView = (TextView)getActivity().findViewById(R.id.route_tracker_duration);
		// Shows the starting value, because the listener was attached after setProgress and so did
		// not fire for it.
		updateRouteDurationValue(durationSeekBar.getProgress());
	}
	
	public void updateRouteDurationValue(int duration) {
		// The seek bar can reach 0, but the duration has a floor of one minute, e.g. progress 0 is
		// stored as 1 and shows the singular text.
		if (duration <= 0) {
			duration = 1;
		}
		
		try {
			mRouteDuration = duration;
			// Upper clamp, e.g. 75 with a maximum of 60 stores 60.
			if (duration > mRouteMaximumDuration) {
				mRouteDuration = mRouteMaximumDuration;
			}
			
			if (mRouteDuration == 1) {
				mRouteDurationTextView.setText(getString(R.string.route_tracker_duration_one_minute));
			} else {
				// The minute count is passed to the format string as text, e.g. 15 becomes "15".
				String runMinutesText = String.format(getString(R.string.route_tracker_duration_x_minutes), "" + mRouteDuration);
				mRouteDurationTextView.setText(runMinutesText);
			}
		} catch (Exception e) {
		}
	}
	
	public void startRoute() {
		try {
			if (getService().getRouteTrackerManager().isBatteryPowerSufficient()) {
				Location currentLocation = getService().getCurrentState().getBestLocation();
				
				Fragment fragment = new RouteTrackerRecordingMapFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				// With this back stack entry, pressing back returns from the map to this duration
				// picker.
				transaction.addToBackStack("routetracker_map");
				Bundle bundle = new Bundle();
				bundle.putParcelable("location", currentLocation);
				bundle.putString("title_string", getString(R.string.icon_route_tracker));
				// Minutes to milliseconds, e.g. 15 gives 15 * 60 * 1000 = 900000.
				bundle.putLong("route_duration", mRouteDuration * 60 * 1000);
				bundle.putInt("route_type", mRouteType);
				// True only when mapping is both supported and enabled.
				boolean mappingEnabled = CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity());
				bundle.putBoolean("mapping_enabled", mappingEnabled);
				fragment.setArguments(bundle);
				transaction.replace(R.id.fragment_container, fragment, "routetracker_map").commit();
			} else {
				// With low battery, only an OK dialog is shown and the fragment stays on screen.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
				alertBuilder.setTitle(R.string.route_tracker_battery_too_low_title)
				.setMessage(R.string.route_tracker_battery_too_low_text)
				.setPositiveButton(R.string.command_ok, null);
				alertBuilder.create().show();
			}
		} catch (Exception e) {
		}
	}
}
