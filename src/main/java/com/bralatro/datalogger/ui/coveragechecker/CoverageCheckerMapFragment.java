/*
 * Draws a map with coverage tiles for one chosen technology (2G, 3G or 4G), a marker and accuracy
 * circle for the user's location, and markers for network sites fetched around the best known
 * location. onCreateView reads the arguments that decide which technology buttons show and which
 * coverage starts selected. onActivityCreated asks for the map asynchronously, and onMapReady then
 * sets it up, draws the location, adds the tile overlay and any site markers already built. A
 * background SitePoiDownloaderThread downloads and parses site data, then passes it to
 * createCoverageSites on the UI thread, which groups cells into sites and sites into same-position
 * clusters that addSiteMarkers turns into markers. Changing the coverage clears the whole map in
 * setupTileProvider, so the location and site markers are drawn again each time; location
 * broadcasts received between onStart and onStop move the user marker.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.poi.PoiMarkers;
import com.bralatro.datalogger.ui.poi.PointOfInterest;
import com.bralatro.datalogger.ui.poi.PointOfInterestCollection;
import com.bralatro.datalogger.ui.poi.PointOfInterestXmlParser;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Operators;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The map is handed over through onMapReady after onActivityCreated calls getMapAsync. Until then
 * mMap is null, and setupTileProvider, refreshUserLocation and loadSiteMarkers skip all drawing.
 */
public class CoverageCheckerMapFragment extends BoundFragment implements GridActivityExtensions, OnMapReadyCallback {

    /**
     * Argument keys read in onCreateView. The supported and available values are bit masks built
     * from the COVERAGE_ flags, and the initial coverage is a single flag. The location and title
     * are read under the literal keys "location" and "title_string" instead of constants.
     */
    public static String EXTRA_COVERAGES_SUPPORTED = "com.bralatro.datalogger.ui.coveragechecker.COVERAGES_SUPPORTED_EXTRA";
    public static String EXTRA_COVERAGES_AVAILABLE = "com.bralatro.datalogger.ui.coveragechecker.COVERAGES_AVAILABLE_EXTRA";
    public static String EXTRA_INITIAL_COVERAGE = "com.bralatro.datalogger.ui.coveragechecker.INITIAL_COVERAGE_EXTRA";
    public static String EXTRA_LOCATION_STRING = "com.bralatro.datalogger.ui.coveragechecker.LOCATION_STRING";
    public static String EXTRA_DISABLE_SITE_DOWNLOAD = "com.bralatro.datalogger.ui.coveragechecker.DISABLE_SITE_DOWNLOAD_EXTRA";
    /**
     * Used for some of the log calls in this class; others use the class name instead.
     */
    private static final String TAG = " CoverageCheckerMapFragment";

    /**
     * The coverage values are single bits, so they can be ORed into masks: 2G|3G|4G gives 7.
     * mCurrentCoverage holds exactly one flag and also indexes COVERAGE_TYPES. That is why the
     * array has empty entries at 0 and 3, so that index 4 yields "4G".
     */
    public static final int COVERAGE_NONE = 0;
    public static final int COVERAGE_2G = 1;
    public static final int COVERAGE_3G = 2;
    public static final int COVERAGE_4G = 4;
    public static final String COVERAGE_TYPES[] = { "", "2G", "3G", "", "4G" };
    /**
     * Loaded from a string array resource each time a view is created. displaySitePopup indexes it
     * directly with the technology value of a site, so the resource order has to follow the mask
     * values: a site with 2G and 3G (value 3) picks the fourth entry.
     */
    public static String[] AVAILABLE_TECHNOLOGIES;

    /**
     * The supported mask decides which coverage buttons are visible. The available mask decides
     * whether the detail popup shows a tick or a cross for each technology. Both start as all
     * three technologies (7) and keep that value when the arguments omit them.
     */
    private int mCoveragesSupported = COVERAGE_2G | COVERAGE_3G | COVERAGE_4G;
    private int mCoveragesAvailable = COVERAGE_2G | COVERAGE_3G | COVERAGE_4G;

    /**
     * Last known user position, taken from the arguments, the service or location broadcasts. A
     * null value stops refreshUserLocation from drawing anything. mLocationString is the title for
     * the detail popup and is kept non-null so its length can be checked.
     */
    private Location mLocation = null;
    private String mLocationString = "";

    private GoogleMap mMap = null;
    private Marker mUserLocationMarker = null;
    private Circle mUserLocationCircle = null;
    /**
     * The currently selected coverage flag, read by the tile provider each time it fetches a tile.
     * It defaults to 2G here, but onCreateView falls back to 3G whenever arguments exist without
     * an initial coverage.
     */
    private int mCurrentCoverage = COVERAGE_2G;

    /**
     * mSites maps a site key ("name:address", or "lat,lon" for unnamed sites) to its site.
     * mClusteredSites maps an exact "lat,lon" string to every site at that point. Each site marker
     * is titled with its cluster key, so a marker click can find its sites. mSiteMarkers stays
     * null until createCoverageSites runs, and while it is null a new download may be started.
     */
    private HashMap<String, CoverageCheckerSite> mSites = null;
    private HashMap<String, ArrayList<CoverageCheckerSite>> mClusteredSites = null;
    private PoiMarkers mSiteMarkers = null;

    /**
     * Details of the serving cell, filled in by createCoverageSites when the address of a
     * downloaded cell equals the current CGI string. While mConnectedCellName is null the detail
     * popup shows only its title, and mConnectedCellTech keeps -1.
     */
    private LatLng mConnectedCellLoc = null;
    private String mConnectedCellCgi = null;
    private String mConnectedCellName = null;
    private String mConnectedCellSiteName = null;
    private int mConnectedCellTech = -1;
    private String mConnectedCellAzimuth = null;
    private String mConnectedCellTilt = null;
    private String mConnectedCellPower = null;

    private String mTitle = null;

    /**
     * When true, no download thread is ever started, so no site markers appear and the
     * connected-cell details stay empty.
     */
    private boolean mDisableSiteDownload = false;

    /**
     * Created once in onActivityCreated and cleared in onStop, so that coming back after a stop
     * builds and attaches a fresh map fragment.
     */
    private SupportMapFragment mMapFragment;

    private Button mCoverage2gButton;
    private Button mCoverage3gButton;
    private Button mCoverage4gButton;

    private boolean kyivstarSpecific = false;

    /**
     * A Java Thread can be started only once, so every new download creates a new instance. The
     * one created in onActivityCreated is not started there. It exists so that the isRunning()
     * checks in onResume and the button handlers have an object to call.
     */
    private SitePoiDownloaderThread mDownloadThread;

    /**
     * Entries 0 and 1 hold 0 rather than a drawable; entries 2 to 10 hold the cluster drawables,
     * so the table covers values up to 10.
     */
    private static final int SITE_CLUSTER_DRAWABLES[] = { 0, 0, R.drawable.coverage_site_icon_cluster_2, R.drawable.coverage_site_icon_cluster_3,
            R.drawable.coverage_site_icon_cluster_4,
            R.drawable.coverage_site_icon_cluster_5, R.drawable.coverage_site_icon_cluster_6,
            R.drawable.coverage_site_icon_cluster_7, R.drawable.coverage_site_icon_cluster_8,
            R.drawable.coverage_site_icon_cluster_9, R.drawable.coverage_site_icon_cluster_10};

    /**
     * Inflates the layout, applies the arguments, hides the buttons for technologies that are not
     * supported, and wires up the three coverage buttons. The map does not exist yet at this
     * point. It is requested later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The array is static but needs resources, so it is refreshed from the current resources
        // with each new view.
        AVAILABLE_TECHNOLOGIES = getResources().getStringArray(R.array.coverage_checker_available_tech);

        kyivstarSpecific = true;

        // The view is inflated without attaching it to the container, as onCreateView requires;
        // the fragment framework attaches it.
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_coverage_checker_map, container, false);

        CommonResources.applyCustomTypeface(v);

        // load arguments...
        Bundle args = getArguments();
        // Without arguments all the field defaults stay as they are: all technologies supported
        // and available, 2G selected, no download disabling and no title.
        if (args != null) {
            mCoveragesSupported = args.getInt(EXTRA_COVERAGES_SUPPORTED, COVERAGE_2G | COVERAGE_3G | COVERAGE_4G);
            mCoveragesAvailable = args.getInt(EXTRA_COVERAGES_AVAILABLE, COVERAGE_2G | COVERAGE_3G | COVERAGE_4G);
            mCurrentCoverage = args.getInt(EXTRA_INITIAL_COVERAGE, COVERAGE_3G);

            // getString returns null when the key is missing. The null is replaced with "" below
            // because displayDetailPopup calls length() on this string.
            mLocationString = args.getString(EXTRA_LOCATION_STRING);
            // The location passed in may be replaced in onActivityCreated by the service's current
            // location, when the service has one.
            mLocation = args.getParcelable("location");

            mTitle = args.getString("title_string");

            if (mLocationString == null) {
                mLocationString = "";
            }

            mDisableSiteDownload = args.getBoolean(EXTRA_DISABLE_SITE_DOWNLOAD, false);
        }

        // get buttons
        mCoverage2gButton = (Button) v.findViewById(R.id.coverage_checker_btn_2g);
        mCoverage3gButton = (Button) v.findViewById(R.id.coverage_checker_btn_3g);
        mCoverage4gButton = (Button) v.findViewById(R.id.coverage_checker_btn_4g);

        // work out which buttons we show based on the technology supported by the service
        if ((mCoveragesSupported & COVERAGE_2G) == 0) {
            mCoverage2gButton.setVisibility(View.GONE);
        }

        if ((mCoveragesSupported & COVERAGE_3G) == 0) {
            mCoverage3gButton.setVisibility(View.GONE);
        }

        if ((mCoveragesSupported & COVERAGE_4G) == 0) {
            mCoverage4gButton.setVisibility(View.GONE);
        }

        // set up button click handlers
        mCoverage2gButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentCoverage != COVERAGE_2G) {
                    mCurrentCoverage = COVERAGE_2G;
                    // Also rebuilds the tile overlay and re-adds the location and site markers,
                    // because setupTileProvider clears the map.
                    updateCoverageButtonBar();
                    // A download starts only when downloads are allowed, none is running and no
                    // site markers have been built yet. Because a failed or empty download leaves
                    // mSiteMarkers null, switching coverage retries it.
                    if (!mDisableSiteDownload && !mDownloadThread.isRunning() && mSiteMarkers == null) {
                        mDownloadThread = new SitePoiDownloaderThread();
                        mDownloadThread.start();
                    }
                }
            }
        });

        mCoverage3gButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentCoverage != COVERAGE_3G) {
                    mCurrentCoverage = COVERAGE_3G;
                    updateCoverageButtonBar();
                    if (!mDisableSiteDownload && !mDownloadThread.isRunning() && mSiteMarkers == null) {
                        mDownloadThread = new SitePoiDownloaderThread();
                        mDownloadThread.start();
                    }
                }
            }
        });

        mCoverage4gButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentCoverage != COVERAGE_4G) {
                    mCurrentCoverage = COVERAGE_4G;
                    updateCoverageButtonBar();
                    if (!mDisableSiteDownload && !mDownloadThread.isRunning() && mSiteMarkers == null) {
                        mDownloadThread = new SitePoiDownloaderThread();
                        mDownloadThread.start();
                    }
                }
            }
        });

        return v;
    }

    /**
     * Runs after onCreateView. It sets up the header, creates the idle download thread and
     * requests the map. If MapsInitializer fails, the error is only logged and setup continues.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        // get the title from the arguments and update it (only if a title has been provided)
        Bundle args = getArguments();
        // The header title from the arguments is applied here only when it exists and the label is
        // found. Later in this method the same label is set again from mTitle.
        if (args != null) {
            String title = args.getString("title_string");
            if (title != null) {
                TextView titleBar = (TextView) getActivity().findViewById(R.id.header_title_label);
                if (titleBar != null) {
                    titleBar.setVisibility(View.VISIBLE);
                    titleBar.setText(title);
                }
            }

            // A location from the bound service takes priority over the one passed in the
            // arguments. If the service has none, the argument location is kept.
            Location location = getService().getLocation();
            if (location != null) {
                mLocation = location;
            }
        }

        // update the coverage button bar...
        updateCoverageButtonBar();

        // create the site downloader thread
        mDownloadThread = new SitePoiDownloaderThread();

        // The map fragment is created only when none exists, for example after onStop cleared it.
        // getMapAsync later calls onMapReady, which does the first real drawing. Because mMap is
        // still null here, the updateCoverageButtonBar call above only restyles the buttons.
        try {
            if (mMapFragment == null) {
                mMapFragment = SupportMapFragment.newInstance();

                FragmentManager fm = getChildFragmentManager();
                // The child fragment manager places the map inside this fragment's own view
                // container, so the map's lifetime follows this fragment.
                fm.beginTransaction().replace(R.id.mapview, mMapFragment).commit();

                mMapFragment.getMapAsync(this);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        // update the header title
        TextView titleLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
        // Sets the header from mTitle as read in onCreateView. When no title argument was given,
        // the label is shown with null text.
        titleLabel.setVisibility(View.VISIBLE);
        titleLabel.setText(mTitle);

        // remove the large logo from the action bar...
        ImageView largeLogo = (ImageView) getActivity().findViewById(R.id.header_title_logo_large);
        // Hides the large logo so the title label and back button can take its place in the
        // header.
        largeLogo.setVisibility(View.GONE);

        // show the header back button
        ImageButton headerBackButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
        headerBackButton.setVisibility(View.VISIBLE);
        // The header back button pops this fragment off the back stack through goBack.
        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * The order matters. The map settings and zoom limit come first. Next the location is drawn
     * with a camera move, and the legend is set. setupTileProvider(true) then clears the map, adds
     * the overlay and redraws the location. Site markers come last because the clear would remove
     * them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Leaves only scroll and zoom gestures enabled. Rotation and tilt are turned off, so the
        // map stays flat and north-up.
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        // limit the zoom level
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Any zoom above 16 is animated back to 16. For example, a pinch to 17.5 triggers
                // an animation to zoom 16, which the next camera change then leaves alone.
                float zoomLevel = 16.0f;
                if (cameraPosition.zoom > zoomLevel) {
                    CameraPosition newCameraPosition = CameraPosition.builder(cameraPosition).zoom((int) zoomLevel).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
                }
            }
        });

        // When a location is known, this draws the marker and centres the camera at zoom 14.
        // setupTileProvider(true) below clears the map and does the same again.
        refreshUserLocation(true);

        try {
            ImageView legend = (ImageView) getView().findViewById(R.id.coverage_checker_legend);
            // The legend image comes from a theme attribute with a default of 0. A positive id
            // shows it, and 0 hides the legend. Any failure here, such as a null view, is logged
            // and does not stop the tile and marker setup that follows.
            int resourceId = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageCheckerLegend, 0);
            if (legend != null) {
                if (resourceId > 0) {
                    legend.setVisibility(View.VISIBLE);
                    legend.setImageResource(resourceId);
                } else {
                    legend.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }

        setupTileProvider(true);

        loadSiteMarkers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityCreated has already created mDownloadThread before the first onResume, so
        // isRunning() can be checked here. Resuming with no site markers yet starts a new
        // download, which also retries after an earlier failure.
        if (!mDisableSiteDownload && !mDownloadThread.isRunning() && mSiteMarkers == null) {
            mDownloadThread = new SitePoiDownloaderThread();
            mDownloadThread.start();
        }
    }

    /**
     * Pops this fragment's back stack. When the fragment is no longer attached the manager is
     * null, and nothing happens.
     */
    public void goBack() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Replaces the activity's main container with the problem-report list. It is added to the back
     * stack under "reportaproblem", so Back returns to this map. The location is passed only when
     * one is known, and otherwise the arguments are empty.
     */
    private void displayReportAProblem() {
        ProblemTypeListFragment details = new ProblemTypeListFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack("reportaproblem");

        // pass the location...
        Bundle args = new Bundle();
        if (mLocation != null) {
            args.putParcelable("location", mLocation);
        }

        details.setArguments(args);

        transaction.replace(R.id.fragment_container, details, "reportaproblem").commit();
    }

    /**
     * Popup for a tap on the user marker. The title shows the location string, or a default text
     * when it is empty. When the serving cell was found among the sites, the title text is
     * replaced with HTML lines for the cell, its technology and its signal. Failures are logged
     * and no dialog appears.
     */
    private void displayDetailPopup() {
        try {
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup popupLayout = (ViewGroup) layoutInflater.inflate(R.layout.coverage_checker_popup_layout, null);

            CommonResources.applyCustomTypeface(popupLayout);

            TextView titleTextField = (TextView) popupLayout.findViewById(R.id.popup_title);
            if (mLocationString.length() > 0) {
                titleTextField.setText(mLocationString);
            } else {
                titleTextField.setText(getString(R.string.coverage_checker_your_location));
            }

            if (mConnectedCellName != null) {
                String popupText = "<b>Cell:</b> " + mConnectedCellName + "<br/>";
                // mConnectedCellTech is the numeric value of the technology digit in the cell
                // code, so '3' prints "3G".
                popupText += "<b>Technology:</b> " + mConnectedCellTech + "G<br/>";
                // The signal comes from the service's current snapshot, and shows 0 dBm when the
                // snapshot has no signal_strength value.
                popupText += "<b>Signal:</b> " + getService().getCurrentStateSnapshot().getInt("signal_strength", 0) + " dBm";

                // Azimuth, tilt and power are added only when all three strings are present, so a
                // popup never shows a partial antenna block.
                if (mConnectedCellAzimuth != null && mConnectedCellPower != null && mConnectedCellTilt != null) {
                    popupText += "<br/><b>Azimuth:</b> " + mConnectedCellAzimuth + "&deg;<br/>";
                    popupText += "<b>Tilt:</b> " + mConnectedCellTilt + "&deg;<br/>";
                    popupText += "<b>Power:</b> " + mConnectedCellPower + " dB";
                }

                titleTextField.setText(Html.fromHtml(popupText));
            }

            Button closeButton = (Button) popupLayout.findViewById(R.id.popup_close_button);
            closeButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button reportAProblemButton = (Button) popupLayout.findViewById(R.id.popup_report_problem_button);
            reportAProblemButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
            reportAProblemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    displayReportAProblem();
                }
            });


            ImageView iconImageView2g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_2g);
            ImageView iconImageView3g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_3g);
            ImageView iconImageView4g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_4g);

            ImageView tickImageView2g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_2g_tick);
            ImageView tickImageView3g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_3g_tick);
            ImageView tickImageView4g = (ImageView) popupLayout.findViewById(R.id.popup_coverage_icon_4g_tick);

            // Each colour and drawable comes from a theme attribute, with a fixed resource as
            // fallback. BitmapCache then tints each image with the chosen colour, so themes can
            // recolour the popup without their own bitmaps.
            int iconColour = ThemeTools.getThemedColor(getActivity(), R.attr.coveragePopupIconColour, R.color.basicLightIconTopColour);
            int tickColour = ThemeTools.getThemedColor(getActivity(), R.attr.coveragePopupTickColour, R.color.basicLightIconTopColour);
            int crossColour = ThemeTools.getThemedColor(getActivity(), R.attr.coveragePopupCrossColour, R.color.basicLightIconTopColour);

            int tickImageId = ThemeTools.getThemedResourceId(getActivity(), R.attr.coveragePopupTickIcon, R.drawable.coverage_checker_popup_tick);
            int crossImageId = ThemeTools.getThemedResourceId(getActivity(), R.attr.coveragePopupCrossIcon, R.drawable.coverage_checker_popup_cross);

            int iconImageId2g = ThemeTools.getThemedResourceId(getActivity(), R.attr.coveragePopupIcon2g, R.drawable.coverage_checker_icon_0);
            int iconImageId3g = ThemeTools.getThemedResourceId(getActivity(), R.attr.coveragePopupIcon3g, R.drawable.coverage_checker_icon_1);
            int iconImageId4g = ThemeTools.getThemedResourceId(getActivity(), R.attr.coveragePopupIcon4g, R.drawable.coverage_checker_icon_2);

            BitmapCache bitmapCache = BitmapCache.getInstance();
            Bitmap tickBitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), tickImageId, tickColour, tickColour);
            Bitmap crossBitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), crossImageId, crossColour, crossColour);

            Bitmap iconImageBitmap2g = bitmapCache.loadBitmapWithColourOverlay(getResources(), iconImageId2g, iconColour, iconColour);
            Bitmap iconImageBitmap3g = bitmapCache.loadBitmapWithColourOverlay(getResources(), iconImageId3g, iconColour, iconColour);
            Bitmap iconImageBitmap4g = bitmapCache.loadBitmapWithColourOverlay(getResources(), iconImageId4g, iconColour, iconColour);

            iconImageView2g.setImageBitmap(iconImageBitmap2g);
            iconImageView3g.setImageBitmap(iconImageBitmap3g);
            iconImageView4g.setImageBitmap(iconImageBitmap4g);

            // Each row shows a tick or a cross depending on one bit of the available mask. With a
            // mask of 3, for example, 2G and 3G get ticks and 4G gets a cross.
            tickImageView2g.setImageBitmap((mCoveragesAvailable & COVERAGE_2G) != 0 ? tickBitmap : crossBitmap);
            tickImageView3g.setImageBitmap((mCoveragesAvailable & COVERAGE_3G) != 0 ? tickBitmap : crossBitmap);
            tickImageView4g.setImageBitmap((mCoveragesAvailable & COVERAGE_4G) != 0 ? tickBitmap : crossBitmap);

            dialog.setContentView(popupLayout);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The dialog is 300 dp wide, converted to pixels with the display density; at density
            // 2.0 that is 600 pixels, while the height follows the content.
            final int maxWidthInDp = 300;

            // work out the width to use in screen pixels
            int width = (int) (metrics.density * maxWidthInDp);

            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.show();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Shows one site's name, address, combined technologies and cells. It is called from a marker
     * click when a cluster holds one site, or from the selection list when it holds several. An
     * empty name hides the title, as for sites keyed only by position.
     */
    public void displaySitePopup(CoverageCheckerSite site) {
        try {
            BralatroTools.logInfo(getClass().getName(), site.toString());

            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup popupLayout = (ViewGroup) layoutInflater.inflate(R.layout.coverage_checker_site_popup_layout, null);

            CommonResources.applyCustomTypeface(popupLayout);

            TextView titleTextField = (TextView) popupLayout.findViewById(R.id.popup_title);
            if (site.getName().length() > 0) {
                titleTextField.setText(site.getName());
            } else {
                titleTextField.setVisibility(View.GONE);
            }

            StringBuilder stringBuilder = new StringBuilder();

            TextView textField = (TextView) popupLayout.findViewById(R.id.popup_text);
            if (site.getAddress().length() > 0) {
                stringBuilder.append(site.getAddress());
                stringBuilder.append("\n");
            }

            stringBuilder.append(getString(R.string.coverage_checker_site_technologies) + " ");
            // The technologies line indexes AVAILABLE_TECHNOLOGIES by the site's technology value.
            // addSiteMarkers combines these values with |, so a site with 2G and 4G cells (1|4 =
            // 5) uses the sixth entry.
            stringBuilder.append(AVAILABLE_TECHNOLOGIES[site.getAvailableTechnologies()]);

            textField.setText(stringBuilder.toString());

            Button closeButton = (Button) popupLayout.findViewById(R.id.popup_close_button);
            closeButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // create the details text
            stringBuilder = new StringBuilder();

            // Each cell adds a block with its name, technology and identity, plus antenna lines
            // when it has details. Blocks are separated by a blank line, and the last block gets
            // no trailing separator.
            for (int i = 0; i < site.getSiteCells().size(); ++i) {
                CoverageCheckerCell cell = site.getSiteCells().get(i);
                stringBuilder.append(getString(R.string.coverage_checker_cell_name) + " " + cell.getName() + " (" + cell.getTechnology() + ")");
                stringBuilder.append("\n");
                stringBuilder.append(getString(R.string.coverage_checker_cell_identity) + " " + cell.getIdentity());

                if (cell.hasAntennaDetails()) {
                    stringBuilder.append("\n");
                    // An azimuth equal to Integer.MAX_VALUE gets its string without a degree sign,
                    // while any other azimuth has one appended.
                    if (cell.getAzimuth() == Integer.MAX_VALUE) {
                        stringBuilder.append(getString(R.string.coverage_checker_cell_azimuth) + " " + cell.getAzimuthString() + "\n");
                    } else {
                        stringBuilder.append(getString(R.string.coverage_checker_cell_azimuth) + " " + cell.getAzimuthString() + "\u00b0\n");
                    }

                    stringBuilder.append(getString(R.string.coverage_checker_cell_tilt) + " " + cell.getTiltString() + "\u00b0\n");
                    stringBuilder.append(getString(R.string.coverage_checker_cell_power) + " " + cell.getPowerString() + " dBm");
                }

                if (i < site.getSiteCells().size() - 1) {
                    stringBuilder.append("\n\n");
                }
            }

            textField = (TextView) popupLayout.findViewById(R.id.popup_details);
            textField.setText(stringBuilder.toString());

            dialog.setContentView(popupLayout);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int maxWidthInDp = 300;

            // work out the width to use in screen pixels
            int width = (int) (metrics.density * maxWidthInDp);

            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            dialog.show();

        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }
    }

    /**
     * The selected button gets its theme's "down" background and white text, and the other two get
     * "up" backgrounds and black text. A value that matches no case leaves the buttons unchanged.
     * Afterwards the overlay is rebuilt for the new coverage, and the site markers are re-added
     * because setupTileProvider clears the map.
     */
    private void updateCoverageButtonBar() {
        int coverageButton2gDown = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton2gDown, R.drawable.button_kyivstar_default);
        int coverageButton3gDown = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton3gDown, R.drawable.button_kyivstar_default);
        int coverageButton4gDown = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton4gDown, R.drawable.button_kyivstar_default);

        int coverageButton2gUp = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton2gUp, R.drawable.button_down);
        int coverageButton3gUp = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton3gUp, R.drawable.button_down);
        int coverageButton4gUp = ThemeTools.getThemedResourceId(getActivity(), R.attr.coverageButton4gUp, R.drawable.button_down);

        // update the coverage buttons
        switch (mCurrentCoverage) {
            case COVERAGE_2G: {
                mCoverage2gButton.setBackgroundResource(coverageButton2gDown);
                mCoverage2gButton.setTextColor(Color.WHITE);
                mCoverage3gButton.setBackgroundResource(coverageButton3gUp);
                mCoverage3gButton.setTextColor(Color.BLACK);
                mCoverage4gButton.setBackgroundResource(coverageButton4gUp);
                mCoverage4gButton.setTextColor(Color.BLACK);
            }
                break;
            case COVERAGE_3G: {
                mCoverage2gButton.setBackgroundResource(coverageButton2gUp);
                mCoverage2gButton.setTextColor(Color.BLACK);
                mCoverage3gButton.setBackgroundResource(coverageButton3gDown);
                mCoverage3gButton.setTextColor(Color.WHITE);
                mCoverage4gButton.setBackgroundResource(coverageButton4gUp);
                mCoverage4gButton.setTextColor(Color.BLACK);
            }
                break;
            case COVERAGE_4G: {
                mCoverage2gButton.setBackgroundResource(coverageButton2gUp);
                mCoverage2gButton.setTextColor(Color.BLACK);
                mCoverage3gButton.setBackgroundResource(coverageButton3gUp);
                mCoverage3gButton.setTextColor(Color.BLACK);
                mCoverage4gButton.setBackgroundResource(coverageButton4gDown);
                mCoverage4gButton.setTextColor(Color.WHITE);
            }
                break;
        }

        setupTileProvider(false);
        loadSiteMarkers();
    }

    /**
     * mMap.clear() removes every overlay, marker and circle, so each call starts from an empty map
     * with a new tile overlay. refreshUserLocation then redraws the user marker even when the map
     * is null, in which case it does nothing. Callers must re-add site markers themselves.
     */
    public void setupTileProvider(boolean moveCamera) {
        if (mMap != null) {
            mMap.clear();

            // Tiles are 256 by 256 pixels. getTileUrl reads mCurrentCoverage on each request, so a
            // tile's URL depends on the coverage selected when that tile is fetched.
            UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
                @Override
                public synchronized URL getTileUrl(int x, int y, int z) {
                    // COVERAGE_NONE returns null, which means no tile. Otherwise the settings give
                    // a URL from x, y, zoom and the coverage flag. When that is null, a quadkey
                    // URL is built with the technology text, so coverage 4 uses "4G".
                    if (mCurrentCoverage > COVERAGE_NONE) {
                        String url = MccServiceSettings.coverageTileServerUrl(getActivity(), x, y, z, mCurrentCoverage);

                        if (url == null) {
                            String tileCode = BralatroTools.tileXYToQuadKey(x, y, z);
                            url = MccServiceSettings.coverageCheckerTileServerUrl(tileCode, COVERAGE_TYPES[mCurrentCoverage]);
                        }

                        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                            Log.i(getClass().getName(), "Tile URL (coverage:" + mCurrentCoverage + "):" + url);
                        }

                        // After logging, a malformed URL becomes an AssertionError. Any other
                        // exception returns null, so that tile is simply left out.
                        try {
                            return new URL(url);
                        } catch (MalformedURLException e) {
                            BralatroTools.logException(TAG, e);
                            throw new AssertionError(e);
                        } catch (Exception e) {
                            BralatroTools.logException(TAG, e);
                            return null;
                        }

                    } else {
                        return null;
                    }
                }
            };

            // The setting is a percentage converted to the 0 to 1 range that the map expects. For
            // example, 40 becomes 0.4, where 0 is opaque and 1 is invisible.
            final float transparency = (float) MccServiceSettings.coverageTileServerTransparency(getActivity()) / (float) 100;

            mMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider).transparency(transparency));
        }

        refreshUserLocation(moveCamera);
    }

    /**
     * Does nothing without both a map and a location. Otherwise it replaces the previous marker
     * and circle, so only one of each exists. The circle's radius is the fix accuracy in metres.
     * This method also installs the marker click listener used by every marker on the map, site
     * markers included.
     */
    public void refreshUserLocation(boolean moveCamera) {
        if (mMap != null && mLocation != null) {
            MarkerOptions optionsBlueDot = new MarkerOptions();
            optionsBlueDot.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            optionsBlueDot.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position));
            optionsBlueDot.anchor((float)0.5, (float)0.5);

            CircleOptions optionsCircle = new CircleOptions();
            optionsCircle.center(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            optionsCircle.radius(mLocation.getAccuracy());
            // Both colours are ARGB with the same colour part. Only the alpha differs: 0xee gives
            // a strong outline and 0x15 a faint fill.
            optionsCircle.strokeColor(0xee4d2eff);
            optionsCircle.fillColor(0x154d2eff);
            optionsCircle.strokeWidth(2);

            if (mMap != null) {
                // only want one marker...
                if (mUserLocationMarker != null) {
                    mUserLocationMarker.remove();
                }

                if (mUserLocationCircle != null) {
                    mUserLocationCircle.remove();
                }

                mUserLocationCircle = mMap.addCircle(optionsCircle);
                mUserLocationMarker = mMap.addMarker(optionsBlueDot);

                if (moveCamera) {
                    // The camera moves to the user at zoom 14 only when the caller asks. Broadcast
                    // updates pass false, so the user's panning is not undone.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 14));
                }

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // A tap on the user marker opens the detail popup unless the operator
                        // check matches.
                        if (marker.equals(mUserLocationMarker)) {
                            if (!Operators.isCurrentOperator(382L)) {
                                displayDetailPopup();
                            }
                        } else {
                            // Site markers are titled with their "lat,lon" cluster key, so the
                            // title finds the cluster's sites. One site opens its popup directly,
                            // and several open a selection list.
                            if (mClusteredSites != null && mClusteredSites.containsKey(marker.getTitle())) {
                                ArrayList<CoverageCheckerSite> siteList = mClusteredSites.get(marker.getTitle());

                                if (siteList != null) {
                                    if (siteList.size() > 1) {
                                        int count = 0;

                                        String selectItems[] = new String[siteList.size()];
                                        final CoverageCheckerSite sites[] = new CoverageCheckerSite[siteList.size()];

                                        for (CoverageCheckerSite nextSite : siteList) {
                                            sites[count] = nextSite;
                                            selectItems[count] = nextSite.getName();

                                            // Sites named like the connected cell's site are
                                            // labelled as the same site. equalsIgnoreCase returns
                                            // false for a null argument, so no label appears when
                                            // no serving cell was found.
                                            if (nextSite.getName().equalsIgnoreCase(mConnectedCellSiteName)) {
                                                selectItems[count] += " (" + getString(R.string.coverage_checker_same_site) + ")";
                                            }

                                            count++;
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(R.string.coverage_checker_select_site);
                                        builder.setItems(selectItems, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {
                                                displaySitePopup(sites[item]);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.command_cancel, null);
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        CoverageCheckerSite site = siteList.get(0);
                                        displaySitePopup(site);
                                    }
                                }
                            }
                        }

                        // Returning true consumes every marker click, so the map does not open an
                        // info window or move the camera on its own.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Turns the downloaded collections into sites, clusters and connected-cell details, and only
     * the first collection is read. The current cell is written as "mcc-mnc-lac-cid", with each
     * missing value replaced by "0", for example "0-0-0-0". Each POI name is colon-separated: a
     * cell code, then optionally a site name, antenna fields and an address.
     */
    public void createCoverageSites(ArrayList<PointOfInterestCollection> collections) {
        // POIs whose cell code part is too short are skipped. Any other exception inside the loop
        // ends the whole pass. addSiteMarkers is then skipped, but mSiteMarkers is already non-null.
        try {
            DataCollection dataCollection = getService().getCurrentState();
            StringBuilder cgi = new StringBuilder();
            cgi.append(dataCollection.getString("cell_location_gsm_mcc", "0"));
            cgi.append("-");
            cgi.append(dataCollection.getString("cell_location_gsm_mnc", "0"));
            cgi.append("-");
            cgi.append(dataCollection.getString("cell_location_gsm_lac", "0"));
            cgi.append("-");
            cgi.append(dataCollection.getString("cell_location_gsm_cid", "0"));

            BralatroTools.log(getClass().getName(), "CGI: " + cgi.toString());

            // All three structures are replaced on every call, so a new download discards earlier
            // sites rather than merging with them.
            mSiteMarkers = new PoiMarkers();
            mSites = new HashMap<String, CoverageCheckerSite>();
            mClusteredSites = new HashMap<String, ArrayList<CoverageCheckerSite>>();

            PointOfInterestCollection collection = collections.get(0);

            mSiteMarkers.setName(collection.getTypeLabel());
            mSiteMarkers.setType(collection.getType().toLowerCase(Locale.getDefault()));

            for (int i = 0; i < collection.size(); ++i) {
                PointOfInterest poi = collection.getPointOfInterest(i);

                if (poi != null) {
                    // Example of a long name: "*3A1:North:10:5:40:Main St:Unit 2" gives the site
                    // "North", azimuth 10, tilt 5, power 40 and the address "Main St:Unit 2",
                    // because colons inside the address are added back when its parts are joined.
                    String parts[] = poi.getName().split(":");

                    // The cell code must be at least one character long, or at least two when it
                    // starts with '*'. A bare "*" or an empty first part is skipped.
                    if (parts != null && parts.length > 0 && parts[0].length() > (parts[0].startsWith("*") ? 1 : 0)) {
                        int letterIndex = 0;

                        CoverageCheckerSite site = null;

                        String azimuth = null;
                        String tilt = null;
                        String power = null;

                        // With three to five parts, everything from the third part onward is the
                        // address and there are no antenna details: "3A1:North:a:b" gives the
                        // address "a:b". With one or two parts the site is unnamed and keyed by
                        // position, and any second part is dropped.
                        if (parts.length > 2) {
                            String name = parts[1];
                            String address = "";

                            if (parts.length > 5) {
                                azimuth = parts[2];
                                tilt = parts[3];
                                power = parts[4];

                                for (int nextPart = 5; nextPart < parts.length; ++nextPart) {
                                    if (nextPart > 5) {
                                        address += ":";
                                    }

                                    address += parts[nextPart];
                                }
                            } else {
                                for (int nextPart = 2; nextPart < parts.length; ++nextPart) {
                                    if (nextPart > 2) {
                                        address += ":";
                                    }

                                    address += parts[nextPart];
                                }
                            }

                            String keyName = name + ":" + address;

                            // Cells that share a name and address go to one site. A new site is
                            // stored and also added to the cluster for its exact coordinates, so
                            // different sites at the same point share one marker.
                            if (mSites.containsKey(keyName)) {
                                site = mSites.get(keyName);
                            } else {
                                site = new CoverageCheckerSite(name, address);
                                site.setLocation(poi.getLat(), poi.getLon());

                                mSites.put(site.getNameAddressAsKey(), site);

                                // The key joins the two doubles as strings, so only identical
                                // coordinates cluster: 50.45 and 50.450001 fall into different
                                // clusters.
                                String clusterKey = site.getLatitude() + "," + site.getLongitude();

                                if (mClusteredSites.get(clusterKey) == null) {
                                    mClusteredSites.put(clusterKey, new ArrayList<CoverageCheckerSite>());
                                }

                                mClusteredSites.get(clusterKey).add(site);
                            }
                        } else {
                            String keyName = poi.getLat() + "," + poi.getLon();

                            if (mSites.containsKey(keyName)) {
                                site = mSites.get(keyName);
                            } else {
                                site = new CoverageCheckerSite("", "");
                                site.setLocation(poi.getLat(), poi.getLon());

                                mSites.put(site.getLocationAsKey(), site);

                                String clusterKey = site.getLatitude() + "," + site.getLongitude();

                                if (mClusteredSites.get(clusterKey) == null) {
                                    mClusteredSites.put(clusterKey, new ArrayList<CoverageCheckerSite>());
                                }

                                mClusteredSites.get(clusterKey).add(site);
                            }
                        }

                        String name = "";
                        boolean isExpected = parts[0].startsWith("*");

                        // A leading '*' marks an expected cell. The technology digit then sits at
                        // index 1 and the name starts at index 2, so "*3A1" gives '3' and "A1".
                        // Without the star, "3A1" gives '3' and "A1" from indices 0 and 1.
                        if (isExpected) {
                            name = parts[0].substring(2);
                            letterIndex = 1;
                        } else {
                            name = parts[0].substring(1);
                            letterIndex = 0;
                        }

                        int technology = 0;

                        char netChar = (isExpected) ? parts[0].charAt(1) : parts[0].charAt(letterIndex);
                        // Digits 2, 3 and 4 map to the matching coverage flag. Any other character
                        // leaves the technology at 0.
                        switch (netChar) {
                            case '2':
                                technology = COVERAGE_2G;
                                break;
                            case '3':
                                technology = COVERAGE_3G;
                                break;
                            case '4':
                                technology = COVERAGE_4G;
                                break;
                        }

                        CoverageCheckerCell cell = new CoverageCheckerCell(name, poi.getAddress(), technology);
                        cell.setIsExpectedCell(isExpected);
                        cell.setAntennaDetails(azimuth, tilt, power);

                        site.addCoverageCell(cell);

                        // The cell matches when its POI address equals the CGI string. If several
                        // POIs match, the last one processed sets the connected-cell fields.
                        if (poi.getAddress().equals(cgi.toString())) {
                            mConnectedCellName = name;
                            mConnectedCellSiteName = site.getName();
                            // Stores the technology digit as a number, so '4' becomes 4 for the
                            // "4G" text in the detail popup.
                            mConnectedCellTech = Character.getNumericValue(netChar);
                            mConnectedCellLoc = new LatLng(site.getLatitude(), site.getLongitude());
                            mConnectedCellCgi = poi.getAddress();
                            mConnectedCellAzimuth = cell.getAzimuthString();
                            mConnectedCellPower = cell.getPowerString();
                            mConnectedCellTilt = cell.getTiltString();
                            BralatroTools.log(getClass().getName(), "Connected Cell: " + mConnectedCellCgi + " - " + mConnectedCellLoc.toString() + " Name=" + mConnectedCellName + " Tech=" + mConnectedCellTech);
                        }
                    }
                }
            }

            // Runs only when the loop finished without an exception, and then draws the markers at
            // once, provided the map is ready.
            addSiteMarkers();

        } catch (Exception e) {
            BralatroLogger.getInstance().logException(getClass().getName(), e);
        }
    }

    /**
     * For each cluster, ORs the technology values of its sites. For example, two sites with 1 and
     * 4 give 5. It copies the first site with that combined value to pick the marker drawable. The
     * marker's POI is named after the cluster key, which the click listener uses for the lookup.
     */
    public void addSiteMarkers() {
        Iterator<String> clusters = mClusteredSites.keySet().iterator();

        while (clusters.hasNext()) {
            String clusterKey = clusters.next();
            ArrayList<CoverageCheckerSite> sitesList = mClusteredSites.get(clusterKey);

            int availableTechnologies = 0;
            for (int i = 0; i < sitesList.size(); ++i) {
                availableTechnologies |= sitesList.get(i).getAvailableTechnologies();
            }

            CoverageCheckerSite dummySite = new CoverageCheckerSite(sitesList.get(0));
            dummySite.setAvailableTechnologies(availableTechnologies);

            PointOfInterest poi = new PointOfInterest();
            poi.mName = clusterKey;
            poi.mAddress = clusterKey;
            poi.mLat = dummySite.getLatitude();
            poi.mLon = dummySite.getLongitude();

            mSiteMarkers.addPointOfInterest(poi, dummySite.getSiteDrawable());
        }

        // Draws the new markers at once when the map is ready. Otherwise onMapReady draws them
        // later.
        loadSiteMarkers();
    }

    /**
     * The receiver is registered here and removed in onStop, so location updates only arrive while
     * the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION"));
        } catch (Exception e) {
            BralatroTools.logException(getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            if (mUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            }
            // Dropping the map fragment reference makes the next onActivityCreated create and
            // attach a new map.
            mMapFragment = null;
        } catch (Exception e) {
            BralatroTools.logException(getClass().getSimpleName(), e);
        }
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The broadcast's location replaces mLocation, and a missing extra leaves it null,
                // so nothing is drawn. The redraw keeps the camera still.
                if (intent.getAction().equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {
                    try {
                        mLocation = intent.getParcelableExtra("location");
                    } catch (Exception ex) {
                        BralatroTools.logException(TAG, ex);
                    }

                    refreshUserLocation(false);
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };

    /**
     * Adds every stored site marker to the map without removing any first. When redrawing, it
     * relies on the mMap.clear() in setupTileProvider having run just before, so markers are not
     * duplicated.
     */
    public void loadSiteMarkers() {
        if (mMap != null && mSiteMarkers != null) {
            for (int i = 0; i < mSiteMarkers.size(); ++i) {
                mMap.addMarker(mSiteMarkers.getMarker(i));
            }
        }
    }

    /**
     * Downloads and parses site data off the UI thread. isRunning is volatile because the UI
     * thread reads it while this thread writes it.
     */
    private class SitePoiDownloaderThread extends Thread {

        private volatile boolean isRunning = false;

        @Override
        public synchronized void start() {
            // Setting the flag before super.start() means a check made right after start() already
            // sees the thread as running, even before run() begins.
            isRunning = true;
            super.start();
        }

        public void run() {
            try {
                isRunning = true;
                // The download URL is built from the service's best location, and the HTTP request
                // blocks only this background thread.
                String response = HttpTools.getData(getActivity(), getDownloadUrl(getActivity(), getService().getCurrentState()));
                parseData(response);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
            // Cleared after run, whether it succeeded or failed, so a later resume or coverage
            // switch may start a new download.
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * Parsing happens on the background thread. The result is handed to the UI thread because
         * createCoverageSites changes the map. A null or empty result is ignored and leaves
         * mSiteMarkers null. If the fragment has lost its activity, getActivity() fails, and the
         * exception is logged.
         */
        public void parseData(String data) {
            try {
                BralatroTools.log(getClass().getName(), data);

                final ArrayList<PointOfInterestCollection> result = new PointOfInterestXmlParser().parse(data);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && result.size() > 0) {
                            createCoverageSites(result);
                        }
                    }
                });
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Asks for "site" points of interest around the best location in the data collection. Without
     * a location it uses latitude and longitude 0.
     */
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        double latitude = 0;
        double longitude = 0;

        Location location = dataCollection.getBestLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        return MccServiceSettings.poiUrl(latitude, longitude, "site");
    }

    /**
     * Returns null in every case.
     */
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    public int getRequirements() {
        return 8781;
    }
}
