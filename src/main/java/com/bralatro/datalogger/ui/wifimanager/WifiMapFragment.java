/*
 * Shows the stored Wi-Fi hotspots as markers on a Google map, with an information bar that
 * describes one hotspot and can start a connection to it. onCreateView wires the bar and buttons,
 * and onActivityCreated prompts to enable Wi-Fi, sets up the shared header and creates the child
 * map fragment. The map fragment's async callback onMapReady stores mMap and installs the marker
 * and map click listeners, so map methods stay no-ops while mMap is null. onResume redraws from
 * current system state and registers the local broadcast receiver, whose events then drive
 * wifiNetworkStateChanged and showHotspotsOnMap. Three fields, mSelectedHotspot, mConnectedHotspot
 * and isWifiOn, decide which hotspot updateInformationBar shows.
 */
package com.bralatro.datalogger.ui.wifimanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.wifimanager.BralatroWifiTools;
import com.bralatro.mcc.api.wifimanager.WifiHotspot;
import com.bralatro.mcc.api.wifimanager.WifiHotspots;

import java.util.Locale;

/**
 * Acts as a screen in the grid activity (GridActivityExtensions), as a bound fragment that can
 * reach the MccService through getService, and as the map-ready callback for its child map
 * fragment.
 */
public class WifiMapFragment extends BoundFragment implements GridActivityExtensions, OnMapReadyCallback {

    //Views
    private SupportMapFragment mMapFragment;
    /**
     * Stays null until onMapReady runs, so every map operation checks it first or is reached only
     * through a method that does.
     */
    private GoogleMap mMap = null;
    /**
     * Holds the one user-location marker, so updateUserLocation can remove the old marker before
     * adding a new one and focusOnUserLocation can read its position.
     */
    private Marker mUserLocationMarker = null;
    private ImageButton mUserLocationFocusBtn;
    private TextView mSelectedWifiTitle;
    private TextView mSelectedWifiSubtitle;
    private ImageView mSelectedWifiSignalStrength;
    private Button mSelectedWifiBtn;

    //Data
    private WifiHotspot mSelectedHotspot = null;
    /**
     * Set only by wifiNetworkStateChanged: the stored hotspot whose BSSID matches the connected
     * access point on CONNECTED, and null on DISCONNECTED. updateInformationBar compares BSSIDs
     * against it to pick the "connected" display.
     */
    private WifiHotspot mConnectedHotspot = null;
    /**
     * Five drawable ids resolved from theme attributes in onActivityCreated; the index equals the
     * signal level used by drawableForSignalLevel.
     */
    private int[] mSignalDrawableIds;
    /**
     * Created in onActivityCreated, registered in onResume and unregistered in onPause and
     * onDestroyView.
     */
    private HotspotLocalBroadcastReceiver mHotspotReceiver;
    /**
     * Counts taps on markers that yield no hotspot; reaching 5 opens the history list on the next
     * such tap.
     */
    private int mDebugListCounter = 0;
    /**
     * Counts taps on the bar title; every third tap flips mDebugger and resets to zero.
     */
    private int mDebugTitleCounter = 0;
    /**
     * When true, the bar title shows the BSSID instead of the SSID for hotspots that are not the
     * connected one.
     */
    private boolean mDebugger = false;
    /**
     * Cleared when a Wi-Fi state check finds Wi-Fi off and set again when the user agrees to
     * enable it. While false, map taps hide the bar instead of suggesting a hotspot.
     */
    private boolean isWifiOn = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom typeface is applied to the whole inflated tree and then to the info section
        // again.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_wifi_map, container, false);
        CommonResources.applyCustomTypeface(view);

        ViewGroup infoSectionBg = (ViewGroup) view.findViewById(R.id.wifi_suggested_view);
        CommonResources.applyCustomTypeface(infoSectionBg);
        // Tapping anywhere on the info section opens the suggested list, handing over whether a
        // connection exists and, if so, the connected hotspot.
        infoSectionBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiSuggestedList suggestedListFragment = new WifiSuggestedList();
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_IS_CONNECTED_EXTRA", mConnectedHotspot != null);
                if (mConnectedHotspot != null) {
                    bundle.putSerializable("com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_CURRENTLY_CONNECTED_EXTRA", mConnectedHotspot);
                }
                suggestedListFragment.setArguments(bundle);
                // Replacing the shared fragment_container with the back stack entry "wifilist"
                // lets the back button return to this map.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_vertical, R.anim.exit_vertical, R.anim.pop_enter_vertical, R.anim.pop_exit_vertical);
                fragmentTransaction.addToBackStack("wifilist");
                fragmentTransaction.replace(R.id.fragment_container, suggestedListFragment, "wifilist").commit();
            }
        });

        // Re-centres the camera on the last user-location marker. It does nothing before the map
        // or that marker exists.
        mUserLocationFocusBtn = (ImageButton) view.findViewById(R.id.user_focus_btn);
        mUserLocationFocusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusOnUserLocation();
            }
        });

        mSelectedWifiTitle = (TextView) infoSectionBg.findViewById(R.id.wifi_suggested_operator);
        mSelectedWifiTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden toggle: taps 1 and 2 only count; tap 3 flips debug mode, shows a toast
                // and resets the counter, so six taps turn it on and off again.
                mDebugTitleCounter++;
                if (mDebugTitleCounter == 3) {
                    if (mDebugger) {
                        mDebugTitleCounter = 0;
                        Toast.makeText(getActivity(), "Debug Off", Toast.LENGTH_SHORT).show();
                        mDebugger = false;
                    } else {
                        mDebugTitleCounter = 0;
                        Toast.makeText(getActivity(), "Debug On", Toast.LENGTH_SHORT).show();
                        mDebugger = true;
                    }
                }
            }
        });
        mSelectedWifiSubtitle = (TextView) infoSectionBg.findViewById(R.id.wifi_suggested_status);
        mSelectedWifiSignalStrength = (ImageView) infoSectionBg.findViewById(R.id.wifi_suggested_signal);

        mSelectedWifiBtn = (Button) infoSectionBg.findViewById(R.id.wifi_suggested_action_btn);
        mSelectedWifiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing without a selection; the button is hidden by updateInformationBar
                // whenever the bar shows no hotspot.
                if (mSelectedHotspot != null) {
                    /**
                     * Chosen Spot
                     */

                    WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // ENABLING counts as on, so a connection attempt is not blocked while the
                    // radio is still starting.
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                        connectToHotspot();
                    } else {
                        // Wi-Fi is off: the flag stops map taps from suggesting hotspots until the
                        // user answers the dialog.
                        isWifiOn = false;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.wifi_manager_enable_wifi_title);
                        builder.setMessage(R.string.wifi_manager_enable_wifi_text);
                        // Not cancelable, so the user must pick Yes or No; a back press cannot
                        // dismiss the prompt and leave the flag unresolved.
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                // After enabling Wi-Fi the flag is restored and the same selected
                                // hotspot is connected.
                                wifiManager.setWifiEnabled(true);
                                isWifiOn = true;
                                connectToHotspot();
                            }
                        });
                        builder.setNegativeButton(R.string.command_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Declining leaves this screen by popping the back stack.
                                goBack();
                            }
                        });
                        // Hides the bar while the prompt is shown.
                        updateInformationBar(null);
                        builder.show();
                    }
                }
            }
        });

        // Debug mode always starts off when the view is created, even if the fragment instance is
        // reused.
        mDebugTitleCounter = 0;
        mDebugger = false;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();

        // Attribute order matters: entry n is the icon for signal level n, from 0 to 4.
        mSignalDrawableIds = ThemeTools.getThemedResourceIds(getActivity(), new int[]{
                R.attr.wifiManagerIconSignalStrength_0,
                R.attr.wifiManagerIconSignalStrength_1,
                R.attr.wifiManagerIconSignalStrength_2,
                R.attr.wifiManagerIconSignalStrength_3,
                R.attr.wifiManagerIconSignalStrength_4
        });

        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Same Wi-Fi check as the connect button, run once when the screen opens; when Wi-Fi is
        // on, nothing is prompted.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            //Wi-Fi IS enabled
        } else {
            //Wi-Fi NOT enabled
            isWifiOn = false;

            // The Yes branch calls connectToHotspot, which returns early while mSelectedHotspot is
            // null; on this first prompt nothing is selected yet.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.wifi_manager_enable_wifi_title);
            builder.setMessage(R.string.wifi_manager_enable_wifi_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    isWifiOn = true;
                    connectToHotspot();
                }
            });
            builder.setNegativeButton(R.string.command_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    goBack();
                }
            });
            // Hides the bar while the prompt is shown.
            updateInformationBar(null);
            builder.show();
        }

        // Reconfigures the host activity's shared header: small logo, this screen's title and a
        // back button that pops the back stack.
        getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

        TextView title = (TextView) getActivity().findViewById(R.id.header_title_label);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.icon_wifi_manager));

        LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        leftPanel.setVisibility(View.VISIBLE);
        ImageButton backBtn = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
        Drawable backBtnDrawable = CommonResources.getNavigationBackButtonDrawable(getActivity());
        backBtn.setImageDrawable(backBtnDrawable);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // The right-hand buttons, registration indicator and spinner of the header are hidden for
        // this screen.
        LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        rightPanel.setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_registration_indicator).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_spinner).setVisibility(View.GONE);

        // Each new activity attachment starts with no selected hotspot; the bar is filled later by
        // refreshMapContent or by map events.
        mSelectedHotspot = null;

        // Created here so it exists before onResume registers it.
        mHotspotReceiver = new HotspotLocalBroadcastReceiver();

        try {
            MapsInitializer.initialize(getActivity());
            // The map fragment is created once. getMapAsync later calls onMapReady, which is where
            // mMap becomes non-null. Map initialisation errors are logged and the map is left
            // empty.
            if (mMapFragment == null) {
                // Guarded by the null check so a second onActivityCreated on the same instance
                // does not add another map fragment to R.id.mapview.
                mMapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
                mMapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // From here on the map methods of this class stop being no-ops.
        mMap = googleMap;

        // Gestures are limited to scroll and zoom; rotation, tilt, compass and zoom buttons are
        // off.
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        // Hotspot markers carry the hotspot as JSON in their snippet (set in showHotspotOnMap);
        // the user-location marker is added without a snippet.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                WifiHotspot selectedSpot = WifiHotspot.convertToWifiHotspot(marker.getSnippet());
                // No hotspot from the snippet: a hidden counter. Taps 1 to 5 raise it from 0 to 5,
                // and tap 6 opens the history list and resets it to 0.
                if (selectedSpot == null) {
                    if (mDebugListCounter == 5) {
                        mDebugListCounter = 0;
                        WifiHistoryList debugListFragment = new WifiHistoryList();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        fragmentTransaction.addToBackStack("wifilist");
                        fragmentTransaction.replace(R.id.fragment_container, debugListFragment, "wifilist").commit();
                    } else {
                        mDebugListCounter++;
                    }
                    // Returning true consumes the click, so the map does not open its default info
                    // window or move the camera.
                    return true;
                }
                // The tapped hotspot becomes the selection, and the bar describes it in whichever
                // state updateInformationBar finds.
                mSelectedHotspot = selectedSpot;
                updateInformationBar(mSelectedHotspot);
                return true;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection, then the bar falls back to the
                // connected hotspot, else to a suggestion while Wi-Fi is on, else hides.
                mSelectedHotspot = null;
                if (mConnectedHotspot != null) {
                    updateInformationBar(mConnectedHotspot);
                } else {
                    //Not currently connected to a Wi-Fi hotspot.
                    if (isWifiOn) {
                        //Wi-Fi is ON
                        mSelectedHotspot = suggestedWifi();
                        updateInformationBar(mSelectedHotspot);
                    } else {
                        //Wi-Fi is OFF
                        updateInformationBar(null);
                    }
                }
            }
        });

        // The initial camera jump to the user's position is not animated; if the service or its
        // location is missing, the camera stays where the map starts.
        MccService service = getService();
        if (service != null) {
            Location userLocation = service.getLocation();
            if (userLocation != null) {
                updateUserLocation(userLocation, false, true);
            }
        }

        // Draws markers as soon as the map exists, because the refresh in onResume may have run
        // while mMap was still null.
        showHotspotsOnMap(WifiHotspots.getInstance(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pulls the current Wi-Fi state and redraws markers, since broadcasts sent while the
        // receiver was unregistered are not replayed.
        refreshMapContent();
        // Resets the hidden history-list counter each time the screen comes back.
        mDebugListCounter = 0;

        // One receiver is registered under four separate filters, one per action; onReceive tells
        // them apart by action string.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(mHotspotReceiver, new IntentFilter("com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION"));
        broadcastManager.registerReceiver(mHotspotReceiver, new IntentFilter("com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION"));
        broadcastManager.registerReceiver(mHotspotReceiver, new IntentFilter("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION"));
        broadcastManager.registerReceiver(mHotspotReceiver, new IntentFilter("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION"));
    }

    @Override
    public void onPause() {
        // A single unregister call removes the receiver from every filter it was registered under.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHotspotReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            // Unregistering again here is wrapped in a catch so that any exception from this call
            // does not stop super.onDestroyView.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.unregisterReceiver(mHotspotReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Pops this screen off the back stack. It is skipped when the fragment is no longer attached
     * to a manager.
     */
    public void goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    public void refreshMapContent() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi network's DetailedState goes through the same handler the broadcasts use, so
        // the bar matches the system state before any broadcast arrives.
        wifiNetworkStateChanged(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState());

        showHotspotsOnMap(WifiHotspots.getInstance(getActivity()));
    }

    /**
     * Adds or replaces the user marker at the given position. The camera moves only when
     * moveCamera is true, animated or instantly depending on animate. Without a map, nothing
     * happens.
     */
    public void updateUserLocation(final Location location, boolean animate, boolean moveCamera) {

        // Zoom 17 is used for every camera move to the user in this class.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17);

        if (mMap != null) {

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location_map_marker));
            markerOptions.anchor(0.5f, 0.5f);

            if (moveCamera) {
                if (animate) {
                    mMap.animateCamera(center);
                } else {
                    mMap.moveCamera(center);
                }
            }

            // Removing the old marker first keeps at most one user marker on the map.
            if (mUserLocationMarker != null) {
                mUserLocationMarker.remove();
            }

            // The new marker is kept so later calls can replace it and focusOnUserLocation can
            // centre on it.
            mUserLocationMarker = mMap.addMarker(markerOptions);
        }
    }

    public void focusOnUserLocation() {
        if (mMap != null && mUserLocationMarker != null) {
            // Reads the position back from the marker, so the camera goes to the last location
            // drawn, not a fresh fix.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(mUserLocationMarker.getPosition().latitude, mUserLocationMarker.getPosition().longitude), 17);
            mMap.animateCamera(center);
        }
    }

    public WifiHotspot suggestedWifi() {
        try {
            // Asks the hotspot store for a suggestion from its latest scan, using the bound
            // service. Any exception is logged and null is returned, which hides the bar.
            return WifiHotspots.getInstance(getActivity()).suggestedHotspotFromLatestScan(getService());
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return null;
    }

    /**
     * Works on mSelectedHotspot and returns at once when it is null.
     */
    public void connectToHotspot() {
        if (mSelectedHotspot != null) {
            try {
                // A substring test: a capabilities string such as "[WPA2-PSK-CCMP]" contains
                // "WPA", so WPA2 networks also take the settings route.
                if (mSelectedHotspot.getCapabilities().contains("WPA")
                        || mSelectedHotspot.getCapabilities().contains("WEP")) {

                    // Secured networks are handed to the system Wi-Fi picker, where the user
                    // enters credentials; this code makes no connection attempt for them.
                    getActivity().startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                } else {
                    // The user-connect flag is written to shared preferences before the attempt,
                    // whatever the attempt's result.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE).edit();
                    editor.putBoolean(AlertDialogActivity.PREFS_WIFI_USER_CONNECT, true);
                    editor.apply();

                    // If the attempt fails, a dialog names the SSID. If it succeeds, the button
                    // shows "connecting" and is disabled until state broadcasts change the bar.
                    if (!BralatroWifiTools.attemptToConnect(getActivity(), mSelectedHotspot)) {
                        String networkSSID = mSelectedHotspot.getSsid();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.wifi_manager_connection_error_title)
                                .setMessage(String.format(getString(R.string.wifi_manager_connection_error_text), networkSSID))
                                .setPositiveButton(R.string.command_ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        mSelectedWifiBtn.setText(R.string.wifi_manager_connecting);
                        mSelectedWifiBtn.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Called for the intermediate connection states. The bar and button change only while the
     * Wi-Fi network is connected or connecting; otherwise the call does nothing.
     */
    public void updateConnectionStatus(String btnText) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
            updateInformationBar(mSelectedHotspot);
            // The button text is set after updateInformationBar, so the state text replaces the
            // "Connect" label that call may have set, and the button stays disabled.
            mSelectedWifiBtn.setText(btnText);
            mSelectedWifiBtn.setEnabled(false);
        }
    }

    /**
     * Null hides all four bar views. Otherwise the checks run in order: the connected hotspot
     * (matched by BSSID) first, then a hotspot in the latest scan, then one seen earlier.
     */
    public void updateInformationBar(WifiHotspot hotspot) {
        if (hotspot == null) {
            mSelectedWifiTitle.setVisibility(View.GONE);
            mSelectedWifiSubtitle.setVisibility(View.GONE);
            mSelectedWifiSignalStrength.setVisibility(View.GONE);
            mSelectedWifiBtn.setVisibility(View.GONE);
        } else {
            mSelectedWifiTitle.setVisibility(View.VISIBLE);
            mSelectedWifiSubtitle.setVisibility(View.VISIBLE);
            mSelectedWifiSignalStrength.setVisibility(View.VISIBLE);
            mSelectedWifiBtn.setVisibility(View.VISIBLE);

            // Fetched before the branch because the second check asks whether this hotspot appears
            // in the latest scan.
            WifiHotspots hotspots = WifiHotspots.getInstance(getActivity());

            // Connected wins even over the debug title: the SSID is always shown here and the
            // connect button is hidden.
            if (mConnectedHotspot != null && hotspot.getBssid().equals(mConnectedHotspot.getBssid())) {
                //Currently connected to this spot
                mSelectedWifiTitle.setText(hotspot.getSsid());
                mSelectedWifiSubtitle.setText(R.string.wifi_manager_connected);
                mSelectedWifiBtn.setVisibility(View.GONE);

                // The signal icon is tinted with theme colours, falling back to the basic light
                // icon colours; if the cached bitmap is null, the previous image stays.
                int colourResourceTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
                int colourResourceBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
                Bitmap signalLevelBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), this.drawableForSignalLevel(hotspot.getSignaLevel()), colourResourceTop, colourResourceBottom);
                if (signalLevelBitmap != null) {
                    mSelectedWifiSignalStrength.setImageBitmap(signalLevelBitmap);
                }
            } else if (hotspots.existsInLatestScan(hotspot)) {
                //Found in the latest scan
                mSelectedWifiTitle.setText(mDebugger ? hotspot.getBssid() : hotspot.getSsid());
                mSelectedWifiSubtitle.setText(R.string.wifi_manager_in_range);
                mSelectedWifiBtn.setText(R.string.wifi_manager_connect);

                // In range: same tinted signal icon as the connected case.
                int colourResourceTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
                int colourResourceBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
                Bitmap signalLevelBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), this.drawableForSignalLevel(hotspot.getSignaLevel()), colourResourceTop, colourResourceBottom);
                if (signalLevelBitmap != null) {
                    mSelectedWifiSignalStrength.setImageBitmap(signalLevelBitmap);
                }

                // The button is visible in range but enabled only when no hotspot is connected, so
                // a second connection cannot be started from here.
                if (mConnectedHotspot != null) {
                    mSelectedWifiBtn.setEnabled(false);
                } else {
                    mSelectedWifiBtn.setEnabled(true);
                }
            } else {
                //Not found in the latest scan
                mSelectedWifiTitle.setText(mDebugger ? hotspot.getBssid() : hotspot.getSsid());
                // Out of range: the subtitle joins the "last seen" string with a wordy form of the
                // stored UTC time, and the connect button is hidden.
                mSelectedWifiSubtitle.setText(getActivity().getString(R.string.wifi_manager_last_seen) + BralatroTools.utcToWordyTimestamp(hotspot.getLastSeen()));
                mSelectedWifiBtn.setVisibility(View.GONE);

                int colourResourceTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
                int colourResourceBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
                Bitmap signalLevelBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), this.drawableForSignalLevel(hotspot.getSignaLevel()), colourResourceTop, colourResourceBottom);
                if (signalLevelBitmap != null) {
                    mSelectedWifiSignalStrength.setImageBitmap(signalLevelBitmap);
                }
            }
        }
    }

    /**
     * Shows a hotspot as in range with a visible but disabled button. Unlike updateInformationBar
     * it does not change the visibility of the title, subtitle or icon.
     */
    public void updateInformationBarConnectingSpot(WifiHotspot hotspot) {
        mSelectedWifiTitle.setText(hotspot.getSsid());
        mSelectedWifiSubtitle.setText(R.string.wifi_manager_in_range);
        mSelectedWifiBtn.setVisibility(View.VISIBLE);
        mSelectedWifiBtn.setEnabled(false);

        int colourResourceTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int colourResourceBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
        Bitmap signalLevelBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), this.drawableForSignalLevel(hotspot.getSignaLevel()), colourResourceTop, colourResourceBottom);
        if (signalLevelBitmap != null) {
            mSelectedWifiSignalStrength.setImageBitmap(signalLevelBitmap);
        }
    }

    /**
     * Maps a signal level to a themed icon: 0 or below uses index 0, and levels from 1 up index
     * the array directly, so level 3 gives mSignalDrawableIds[3].
     */
    public int drawableForSignalLevel(int level) {
        if (level >= 1) {
            return mSignalDrawableIds[level];
        }
        return mSignalDrawableIds[0];
    }

    /**
     * Central handler for Wi-Fi state, fed by refreshMapContent and by the state-change broadcast;
     * states with no branch here, such as IDLE, change nothing.
     */
    public void wifiNetworkStateChanged(DetailedState connectionState) {

        WifiHotspots hotspots = WifiHotspots.getInstance(getActivity());

        try {
            if (connectionState == DetailedState.CONNECTED) {
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
                // The connected access point's BSSID is looked up in the hotspot store. If the
                // store has no entry for it, mConnectedHotspot stays null and the bar is hidden.
                mConnectedHotspot = hotspots.spotForKey(connectedWifiInfo.getBSSID());
                updateInformationBar(mConnectedHotspot);
            } else if (connectionState == DetailedState.DISCONNECTED) {
                // On disconnect the connected hotspot is cleared. A suggestion is shown only while
                // Wi-Fi is on and nothing is selected, so a user's selection survives the
                // disconnect.
                mConnectedHotspot = null;
                if (isWifiOn) {
                    //Wi-Fi is ON
                    if (mSelectedHotspot == null) {
                        mSelectedHotspot = suggestedWifi();
                        updateInformationBar(mSelectedHotspot);
                    }
                }
                // Returns early; the remaining branches cover only intermediate and failed states.
                return;
            } else if (connectionState == DetailedState.AUTHENTICATING) {
                updateConnectionStatus(getString(R.string.wifi_manager_authenticating));
            } else if (connectionState == DetailedState.CONNECTING) {
                updateConnectionStatus(getString(R.string.wifi_manager_connecting));
            } else if (connectionState == DetailedState.DISCONNECTING) {
                updateConnectionStatus(getString(R.string.wifi_manager_disconnecting));
            } else if (connectionState == DetailedState.FAILED) {
                updateConnectionStatus(getString(R.string.wifi_manager_failed));
            }
        } catch (Exception e) {
            BralatroLogger.getInstance().logException(getClass().getName(), e);
        }
    }

    /**
     * Adds one marker for a hotspot, unless it is null, filtered out or has no location.
     */
    public void showHotspotOnMap(WifiHotspot hotspot) {
        if (hotspot != null) {
            String operatorWifiName = MccServiceSettings.getOperatorWifiName(getActivity());
            // With an operator Wi-Fi name set, only hotspots whose SSID contains it, ignoring
            // case, or that have been connected before are drawn. For example, operator name "abc"
            // keeps "ABC_Guest" and drops "HomeNet" unless it has connected.
            if (!(operatorWifiName == null || operatorWifiName.length() == 0)) {
                if (!hotspot.getSsid().toLowerCase(Locale.getDefault()).contains(operatorWifiName.toLowerCase(Locale.getDefault())) && !hotspot.hasConnected()) {
                    return;
                }
            }
            // Hotspots without a stored location are skipped.
            Location loc = hotspot.getLocation();
            if (loc != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(loc.getLatitude(), loc.getLongitude()));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.title(hotspot.getSsid());
                // The snippet carries the hotspot as JSON, which the marker click listener turns
                // back into a WifiHotspot.
                markerOptions.snippet(hotspot.convertToJson().toString());

                // The connected hotspot, matched by BSSID, gets its own icon; every other hotspot
                // gets the nearby icon.
                if (mConnectedHotspot != null && hotspot.getBssid().equals(mConnectedHotspot.getBssid())) {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi_connected_spot_location_map_marker));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi_near_spot_location_map_marker));
                }

                // mMap is not checked here. showHotspotsOnMap calls this only after checking
                // it is non-null.
                mMap.addMarker(markerOptions);
            }
        }
    }

    /**
     * Full redraw: wipes the map, re-adds the user marker and adds a marker for every hotspot in
     * the store.
     */
    public void showHotspotsOnMap(WifiHotspots hotspots) {

        if (mMap != null) {
            // clear() also removes the user-location marker, which is why it is re-added below.
            mMap.clear();

            // The user marker is restored without moving the camera, so the user's pan and zoom
            // survive a redraw.
            MccService service = getService();
            if (service != null) {
                Location userLocation = service.getLocation();
                if (userLocation != null) {
                    updateUserLocation(userLocation, false, false);
                }
            }

            // Iterates over every key in the store; showHotspotOnMap decides which hotspots
            // actually get a marker.
            for (String uid : hotspots.uidsSet()) {
                WifiHotspot hotspot = hotspots.spotForKey(uid);
                showHotspotOnMap(hotspot);
            }
        }
    }

    /**
     * Receives the Wi-Fi manager's local broadcasts and keeps the map and the information bar in
     * step with them. It is registered for four actions in onResume and unregistered as a whole in
     * onPause.
     */
    private class HotspotLocalBroadcastReceiver extends BroadcastReceiver {

        /**
         * Uses the hosting activity's context for the hotspot store rather than the context passed
         * in.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Bundle intentExtras = intent.getExtras();

            // New scan data: all markers are redrawn from the store.
            if (intentAction.equals("com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION")) {
                WifiHotspots hotspots = WifiHotspots.getInstance(getActivity());
                if (hotspots != null) {
                    showHotspotsOnMap(hotspots);
                }
            } else if (intentAction.equals("com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION")) {
                // A missing connection_state extra defaults to "IDLE", which
                // wifiNetworkStateChanged has no branch for, so such a broadcast changes nothing.
                String stateStr = (intentExtras.containsKey("connection_state")) ? intentExtras.getString("connection_state") : "IDLE";
                DetailedState state = DetailedState.valueOf(stateStr);
                if (state != null) {
                    wifiNetworkStateChanged(state);
                }
            } else if (intentAction.equals("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION")) {

                // The broadcast carries a ScanResult; its BSSID is the store key for the matching
                // hotspot.
                WifiHotspots hotspots = WifiHotspots.getInstance(getActivity());
                ScanResult foundNetwork = intent.getParcelableExtra("scan_result");

                // The selection is replaced even while connected, so a later map interaction or
                // connect acts on this hotspot.
                mSelectedHotspot = hotspots.spotForKey(foundNetwork.BSSID);

                // While connected, the bar keeps showing the connected hotspot and only the
                // selection changes.
                if (mConnectedHotspot == null) {
                    updateInformationBar(mSelectedHotspot);
                }
            } else if (intentAction.equals("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION")) {
                // Out of range: the bar falls back to the connected hotspot, or else to a fresh
                // suggestion that also becomes the selection.
                if (mConnectedHotspot != null) {
                    updateInformationBar(mConnectedHotspot);
                } else {
                    //Not currently connected to a Wi-Fi hotspot.
                    mSelectedHotspot = suggestedWifi();
                    updateInformationBar(mSelectedHotspot);
                }
            }
        }
    }

    /**
     * Both download hooks of GridActivityExtensions return null for this screen.
     */
    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    /**
     * Fixed value returned to the grid activity as this screen's requirements.
     */
    @Override
    public int getRequirements() {
        return 10752;
    }
}
