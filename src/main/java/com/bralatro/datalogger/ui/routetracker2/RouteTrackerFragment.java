/*
 * Lists recorded routes from the shared RecordedRoutes store and sends the user from that list to
 * the screens for starting, recording and replaying a route. The list adapter keeps a sorted
 * snapshot of route uids. It re-reads that snapshot whenever notifyDataSetChanged runs or the
 * store's count differs from the snapshot. refreshList drives that reload on resume, after a
 * delete, and on each recorded-routes broadcast received between onStart and onStop. A row
 * responds to clicks only when getView tagged it with a route uid, and a long press stores that
 * route's uid in mSelectedRouteUid for the delete prompt. Each navigation replaces the fragment in
 * fragment_container and adds it to the back stack, so back returns to this list.
 */
package com.bralatro.datalogger.ui.routetracker2;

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
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.NotificationReceiver;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

public class RouteTrackerFragment extends BoundFragment implements GridActivityExtensions
{
    private static final String TAG = "RouteTrackerFragment";

    public static final String EXTRA_TITLE_STRING = "title_string";
    public static final String EXTRA_ROUTE_EMAIL_ADDRESS = "route_email_address";
    public static final String EXTRA_ROUTE_DURATION = "route_duration";
    public static final String EXTRA_ROUTE_TYPE = "route_type";

    public static final int RESULT_CODE_CLOSE_ACTIVITY = 1;
    public static final int RESULT_CODE_SHOW_ROUTE_LIST = 2;

    /**
     * Uid of the route whose context menu was last opened. It is set in onCreateContextMenu and
     * read when the delete confirmation is accepted, so it must be set before that dialog's Yes
     * runs.
     */
    private String mSelectedRouteUid;
    private RecordedRoutesListAdapter mAdapter;
    private ListView mListView;

    @Override
    public int getRequirements() {
        return 8708;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public boolean onBackKeyPressed() {
        // Both the hardware back key and the header back button end here. Popping the back stack
        // returns to whatever screen pushed this list, and returning true reports the key as
        // handled.
        goBack();

        return true;
    }

    private void goBack() {
        FragmentManager fragmentManager = requireFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: ");

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_route_tracker_list, container, false);

        CommonResources.applyCustomTypeface(rootView);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated: ");

        // The button and header views are looked up through the activity rather than rootView, so
        // they are searched for in the activity's whole view tree once it has been created.
        Button newRouteButton = (Button) getActivity().findViewById(R.id.newRouteButton);
        newRouteButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        newRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayRouteTypeFragment();
            }
        });
        newRouteButton.setText(getString(R.string.route_tracker_button_new_route));
        newRouteButton.setVisibility(View.VISIBLE);

        Bundle args = getArguments();

        TextView titleText = (TextView) getActivity().findViewById(R.id.header_title_label);
        // args must not be null here. A missing title key yields null, which TextView shows as
        // empty text.
        titleText.setText(args.getString(EXTRA_TITLE_STRING));

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackKeyPressed();
            }
        });

        mAdapter = new RecordedRoutesListAdapter(getActivity());

        mListView = (ListView) getActivity().findViewById(android.R.id.list);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getView sets the tag only for queued or sent routes, so rows with any other
                // state, or with no route found, carry null and ignore the click.
                String routeUid = (String) view.getTag();
                if (routeUid != null) {
                    displayRoute(routeUid);
                }
            }
        });

        mListView.setLongClickable(true);
        // Registering the list gives long presses the context menu built in onCreateContextMenu.
        registerForContextMenu(mListView);

        // With no bound service, neither the in-progress prompt nor the notification cleanup runs.
        MccService service = getService();
        if (service != null) {

            RouteTrackerManager manager = service.getRouteTrackerManager();

            // If a recording is still running, the user is asked to stop it or return to its map;
            // with none running, leftover route notifications are cleared.
            if (manager.isRecording()) {
                previousRouteInProgress(manager);
            } else {
                NotificationReceiver.clearRouteNotifications(getActivity());
            }
        }

        BralatroTools.log(getClass().getName(), "onCreate finished");
    }

    public void previousRouteInProgress(final RouteTrackerManager manager) {
        String dialogTitle = getResources().getString(R.string.alert_route_recording_title);
        String dialogText = getResources().getString(R.string.alert_route_recording_text);
        String dialogButtonNo = getResources().getString(R.string.command_no);
        String dialogButtonYes = getResources().getString(R.string.command_yes);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed without a choice: Yes stops the running recording with
        // the manual stop reason, and No opens the live recording map for it.
        builder.setTitle(dialogTitle).setMessage(dialogText).setCancelable(false)
                .setPositiveButton(dialogButtonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manager.stopRecording(true, RouteTrackerManager.ROUTE_STOP_REASON_MANUAL);
                    }
                }).setNegativeButton(dialogButtonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayRouteRecordingMap();
            }
        });

        builder.create().show();
    }

    public void displayRouteTypeFragment() {
        // When background monitoring is switched off, the route type screen opens only after the
        // user agrees to switch it on. OK clears the disabled flag and calls reinit on the service
        // first, and Cancel stays on this list.
        if (MccServiceSettings.isMonitoringDisabled(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getResources().getString(R.string.alert_enable_background_collection_title);
            String message = getResources().getString(R.string.alert_enable_background_collection_text);
            builder.setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            MccServiceSettings.setMonitoringDisabled(getActivity(), false);
                            getService().reinit(false);

                            RouteTrackerTypeFragment fragment = new RouteTrackerTypeFragment();

                            // Same transaction as the else branch below: custom enter, exit and
                            // pop animations, then replace the container and push it onto the back
                            // stack under the routetracker_type tag.
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            ft.addToBackStack("routetracker_type");
                            ft.replace(R.id.fragment_container, fragment, "routetracker_type").commit();

                        }
                    }).setNegativeButton(R.string.command_cancel, null);
            builder.create().show();
        } else {
            RouteTrackerTypeFragment fragment = new RouteTrackerTypeFragment();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.addToBackStack("routetracker_type");
            ft.replace(R.id.fragment_container, fragment, "routetracker_type").commit();
        }
    }

    public void displayRoute(String routeUid) {
        Fragment fragment = new RouteTrackerPlaybackMapFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.addToBackStack("routetrackerplaybackmap");

        Bundle bundle = new Bundle();

        // The playback screen receives the title and the route uid under the literal key
        // route_uid; the uid comes from the clicked row's tag.
        bundle.putString(EXTRA_TITLE_STRING, getString(R.string.icon_route_tracker));
        bundle.putString("route_uid", routeUid);

        fragment.setArguments(bundle);

        ft.replace(R.id.fragment_container, fragment, "routetrackerplaybackmap").commit();
    }

    public void displayRouteRecordingMap() {

        // getService is used here without a null check. The service's best known location is
        // handed to the map under the key location.
        Location currentLocation = getService().getCurrentState().getBestLocation();

        Fragment fragment = new RouteTrackerRecordingMapFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.addToBackStack("routetracker_map");

        Bundle bundle = new Bundle();

        bundle.putParcelable("location", currentLocation);
        bundle.putString("title_string", getString(R.string.icon_route_tracker));
        // Mapping is passed as enabled only when the device supports it and the setting is on; for
        // example, supported but switched off gives false.
        bundle.putBoolean("mapping_enabled", CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity()));

        fragment.setArguments(bundle);

        ft.replace(R.id.fragment_container, fragment, "routetracker_map").commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (v.getId() == android.R.id.list) {
                // menuInfo is cast to AdapterContextMenuInfo, whose position indexes the adapter.
                // Any failure, such as a null item, is logged and leaves the menu without the
                // delete entry and mSelectedRouteUid unchanged.
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int selectedPosition = acmi.position;

                RecordedRoute recordedRoute = (RecordedRoute) mAdapter.getItem(selectedPosition);
                mSelectedRouteUid = recordedRoute.getRouteUid();

                menu.setHeaderTitle(R.string.icon_route_tracker);
                // Item id 0 is the delete command matched in onContextItemSelected.
                menu.add(0, 0, 0, R.string.command_delete_route);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only id 0 is handled here; other ids return false so they pass on to other handlers.
        if (item.getItemId() == 0) {
            displayDeleteRoutePrompt(mSelectedRouteUid);
            return true;
        } else {
            return false;
        }
    }

    public void displayDeleteRoutePrompt(final String routeUid) {
        try {
            // Any exception while building or showing the dialog is swallowed, in which case no
            // prompt appears and nothing is deleted.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.route_tracker_delete_route_title);
            builder.setMessage(R.string.route_tracker_delete_route_text);
            builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
                    // Deletes by mSelectedRouteUid, which onCreateContextMenu set for the
                    // long-pressed row. save persists the change before refreshList rebuilds the
                    // uid snapshot.
                    recordedRoutes.deleteRecordedRoute(mSelectedRouteUid, getContext());
                    recordedRoutes.save(getActivity());
                    refreshList();
                }
            });

            builder.setNegativeButton(R.string.command_cancel, null);

            builder.create().show();
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Refreshes the list whenever the recorded-routes update broadcast arrives. Exceptions, for
     * example from a null action, are logged rather than thrown.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION")) {
                    refreshList();
                }
            } catch (Exception ex) {
                BralatroTools.logException(getClass().getName(), ex);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration here is paired with unregistration in onStop, so the list listens for
            // updates only while the fragment is started; registration failures are ignored.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            }
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume re-reads the route list, which picks up changes made while the receiver was
        // unregistered.
        refreshList();
    }

    public void refreshList() {
        // The update is posted to the UI thread, so it can be called from a dialog handler or the
        // broadcast receiver alike. It re-finds the list and its adapter, whose
        // notifyDataSetChanged reloads the sorted uids before the rows are rebound.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
                listView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
                RecordedRoutesListAdapter adapter = (RecordedRoutesListAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
                listView.invalidate();
            }
        });
    }

    private class RecordedRoutesListAdapter extends BaseAdapter {

        /**
         * Shared RecordedRoutes instance. sortedUids is a cached, ordered snapshot of its uids
         * that each count and item lookup checks against the store's current size.
         */
        private RecordedRoutes routes = null;
        private ArrayList<String> sortedUids = null;

        private LayoutInflater mInflater;
        private int[] iconResourceIds;
        private Context mContext;

        public RecordedRoutesListAdapter(Context context) {
            super();

            mInflater = LayoutInflater.from(context);
            routes = RecordedRoutes.getInstance(context);
            sortedUids = routes.getSortedUids(true, 7);

            // Index 0 is used for queued routes and index 1 for sent routes in getView.
            iconResourceIds = new int[]{
                    R.drawable.route_queued_icon,
                    R.drawable.route_sent_icon,
            };

            mContext = context;
        }

        /**
         * Reloads the sorted uids before notifying, so rebound rows see added or deleted routes.
         * If reloading throws, the notification is skipped and the old snapshot stays.
         */
        public void notifyDataSetChanged() {
            try {
                sortedUids = routes.getSortedUids(true, 7);
                super.notifyDataSetChanged();
            } catch (Exception ex) {
            }
        }

        public int getCount() {
            try {
                // The snapshot is reloaded when the store's count differs from it, for example 5
                // stored routes against 4 cached uids. Any exception makes the list report zero
                // rows.
                if (routes.size(7) != sortedUids.size()) {
                    sortedUids = routes.getSortedUids(true, 7);
                }
                return sortedUids.size();
            } catch (Exception e) {
                return 0;
            }
        }

        public Object getItem(int position) {
            try {
                // Same size check as getCount. An out-of-range position or any other exception
                // returns null, which getView renders as a blank row that ignores clicks.
                if (routes.size(7) != sortedUids.size()) {
                    sortedUids = routes.getSortedUids(true, 7);
                }
                String routeUid = sortedUids.get(position);
                return routes.getRecordedRoute(routeUid);
            } catch (Exception e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return 0;
        }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;

                    // Recycled rows already carry the custom typeface, so it is applied only to
                    // freshly inflated ones.
                    if (convertView == null) {
                        view = mInflater.inflate(R.layout.standard_list_item3, parent, false);
                        CommonResources.applyCustomTypeface(view);
                    } else {
                        view = convertView;
                    }

                    ImageView phoneIcon = (ImageView) view.findViewById(R.id.phoneImage);
                    TextView header = (TextView) view.findViewById(android.R.id.text1);
                    TextView footer = (TextView) view.findViewById(android.R.id.text2);

                    if (CommonResources.getBoldFont() != null) {
                        footer.setTypeface(CommonResources.getBoldFont());
                    }

                    // Rows are looked up through getItem, so they share its snapshot refresh and
                    // its null-on-failure result.
                    RecordedRoute route = (RecordedRoute) getItem(position);

                    // Default to null tag, also for a row whose route is not found
                    view.setTag(null);

                    if (route != null) {
                        int iconToLoad = 0;

                        // Only the queued and sent states get an icon and a uid tag. Any other
                        // state keeps iconToLoad at 0 and the null tag, so the row shows text but
                        // ignores clicks.
                        switch (route.getState()) {
                            case Route.ROUTE_QUEUED:
                                iconToLoad = iconResourceIds[0];
                                // Tag with route uid to record as a valid item
                                view.setTag(route.getRouteUid());
                                break;
                            case Route.ROUTE_SENT:
                                iconToLoad = iconResourceIds[1];
                                // Tag with route uid to record as a valid item
                                view.setTag(route.getRouteUid());
                                break;
                        }

                        if (iconToLoad > 0) {
                            int topGradientColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
                            int bottomGradientColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
                            int highlightColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

                            Bitmap iconBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), iconToLoad, topGradientColour, bottomGradientColour);
                            Bitmap highlightIconBitmap = ThemeTools.applyColourOverlay(iconBitmap, highlightColour, highlightColour);

                            StateListDrawable stateListDrawable = new StateListDrawable();
                            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), highlightIconBitmap));
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), iconBitmap));

                            phoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.routes_blue));
                        }

                        // The heading is the route's start time as wordy text, and the footer is
                        // the route's duration formatted into the list item string.
                        String heading = BralatroTools.utcToWordyTimestamp(route.getStartTime());
                        String content = String.format(getString(R.string.route_tracker_list_item_duration), BralatroTools.ageToString(route.getDuration()));

                        header.setText(heading);
                        footer.setText(content);
                    } else {
                        // A missing route clears both texts, so a recycled row does not keep the
                        // previous route's details.
                        header.setText("");
                        footer.setText("");
                    }

                    return view;
                }

    }
}
