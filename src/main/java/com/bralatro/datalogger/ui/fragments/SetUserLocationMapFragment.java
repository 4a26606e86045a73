/*
 * Shows a map of the user's location during a problem report and lets the user pick a manual
 * location by tapping. onCreateView reads the arguments that configure the footer button.
 * onActivityCreated sets up the footer and header and adds a child map fragment. When onMapReady
 * delivers the map, refreshUserLocation draws either the manual override held by the host activity
 * or the last known location. A tap stores a pending point in mTempLat/mTempLon and asks for
 * confirmation, and confirming writes the override to the activity. Location broadcasts are
 * received from onStart to onStop, and a usage dialog may appear on the first start.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.ActivityMain;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.sendreport.ProblemMessageFragment;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

public class SetUserLocationMapFragment extends BoundFragment implements OnMapReadyCallback {
    /**
     * Argument keys read in onCreateView. Any key that is absent falls back to false, or to a null
     * label, which gives the default "continue" text.
     */
    public static final String EXTRA_ALLOW_MANUAL_LOCATION_OVERRIDE = "allow_location_override";
    public static final String EXTRA_CONTINUE_BUTTON_LABEL = "continue_button_label";
    public static final String EXTRA_CONTINUE_BUTTON_GOES_BACK = "continue_button_goes_back";
    public static final String EXTRA_HIDE_CONTINUE_BUTTON = "hide_continue_button";

    private SupportMapFragment mMapFragment;
    /**
     * The location to draw when no manual override exists. It comes from the last-known lookup or
     * from LOCATION_CHANGED broadcasts, and refreshUserLocation also copies the override into it.
     */
    private Location mLocation = null;
    private boolean mAllowManualLocationOverride = false;
    private GoogleMap mMap = null;
    /**
     * Pending tapped point. 99 is the starting value (outside the ±90 latitude range), -999 means
     * the prompt was answered or dismissed, and any other value is a tap awaiting confirmation.
     */
    private double mTempLat = 99;
    private double mTempLon = 99;
    private AlertDialog mUsagePopup;
    /**
     * Set as soon as displayUsagePopup runs, even when the dialog is then suppressed, so later
     * onStart calls do not try again.
     */
    private boolean mPopupDisplayed = false;
    private boolean mHideContinueButton = false;
    private String mContinueButtonLabel = null;
    private boolean mContinueButtonGoesBack = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mapView = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        CommonResources.applyCustomTypeface(mapView);

        Bundle args = getArguments();
        if (args != null) {
            mAllowManualLocationOverride = args.getBoolean(EXTRA_ALLOW_MANUAL_LOCATION_OVERRIDE, false);
            mHideContinueButton = args.getBoolean(EXTRA_HIDE_CONTINUE_BUTTON, false);
            mContinueButtonLabel = args.getString(EXTRA_CONTINUE_BUTTON_LABEL);
            mContinueButtonGoesBack = args.getBoolean(EXTRA_CONTINUE_BUTTON_GOES_BACK, false);
        }

        // Forces map taps to open the override prompt whatever the argument above contained.
        mAllowManualLocationOverride = true;

        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

        // The footer and its button belong to the activity's layout. Hiding the footer drops the
        // continue action entirely.
        if (mHideContinueButton) {
            getActivity().findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            getActivity().findViewById(R.id.footer).setVisibility(View.VISIBLE);

            Button button = (Button) getActivity().findViewById(R.id.footerButton);
            if (mContinueButtonLabel != null) {
                button.setText(mContinueButtonLabel);
            } else {
                button.setText(R.string.command_continue);
            }
            button.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContinueButtonGoesBack) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null)
                            fm.popBackStack();
                    } else {
                        // Blocks continuing only while no tap has happened yet and no location is
                        // known. Once a prompt has been answered, both values are -999, so the
                        // check passes even if mLocation is still null.
                        if ((mTempLat == 99 || mTempLon == 99) && mLocation == null) {
                            invalidLocationPopUp();
                        } else {
                            displayProblemMessageFragment();
                        }
                    }
                }
            });
        }
        getActivity().findViewById(R.id.header_btn_menu).setVisibility(View.GONE);

        String titleText = null;
        Bundle args = getArguments();
        if (args != null) {
            // Reads the same title key that PhoneInfoFragment.EXTRA_TITLE_STRING names. Without a
            // title, the header is left as it was.
            titleText = args.getString("title_string");
            if (titleText != null) {
                getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
                TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
                if (headerTitle != null) headerTitle.setText(titleText);
            }


            //one last check for last location
            Location l = BralatroLocationManager.getLastKnownLocation(getContext());
            // Only runs when arguments exist. A null result keeps whatever mLocation already held.
            if(l != null){
                mLocation = l;
            }

        }

        try {
            MapsInitializer.initialize(getActivity());

            // On first setup, adds a child map fragment and waits for onMapReady. When the view is
            // rebuilt with the map fragment already created, the stored mMap is reused and redrawn
            // straight away.
            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
                mMapFragment.getMapAsync(this);
            } else {
                refreshUserLocation(true); // This will pick up an existing map object
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

    }

    /**
     * Shows an OK-only dialog telling the user to choose a location. It is used when continue is
     * pressed with no location at all.
     */
    private void invalidLocationPopUp (){
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(getString(R.string.location_select_title));

        alertDialog.setMessage(getString(R.string.location_select_message));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.command_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Leaves only pan and zoom gestures on, with no toolbar, compass, rotate, tilt or zoom
        // buttons.
        mMap = map;
        // Customise and set MapType
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        if (mAllowManualLocationOverride) {
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                    displayLocationChangePrompt(point.latitude, point.longitude);
                }
            });
        }

        // Draws any location already known before the map was ready, and moves the camera to it.
        refreshUserLocation(true); // Ensure marker on map too
    }

    /**
     * Replaces the activity's fragment container with the report message screen. The named
     * back-stack entry lets back return to this map.
     */
    public void displayProblemMessageFragment() {
        Fragment messageFragment = new ProblemMessageFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack("reportaproblem_message");
        // The message fragment receives a copy of this fragment's arguments, including any title
        // and footer settings.
        Bundle args = new Bundle(getArguments());
        messageFragment.setArguments(args);
        fragmentTransaction.replace(R.id.fragment_container, messageFragment, "reportaproblem_message").commit();

    }

    /**
     * Drops a plain marker at the tapped point and asks whether to use it as the location. Each
     * answer resets the pending point to -999 and redraws, which clears that marker unless the
     * point was accepted.
     */
    public void displayLocationChangePrompt(final double lat, final double lon) {
        mTempLat = lat;
        mTempLon = lon;

        MarkerOptions newLocation = new MarkerOptions();
        newLocation.position(new LatLng(mTempLat, mTempLon));
        if (mMap != null) mMap.addMarker(newLocation);

        AlertDialog.Builder locationOverrideDialogBuilder = UITools.buildStandardAlert(getActivity(),
                0, R.string.location_override_title, R.string.location_override_text);
        locationOverrideDialogBuilder.setPositiveButton(R.string.command_yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Set the new manual location override
                        mTempLat = -999;
                        mTempLon = -999;
                        // The override is stored on whichever of the two host activity types is
                        // showing this fragment. getManualLocationOverride reads it back the same
                        // way.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).setManualLocationOverride(lat, lon);
                        } else {
                            ((ActivityMain) getActivity()).setManualLocationOverride(lat, lon);
                        }
                        // Redraws with the new override and centres the camera on it.
                        refreshUserLocation(true);
                    }
                });
        locationOverrideDialogBuilder.setNegativeButton(R.string.command_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        mTempLat = -999;
                        mTempLon = -999;
                        // Without a camera move, the map stays where the user was looking, and the
                        // clear inside refreshUserLocation removes the unconfirmed marker.
                        refreshUserLocation(false);
                    }
                });
        locationOverrideDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // Also runs after either button, because a button tap dismisses the dialog. The repeat
            // refresh only redraws and never moves the camera.
            public void onDismiss(DialogInterface dialog) {
                // User cancelled the dialog
                mTempLat = -999;
                mTempLon = -999;
                refreshUserLocation(false);
            }
        });
        AlertDialog locationOverrideDialog = locationOverrideDialogBuilder.create();
        locationOverrideDialog.show();

    }
    
    /**
     * Explains manual location selection once per fragment instance, unless the user ticked "don't
     * show again" earlier or an override is already set.
     */
    public void displayUsagePopup() {
        mPopupDisplayed = true;
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean hidePopup = preferences.getBoolean("hide_location_override_popup", false);
        if (hidePopup) return;

        if (getManualLocationOverride(getActivity()) == null) {
            AlertDialog.Builder builder = UITools.buildStandardCheckboxAlert(getActivity(),
                0, R.string.location_override_usage_title, R.string.location_override_usage_text,
                R.string.location_override_usage_checkbox_label, false);
            // Not cancelable, so only OK closes it, which ensures the checkbox is read.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_ok,
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is looked up in the dialog created below, which has been
                        // assigned to mUsagePopup before any click can happen. apply() saves the
                        // preference asynchronously.
                        CheckBox checkBox = (CheckBox) mUsagePopup.findViewById(android.R.id.checkbox);
                        if ((checkBox != null) && (checkBox.getVisibility() == View.VISIBLE) && checkBox.isChecked()) {
                            // Only hide the popup in future if the visible checkbox is ticked
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("hide_location_override_popup", true);
                            editor.apply();
                        }                        
                    }
                });

            mUsagePopup = builder.create();
            mUsagePopup.show();
        }
    }
    
    /** The report's screens open from home (ActivityMain) or from the operator grid (MainActivity). */
    public static Location getManualLocationOverride(Activity activity) {
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getManualLocationOverride();
        }
        return ((ActivityMain) activity).getManualLocationOverride();
    }

    /**
     * Draw priority: the manual override as a plain marker, then mLocation as a centred icon with
     * an accuracy circle, otherwise an empty map. Each branch clears the map first so markers
     * don't pile up. With setCamera the view centres at zoom 17. A null mMap skips drawing, but
     * mLocation is still updated from the override.
     */
    public void refreshUserLocation(boolean setCamera) {
        if (getManualLocationOverride(getActivity()) != null) {
            mLocation = getManualLocationOverride(getActivity());
            MarkerOptions locationMarkerOptions = new MarkerOptions();
            locationMarkerOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            if (mMap != null) {
                mMap.clear();
                mMap.addMarker(locationMarkerOptions);
                if (setCamera) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 17.0f));
            }
        } else if (mLocation != null) {
            // Update current location marker
            MarkerOptions currentPositionOptions = new MarkerOptions();
            currentPositionOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position));
            currentPositionOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            // Anchoring at 0.5, 0.5 centres the position icon on the point instead of placing its
            // bottom edge there.
            currentPositionOptions.anchor(0.5f, 0.5f);

            // Update current accuracy marker
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            // A fix reported as accurate to 25 m gives a circle of 25 m radius around the
            // position.
            circleOptions.radius(mLocation.getAccuracy()); // In meters
            circleOptions.strokeColor(0xee4d2eff);
            circleOptions.fillColor(0x154d2eff);
            circleOptions.strokeWidth(2);

            if (mMap != null) {
                mMap.clear();
                mMap.addCircle(circleOptions);
                mMap.addMarker(currentPositionOptions);
                if (setCamera) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 17.0f));
            }
        } else if (mMap != null) {
            mMap.clear();
        }
        
        // A pending tapped point is redrawn because clear() above removed it; -999 or the start
        // value 99 means none is pending.
        if (!(mTempLat == -999 || mTempLon == -999 || mTempLat == 99 || mTempLon == 99)) {
            MarkerOptions newLocation = new MarkerOptions();
            newLocation.position(new LatLng(mTempLat, mTempLon));
            if (mMap != null) mMap.addMarker(newLocation);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Register broadcast receiver for location updates from MCC Service data
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION"));
        } catch (Exception e) {
            // Do nothing
        }
        
        // Checked here rather than in onCreateView so the popup is considered when the fragment
        // becomes visible. The flag stops it from reappearing on later starts.
        if (!mPopupDisplayed) displayUsagePopup();        
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mUpdateReceiver != null)
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    
    // -- Broadcast Receivers --------------------------------------------------------
    // - mUpdateReceiver - Handle location broadcasts

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {
                    try {
                        // The "location" extra replaces mLocation, and a broadcast without it sets
                        // mLocation to null. A failure to read it is ignored, leaving the previous
                        // value.
                        mLocation = intent.getParcelableExtra("location");
                    } catch (Exception e) {
                    }
                    // While an override exists, its marker stays on screen. Otherwise the map is
                    // redrawn without moving the camera, so the user's panning is kept.
                    if (getManualLocationOverride(getActivity()) == null) {
                        // Only override the location if we don't have a manual overide set
                        refreshUserLocation(false);
                    }                    
                }
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }
    };
}
