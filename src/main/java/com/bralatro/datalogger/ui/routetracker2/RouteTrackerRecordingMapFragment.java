/*
 * Runs the on-screen side of a route recording: it starts recording through the bound service's
 * route tracker manager, draws the user's position and one signal-coloured marker per route point
 * on a Google map, and shows the remaining time in a footer. Live data arrives through local
 * broadcasts for location changes, added route points and automatic finish, handled by
 * mUpdateReceiver, while a Timer refreshes the countdown twice a second; both are set up in
 * onStart and torn down in onStop. Stopping ends recording and hands the route to a background
 * thread that saves it, sends data and pops the back stack. onMapReady redraws points already
 * recorded, so a recreated view shows the whole route so far.
 */
package com.bralatro.datalogger.ui.routetracker2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.NotificationReceiver;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class RouteTrackerRecordingMapFragment extends BoundFragment implements GridActivityExtensions, OnMapReadyCallback {

    /**
     * Argument key read in onCreateView to choose which of two layouts is inflated.
     */
    public static final String EXTRA_MAPPING_ENABLED = "mapping_enabled";

    private SupportMapFragment mMapFragment;
    /*RouteLegend*/
    private ListView mLegendListView;
    /**
     * Legend rows: index i of this list is shown beside index i of mLegendIcons, so both are
     * cleared and refilled together in onCreateView.
     */
    private ArrayList<String> mLegendLabels = new ArrayList<String>();
    private ArrayList<Drawable> mLegendIcons = new ArrayList<Drawable>();

    /**
     * Drives updateDurationView every 500 ms while the fragment is started; a cancelled Timer
     * cannot be rescheduled, so onStart always builds a new one.
     */
    private Timer mRefreshViewTimer;
    /**
     * Last known position, first from the "location" argument and then from location broadcasts;
     * updateUserLocation draws nothing while it is null.
     */
    private Location mLocation = null;
    private GoogleMap mMap = null;

    private Marker mUserLocationMarker = null;
    private Circle mUserLocationCircle = null;
    /**
     * Wall-clock time in ms of the last redraw of the position marker; 0 means no redraw yet, so
     * the first call after onActivityCreated is never throttled.
     */
    private long mUserLocationUpdateTime = 0;

    private RouteMarkers mRouteMarkers = null;
    /**
     * Route returned by the manager when recording stops; the background save thread in
     * stopRecording reads it from this field.
     */
    private Route mRoute = null;
    /**
     * Maximum route length in ms, from the "route_duration" argument; it is passed to
     * startRecording and shown as the starting countdown.
     */
    private long mRouteDuration = 0;
    private int mRouteType = 0;
    /**
     * Signal bounds in dBm-style negative numbers, overwritten on every addRouteMarker call for
     * the network type of that point.
     */
    private int mThresholdSignal = 0;
    private int mLowerBoundSignal = 0;
    private int mCurrentSignalStrength = 0;

    /**
     * Running sum of reported speeds and the number of samples in it; updateUserLocation divides
     * one by the other to get a mean speed.
     */
    private double mAverageSpeed = 0;
    private long mAverageSpeedSamples = 0;

    private AlertDialog mProgressDialog = null;

    /**
     * One-shot flag set by startRecordingRoute and cleared by displayRouteStartWarning, so the
     * "route started" dialog appears once per recording.
     */
    private boolean mDisplayStartRouteWarning = false;

    /**
     * Kept so that a second finished popup dismisses the first instead of stacking dialogs.
     */
    private AlertDialog mRouteFinishedDialog = null;

    private static final String TAG = "RouteTrackerRecordingMa";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defaults to true only when there are no arguments at all; a bundle without the key
        // yields false from getBoolean.
        boolean mappingEnabled = true;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mappingEnabled = bundle.getBoolean(EXTRA_MAPPING_ENABLED);
        }
        // Cleared first so that recreating the view does not append a second set of legend rows.
        mLegendLabels.clear();
        mLegendIcons.clear();
        mLegendLabels.add("2G");
        mLegendIcons.add(getResources().getDrawable(R.drawable.route_point_marker_2g_signal0));
        mLegendLabels.add("3G");
        mLegendIcons.add(getResources().getDrawable(R.drawable.route_point_marker_3g_signal0));
        mLegendLabels.add("4G");
        mLegendIcons.add(getResources().getDrawable(R.drawable.route_point_marker_4g_signal0));


        // With the argument false the layout gets a key listener for back; otherwise the other
        // layout is returned without one.
        if (!mappingEnabled) {
            ViewGroup mapView = (ViewGroup) inflater.inflate(R.layout.fragment_route_tracker_map, container, false);
            CommonResources.applyCustomTypeface(mapView);
            mapView.setFocusableInTouchMode(true);
            mapView.requestFocus();
            mapView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP and returning true consumes the press, so one
                    // back press triggers onBackKeyPressed once rather than on both down and up.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        onBackKeyPressed();
                        return true;
                    }

                    return false;
                }
            });

            return mapView;
        } else {
            ViewGroup noMapView = (ViewGroup) inflater.inflate(R.layout.fragment_route_tracker_nomap, container, false);
            CommonResources.applyCustomTypeface(noMapView);
            return noMapView;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any failure reading arguments leaves mLocation, mRouteDuration and mRouteType at their
        // defaults.
        try {
            Bundle arguments = getArguments();

            if (arguments != null) {
                mLocation = arguments.getParcelable("location");

                if (arguments.containsKey("route_duration")) {
                    mRouteDuration = arguments.getLong("route_duration");
                }
                if (arguments.containsKey("route_type")) {
                    mRouteType = arguments.getInt("route_type");
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        // A fresh marker set per activity creation; startRecordingRoute clears it again before a
        // new recording begins.
        mRouteMarkers = new RouteMarkers();
        mRouteMarkers.setName("Route");
        mUserLocationUpdateTime = 0;
        // Called before recording starts, so the start warning flag is still false here; it is
        // shown on a later timer tick once startRecordingRoute sets it.
        updateDurationView();

        // Views are looked up through the activity, so these IDs must be present in the activity's
        // view hierarchy by the time this runs.
        ListView legendListView = (ListView) getActivity().findViewById(R.id.signalLegendRecording);
        legendListView.setBackgroundColor(Color.WHITE);
        legendListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        legendListView.setAdapter(new RouteLegendAdapter(RouteTrackerRecordingMapFragment.this));

        ImageButton headerBtnBack = (ImageButton) getActivity().findViewById(R.id.header_btn_back);

        headerBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackKeyPressed();
            }
        });


        /**stop button of data recording **/
        final Button stopButton = (Button) getActivity().findViewById(R.id.footerButtonStop);
        // The stop button is given this background while recording; stopRecording switches it to
        // the default background.
        stopButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_test_cancel));
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                displayStopRecordingPrompt(true);
            }
        });

        // Start the recording
        try {
            // getService may return null when the service is not bound, in which case no recording
            // is started from here.
            MccService service = getService();
            if (service != null) {
                // Start here only if nothing is being recorded yet
                // - not a rotation change
                if (!service.getRouteTrackerManager().isRecording()) {
                    startRecordingRoute();
                }
                updateStatsView();
            }
        } catch (Exception e) { }

        // Map fragment
        try {
            MapsInitializer.initialize(getActivity());

            // The child map fragment is created once per fragment instance; onMapReady is called
            // back asynchronously and sets mMap.
            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
                mMapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this runs mMap is null, and both updateUserLocation and addRouteMarker skip
        // drawing on the map.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        Log.d(TAG, "onMapReady: KyivstarUaTheme");
        // Zoom gestures are switched off here after the earlier line enabled them, so the later
        // call is the one in effect.
        mMap.getUiSettings().setZoomGesturesEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // mUserLocationUpdateTime is still 0 at this point unless a position was drawn already, so
        // the 5-second throttle lets this first draw through.
        updateUserLocation(true);
        try {
            RouteTrackerManager rtm = getService().getRouteTrackerManager();

            if (rtm.isRecording()) {
                // Clears anything on the map and replays every point the manager has recorded so
                // far, which also clears the position marker just drawn.
                mMap.clear();
                Enumeration<RoutePoint> points = rtm.getRoute().points();
                while (points.hasMoreElements()) {
                    RoutePoint p = points.nextElement();
                    addRouteMarker(p);
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }



    /**
     * Returns false when the service is not bound, so callers treat "no service" the same as "not
     * recording".
     */
    public boolean isRouteRecording() {
        boolean result = false;

        MccService service = getService();
        if (service != null) {
            result = service.getRouteTrackerManager().isRecording();
        }

        return result;
    }

    /**
     * Returns the manager's current setup, or null when the service is not bound.
     */
    public RouteTrackerSetup getRouteSettings() {
        RouteTrackerSetup result = null;

        MccService service = getService();
        if (service != null) {
            result = service.getRouteTrackerManager().getCurrentSettings();
        }

        return result;
    }

    /**
     * Returns the route being recorded, or null when the service is not bound.
     */
    public Route getRecordingRoute() {
        Route result = null;

        MccService service = getService();
        if (service != null) {
            result = service.getRouteTrackerManager().getRoute();
        }

        return result;
    }

    /**
     * Redraws the position marker and accuracy circle from mLocation and optionally recentres the
     * camera, at most once every 5 seconds.
     */
    public void updateUserLocation(boolean moveCamera) {
        try {
            if (mMap == null) {
                return;
            }
            long timeNow = System.currentTimeMillis();

            // Don't update the GUI more than once every 5 seconds
            if ((timeNow - mUserLocationUpdateTime) <= 5000) {
                return;
            }

            if (mLocation == null) {
                return;
            }
            // The timestamp is only taken once a location exists, so calls with no location do not
            // delay the first real draw.
            mUserLocationUpdateTime = timeNow;

            if (mLocation.hasSpeed()) {
                mAverageSpeed += mLocation.getSpeed();
                mAverageSpeedSamples++;

                // After 20 samples the sum is divided by 20 and the count reset to 1, keeping the
                // mean while stopping the sum from growing: 20 samples of 6 give 120, then 6 with
                // count 1.
                if (mAverageSpeedSamples == 20) {
                    mAverageSpeedSamples = 1;
                    mAverageSpeed /= 20;
                }
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_maps_indicator_current_position));
            markerOptions.anchor((float) 0.5, (float) 0.5);

            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            // Circle radius is the location's accuracy in metres, so a less certain fix draws a
            // larger circle.
            circleOptions.radius(mLocation.getAccuracy());
            circleOptions.strokeColor(0xEE4D2EFF);
            circleOptions.fillColor(0x154D2EFF);
            circleOptions.strokeWidth(2);

            // Remove user location circle
            if (mUserLocationMarker != null) {
                // The old marker and circle are removed before new ones are added, keeping exactly
                // one of each on the map.
                mUserLocationMarker.remove();
            }
            if (mUserLocationCircle != null) {
                mUserLocationCircle.remove();
            }

            // Update the user location circle
            mUserLocationCircle = mMap.addCircle(circleOptions);

            // Update the user location Marker
            mUserLocationMarker = mMap.addMarker(markerOptions);

            if (moveCamera == false) {
                return;
            }

            // Update the camera position and bearing
            if (mLocation.hasSpeed() && mAverageSpeedSamples > 0) {
                // Location speeds are in metres per second; above a mean of 5 with a bearing, the
                // camera turns to the travel direction, otherwise it stays north-up.
                if (((mAverageSpeed / (double) mAverageSpeedSamples)) > 5 && mLocation.hasBearing()) {
                    // Zoom 17 and tilt 0 are used in all three camera branches; only the bearing
                    // differs.
                    CameraPosition cameraPosition = new CameraPosition(new LatLng(
                            mLocation.getLatitude(), mLocation.getLongitude()), 17, (float) 0, mLocation
                            .getBearing());
                    mMap.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                } else {
                    CameraPosition cameraPosition = new CameraPosition(new LatLng(
                            mLocation.getLatitude(), mLocation.getLongitude()), 17, (float) 0, 0);
                    mMap.moveCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                }
            } else {
                CameraPosition cameraPosition = new CameraPosition(new LatLng(
                        mLocation.getLatitude(), mLocation.getLongitude()), 17, (float) 0, 0);
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Locks on the fragment instance, the same monitor as the synchronized stopRecording, so
     * starting and stopping never overlap.
     */
    public void startRecordingRoute() {
        synchronized (this) {
            try {
                MccService service = getService();

                if (service != null) {
                    TextView footerDurationTextView = (TextView) getActivity().findViewById(R.id.footerDurationTextView);
                    // Formats the full duration before any time elapses: 754000 ms gives 12
                    // minutes, leaving 34000 ms, which gives 34 seconds.
                    long miillis = mRouteDuration;
                    long mins = miillis / 60000;
                    miillis -= (mins * 60000);
                    long secs = miillis / 1000;

                    String templateDuration = getResources().getString(R.string.route_tracker_duration_x_minutes);
                    String timeString = BralatroTools.pad((int) mins, 2) + ":" + BralatroTools.pad((int) secs, 2);
                    String durationString = String.format(templateDuration, timeString);

                    footerDurationTextView.setText(durationString);

                    // Clears drawn markers and the stored marker set so a new recording starts
                    // with an empty map.
                    if (mMap != null) {
                        mMap.clear();
                    }

                    mRouteMarkers.clear();
                    updateUserLocation(true);

                    RouteTrackerManager manager = service.getRouteTrackerManager();
                    // The three durations are in ms, built as 10, 60 and 15 seconds, with the
                    // timer trigger mask.
                    RouteTrackerSetup setup = new RouteTrackerSetup(mRouteType, (long) (10 * 1000), (long) (60 * 1000), (long) (15 * 1000), RouteTrackerSetup.TRIGGER_TIMER_MASK);

                    manager.setDisplayNotifications(true);
                    // mRouteDuration is passed as the route's maximum, which updateDurationView
                    // later reads back as getMaxDuration.
                    manager.startRecording("Route", setup, "", mRouteDuration, false);
                    manager.startLowPowerBatteryMonitor();
                    manager.startScreenOffMonitor();

                    // Picked up on the next updateDurationView run, which shows the started dialog
                    // on the UI thread.
                    mDisplayStartRouteWarning = true;
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Posts to the UI thread because it is called from the Timer's background thread as well as
     * from UI callbacks.
     */
    public void updateDurationView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    displayRouteStartWarning();

                    TextView footerDurationTextView = (TextView) getActivity().findViewById(R.id.footerDurationTextView);
                    Route route = getRecordingRoute();

                    if (route == null) {
                        return;
                    }

                    // Remaining time is max minus elapsed; for example 300000 minus 245500 leaves
                    // 54500 ms, giving 0 minutes and 54 seconds.
                    long remainingDuration = route.getMaxDuration() - route.getElapsedDuration();
                    long mins = remainingDuration / 60000;
                    remainingDuration -= (mins * 60000);
                    long secs = remainingDuration / 1000;

                    // Once elapsed passes the maximum, the parts go negative and are shown as zero
                    // instead.
                    if (secs < 0 || mins < 0) {
                        secs = 0;
                        mins = 0;
                    }

                    String templateDuration = getResources().getString(R.string.route_tracker_duration_x_minutes);
                    String timeString = BralatroTools.pad((int) mins, 2) + ":" + BralatroTools.pad((int) secs, 2);
                    String durationString = String.format(templateDuration, timeString);

                    footerDurationTextView.setText(durationString);
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }
            }
        });
    }


    /**
     * Writes the remaining time as a bare mm:ss string in bold, without the duration template used
     * by updateDurationView.
     */
    public void updateStatsView() {
        try {
            if (!isRouteRecording()) {
                return;
            }

            Route route = getRecordingRoute();
            if (route == null) {
                return;
            }

            TextView footerDurationTextView = (TextView) getActivity().findViewById(R.id.footerDurationTextView);
            footerDurationTextView.setTypeface(Typeface.DEFAULT_BOLD);

            long remainingDuration = route.getMaxDuration() - route.getElapsedDuration();
            long mins = remainingDuration / 60000;
            remainingDuration -= (mins * 60000);
            long secs = remainingDuration / 1000;
            String timeString = BralatroTools.pad((int) mins, 2) + ":" + BralatroTools.pad((int) secs, 2);
            footerDurationTextView.setText(timeString);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    // this prompt will appear after the user pressed stop button
    public void displayStopRecordingPrompt(final boolean finishAfterStop) {
        final String alertTitle = getString(R.string.route_tracker_stop_recording_title);
        final String alertMessage = getString(R.string.route_tracker_stop_recording_text);
        final String noStopping = getResources().getString(R.string.command_no);
        final String yesStopping = getResources().getString(R.string.command_yes);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(alertTitle)
                .setMessage(alertMessage)
                .setCancelable(false)
                .setNegativeButton(noStopping, null)
                .setPositiveButton(yesStopping, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // finishAfterStop is passed on so the save thread can also pop back to the
                        // "myroutes" entry when processing ends.
                        stopRecording(true, finishAfterStop);
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }


    //this prompt will appear after user pressed back screen button
    public void displayRecordInBackgroundPrompt() {
        final String alertTitle = getString(R.string.route_tracker_record_in_background_title);
        final String alertMessage = getString(R.string.route_tracker_record_in_background_text);

        final String labelStopAndExit = getResources().getString(R.string.route_tracker_record_in_background_no);
        final String labelContinue = getResources().getString(R.string.route_tracker_record_in_background_yes);
        final String labelReturnToSetup = getResources().getString(R.string.command_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(alertTitle)
                .setMessage(alertMessage)
                .setCancelable(true)
                .setNeutralButton(labelStopAndExit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        stopRecording(true, true);

                        getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        // With five entries on the back stack two are popped, otherwise one, after
                        // recording has been stopped.
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 5) {
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();

                        } else {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                })
                .setNegativeButton(labelReturnToSetup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(labelContinue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            // Position the list of routes at top
                            if (fm.popBackStackImmediate("myroutes", FragmentManager.POP_BACK_STACK_INCLUSIVE) == false) {
                                // Without a "myroutes" entry, four entries are popped when five
                                // are on the stack, otherwise three; recording keeps running in
                                // the service.
                                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 5) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }
                        }
                    }
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Shows the end-of-route dialog chosen by the stop reason; used for automatic finishes and
     * from onResume when recording is no longer active.
     */
    public void displayRouteFinishedPopup(int finishedCode) {
        // Dismissed first so repeated calls from onResume and the broadcast leave only one dialog
        // open.
        if (mRouteFinishedDialog != null) {
            mRouteFinishedDialog.dismiss();
        }
        if (mRefreshViewTimer != null) {
            // Cancelling stops further countdown refreshes, which would otherwise overwrite the
            // zero time set below.
            mRefreshViewTimer.cancel();
        }
        try {
            TextView footerDurationTextView = (TextView) getActivity().findViewById(R.id.footerDurationTextView);
            long mins = 0;
            long secs = 0;

            String timeString = BralatroTools.pad((int) mins, 2) + ":" + BralatroTools.pad((int) secs, 2);

            footerDurationTextView.setText(timeString);
        } catch (Exception e) {
        }

        String alertTitle = getString(R.string.route_tracker_route_finished_title);
        String alertMessage = getString(R.string.route_tracker_route_finished_text);
        String ok = getResources().getString(R.string.command_ok);

        // Low battery and screen-off reasons get their own texts; any other code, including the
        // default 0, keeps the generic finished text.
        if (finishedCode == RouteTrackerManager.ROUTE_STOP_REASON_LOW_BATTERY) {
            alertTitle = getString(R.string.route_tracker_route_finished_low_battery_title);
            alertMessage = getString(R.string.route_tracker_route_finished_low_battery_text);
        } else if (finishedCode == RouteTrackerManager.ROUTE_STOP_REASON_SCREEN_OFF) {
            alertTitle = getString(R.string.route_tracker_route_finished_screen_off_title);
            alertMessage = getString(R.string.route_tracker_route_finished_screen_off_text);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(alertTitle)
                .setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        NotificationReceiver.clearRouteNotifications(getActivity());

                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            // Position the list of routes at top
                            fm.popBackStack("myroutes", 0);
                        }
                    }
                });

        mRouteFinishedDialog = builder.create();
        mRouteFinishedDialog.show();
    }

    /**
     * Stops the manager, optionally shows a blocking progress dialog, then saves and sends the
     * route on a new thread so the UI thread is not held up.
     */
    public synchronized void stopRecording(boolean showDialog, final boolean finishAfterStop) {
        Button stopButton = (Button) getActivity().findViewById(R.id.footerButtonStop);
        stopButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_kyivstar_default));

        try {
            RouteTrackerManager rtm = getService().getRouteTrackerManager();
            // The returned route is stored in mRoute before the thread starts, since the thread
            // reads that field.
            mRoute = rtm.stopRecording();

            if (mRefreshViewTimer != null) {
                mRefreshViewTimer.cancel();
            }

            if (showDialog) {
                AlertDialog.Builder builder = UITools.buildStandardProgressAlert(getActivity(),
                        R.string.processing_data_title, R.string.processing_data_text);
                builder.setCancelable(false);

                mProgressDialog = builder.create();
                mProgressDialog.show();
            }

            BralatroTools.log(getClass().getName(), "Processing started!");
            // Activity and service are captured now so the thread does not depend on the fragment
            // still being attached.
            final FragmentActivity activity = getActivity();
            final MccService service = getService();
            Thread rtPThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (service != null) {
                        // The route is added to the upload queue and to the recorded routes list,
                        // each saved right after its add.
                        RouteTrackerQueue rtQueue = RouteTrackerQueue.getInstance(activity);
                        rtQueue.add(activity, mRoute);
                        rtQueue.save(activity);

                        RecordedRoutes rr = RecordedRoutes.getInstance(activity);
                        rr.add(activity, mRoute);
                        rr.save(activity);

                        // In debug mode the route is also written as an XML file named by its uid
                        // under MCC/routes; failures there are ignored.
                        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                            try {
                                FileTools.savesBytesToFile(
                                        activity,
                                        "MCC/routes",
                                        mRoute.getUid() + ".xml",
                                        mRoute.toXmlString(activity).getBytes(),
                                        false);
                                FileTools.registerFile(
                                        activity,
                                        "MCC/routes",
                                        mRoute.getUid() + ".xml");
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                        BralatroTools.log(getClass().getName(), "Processing finished!");
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        // Sending runs after both saves, so the queued route is already stored
                        // when data is sent.
                        service.sendData();

                        NotificationReceiver.clearRouteNotifications(activity);

                        if (finishAfterStop) {
                            FragmentManager fm = getFragmentManager();
                            if (fm != null) {
                                fm.popBackStack("myroutes", 0);
                            }
                        }
                    }
                }
            });
            rtPThread.start();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Chooses a marker image from the point's network type and signal, then adds it to the marker
     * set and, if the map is ready, to the map.
     */
    public void addRouteMarker(RoutePoint point) {
        try {
            // Points without a location are skipped, so they never reach the marker set or the
            // countdown refresh below.
            if (!point.hasLocation()) {
                return;
            }
            int markerId = 0;
            // Each image is resolved from a theme attribute, with the listed drawable as fallback.
            int new4gGoodSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gNormalPoint, R.drawable.route_point_marker_4g_signal0);
            int new4gPoorSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gPoorPoint, R.drawable.route_point_marker_4g_signal1);
            int new4ggNoSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker4gWarningPoint, R.drawable.route_point_marker_4g_signal2);
            int new3gGoodSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gNormalPoint, R.drawable.route_point_marker_3g_signal0);
            int new3gPoorSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gPoorPoint, R.drawable.route_point_marker_3g_signal1);
            int new3gNoSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker3gWarningPoint, R.drawable.route_point_marker_3g_signal2);
            int new2gGoodSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gNormalPoint, R.drawable.route_point_marker_2g_signal0);
            int new2gPoorSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gPoorPoint, R.drawable.route_point_marker_2g_signal1);
            int new2gNoSignalMarker = ThemeTools.getThemedResourceId(getActivity(), R.attr.routeTracker2gWarningPoint, R.drawable.route_point_marker_2g_signal2);

            // The frequency stored on the point is read from the collector's current snapshot at
            // the moment the marker is added.
            point.setmFrequency(getService().getDataCollector().getCurrentStateSnapshot().getInt("cell_location_gsm_arfcn"));
            point.setmRouteType(mRouteType);
            // Network type 4 uses -99 as the good threshold and -121 as the lower bound: -90 is
            // good, -105 is poor, -125 falls to the no-signal image.
            if (point.getNetworkTypeNumber() == 4) {
                mThresholdSignal = -99;
                mLowerBoundSignal = -121;
                if (point.getSignal() >= mThresholdSignal) {
                    markerId = new4gGoodSignalMarker;
                } else {
                    // The first check already caught values at or above the threshold, so reaching
                    // here means the signal is below it.
                    if (point.getSignal() <= mThresholdSignal && point.getSignal() >= mLowerBoundSignal) {
                        markerId = new4gPoorSignalMarker;
                    } else {
                        markerId = new4ggNoSignalMarker;
                    }
                }
            } else if (point.getNetworkTypeNumber() == 3) {
                // Type 3 bounds are -80 and -111: -85 is poor, -115 is no signal.
                mThresholdSignal = -80;
                mLowerBoundSignal = -111;
                if (point.getSignal() >= mThresholdSignal) {
                    markerId = new3gGoodSignalMarker;
                } else {
                    if (point.getSignal() <= mThresholdSignal && point.getSignal() >= mLowerBoundSignal) {
                        markerId = new3gPoorSignalMarker;
                    } else {
                        markerId = new3gNoSignalMarker;
                    }
                }
            } else if (point.getNetworkTypeNumber() == 2) {
                // Type 2 bounds are -70 and -101: -70 is good, -102 is no signal.
                mThresholdSignal = -70;
                mLowerBoundSignal = -101;
                if (point.getSignal() >= mThresholdSignal) {
                    markerId = new2gGoodSignalMarker;
                } else {
                    if (point.getSignal() <= mThresholdSignal && point.getSignal() >= mLowerBoundSignal) {
                        markerId = new2gPoorSignalMarker;
                    } else {
                        markerId = new2gNoSignalMarker;
                    }
                }
            }

            // If the network type is none of 2, 3 or 4, markerId stays 0 when it is passed here.
            MarkerOptions markerOptions = mRouteMarkers.addRoutePoint("point", point, markerId);
            if (markerOptions != null && mMap != null) {
                mMap.addMarker(markerOptions);
            }

            updateDurationView();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }


    /**
     * Starts the countdown refresh and the broadcast receiver each time the fragment becomes
     * visible; onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (mRefreshViewTimer != null) {
                mRefreshViewTimer.cancel();
            }

            mRefreshViewTimer = new Timer();
            mRefreshViewTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateDurationView();
                }
            }, 250, 500);

            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getActivity());
            // One receiver is registered under three filters; a single unregisterReceiver call
            // removes all three.
            instance.registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION"));
            instance.registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED"));
            instance.registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY"));
        } catch (Exception e) {
            // Ignore
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            // If the route was stopped automatically while this screen was not
            // visible, show the route finished dialog now so the user is not
            // left on the recording screen.
            MccService service = getService();
            if (service != null) {
                RouteTrackerManager rtm = service.getRouteTrackerManager();
                if (rtm.isRecording() == false) {
                    // getRouteStoppageReason picks the dialog text just as the broadcast's reason
                    // does.
                    displayRouteFinishedPopup(rtm.getRouteStoppageReason());
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (mRefreshViewTimer != null) {
                mRefreshViewTimer.cancel();
            }

            // Recording itself is not stopped here; it keeps running in the service while the
            // screen is hidden.
            BralatroTools.log(getClass().getName(), "onStop, isRouteRecording=" + isRouteRecording());

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            BralatroTools.log(getClass().getName(), "onDestroy, isRouteRecording=" + isRouteRecording());

            if (mUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Handles the three registered actions: a new location redraws the position, an added point
     * draws its marker, and an automatic finish shows the popup.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {
                    try {
                        Parcelable p = intent.getParcelableExtra("location");

                        if (p != null) {
                            // Only a non-null extra replaces mLocation, so a broadcast without a
                            // location keeps the last known one.
                            mLocation = (Location) p;
                            updateUserLocation(true);
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                } else if (action.equals("com.bralatro.mcc.api.routetracker.ROUTE_POINT_ADDED")) {
                    RoutePoint rPoint = (RoutePoint) intent.getSerializableExtra("point");
                    addRouteMarker(rPoint);
                } else if (action.equals("com.bralatro.mcc.api.routetracker.ROUTE_FINISHED_AUTOMATICALLY")) {
                    // A missing reason extra gives 0, which selects the generic finished text.
                    int reason = intent.getIntExtra("route_stop_reason", 0);
                    displayRouteFinishedPopup(reason);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };


    @Override
    public boolean onBackKeyPressed() {
        return goBack();
    }

    @Override
    public int getRequirements() {
        return 524;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    /**
     * Always returns true, so the back press is reported as handled in both branches.
     */
    public boolean goBack() {
        boolean result = false;

        if (isRouteRecording()) {
            // If we are recording, show
            // the are you sure you want to quit dialog.
            displayRecordInBackgroundPrompt();
            result = true;
        } else {
            // When not recording, two entries are popped to leave this screen and the one below
            // it.
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().popBackStack();
            result = true;
        }

        return result;
    }
    
    /**
     * Runs from updateDurationView on the UI thread; because the flag is cleared before the dialog
     * is built, later ticks do not show it again.
     */
    public void displayRouteStartWarning() {
        if (mDisplayStartRouteWarning) {
            mDisplayStartRouteWarning = false;
            String alertTitle = getString(R.string.route_tracker_route_started_message_title);
            String alertMessage = getString(R.string.route_tracker_route_started_message_text);
            // A theme check swaps in a different started message when the app uses that style.
            if ((getActivity().getApplicationInfo().theme == R.style.EETheme)) {
                alertMessage = getString(R.string.route_tracker_route_started_message_text_ee);
            }
            String ok = getString(R.string.command_ok);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setCancelable(false)
                    .setPositiveButton(ok, null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * Index i of mLegendLabels is shown with index i of mLegendIcons. Both lists must be
     * filled together, in the same order and to the same length.
     */
    private class RouteLegendAdapter extends BaseAdapter {
        /**
         * Inflater for legend rows, taken from the fragment's activity when the adapter is built.
         */
        private LayoutInflater inflater;
        private RouteTrackerRecordingMapFragment routeTrackerRecordingMapFragment;

        public RouteLegendAdapter(RouteTrackerRecordingMapFragment routeTrackerRecordingMapFragment) {
            inflater = LayoutInflater.from(getActivity());
            this.routeTrackerRecordingMapFragment = routeTrackerRecordingMapFragment;
        }

        @Override
        public int getCount() {
            return routeTrackerRecordingMapFragment.mLegendLabels.size();
        }

        @Override
        public Object getItem(int index) {
            return routeTrackerRecordingMapFragment.mLegendLabels.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Rows have no stable ids; every index reports 0.
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled row views are reused and only inflated when none is supplied.
            if (view == null) {
                view = inflater.inflate(R.layout.standard_list_item4, null);
            }

            final ImageView techTypeImage = (ImageView) view.findViewById(R.id.techTypeImage);
            final TextView thresholdSignal = (TextView) view.findViewById(R.id.thresholdSignal);

            // Each row is stretched to the list's current width.
            view.setMinimumWidth(parent.getWidth());
            view.setMinimumHeight(10);

            techTypeImage.setImageDrawable(routeTrackerRecordingMapFragment.mLegendIcons.get(index));
            thresholdSignal.setText(routeTrackerRecordingMapFragment.mLegendLabels.get(index));

            return view;
        }

    }
}
