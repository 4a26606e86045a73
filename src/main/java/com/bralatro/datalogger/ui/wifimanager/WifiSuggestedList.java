/*
 * Shows a list of Wi-Fi hotspots: the connected hotspot first, then the hotspots suggested from
 * the latest scan, then recently seen ones. onCreateView finds the ListView, and onActivityCreated
 * loads the lists and attaches the adapter. A local broadcast receiver, registered in onResume and
 * removed in onPause, turns network state changes into calls to updateSelectedHotspotStatus, which
 * reloads the lists and rebuilds the adapter. The inner adapter reads and changes the fragment's
 * fields mCurrentConnected, isConnected, mAvailableList and mLatestList directly, so these are
 * shared state between the fragment and its rows.
 */
package com.bralatro.datalogger.ui.wifimanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.wifimanager.BralatroWifiTools;
import com.bralatro.mcc.api.wifimanager.WifiHotspot;
import com.bralatro.mcc.api.wifimanager.WifiHotspots;

import java.util.ArrayList;

/**
 * A basic Wi-Fi Suggested List that shows the currently connected hotspot and the suggested
 * hotspots from the latest scan.
 */
public class WifiSuggestedList extends BoundFragment {

    /**
     * Argument key for a boolean that onActivityCreated reads; only when it is true is the hotspot
     * under WIFI_SUGGESTED_CURRENTLY_CONNECTED_EXTRA read.
     */
    public final static String WIFI_SUGGESTED_IS_CONNECTED_EXTRA =
            "com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_IS_CONNECTED_EXTRA";
    /**
     * Argument key for a Serializable WifiHotspot that becomes the first row of the list.
     */
    public final static String WIFI_SUGGESTED_CURRENTLY_CONNECTED_EXTRA =
            "com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_CURRENTLY_CONNECTED_EXTRA";
    public final static String WIFI_SUGGESTED_LATEST_SEEN_LIST_EXTRA =
            "com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_LATEST_SEEN_LIST_EXTRA";
    public final static String WIFI_SUGGESTED_AVAILABLE_LIST_EXTRA =
            "com.bralatro.datalogger.ui.wifimanager.WIFI_SUGGESTED_AVAILABLE_LIST_EXTRA";

    /**
     * When true, every row shows the hotspot's BSSID instead of its SSID.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Hotspot placed first in the list. It is set from the arguments, from the system connection
     * info on CONNECTED, or to a tapped hotspot once a connect attempt starts. It is cleared on
     * DISCONNECTED.
     */
    private WifiHotspot mCurrentConnected = null;
    /**
     * Decides whether a row matching mCurrentConnected is labelled connected and whether in-range
     * rows offer a Connect button.
     */
    private boolean isConnected = false;

    private HotspotLocalBroadcastReceiver mHotspotReceiver;

    /**
     * Suggested hotspots from the latest scan. refreshList removes entries from this list in
     * place, so after a refresh it no longer holds the connected hotspot.
     */
    private ArrayList<WifiHotspot> mAvailableList                = new ArrayList<WifiHotspot>();
    /**
     * Recently seen hotspots. refreshList also removes entries from this list in place, dropping
     * the connected hotspot and entries that share a BSSID with a suggested one.
     */
    private ArrayList<WifiHotspot> mLatestList                   = new ArrayList<WifiHotspot>();

    private ListView mWifiListView;
    private WifiHotspotsListAdapter mWifiHotspotsListAdapter;

    /**
     * Five drawable ids for signal levels 0 to 4, resolved from theme attributes in
     * onActivityCreated; it stays null until then.
     */
    private int mSignalDrawableIds[];

    /**
     * Runs after onCreateView, so mWifiListView already exists when the adapter is attached. Any
     * exception is logged and not thrown; if it happens before setAdapter, the list stays empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here so that onResume, which runs later, has a receiver to register.
        mHotspotReceiver = new HotspotLocalBroadcastReceiver();

        try {
            mSignalDrawableIds = ThemeTools.getThemedResourceIds(getActivity(), new int[] {
                    R.attr.wifiManagerIconSignalStrength_0,
                    R.attr.wifiManagerIconSignalStrength_1,
                    R.attr.wifiManagerIconSignalStrength_2,
                    R.attr.wifiManagerIconSignalStrength_3,
                    R.attr.wifiManagerIconSignalStrength_4 });

            WifiHotspots spots = WifiHotspots.getInstance(getActivity());

            // Get the suggested hotspots
            mAvailableList = spots.suggestedHotspotsFromLatestScan(getService());
            // The suggested list is passed in, so it must be loaded before the latest seen list.
            mLatestList = spots.latestSeenHotspots(5, mAvailableList);

            Bundle extras = getArguments();
            if (extras != null) {
                // A missing key counts as not connected.
                isConnected = extras.getBoolean(WIFI_SUGGESTED_IS_CONNECTED_EXTRA, false);
            }
            // If we're connected, then add the current connected hotspot.
            if (isConnected) {
                // Only reached when isConnected is true, which needs extras to be non-null, so
                // extras cannot be null here.
                mCurrentConnected = (WifiHotspot)extras.getSerializable(
                        WIFI_SUGGESTED_CURRENTLY_CONNECTED_EXTRA);
            }

            // The adapter constructor calls refreshList straight away, so both lists and
            // mCurrentConnected must be set before this line.
            mWifiHotspotsListAdapter = new WifiHotspotsListAdapter(getActivity());
            mWifiListView.setAdapter(mWifiHotspotsListAdapter);
            mWifiListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));


        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // view itself.
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.wifi_suggested_list, container, false);

        mWifiListView = (ListView) v.findViewById(R.id.wifi_list_view);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // The receiver is registered in onResume and removed in onPause and again when the
            // view is destroyed, and an IllegalStateException here is logged rather than thrown.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHotspotReceiver);
        } catch (IllegalStateException ise) {
            BralatroTools.logException(this.getClass().getName(), ise);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening while paused; onResume registers the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHotspotReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for Wi-Fi network state changes.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mHotspotReceiver,
                new IntentFilter("com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION"));
    }


    /**
     * Levels 1 to 4 index the five themed ids directly, and any level below 1 uses the weakest
     * icon. For example, level 3 gives mSignalDrawableIds[3] and level -1 gives mSignalDrawableIds[0].
     */
    public int drawableForSignalLevel(int level) {
        // Valid levels run from 0 to 4, since the array holds exactly five ids.
        if (level >= 1) {
            return mSignalDrawableIds[level];
        } else {
            return mSignalDrawableIds[0];
        }
    }

    public void goBack() {
        // This can be null when the fragment is not attached, in which case the back press does
        // nothing.
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
    };

    /**
     * Performs specific operations when the Back button is pressed.
     * Consume the back key and pop the fragment back stack.
     */
    @Override
    public boolean onBackKeyPressed() {
        goBack();
        return true;
    }

    /**
     * Handles only the Wi-Fi state-change action. It parses the connection_state extra into a
     * DetailedState and passes it on.
     */
    private class HotspotLocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

            if (action.equals("com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION")) {
                if (extras != null) {
                    NetworkInfo.DetailedState state = null;
                    // A missing extra is treated as IDLE, which only reloads the lists. valueOf
                    // throws if the string names no DetailedState constant.
                    if (extras.containsKey("connection_state")) {
                        state = NetworkInfo.DetailedState.valueOf(
                                extras.getString("connection_state"));
                    } else {
                        state = NetworkInfo.DetailedState.IDLE;
                    }

                    if (state != null) {
                        updateSelectedHotspotStatus(state);
                    }
                }
            }
        }
    }

    /**
     * Builds and displays one combined list, mList. Each row's label and button depend on which of
     * the fragment's lists holds that hotspot.
     */
    private class WifiHotspotsListAdapter extends BaseAdapter {

        //Identifier field for Wi-Fi hotspot display.
        public static final String WIFI_HOTSPOTS_SELECTION_STATE_CONNECTED =
                "com.bralatro.wifimanager.WIFI_HOTSPOTS_SELECTION_STATE_CONNECTED";
        public static final String WIFI_HOTSPOTS_SELECTION_STATE_SUGGESTED =
                "com.bralatro.wifimanager.WIFI_HOTSPOTS_SELECTION_STATE_SUGGESTED";
        public static final String WIFI_HOTSPOTS_SELECTION_STATE_WIFI_INFO =
                "com.bralatro.wifimanager.WIFI_HOTSPOTS_SELECTION_STATE_WIFI_INFO";

        private LayoutInflater   mInflater;
        private Context          mContext;
        private WifiHotspots     spots = null;
        private ArrayList<WifiHotspot> mList = new ArrayList<WifiHotspot>();
        private String displayState = WIFI_HOTSPOTS_SELECTION_STATE_SUGGESTED;

        public WifiHotspotsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            // Building the list here means getCount is correct before the ListView first asks for
            // it.
            refreshList();
        }


        /**
         * Refresh the lists of hotspots that should be displayed.
         * Populate the synchronized lists with the currently
         * connected hotspot, in range hotspots and recently out of range hotspots.
         * Don't show the same hotspots in the list twice.
         */
        public synchronized void refreshList() {
            // A fresh list on every refresh, so rows from the previous refresh are dropped.
            mList = new ArrayList<WifiHotspot>();
            spots = WifiHotspots.getInstance(mContext);
            // The connected hotspot goes first. Each loop below removes at most one entry, the
            // first that matches by BSSID or by SSID ignoring case, and then stops. For example,
            // if mAvailableList holds A and B and B shares the connected BSSID, the list ends up
            // holding only A.
            if (mCurrentConnected != null) {
                // Populate the list with the currently connected hotspot, in range hotspots and
                // recently out of range hotspots. Don't show the same hotspots in the list twice.
                mList.add(mCurrentConnected);
                for (int i = 0; i < mAvailableList.size(); i++) {
                    WifiHotspot temp = mAvailableList.get(i);
                    if (mCurrentConnected.getBssid().equals(temp.getBssid()) ||
                            mCurrentConnected.getSsid().equalsIgnoreCase(temp.getSsid())) {
                        mAvailableList.remove(i);
                        break;
                    }
                }
                for (int i = 0; i < mLatestList.size(); i++) {
                    WifiHotspot temp = mLatestList.get(i);
                    if (mCurrentConnected.getBssid().equals(temp.getBssid()) ||
                            mCurrentConnected.getSsid().equalsIgnoreCase(temp.getSsid())) {
                        mLatestList.remove(i);
                        break;
                    }
                }
            }

            // Removes entries from the latest list whose BSSID matches a suggested hotspot, so
            // that hotspot appears as an in-range row and not as a last-seen row.
            if (mAvailableList != null) {
                for (int i = 0; i < mAvailableList.size(); i++) {
                    WifiHotspot temp = mAvailableList.get(i);
                    for (int j = 0; j < mLatestList.size(); j++) {
                        WifiHotspot temp2 = mLatestList.get(j);
                        if (temp.getBssid().equals(temp2.getBssid())) {
                            mLatestList.remove(j);
                            if (j+1 >= mLatestList.size()) {
                                break;
                            }
                        }
                    }
                }

                // Final order: connected hotspot, then suggested hotspots, then recently seen
                // ones.
                mList.addAll(mAvailableList);
            }

            if (mLatestList != null) {
                mList.addAll(mLatestList);
            }

            for (WifiHotspot spot : mList) {
                BralatroTools.log(this.getClass().getName(), "Hotspot: " +
                        spot.getSsid() + " (" + spot.getBssid() + ")");
            }
        }

        /**
         * The accessors share the adapter's lock with refreshList, so they never read mList
         * halfway through a rebuild.
         */
        @Override
        public synchronized int getCount() {
            return mList.size();
        }

        @Override
        public synchronized Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public synchronized long getItemId(int position) {
            return 0;
        }

        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            displayState = WIFI_HOTSPOTS_SELECTION_STATE_SUGGESTED;

            // Rows are recycled. A new row is inflated and given the custom typeface only once;
            // reused rows keep what an earlier bind set on them.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.map_hotspot_item, null);
                CommonResources.applyCustomTypeface(convertView);
            }

            TextView operator = (TextView) convertView.findViewById(R.id.wifi_suggested_operator);
            TextView status  = (TextView) convertView.findViewById(R.id.wifi_suggested_status);
            ImageView signal = (ImageView) convertView.findViewById(R.id.wifi_suggested_signal);
            Button action    = (Button) convertView.findViewById(R.id.wifi_suggested_action_btn);
            // The position is stored on the button, so the click handler looks up the row the
            // button belongs to at the moment it is clicked.
            action.setTag(position);

            action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button selection = (Button)v;
                        // The tag holds a boxed Integer, which is unboxed here.
                        int position = (int) selection.getTag();
                        WifiHotspot selectedItem = (WifiHotspot) getItem(position);
                        if (selectedItem != null) {
                            // A capabilities string containing WPA or WEP marks a secured network.
                            // It is passed to the system network picker, since this screen gathers
                            // no password.
                            if (selectedItem.getCapabilities().contains("WPA") || selectedItem.getCapabilities().contains("WEP")) {
                                // Show available WiFi network dialog screen.
                                Intent wifiPickerIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                                getActivity().startActivity(wifiPickerIntent);
                            } else {
                                // Set flag to indicate to service that this is the user's intention.
                                SharedPreferences preferences = getActivity().getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean(AlertDialogActivity.PREFS_WIFI_USER_CONNECT, true);
                                editor.apply();

                                // On success, only this button changes, to a disabled connecting
                                // state. isConnected stays false until a CONNECTED broadcast
                                // arrives, and the list is not refreshed here.
                                if(BralatroWifiTools.attemptToConnect(getActivity(), selectedItem)) {
                                    selection.setText(getActivity().getString(R.string.wifi_manager_connecting));
                                    selection.setEnabled(false);
                                    mCurrentConnected = selectedItem;
                                } else {
                                    String ssid = selectedItem.getSsid();
                                    // On failure, a dialog with a single OK button shows the error
                                    // text with the SSID formatted into it.
                                    AlertDialog.Builder msg =
                                            new AlertDialog.Builder(getActivity());
                                    msg.setTitle(R.string.wifi_manager_connection_error_title)
                                            .setMessage(String.format(getString(R.string.wifi_manager_connection_error_text), ssid))
                                            .setPositiveButton(R.string.command_ok, null);

                                    AlertDialog dlg = msg.create();
                                    dlg.show();
                                }
                            }
                        }

                    }
                });

            WifiHotspot spot = (WifiHotspot)getItem(position);
            if (spot != null) {
                String bssid = spot.getBssid();
                // The theme colours fall back to the basic light icon colours when the attribute
                // is not set.
                int topColour= ThemeTools.getThemedColor(getActivity(),
                        R.attr.iconTopColour,R.color.basicLightIconTopColour);
                int bottomColour = ThemeTools.getThemedColor(getActivity(),
                        R.attr.iconBottomColour,R.color.basicLightIconBottomColour);

                //Create colour bitmap
                Bitmap colorBitmap = BitmapCache.getInstance()
                        .loadBitmapWithColourOverlay(getResources(),
                                drawableForSignalLevel(spot.getSignaLevel()),
                                topColour, bottomColour);

                // A null bitmap leaves whatever image the recycled row already shows.
                if (colorBitmap != null) {
                    signal.setImageBitmap(colorBitmap);
                }

                // Branches are checked in order: connected, in range, last seen, otherwise
                // connecting. For example, after a tap sets mCurrentConnected and a CONNECTING
                // broadcast arrives, refreshList puts that hotspot first and removes it from both
                // lists. Since isConnected is false, its row falls through to the last branch.
                if (isConnected && bssid.equals(mCurrentConnected.getBssid())) {
                    // Display the details for the currently connected hotspot.
                    // (may not be available in the latest scan results).
                    operator.setText((DEBUG_MODE == true) ? spot.getBssid() : spot.getSsid());
                    status.setText(getActivity().getString(R.string.wifi_manager_connected));
                    action.setVisibility(View.GONE);
                } else if (mAvailableList.contains(spot)) {
                    // Suggested list contains spot from the
                    // current scan results.
                    operator.setText((DEBUG_MODE == true) ? spot.getBssid() : spot.getSsid());
                    status.setText(getActivity().getString(R.string.wifi_manager_in_range));
                    // While connected, no in-range row offers a Connect button.
                    if (!isConnected) {
                        action.setText(getActivity().getString(R.string.wifi_manager_connect));
                        action.setVisibility(View.VISIBLE);
                        action.setEnabled(true);
                    } else {
                        action.setVisibility(View.GONE);
                    }
                } else if (mLatestList.contains(spot)) {
                    operator.setText((DEBUG_MODE == true) ? spot.getBssid() : spot.getSsid());
                    // The last-seen time is appended to the label as wordy text built from the
                    // hotspot's UTC timestamp.
                    status.setText(getActivity().getString(R.string.wifi_manager_last_seen) +
                            BralatroTools.utcToWordyTimestamp((spot.getLastSeen())));
                    action.setVisibility(View.GONE);
                } else {
                    // Selected hotspot whose connection attempt has not completed yet.
                    operator.setText((DEBUG_MODE == true) ? spot.getBssid() : spot.getSsid());
                    status.setText(getActivity().getString(R.string.wifi_manager_connecting));
                    action.setVisibility(View.GONE);
                }
            } else {
                // Hide the item views.
                operator.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                signal.setVisibility(View.GONE);
                action.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Updates the status of the currently selected hotspot and refreshes the displayed lists.
     *
     * @param state - The updated state
     */
    private void updateSelectedHotspotStatus(NetworkInfo.DetailedState state) {
        try {

            if (state == NetworkInfo.DetailedState.CONNECTED) {
                isConnected = true;
                // WifiManager is taken from the application context and not from the activity.
                WifiManager wm = (WifiManager) getActivity().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wm.getConnectionInfo();

                WifiHotspots spots = WifiHotspots.getInstance(getActivity());
                mCurrentConnected = spots.spotForKey(info.getBSSID());
            } else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                isConnected = false;
                mCurrentConnected = null;
            }

            // Refresh the suggested and latest seen lists.
            WifiHotspots spots = WifiHotspots.getInstance(getActivity());
            mAvailableList = spots.suggestedHotspotsFromLatestScan(getService());
            // The suggested list must be loaded first, since it is passed in when the latest seen
            // list is built.
            mLatestList = spots.latestSeenHotspots(5, mAvailableList);

            // refreshList must run before notifyDataSetChanged, so the ListView reads the count
            // and rows of the new mList.
            mWifiHotspotsListAdapter.refreshList();
            mWifiHotspotsListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            BralatroLogger.getInstance().logException(this.getClass().getName(), e);
        }
    }
}
