/*
 * Shows one recorded route on a Google map, with a legend of network types and a header holding
 * the route's date, duration and optional summary button. onActivityCreated reads the route uid
 * from the arguments and creates mRouteMarkers. It then adds a child SupportMapFragment and
 * requests the map asynchronously. onMapReady walks the route's points and passes each one with a
 * good location to addRouteMarker, which picks a drawable from network type and signal, then fits
 * the camera. The summary button leads to displayRouteSummary, which opens a WebViewFragment
 * unless the route is queued or there is no data connection.
 */
package com.bralatro.datalogger.ui.routetracker2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutePoint;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Enumeration;

public class RouteTrackerPlaybackMapFragment extends BoundFragment implements
		GridActivityExtensions, OnMapReadyCallback {
	private static final String TAG = "RouteTrackerPlaybackMap";
	
	/**
	 * Argument key for the uid of the route to show; onActivityCreated reads it, and mRouteUid
	 * keeps the value for onMapReady and displayRouteSummary.
	 */
	public static final String EXTRA_ROUTE_UID = "route_uid";

	/**
	 * Stays null until onMapReady runs; addRouteMarker builds marker options but adds nothing
	 * while this is null.
	 */
	private GoogleMap mMap = null;
	private RouteMarkers mRouteMarkers = null;
	private String mRouteUid = null;

    private SupportMapFragment mMapFragment;

	/**
	 * Both bounds are overwritten by addRouteMarker for each 2G, 3G or 4G point. Between calls
	 * they hold the values of the last such point.
	 */
	private int mThresholdSignal = 0;
	private int mLowerBoundSignal = 0;


	/**
	 * Parallel to mLegendIcons: entry i of one list pairs with entry i of the other, and the
	 * adapter reads both by the same position.
	 */
	private ArrayList<String> mLegendLabels = new ArrayList<String>();

	private ArrayList<Drawable> mLegendIcons = new ArrayList<Drawable>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.fragment_route_tracker_playback_map, container, false);

		CommonResources.applyCustomTypeface(v);

		// The fragment instance and these lists can outlive its view, so the guard stops a
		// recreated view from appending a second set of three rows. Each row uses the
		// normal-signal icon for its network type.
		if (mLegendLabels.isEmpty()) {
			mLegendLabels.add("2G");
			mLegendIcons.add(getResources().getDrawable(
					R.drawable.route_point_marker_2g_signal0));

			mLegendLabels.add("3G");
			mLegendIcons.add(getResources().getDrawable(
					R.drawable.route_point_marker_3g_signal0));

			mLegendLabels.add("4G");
			mLegendIcons.add(getResources().getDrawable(
					R.drawable.route_point_marker_4g_signal0));
		}

		return v;
	}

	@Override
	public int getRequirements() {
		return 524;
	}

	@Override
	public String getDownloadRequest(Context context,
			DataCollection dataCollection) {
		return null;
	}

	@Override
	public String getDownloadUrl(Context context, DataCollection dataCollection) {
		return null;
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If reading the arguments fails, mRouteUid stays null, and that null is what gets passed
		// to getRecordedRoute below and in onMapReady.
		try{
			Bundle args = getArguments();
			if(args != null){
				mRouteUid = args.getString(EXTRA_ROUTE_UID);
			}
		}catch(Exception e){}
		
		mRouteMarkers = new RouteMarkers();
		mRouteMarkers.setName("Route");

		ListView signalLegendPlayback = (ListView) getActivity()
				.findViewById(R.id.signalLegendPlayback);
		signalLegendPlayback.setBackgroundColor(Color.WHITE);
		signalLegendPlayback.setSelector(CommonResources
				.getListItemBackgroundDrawable(getActivity()));

		RouteLegendPlaybackAdapter adapter = new RouteLegendPlaybackAdapter(
				this);

		signalLegendPlayback.setAdapter(adapter);

		// The header title comes from the "title_string" argument. displayRouteSummary uses the
		// same key when it passes a title to WebViewFragment.
		Bundle args = getArguments();

		((TextView) getActivity().findViewById(R.id.header_title_label))
				.setText(args.getString("title_string"));

		RecordedRoute route = RecordedRoutes.getInstance(getActivity()).getRecordedRoute(mRouteUid);

		// An unknown uid gives a null route; the date, duration and summary button are then left
		// as the layout defines them.
		if (route != null) {
			((TextView) getActivity().findViewById(R.id.route_details_date))
					.setText(BralatroTools.utcToWordyTimestamp(route
							.getStartTime()));
			((TextView) getActivity().findViewById(R.id.route_details_duration))
					.setText(String.format(getString(R.string.route_tracker_list_item_duration),
							BralatroTools.ageToString(route.getDuration())));

            Button routeDetailsButton = (Button) getActivity().findViewById(R.id.route_details_button);
            // The attribute defaults to true, so the button is shown unless the theme sets it to
            // false.
            if(ThemeTools.getThemedBoolean(getActivity(), R.attr.routeTrackerShowSummaryButton, true)) {
                routeDetailsButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
                routeDetailsButton.setVisibility(View.VISIBLE);
                routeDetailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        displayRouteSummary();
                    }
                });
            } else {
                routeDetailsButton.setVisibility(View.GONE);
            }
		}

        try {
            // Any failure here, including map initialisation, is logged, and the map area stays
            // empty without markers.
            MapsInitializer.initialize(getActivity());

            // Reuse keeps a recreated view from stacking a second map fragment into R.id.mapview.
            // getMapAsync is still called on every pass, so onMapReady runs again against the new
            // mRouteMarkers.
            if(mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();

                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.mapview, mMapFragment);
                fragmentTransaction.commit();
            }
            mMapFragment.getMapAsync(this);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned before any marker is built, because addRouteMarker only adds markers once mMap
        // is non-null.
        mMap = googleMap;

        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The user can only pan and zoom with gestures; rotation, tilt, the compass, the zoom
        // buttons and the map toolbar are all off.
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        // Any failure here, such as a null route for an unknown uid, is logged. Markers
        // already added stay on the map.
        try {
            RecordedRoute route = RecordedRoutes.getInstance(getActivity())
                    .getRecordedRoute(mRouteUid);
            Enumeration<RecordedRoutePoint> points = route.points();
            // Counts only points with a good location, which are also the only ones added to the
            // bounds.
            int counter = 0;
            //move camera to initial area
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            while (points.hasMoreElements()) {
                RecordedRoutePoint rp = points.nextElement();
                if (rp.hasGoodLocation()) {
                    addRouteMarker(rp);
                    builder.include(new LatLng(rp.getLatitude(), rp.getLongitude()));
                    counter++;
                }
            }
            // The camera moves only when at least two good points exist. With zero points, build()
            // would throw on empty bounds; with one point, the camera keeps its default position.
            // The 50 is padding in pixels around the bounds.
            if (counter > 1) {

                LatLngBounds bounds = builder.build();
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		// The back button lives in the activity's header, so this fragment binds its listener
		// again each time it resumes.
		getActivity().findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
	}

	public void goBack() {
		// getFragmentManager returns null once the fragment is detached, and then nothing happens.
		// Otherwise popping returns to the entry beneath this screen.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
        }
    }

	/**
	 * Holds a reference to the fragment and reads its legend lists live, so the row count always
	 * equals mLegendLabels.size().
	 */
	private class RouteLegendPlaybackAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private RouteTrackerPlaybackMapFragment routeTrackerPlaybackMapFragment;

		public RouteLegendPlaybackAdapter(
				RouteTrackerPlaybackMapFragment routeTrackerPlaybackMapFragment) {
			this.routeTrackerPlaybackMapFragment = routeTrackerPlaybackMapFragment;
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return routeTrackerPlaybackMapFragment.mLegendLabels.size();
		}

		@Override
		public Object getItem(int position) {
			return routeTrackerPlaybackMapFragment.mLegendLabels
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused. A new row is inflated with a null parent, so its root
			// layout parameters from XML are not applied, which is why the minimum sizes are set
			// below.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.standard_list_item4, null);
			}

			ImageView techTypeImage = (ImageView) convertView
					.findViewById(R.id.techTypeImage);

			TextView thresholdSignal = (TextView) convertView
					.findViewById(R.id.thresholdSignal);

			// A minimum width equal to the list's width makes each row span the legend.
			convertView.setMinimumWidth(parent.getWidth());
			convertView.setMinimumHeight(10);

			techTypeImage
					.setImageDrawable(routeTrackerPlaybackMapFragment.mLegendIcons
							.get(position));
			thresholdSignal
					.setText(routeTrackerPlaybackMapFragment.mLegendLabels
							.get(position));

			return convertView;
		}
	}

	/**
	 * Builds one marker per call. Each of the nine themed lookups falls back to the bundled
	 * drawable when the theme does not define it. The chosen id goes to mRouteMarkers, which
	 * returns the options, and the marker is added only when those options exist and the map is
	 * ready.
	 */
	public void addRouteMarker(RecordedRoutePoint point) {

        int signal4gNormal = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gNormalPoint, R.drawable.route_point_marker_4g_signal0);
        int signal4gPoor = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gPoorPoint, R.drawable.route_point_marker_4g_signal1);
        int signal4gWarning = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gWarningPoint, R.drawable.route_point_marker_4g_signal2);

        int signal3gNormal = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gNormalPoint, R.drawable.route_point_marker_3g_signal0);
        int signal3gPoor = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gPoorPoint, R.drawable.route_point_marker_3g_signal1);
        int signal3gWarning = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gWarningPoint, R.drawable.route_point_marker_3g_signal2);

        int signal2gNormal = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gNormalPoint, R.drawable.route_point_marker_2g_signal0);
        int signal2gPoor = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gPoorPoint, R.drawable.route_point_marker_2g_signal1);
        int signal2gWarning = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gWarningPoint, R.drawable.route_point_marker_2g_signal2);


        int pointDrawable = 0;

        // Network type 4 = 4G, 3 = 3G, 2 = 2G
        if (point.getmNetworkType() == 4) {
            // 4G: a signal of -99 or above is normal; anything below -99 starts as warning and
            // becomes poor when it is at least -121. For example, -99 gives normal, -100 and -121
            // give poor, and -122 gives warning.
            pointDrawable = signal4gNormal;
            mThresholdSignal = -99;
            mLowerBoundSignal = -121;
            if (point.getSignal() < mThresholdSignal) {
                pointDrawable = signal4gWarning;
                if (point.getSignal() <= mThresholdSignal
                        && point.getSignal() >= mLowerBoundSignal) {
                    pointDrawable = signal4gPoor;
                }
            }
        } else if (point.getmNetworkType() == 3) {
            // 3G: a signal of -80 or above is normal, -81 down to -111 is poor, and below -111
            // stays warning. For example, -95 gives poor and -115 gives warning.
            mThresholdSignal = -80;
            mLowerBoundSignal = -111;
            pointDrawable = signal3gWarning;
            if (point.getSignal() >= mThresholdSignal) {
                pointDrawable = signal3gNormal;
            } else if (point.getSignal() <= mThresholdSignal
                    && point.getSignal() >= mLowerBoundSignal) {
                pointDrawable = signal3gPoor;
            }
        } else if (point.getmNetworkType() == 2) {
            // 2G: a signal of -70 or above is normal, -71 down to -101 is poor, and below -101
            // stays warning. For example, -101 gives poor and -102 gives warning.
            mThresholdSignal = -70;
            mLowerBoundSignal = -101;
            pointDrawable = signal2gWarning;
            if (point.getSignal() >= mThresholdSignal) {
                pointDrawable = signal2gNormal;
            } else if (point.getSignal() <= mThresholdSignal
                    && point.getSignal() >= mLowerBoundSignal) {
                pointDrawable = signal2gPoor;
            }
        }

        // For any other network type, pointDrawable is still 0 and the bounds fields keep their
        // earlier values; the 0 is passed through unchanged.
        MarkerOptions markerOptions = mRouteMarkers.addRoutePoint("point", point, pointDrawable);
        if (markerOptions != null && mMap != null) {
            mMap.addMarker(markerOptions);
		}
	}

	/**
	 * Returns true when it has shown a dialog because no data connection exists, and false when
	 * data is available. The dialog does not block, so the caller simply stops, and the user has
	 * to tap the summary button again after reconnecting.
	 */
	private boolean displayDataConnectionWarning() {

		boolean dataAvailable = BralatroNetworkTools.hasDataConnection(getActivity());

		boolean wifiEnabled = BralatroNetworkTools.isWifiEnabled(getActivity());

		if (!dataAvailable) {
			// Two variants share one structure: this one is for Wi-Fi switched off, and the other
			// is for Wi-Fi on but no connection. In both, the positive button opens the system
			// Wi-Fi settings and the negative button only dismisses.
			if (!wifiEnabled) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						getActivity());

				String title = getResources().getString(
						R.string.alert_no_data_no_wifi_title);
				String message = getResources().getString(
						R.string.alert_no_data_no_wifi_text);
				String negative = getResources()
						.getString(R.string.command_no);
				String positive = getResources().getString(
						R.string.command_yes);

				dialogBuilder
						.setTitle(title)
						.setMessage(message)
						.setNegativeButton(negative,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Settings.ACTION_WIFI_SETTINGS);
										startActivity(intent);
									}
								});

				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
				return true;
			} else {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						getActivity());

				String title = getResources()
						.getString(
								R.string.alert_no_data_no_wifi_connection_title);
				String message = getResources()
						.getString(R.string.alert_no_data_no_wifi_connection_text);
				String negative = getResources()
						.getString(R.string.command_no);
				String positive = getResources().getString(
						R.string.command_yes);

				dialogBuilder
						.setTitle(title)
						.setMessage(message)
						.setNegativeButton(negative,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(positive,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												Settings.ACTION_WIFI_SETTINGS);
										startActivity(intent);
									}
								});

				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
				return true;
			}
		}
		return false;
	}

	/**
	 * A route in the queued state only gets an informational dialog. Otherwise the summary page
	 * opens when data is available. Any exception, such as a null route for an unknown uid, is
	 * logged, and the screen stays as it is.
	 */
	public void displayRouteSummary() {
        try {
            RecordedRoute route = RecordedRoutes.getInstance(getActivity()).getRecordedRoute(mRouteUid);

            if (route.getState() == Route.ROUTE_QUEUED) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        getActivity());

                String title = getResources()
                        .getString(
                                R.string.route_tracker_route_queued_title);
                String message = getResources()
                        .getString(
                                R.string.route_tracker_route_queued_text);
                String positive = getResources().getString(
                        R.string.command_ok);

                dialogBuilder.setTitle(title).setMessage(message)
                        .setPositiveButton(positive, null);

                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();

                return;
            }

            if (!displayDataConnectionWarning()) {

                String summaryUrl = MccServiceSettings
                        .routeSummaryUrl(mRouteUid);

                Fragment fragment = new WebViewFragment();

                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();

                // The pop animations play when the summary is popped off the back stack and this
                // map screen returns.
                ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                        R.anim.pop_enter, R.anim.pop_exit);
                // Putting the transaction on the back stack is what lets goBack and the system
                // back button return from the summary to this map.
                ft.addToBackStack("routetrackersummary");
                Bundle args = new Bundle();
                args.putString("title_string",
                        getString(R.string.icon_route_tracker));
                args.putString("url", summaryUrl);

                fragment.setArguments(args);

                // This replaces the activity's main container, so this fragment's view is
                // destroyed. On return, onCreateView and onActivityCreated run again, which is why
                // the legend lists and mMapFragment are reused rather than rebuilt.
                ft.replace(R.id.fragment_container, fragment,
                        "routetrackersummary").commit();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

}
