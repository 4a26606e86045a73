/*
 * Lists recorded building survey routes and starts new cabinet surveys. When the activity is
 * created, the fragment sets up the activity's shared header and fills a ListView through an inner
 * BaseAdapter. That adapter caches sorted route uids and reloads them when the route count
 * changes; a local broadcast received between onStart and onStop makes the list redraw. Tapping a
 * row reads the route uid from the row's tag, then either explains that the route is still queued
 * or opens a web summary after checking for a data connection. The New Survey button asks a
 * LocationHelper for a fix, finds the nearest cabinet in the cabinet tables, and offers to
 * continue with it or show the full list.
 */
package com.bralatro.datalogger.ui.mybuildings.timcabinets;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.LocationHelper;
import com.bralatro.datalogger.ui.fragments.LocationHelperListener;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

/**
 * Acts as its own LocationHelperListener, so location results come back to
 * locationSearchSuccessful and locationSearchTimedOut. The GridActivityExtensions methods near the
 * end give fixed answers whatever the state.
 */
public class MyBuildingsListFragment extends BoundFragment implements GridActivityExtensions, LocationHelperListener {

    // Bit mask of all building route types shown in the list
    public static final int BUILDING_TYPES = 4088;

    /**
     * Bundle keys for the arguments startCabinet hands to the floor list fragment. The current
     * floor key is declared, but startCabinet puts no value under it.
     */
    public static final String EXTRA_BUILDING_TYPE          = "building_type";
    public static final String EXTRA_BUILDING_NAME          = "building_name";
    public static final String EXTRA_BUILDING_HAS_BASEMENT  = "building_has_basement";
    public static final String EXTRA_BUILDING_FLOORS        = "building_floors";
    public static final String EXTRA_BUILDING_CURRENT_FLOOR = "building_current_floor";

    /**
     * Built in onActivityCreated; refreshRouteList gets the adapter back from the ListView rather
     * than through this field.
     */
    private RecordedBuildingRoutesListAdapter mRecordedBuildingRoutesListAdapter;

    /**
     * Held in a field so the same instance can be registered in onStart and unregistered in
     * onStop.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The refresh is skipped while getService() gives null, and any exception is
                // logged rather than thrown back into the broadcast dispatch.
                if (getService() != null) {
                    // registerReceiver filters on this same action, so the check repeats the
                    // filter.
                    if (intent.getAction().equals("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION")) {
                        refreshRouteList();
                    }
                }
            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup v = (ViewGroup) inflater.inflate( R.layout.fragment_my_buildings_list, container, false );
        CommonResources.applyCustomTypeface(v);
        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // The header widgets belong to the activity, not to this fragment's layout, so they are
        // looked up through getActivity() and set again each time this screen is created.
        getActivity().findViewById( R.id.header_title_logo_small ).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

        TextView tv = (TextView) getActivity().findViewById( R.id.header_title_label );
        tv.setVisibility(View.VISIBLE);
        tv.setText("Cabinet Survey");

        LinearLayout headerLeftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        headerLeftPanel.setVisibility(View.VISIBLE);
        ImageButton headerBackBtn = (ImageButton) headerLeftPanel.findViewById(R.id.header_btn_back);
        headerBackBtn.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        headerBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        LinearLayout headerRightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        // INVISIBLE rather than GONE keeps the panel's space in the header layout while hiding its
        // buttons.
        headerRightPanel.setVisibility(View.INVISIBLE);

        // A failure anywhere in this block is logged, and the list or the button may then be left
        // without its adapter or listener.
        try {
            mRecordedBuildingRoutesListAdapter = new RecordedBuildingRoutesListAdapter( getActivity() );
            final ListView lv = (ListView) getActivity().findViewById(R.id.route_list);
            lv.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
            lv.setAdapter( mRecordedBuildingRoutesListAdapter );
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row view carries its route uid as its tag, set in getView; the position
                    // and id arguments are not used.
                    displayBuildingSummary((String) view.getTag());
                }
            });

            // The button lives in this fragment's own layout, hence getView() instead of
            // getActivity().
            Button b = (Button) getView().findViewById(R.id.newBuildingButton);
            b.setText("New Survey");
            b.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startNewBuildingSurvey();
                }
            });
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        goBack();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is live only from onStart to onStop, so list refreshes arrive only while
        // the fragment is started.
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver();
    }

    /**
     * Pops the most recent back stack entry on the fragment manager.
     */
    public void goBack() {
        getFragmentManager().popBackStack();
    }

    private void startNewBuildingSurvey() {
        // The fragment passes itself as the listener, so the search result is delivered to
        // locationSearchSuccessful or locationSearchTimedOut.
        LocationHelper lh = new LocationHelper((MainActivity)getActivity(), this);
        lh.startSearchingForLocation(3, 30000L);
    }

    /**
     * Returns true when there is no data connection and a dialog has been shown, and false
     * otherwise. The dialog does not block: the caller only skips its network action, and the user
     * must tap again after changing settings. With Wi-Fi off the first set of strings is used;
     * with Wi-Fi on but still no connection, the second.
     */
    private boolean displayDataConnectionWarning() {
        final boolean hasDataConnection = BralatroNetworkTools.hasDataConnection(getActivity());
        final boolean hasWifi = BralatroNetworkTools.isWifiEnabled(getActivity());
        if (!hasDataConnection) {
            if (!hasWifi) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.alert_no_data_no_wifi_title);
                String text = getResources().getString(R.string.alert_no_data_no_wifi_text);
                String labelNo = getResources().getString(R.string.command_no);
                String labelYes = getResources().getString(R.string.command_yes);
                builder.setTitle(title)
                        .setMessage(text)
                        .setNegativeButton(labelNo, new DialogInterface.OnClickListener() {
                            // No does nothing beyond the dialog's own dismissal.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(labelYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes opens the system Wi-Fi settings screen.
                                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(i);
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            } else {
                // Wi-Fi is enabled but there is no data connection; only the string resources
                // differ from the branch above.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.alert_no_data_no_wifi_connection_title);
                String text = getResources().getString(R.string.alert_no_data_no_wifi_connection_text);
                String labelNo = getResources().getString(R.string.command_no);
                String labelYes = getResources().getString(R.string.command_yes);
                builder.setTitle(title)
                        .setMessage(text)
                        .setNegativeButton(labelNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(labelYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(i);
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
        return false;
    }

    /**
     * A queued route only gets an information dialog. Otherwise the web summary opens only if the
     * themed flag allows it (it is true when the theme does not set it) and no connection warning
     * was needed. If the flag is false, nothing happens. If the lookup yields null, getState
     * throws and the exception ends in the catch.
     */
    public void displayBuildingSummary(String uid) {
        try {
            boolean showSummaryEnabled = ThemeTools.getThemedBoolean(getActivity(), R.attr.myBuildingsShowSummary, true);
            RecordedRoute recordedRoute = RecordedRoutes.getInstance(getActivity()).getRecordedRoute(uid);
            if (recordedRoute.getState() == Route.ROUTE_QUEUED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.building_route_queued_title);
                String text = getResources().getString(R.string.building_route_queued_text);
                String labelOk = getResources().getString(R.string.command_ok);
                builder.setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(labelOk, null);
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
            } else if (showSummaryEnabled) {
                // If a warning dialog was shown, the summary is not opened on this tap.
                if (!displayDataConnectionWarning()) {
                    // The summary URL is built from the route uid alone.
                    String url = MccServiceSettings.buildingSummaryUrl(uid);
                    WebViewFragment f = new WebViewFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    // Added to the back stack, so back returns to this list.
                    ft.addToBackStack("buildingsummary");
                    Bundle args = new Bundle();
                    args.putString("title_string", getString(R.string.icon_my_buildings));
                    args.putString("url", url);
                    f.setArguments(args);
                    // replace removes this list from the container; popping the entry rebuilds its
                    // view through onCreateView and onActivityCreated.
                    ft.replace(R.id.fragment_container, f, "buildingsummary").commit();
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Paired with registerReceiver in onStart; both use the activity's LocalBroadcastManager
     * instance.
     */
    private void unregisterReceiver() {
        if (mUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
        }
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
    }

    /**
     * Runs on each update broadcast. notifyDataSetChanged makes the ListView call getCount again,
     * which reloads the sorted uids whenever the number of building routes has changed.
     */
    private void refreshRouteList() {
        final ListView lv = (ListView) getActivity().findViewById(R.id.route_list);
        lv.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        RecordedBuildingRoutesListAdapter a = (RecordedBuildingRoutesListAdapter) lv.getAdapter();
        a.notifyDataSetChanged();
        lv.invalidate();
    }

    /**
     * Opens the floor list for a new cabinet survey under the given label, as a single floor with
     * no basement.
     */
    public void startCabinet(String name) {
        Fragment f = new MyBuildingsFloorListFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.addToBackStack("mybuildings_floorlist");

        Bundle args = new Bundle();
        args.putInt(EXTRA_BUILDING_TYPE, RouteTrackerSetup.ROUTE_TYPE_BUILDING_CABINET );
        args.putString(EXTRA_BUILDING_NAME, name );
        args.putBoolean(EXTRA_BUILDING_HAS_BASEMENT, false );
        args.putInt(EXTRA_BUILDING_FLOORS, 1 );
        f.setArguments(args);
        ft.replace(R.id.fragment_container, f, "mybuildings_floorlist").commit();
    }

    /**
     * Shows the full cabinet list with an empty argument bundle. This is the path for a null
     * location and for the Show List button.
     */
    public void displayCabinetList() {
        Fragment f = new MyBuildingsCabinetListFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.addToBackStack("mybuildings_cabinetlist");
        Bundle args = new Bundle();
        f.setArguments(args);
        ft.replace(R.id.fragment_container, f, "mybuildings_cabinetlist").commit();
    }

    @Override
    public void locationSearchSuccessful(LocationHelper helper, Location location) {
        // Logged at error level whatever the outcome, using the location's string form.
        BralatroTools.logError(this.getClass().getName(), "LH: " + location);
        // A search reported as successful may still deliver null; the user then picks from the
        // list directly.
        if (location == null) {
            displayCabinetList();
        } else {
            // A linear scan over every cabinet. CABINET_LATLON holds pairs, with latitude at 2i
            // and longitude at 2i+1, so cabinet 3 uses entries 6 and 7. The -1 check always takes
            // the first cabinet; later ones replace it only if strictly closer, so distances of
            // 500, 300 and 300 m pick index 1.
            int nearestIndex = -1;
            double nearestDistance = Double.MAX_VALUE;
            for (int i = 0; i < MyBuildingsCabinetListFragment.CABINET_IDS.length; i++) {
                Location cabinetLocation = new Location(LocationManager.GPS_PROVIDER);
                cabinetLocation.setLatitude(MyBuildingsCabinetListFragment.CABINET_LATLON[(i * 2) + 0]);
                cabinetLocation.setLongitude(MyBuildingsCabinetListFragment.CABINET_LATLON[(i * 2) + 1]);
                // Location.distanceTo returns the distance in metres, which the display branch
                // below relies on.
                double distanceTo = location.distanceTo(cabinetLocation);
                if ((nearestIndex == -1) || (distanceTo < nearestDistance)) {
                    nearestIndex = i;
                    nearestDistance = distanceTo;
                }
            }

            // nearestIndex addresses the parallel arrays CABINET_IDS and CABINET_NAMES and the
            // pair layout of CABINET_LATLON.
            String cabinetId = MyBuildingsCabinetListFragment.CABINET_IDS[nearestIndex];
            String cabinetName = MyBuildingsCabinetListFragment.CABINET_NAMES[nearestIndex];
            double lat = MyBuildingsCabinetListFragment.CABINET_LATLON[(nearestIndex * 2) + 0];
            double lon = MyBuildingsCabinetListFragment.CABINET_LATLON[(nearestIndex * 2) + 1];
            String distance = "";
            // Above 1000 m the distance is shown in kilometres through BralatroTools.round with
            // two places, so 1534.7 m gives about 1.53 Km. Up to and including 1000 m it is
            // truncated, so 999.9 m reads as 999 m.
            if (nearestDistance > 1000) {
                distance = BralatroTools.round((nearestDistance / 1000.0), 2) + " Km";
            } else {
                distance = ((int) nearestDistance) + " m";
            }

            // The label handed to startCabinet on Continue puts the id before the name, so id C7
            // with name Depot gives "C7: Depot".
            final String cabinetAbbrName = cabinetId + ": " + MyBuildingsCabinetListFragment.CABINET_NAMES[nearestIndex];

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message is HTML, so Html.fromHtml renders the bold, italic and line-break tags;
            // coordinates are printed as raw doubles.
            builder.setTitle("Nearest Cabinet")
                    .setMessage(Html.fromHtml("Based on your current location we estimate that your nearest cabinet is:<br/><br/>"
                            + "Name: <b>" + cabinetName + "</b><br/>"
                            + "ID: <b>" + cabinetId + "</b><br/>"
                            + "Lat: <b>" + lat + "</b><br/>"
                            + "Lon: <b>" + lon + "</b><br/>"
                            + "Distance: <b>" + distance + "</b><br/><br/>"
                            + "If this is the correct cabinet press '<i>Continue</i>' or select '<i>Show List</i>' to pick your cabinet."))
                    .setNegativeButton("Show List", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            displayCabinetList();
                        }
                    })
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startCabinet(cabinetAbbrName);
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void locationSearchTimedOut(LocationHelper helper) {
        BralatroTools.logError(this.getClass().getName(), "LH timed out");
    }

    @Override
    public int getRequirements() {
        return 1536;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection data) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection data) {
        return null;
    }

    @Override
    public void dataDownloadSuccessful(LocationHelper locationHelper, String reply) {
        // Do nothing
    }

    /**
     * Adapter over building routes from the RecordedRoutes instance. It caches uids from
     * getSortedUids(true, BUILDING_TYPES) and reloads them lazily in getCount and getItem when the
     * store's count for BUILDING_TYPES differs from the cached size. A change that keeps the count
     * equal therefore keeps the old order until the next reload.
     */
    private class RecordedBuildingRoutesListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private RecordedRoutes routes = null;
        private ArrayList<String> sortedUids = null;

        /**
         * Each array holds two themed drawable ids. They are resolved once in the constructor, so
         * getView does no theme lookup for them per row.
         */
        private int[] iconHomeResourceIds;
        private int[] iconWorkResourceIds;
        private int[] iconCafeResourceIds;
        private int[] iconMallResourceIds;
        private int[] iconSchoolResourceIds;
        private int[] iconCountryHouseResourceIds;
        private int[] iconSportsResourceIds;
        private int[] iconOtherResourceIds;

        private Context mContext;

        public RecordedBuildingRoutesListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            routes = RecordedRoutes.getInstance(context);
            sortedUids = routes.getSortedUids(true, BUILDING_TYPES);

            // Each getThemedResourceId call is given a theme attribute and a default drawable id.
            iconHomeResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconHomeQueued, R.drawable.building_type_home_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconHomeSent, R.drawable.building_type_home_sent)
            };

            iconWorkResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOfficeQueued, R.drawable.building_type_office_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOfficeSent, R.drawable.building_type_office_sent)
            };

            iconCafeResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCafeQueued, R.drawable.building_type_cafe_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCafeSent, R.drawable.building_type_cafe_sent)
            };

            iconMallResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconMallQueued, R.drawable.building_type_mall_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconMallSent, R.drawable.building_type_mall_sent)
            };

            iconSchoolResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconUniversityQueued, R.drawable.building_type_university_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconUniversitySent, R.drawable.building_type_university_sent)
            };

            iconCountryHouseResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCottageQueued, R.drawable.building_type_cottage_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCottageSent, R.drawable.building_type_cottage_sent)
            };

            iconSportsResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconSportsQueued, R.drawable.building_type_sports_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconSportsSent, R.drawable.building_type_sports_sent)
            };

            iconOtherResourceIds = new int[] {
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOtherQueued, R.drawable.building_type_other_queued),
                    ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOtherSent, R.drawable.building_type_other_sent)
            };

            // Context kept for the per-row route and colour lookups in getView.
            mContext = context;
        }

        public int getCount() {
            try {
                // Any exception, from the store or the size check, reports an empty list instead
                // of failing the ListView.
                if (routes.size(BUILDING_TYPES) != sortedUids.size()) {
                    sortedUids = routes.getSortedUids(true, BUILDING_TYPES);
                }
                return sortedUids.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public Object getItem(int position) {
            try {
                // Same reload rule as getCount; an out-of-range position or any other exception
                // returns null.
                if (routes.size(BUILDING_TYPES) != sortedUids.size()) {
                    sortedUids = routes.getSortedUids(true, BUILDING_TYPES);
                }
                return sortedUids.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Every row reports id 0; the click listener uses the row tag, not this id.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new one is inflated and given the custom typeface only when no
            // convertView is offered.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.standard_list_item2, parent, false);
                CommonResources.applyCustomTypeface(convertView);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);

            String uid = (String) getItem(position);
            // Fetched through getInstance rather than the adapter's routes field; the route's own
            // uid becomes the tag the click listener reads.
            RecordedRoute recordedRoute = RecordedRoutes.getInstance(mContext).getRecordedRoute(uid);
            if (recordedRoute != null) {
                convertView.setTag(recordedRoute.getRouteUid());

                // Index 0 is the queued icon, index 1 the sent icon (state 1)
                int imageResourceId = 0;
                if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_HOME ) {
                    imageResourceId = iconHomeResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconHomeResourceIds[1];
                    }
                } else if ((recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_WORK ) || (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_CABINET )) {
                    imageResourceId = iconWorkResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconWorkResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_COUNTRY_HOUSE ) {
                    imageResourceId = iconCountryHouseResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconCountryHouseResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_MALL ) {
                    imageResourceId = iconMallResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconMallResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_CAFE ) {
                    imageResourceId = iconCafeResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconCafeResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_SCHOOL ) {
                    imageResourceId = iconSchoolResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconSchoolResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_SPORTS ) {
                    imageResourceId = iconSportsResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconSportsResourceIds[1];
                    }
                } else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_OTHER ) {
                    imageResourceId = iconOtherResourceIds[0];
                    if (recordedRoute.getState() == Route.ROUTE_SENT ) {
                        imageResourceId = iconOtherResourceIds[1];
                    }
                }

                // A type that matches none of the branches above leaves 0, and no icon is set on
                // the row.
                if (imageResourceId > 0 ) {
                    final int topColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
                    final int bottomColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
                    final int highlightColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

                    // The base bitmap gets the theme's top and bottom colours. The pressed version
                    // is that bitmap recoloured with the highlight colour at both ends.
                    Bitmap decodedBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), imageResourceId, topColour, bottomColour);
                    Bitmap highlightedBitmap = ThemeTools.applyColourOverlay(decodedBitmap, highlightColour, highlightColour);

                    // The pressed state is added first because a StateListDrawable uses its first
                    // matching entry. WILD_CARD matches every state, so it has to come last.
                    StateListDrawable drawable = new StateListDrawable();
                    drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), highlightedBitmap));
                    drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), decodedBitmap));

                    imageView.setImageDrawable(drawable);
                }

                textView1.setText(recordedRoute.getName());
                // The second line shows the route's start time through utcToWordyTimestamp.
                textView2.setText(BralatroTools.utcToWordyTimestamp(recordedRoute.getStartTime()));
            } else {
                // Clearing the tag, image and text keeps a recycled row from showing another
                // route's data.
                convertView.setTag(null);
                imageView.setImageDrawable(null);
                textView1.setText("");
                textView2.setText("");
            }
            return convertView;
        }
    }
}
