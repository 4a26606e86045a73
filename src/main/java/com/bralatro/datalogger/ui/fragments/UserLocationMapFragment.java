/*
 * Shows one location from the fragment arguments as a marker on a Google map nested as a child
 * fragment. onActivityCreated sets up the activity's shared header title and back button, reads
 * the Location, and creates a SupportMapFragment whose getMapAsync later calls onMapReady. That
 * callback configures gestures and calls refreshUserLocation, which draws the marker and centres
 * the camera. Drawing needs both mLocation and mMap, so nothing appears until the map is ready,
 * and nothing at all if no location was passed.
 */
package com.bralatro.datalogger.ui.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

public class UserLocationMapFragment extends BoundFragment implements
		OnMapReadyCallback {

	/**
	 * Set only from the "location" argument; it stays null when that argument is missing.
	 */
	private Location mLocation = null;
	/**
	 * Null until onMapReady delivers the map.
	 */
	private GoogleMap mMap = null;
	/**
	 * Kept so that the child map fragment and its map request are created only once per fragment
	 * instance.
	 */
	private SupportMapFragment mMapFragment;

	public UserLocationMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_map,
				container, false);

		CommonResources.applyCustomTypeface(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Initialise the maps library
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName() ,e);
		}

		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title_string");
			// A title switches the header from the large logo to the small logo plus a text label.
			if (title != null) {
				getActivity().findViewById(R.id.header_title_logo_small)
						.setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.header_title_logo_large)
						.setVisibility(View.GONE);

				TextView headerLabel = (TextView) getActivity()
						.findViewById(R.id.header_title_label);
				if (headerLabel != null) {
					headerLabel.setText(title);
				}
			}

			Location l = (Location) args
					.getParcelable("location");

			if (l != null) {
				mLocation = l;
			}
		}

		// The header panels belong to the activity, so each screen sets them again: here the left
		// panel and its back button are shown and the right panel is hidden.
		LinearLayout leftBtns = (LinearLayout) getActivity().findViewById(
				R.id.header_btn_left_panel);
		leftBtns.setVisibility(View.VISIBLE);

		ImageButton back = (ImageButton) leftBtns
				.findViewById(R.id.header_btn_back);
		back.setImageDrawable(CommonResources
				.getNavigationBackButtonDrawable(getActivity()));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				if (fm != null) {
					fm.popBackStack();
				}
			}
		});

		LinearLayout rightBtns = (LinearLayout) getActivity().findViewById(
				R.id.header_btn_right_panel);
		rightBtns.setVisibility(View.GONE);

		try {
			// Initialise the maps library
			MapsInitializer.initialize(getActivity());

			// Create the map fragment only once
			if (mMapFragment == null) {
				// Request the map from the new SupportMapFragment.
				mMapFragment = SupportMapFragment.newInstance();
				getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
				// getMapAsync can be requested before the committed transaction runs; onMapReady
				// is called on the main thread once the map is available.
				mMapFragment.getMapAsync(this);
			}
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName() ,e);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Only panning and pinch zoom stay enabled; compass, rotation, tilt and the zoom buttons
		// are turned off.
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setTiltGesturesEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(true);

		// Centres the camera, because this is the first draw on a newly created map.
		refreshUserLocation(true);
	}

	/**
	 * Update user location and centre the map on that location if provided
	 * 
	 * @param centreMap whether to move the camera to the location
	 */
	public void refreshUserLocation(boolean centreMap) {
		// Both the location and the map must be present, or the call does nothing; this is why
		// onMapReady calls it again once the map exists.
		if (mLocation != null) {

			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(mLocation.getLatitude(), mLocation
					.getLongitude()));

			if (mMap != null) {
				// Clearing first keeps a single marker when this runs more than once.
				mMap.clear();
				mMap.addMarker(marker);

				if (centreMap) {
					// Zoom level 17 gives a close view around the marker.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(mLocation.getLatitude(), mLocation
									.getLongitude()), 17));
				}
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
