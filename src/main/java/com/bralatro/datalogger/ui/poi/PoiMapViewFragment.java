/*
 * Shows points of interest around the device on a Google map, fetched from a server as XML and
 * grouped into one marker layer per type. onActivityCreated attaches a child map fragment and asks
 * for the map; onMapReady configures it, draws the user position and starts a background download
 * for the camera centre. The download thread parses the reply and posts to the UI thread, which
 * rebuilds the layers and redraws only the visible ones. Later camera moves start a new download
 * when none is running, unless the move follows a marker click. A per-type visibility map is read
 * from and written to a private file, and it applies only when no fixed POI types were passed in;
 * location broadcasts received while the fragment is started move the user marker.
 */
package com.bralatro.datalogger.ui.poi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;

public class PoiMapViewFragment extends BoundFragment implements GridActivityExtensions, OnMapReadyCallback {

    /**
     * Argument key for the POI types; a non-empty value turns off the visibility filter and its
     * dialog.
     */
    public static final String EXTRA_POI_TYPES = "poi_types";

    /**
     * Private file holding a serialized settings map whose "poi_visible" entry is the visibility
     * map.
     */
    private static final String POI_SETTINGS_FILENAME = "poi_settings.ser";
    
    private Location mLocation = null;
    private String mDownloadedData = null;
    private String mLabel = null;
    private GoogleMap mMap = null;
    private Marker mUserLocationMarker = null;
    private Circle mUserLocationCircle = null;
    /**
     * Centre used for each download query, starting at 0,0; set from camera moves and reset to the
     * user position by updateUserLocation, and read on the download thread.
     */
    private double mCameraLat = 0;
    private double mCameraLong = 0;

    /**
     * One layer per lowercase POI type; emptied and refilled on every successful download.
     */
    private HashMap<String,PoiMarkers> mPoiMarkers = null;
    /**
     * Per-type visibility that is saved to disk; null until loaded or created on a first load, and
     * a missing entry counts as visible.
     */
    private HashMap<String,Boolean> mPoiVisible = null;
    /**
     * Pending choices from the filter dialog, copied into mPoiVisible only when OK is pressed.
     */
    private HashMap<String,Boolean> mPoiVisibleTemp = null;
    private HashMap<String,Integer> mPoiDrawables;
    private SitePoiDownloaderThread mDownloadThread;
    private SupportMapFragment mMapFragment;
    /**
     * Set by a marker click so that the camera move which follows it does not start a reload;
     * cleared again when the camera goes idle.
     */
    private Boolean mSiteClicked = false;
    private String mPoiTypes = "";
    private boolean mSatelliteView  =false;

    /**
     * If arguments are set, onCreateView overwrites this value with their EXTRA_POI_TYPES entry,
     * which is null when that key is absent.
     */
    public static PoiMapViewFragment getInstance(String poiTypes) {
        PoiMapViewFragment fragment = new PoiMapViewFragment();
        fragment.mPoiTypes = poiTypes;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_map, container, false);
        CommonResources.applyCustomTypeface(view);

        // Loaded first so that mPoiVisible holds the saved choices before any download can rebuild
        // the layers.
        loadSettings();
        
        Bundle extras = this.getArguments();
        if (extras!=null) {
            mPoiTypes = extras.getString(EXTRA_POI_TYPES);
            mLabel = extras.getString("title_string");
            // Only kept briefly: onActivityCreated replaces it with the service's current
            // location.
            mLocation = extras.getParcelable("location");
        }
        
        // Icon for each lowercase type; createMapOverlays falls back to the store icon for any
        // type not listed here.
        mPoiDrawables = new HashMap<>();
        
        mPoiDrawables.put("stores", R.drawable.map_icon_store);
        mPoiDrawables.put("wifi", R.drawable.map_icon_wifi);
        mPoiDrawables.put("cafe", R.drawable.map_icon_cafe);
        mPoiDrawables.put("petrol", R.drawable.map_icon_petrol);
        mPoiDrawables.put("restaurant", R.drawable.map_icon_restaurant);
        mPoiDrawables.put("train", R.drawable.map_icon_station);
        mPoiDrawables.put("mosque", R.drawable.map_icon_mosque);
        mPoiDrawables.put("hotel", R.drawable.map_icon_hotel);
        mPoiDrawables.put("hospital", R.drawable.map_icon_hospital);
        mPoiDrawables.put("mall", R.drawable.map_icon_mall);
        mPoiDrawables.put("parking", R.drawable.map_icon_parking);
        mPoiDrawables.put("airport", R.drawable.map_icon_airport);
        mPoiDrawables.put("cinema", R.drawable.map_icon_cinema);
        mPoiDrawables.put("servingsite", R.drawable.map_icon_serving_site);
        mPoiDrawables.put("localsite", R.drawable.map_icon_neighbouring_site);
        
        mPoiMarkers = new HashMap<>();
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLocation = getService().getLocation();

        ((TextView) getActivity().findViewById(R.id.header_title_label)).setText(mLabel);

        try {
            MapsInitializer.initialize(getActivity());

            // Only the first call creates and attaches the map fragment; later calls reuse the one
            // already stored.
            if (mMapFragment == null) {
                mMapFragment =  SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.mapview, mMapFragment).commit();
                // onMapReady is called back once the map can be used, so mMap stays null until
                // then.
                mMapFragment.getMapAsync(this);
            }
        }
        catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Configures the map controls, adds the listeners, shows the user position
     * and starts downloading the points of interest.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // Returning false keeps the map's default click handling, which shows the info window and
        // moves the camera to the marker; the flag stops that move from starting a reload.
        mMap.setOnMarkerClickListener(marker -> {
            mSiteClicked = true;
            return false;
        });
        
        
        mMap.setOnCameraMoveListener(() -> {

            // On a user pan, the centre of the visible region becomes the next query point, for
            // example panning to 51.5,-0.1 makes the next download ask for POIs around 51.5,-0.1.
            if(!mSiteClicked) {

                mCameraLat = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter().latitude;
                mCameraLong = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter().longitude;


                // At most one download runs at a time; moves made during a download are dropped,
                // so its results match the centre read when it started.
                if (!mDownloadThread.isRunning()) {
                    mDownloadThread = new SitePoiDownloaderThread();
                    mDownloadThread.start();
                }

                mSiteClicked = false;
            }
        });
        
        
        // Clears a flag left by a marker click, so the next real pan reloads again.
        mMap.setOnCameraIdleListener(() -> {
            if(mSiteClicked)
                mSiteClicked = false;
        });

        // Called before the first download because it also sets the camera fields to the user
        // position, so the first query is centred on the user.
        updateUserLocation(true);
        
        mDownloadThread = new SitePoiDownloaderThread();
        mDownloadThread.start();

        mSatelliteView = false;
    }

    public void goBack() {
        FragmentManager fm = getFragmentManager();
		if (fm!=null) fm.popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private class SitePoiDownloaderThread extends Thread {
        /**
         * Volatile because the download thread writes it while the UI thread reads it in the
         * camera listener.
         */
        private volatile boolean isRunning = false;

        @Override
        public synchronized void start() {
            isRunning = true;
            super.start();
        }
        
        public void run() {
            try {

                isRunning = true;
                // A blocking network call, kept off the UI thread; the camera fields are read at
                // this moment, not when the thread was created.
                String data = HttpTools.getData(getActivity(),getReloadDownloadUrl(mCameraLat,mCameraLong));

                BralatroTools.log("MORGAN","run: MDOWNLOAD DATA = " + mDownloadedData);

                parseData(data);

            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            // Reached even after a failure because the catch above swallows it, so a failed
            // download never blocks later reloads.
            isRunning = false;

        }
        

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Parsing happens on the download thread; only the map and dialog work below is posted to
         * the UI thread.
         */
        public void parseData(String data) {
            try {
                BralatroTools.logError(getClass().getName(), data);
                BralatroTools.log("MORGAN","run: PARSED DATA = " + data);
                PointOfInterestXmlParser parser = new PointOfInterestXmlParser();
                ArrayList<PointOfInterestCollection> collections = parser.parse(data);

                // Layers are rebuilt on the UI thread, which also reads them when drawing and in
                // the dialogs.
                getActivity().runOnUiThread(() -> {
                    boolean firstLoad = false;
                    // A null or empty result keeps the old layers, and the map is just redrawn
                    // from them.
                    if(collections!=null){
                        if(collections.size() >0) {
                            firstLoad = createMapOverlays(collections);
                        }
                    }

                    // The filter dialog opens by itself only on the first load, when no fixed
                    // types were given and no saved visibility existed.
                    if (mPoiTypes==null || mPoiTypes.length() == 0) {
                        if (firstLoad) {
                            // Dialogs must be shown on the UI thread
                            applyMapOverlayFilter(false);
                            displayPoiFilter();
                        } else {
                            applyMapOverlayFilter(false);
                        }
                    } else {
                        applyMapOverlayFilter(false);
                    }
                });

            } catch (SAXException e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }
    
    /**
     * Uses the stored location, or 0,0 when there is none, and always asks for the "store" type.
     */
    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        double lat = 0;
        double lon = 0;
        if (mLocation!=null) {
            lat = mLocation.getLatitude();
            lon = mLocation.getLongitude();
        }
        BralatroTools.log("Morgan","POI URL - " + MccServiceSettings.poiUrl(lat, lon,"store"));
        return MccServiceSettings.poiUrl(lat, lon,"store");
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    
    @Override
    public int getRequirements() {
        return 8781;
    }
    
    /**
     * Same query as getDownloadUrl but for the given point; the download thread passes the camera
     * centre.
     */
    public String getReloadDownloadUrl(double lat, double lon) {
        BralatroTools.log("Morgan","POI URL - " + MccServiceSettings.poiUrl(lat, lon,"store"));
        return MccServiceSettings.poiUrl(lat, lon,"store");
    }
    
    public void applyMapOverlayFilter(boolean updateLocation) {
        if (mMap==null) return;
        
        // clear also removes the user marker and circle, which is why updateUserLocation is called
        // again below.
        mMap.clear();
        
        // The visibility filter only applies when no fixed POI types were requested
        boolean useFilter = (mPoiTypes==null || mPoiTypes.length()==0);
        
        ArrayList<LatLng> allMarkers = new ArrayList<LatLng>();
        
        // HashMap order is unspecified, so layers are drawn in no fixed order.
        for(String type : mPoiMarkers.keySet()) {
            PoiMarkers markers = mPoiMarkers.get(type);
            if (markers == null) continue;
            
            boolean show = true;
            // With mPoiVisible {"cafe": false} and layers cafe and wifi, cafe is hidden and wifi
            // shown; with fixed types every layer is shown.
            if (useFilter && mPoiVisible!=null && mPoiVisible.get(type)!=null) {
                show = mPoiVisible.get(type);
            }
            
            if (show) {
                for(int i=0;i<markers.size();i++) {
                    MarkerOptions markerView = markers.getMarker(i);
                    mMap.addMarker(markerView);

                    // Keep a track of the markers we have put on the map
                    allMarkers.add(markerView.getPosition());
                }
            }
        }
        
        try {
            
            // Puts the user marker and circle back after clear, and also resets the download
            // centre to the user position.
            updateUserLocation(updateLocation);
            
            if (allMarkers.size()>1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng ll : allMarkers) {
                    builder = builder.include(ll);
                }
                builder.build();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Runs on the UI thread. Returns true only when it has just created a fresh visibility
     * map.
     */
    public boolean createMapOverlays(ArrayList<PointOfInterestCollection> collections) {
        
        // A first load means there is no saved visibility and no fixed types; every type in that
        // response then starts visible.
        if (collections==null) return false;

        // Old layers are dropped, so a type missing from the new response vanishes from the map
        // and from the filter dialog.
        mPoiMarkers.clear();
        
        boolean firstLoad = false;
        if (mPoiVisible==null) {
            if (mPoiTypes==null || mPoiTypes.length() == 0) {
                mPoiVisible = new HashMap<>();
                firstLoad = true;
            }
        }
        
        for (PointOfInterestCollection collection : collections) {

            // Empty collections make no layer and no filter entry.
            if (collection==null || collection.size()<=0) continue;

            // Lowercased so it matches the keys of mPoiDrawables, mPoiVisible and mPoiMarkers.
            String poiType = collection.getType().toLowerCase();

            String poiTypeLabel = collection.getTypeLabel();

            // Default icon is the store icon
            int markerIcon = R.drawable.map_icon_store;
            Integer icon = mPoiDrawables.get(poiType);
            if (icon!=null) {
                markerIcon = icon;
            }

            // Create the one map layer
            // This PoiMarkers object contains GoogleMaps MarkerOptions that describe
            // how and where the markers are to be drawn

            PoiMarkers layer = new PoiMarkers();
            layer.setName(poiTypeLabel);
            layer.setType(poiType);

            // Add each point of interest as a marker to the map layer
            for (int i=0;i<collection.size();i++) {
                PointOfInterest poi = collection.getPointOfInterest(i);
                if (poi != null) {
                    layer.addPointOfInterest(poi, markerIcon);
                }
            }

            // If a response repeats a type, the later collection replaces the earlier layer.
            mPoiMarkers.put(poiType, layer);

            if (firstLoad) {
                mPoiVisible.put(poiType, true);
            }

        }
        
        // Does nothing while mPoiVisible is null, for example when fixed types were given.
        saveSettings();
        
        return firstLoad;
    }


    /**
     * Does nothing until both the map and a location exist; it replaces the previous marker and
     * circle, so at most one pair is on the map, and the circle radius is the location accuracy in
     * metres.
     */
    public void updateUserLocation(boolean zoom) {
        if (mMap==null || mLocation==null) {
            return;
        }

        MarkerOptions userMarker = new MarkerOptions();
        userMarker.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        userMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position));
        userMarker.anchor(0.5f, 0.5f);


        CircleOptions userLocationCircle = new CircleOptions();
        userLocationCircle.center(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        userLocationCircle.radius(mLocation.getAccuracy());
        userLocationCircle.strokeColor(0xee4d2eff);
        userLocationCircle.fillColor(0x154d2eff);
        userLocationCircle.strokeWidth(2);

        if (mUserLocationMarker!=null) {
            mUserLocationMarker.remove();
        }

        if (mUserLocationCircle!=null) {
            mUserLocationCircle.remove();
        }
        
        // A later camera move overwrites these values again.
        mCameraLat = mLocation.getLatitude();
        mCameraLong = mLocation.getLongitude();
        
        mUserLocationCircle = mMap.addCircle(userLocationCircle);
        mUserLocationMarker = mMap.addMarker(userMarker);
        
        if (zoom) {
            // Zoom level 12 centred on the user; used on the first draw, while later redraws and
            // location updates leave the camera where it is.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 12.0f));
        }
    }

    public void displayMenu() {
        
        Resources r = getResources();

        CharSequence[] items = {r.getString(R.string.poi_options_menu_toggle_satellite_view),
                r.getString(R.string.poi_options_menu_filter_poi)};

        // With fixed types, or before any layer exists, only the satellite toggle is offered, so
        // the second choice can only be picked when filtering makes sense.
        if ((mPoiTypes!=null && mPoiTypes.length()>0) || mPoiMarkers.keySet().size()==0) {
            items = new CharSequence[]{r.getString(R.string.poi_options_menu_toggle_satellite_view)};
        }
        
        final CharSequence[] choices = items;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String title = getResources().getString(R.string.poi_options_menu_title);
        String okButton = getResources().getString(R.string.command_ok);
        
        builder.setTitle(title);
        builder.setPositiveButton(okButton, null);
        builder.setItems(choices, (dialog, which) -> {
            switch (which) {
            case 0:
                // Toggle satellite view
                toggleSatelliteView();
                break;
            case 1:
                // Filter POIs
                displayPoiFilter();
                break;
            }
        }).show();
    }
    
    public void displayPoiFilter() {
        
        // The three arrays are parallel and filled in keySet order, so index which in the dialog
        // callback maps back to the same type.
        CharSequence[] choices = new CharSequence[mPoiMarkers.size()];
        String[] poiTypes = new String[choices.length];
        boolean[] checked = new boolean[choices.length];
        
        mPoiVisibleTemp = new HashMap<>();

        int i = 0;
        for (String key : mPoiMarkers.keySet()) {
            PoiMarkers layer = mPoiMarkers.get(key);
            choices[i] = layer.getName();
            poiTypes[i] = key;

            // Null entries are copied as null into the pending map but shown as checked, in line
            // with applyMapOverlayFilter treating them as visible.
            if (mPoiVisible != null) {
                Boolean val = mPoiVisible.get(key);
                mPoiVisibleTemp.put(key, val);
                
                // null values should show as visible
                if (val==null) val = true;
                checked[i] = val;
            } else {
                checked[i] = true;
                mPoiVisibleTemp.put(key, true);
            }
            
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getResources().getString(R.string.poi_filter_title);
        String okButton = getResources().getString(R.string.command_ok);
        builder.setTitle(title);
        // Only OK applies the pending choices, saves them and redraws; closing the dialog any
        // other way leaves mPoiVisible unchanged.
        builder.setPositiveButton(okButton, (dialog, which) -> {
            for (String key : mPoiVisibleTemp.keySet()) {
                mPoiVisible.put(key, mPoiVisibleTemp.get(key));
            }
            
            saveSettings();
            applyMapOverlayFilter(false);
        });

        builder.setMultiChoiceItems(choices, checked, (dialog, which, isChecked) -> {
            if (mPoiVisibleTemp!=null) {
                mPoiVisibleTemp.put(poiTypes[which], isChecked);
            }
        });

        builder.create().show();
    }


    /**
     * Needs onMapReady to have run, since mMap is used directly. Hybrid shows satellite
     * imagery with labels.
     */
    public void toggleSatelliteView() {

        // onMapReady sets the normal map type and clears this flag, so the two stay in step.
        if (mSatelliteView) {
            // Turn satellite view off
            Toast.makeText(getActivity(), R.string.poi_satellite_view_disabled, Toast.LENGTH_SHORT).show();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mSatelliteView = false;
        } else {
            // Turn satellite view on
            Toast.makeText(getActivity(), R.string.poi_satellite_view_enabled, Toast.LENGTH_SHORT).show();
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mSatelliteView = true;
        }

    }
    
    /**
     * The casts are unchecked; any failure leaves mPoiVisible null, so the next download builds
     * fresh defaults and opens the filter dialog.
     */
    private void loadSettings() {
        try {
            
            if (FileTools.privateFileExists(getActivity(),POI_SETTINGS_FILENAME)) {
                
                Object obj = FileTools.loadObjectFromPrivateFile(getActivity(),POI_SETTINGS_FILENAME);
                
                if (obj!=null) {
                    
                    HashMap<String, Object> settings = (HashMap<String, Object>) obj;
                    
                    if (settings.containsKey("poi_visible")) {
                        mPoiVisible = (HashMap<String, Boolean>) settings.get("poi_visible");
                    }
                }
            }
        } catch (ClassCastException e) {
            BralatroTools.logException(getClass().getName(), e);
            mPoiVisible = null;
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mPoiVisible = null;
        }
    }
    
    /**
     * Writes the same map layout that loadSettings reads back, with the visibility map under
     * "poi_visible".
     */
    private void saveSettings() {
        
        try {
            if (mPoiVisible==null) return;
            
            HashMap<String,Object> settings = new HashMap<>();
            settings.put("poi_visible", mPoiVisible);
            
            FileTools.saveObjectToPrivateFile(getActivity(), POI_SETTINGS_FILENAME, settings,true);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The action must match the one checked in onReceive.
            IntentFilter filter = new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the stored location and redraws the user marker without moving the camera; if the
     * extra is missing, mLocation becomes null and updateUserLocation returns early.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {
                    try {
                        mLocation = intent.getParcelableExtra("location");
                    } catch (Exception e) {
                    }
                    updateUserLocation(false);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    };
}
