/*
 * Shows a read-only list of app and operator details under the host activity's shared header.
 * onCreateView inflates the list and adjusts header views that belong to the activity.
 * onActivityCreated wires the back button and fills a label-to-entry map plus a separate list that
 * fixes row order, then hands both to an inner adapter that renders the labels in that order. The
 * adapter keeps references to those same two collections, so the rows follow whatever they hold. A
 * local broadcast receiver is registered from onStart to onStop, and onResume asks the bound
 * service's data collector to refresh.
 */
package com.bralatro.datalogger.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneInfoFragment extends BoundListFragment implements GridActivityExtensions {
    /**
     * Argument key for the header title. SetUserLocationMapFragment reads the same literal key
     * "title_string".
     */
    public static final String EXTRA_TITLE_STRING = "title_string";

    private static final String TAG = " MyPhoneFragment";

    private MyPhoneListAdapter mListAdapter;
    /**
     * Entries keyed by their display label. A label in mMyPhoneStatsOrder with no entry here makes
     * getItem return null, and that row is left unfilled.
     */
    private HashMap<String, MyAppStats> mMyAppStats = new HashMap<String, MyAppStats>();
    /**
     * Display order, top to bottom. getCount uses this list, so map entries not listed here never
     * appear.
     */
    private ArrayList<String> mMyPhoneStatsOrder = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myPhoneView = inflater.inflate(R.layout.fragment_my_phone, container, false);

        // The header views live in the activity's layout, not in this fragment's view, so they are
        // looked up through getActivity().
        TextView headerLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
        headerLabel.setVisibility(View.VISIBLE);

        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        backButton.setVisibility(View.VISIBLE);

        ImageView headerLogoLarge = (ImageView) getActivity().findViewById(R.id.header_title_logo_large);
        headerLogoLarge.setVisibility(View.INVISIBLE);
        // The fragment must be created with arguments, because getArguments() is dereferenced
        // here. This title is replaced shortly after, when onActivityCreated calls
        // setupNavigation.
        headerLabel.setText(getArguments().getString(EXTRA_TITLE_STRING));

        ListView listView = (ListView) myPhoneView.findViewById(android.R.id.list);
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));

        return myPhoneView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated() called with: " + "savedInstanceState = [" + savedInstanceState + "]");

        // The back button is shared with the activity, so its listener is replaced every time this
        // fragment is set up, pointing it at goBack for this fragment.
        ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Runs after onCreateView, so the header ends up showing the icon_my_phone string rather
        // than the title passed in the arguments.
        setupNavigation();

        // Built only to read the SIM's MCC for the last row.
        RegistrationDetails registrationDetails = new RegistrationDetails(getContext());

        // Each key equals the entry's name. If this method runs again, put replaces the earlier
        // entries rather than adding to them.
        mMyAppStats.put("App Name", new MyAppStats("App Name", getResources().getString(R.string.app_name_kyivstar), 0));
        mMyAppStats.put("App Version", new MyAppStats("App Version",  MccServiceSettings.getAppVersionNumber(getContext()),0));
        // Renders as the operator name followed by the app operator in parentheses, for example
        // name "X" and operator "Y" give "X (Y)".
        mMyAppStats.put("Operator Details", new MyAppStats("Operator Details",
                String.format(MccServiceSettings.getOperatorName() +" ("+ MccServiceSettings.getAppOperator() + ")" ), 0));
        mMyAppStats.put("Country Code", new MyAppStats("Country Code",
                ThemeTools.getThemedString(getActivity(), R.attr.themePhoneNumberCountryCode, ""),0));
        mMyAppStats.put("Operator MCC", new MyAppStats("Operator MCC",
                String.valueOf(MccServiceSettings.getOperatorMcc()), 0));
        // Only the first element of the MNC array is shown.
        mMyAppStats.put("Operator MNC", new MyAppStats("Operator MNC",
               String.valueOf(MccServiceSettings.getOperatorMnc()[0]),  0));
        mMyAppStats.put("Sim MCC", new MyAppStats("Sim MCC",
                String.valueOf(registrationDetails.getSimMcc()), 0));

        // Order list appropriately
        mMyPhoneStatsOrder.clear();
        // Clearing the list just above keeps rows from doubling if onActivityCreated runs again on
        // the same instance.
        mMyPhoneStatsOrder.add("App Name");
        mMyPhoneStatsOrder.add("App Version");
        mMyPhoneStatsOrder.add("Operator Details");
        mMyPhoneStatsOrder.add("Country Code");
        mMyPhoneStatsOrder.add("Operator MCC");
        mMyPhoneStatsOrder.add("Operator MNC");
        mMyPhoneStatsOrder.add("Sim MCC");

        // Attaching an instance of the previously created adapter
        mListAdapter = new MyPhoneListAdapter(getActivity(), mMyAppStats, mMyPhoneStatsOrder);
        mListAdapter.notifyDataSetChanged();
        setListAdapter(mListAdapter);
    }


    /**
     * Reapplies the shared header for this screen: small logo, this screen's title, left button
     * panel shown, right panel hidden. Any exception, such as a missing view or no attached
     * activity, is swallowed, which can leave the header only partly updated.
     */
    public void setupNavigation() {
        try {
            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
            TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.setText(getString(R.string.icon_my_phone));
            ((LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel)).setVisibility(View.VISIBLE);
            ((LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel)).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Pops the activity's fragment back stack. The null check covers a click arriving after the
     * fragment has detached.
     */
    public void goBack() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Register broadcast receiver for updates to MCC service data
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
        } catch (Exception e) {
            // Do nothing
        }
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // getService() can be null before the bound service connects. In that case only the
            // header is refreshed.
            MccService service = getService();
            if (service != null) {
                service.getDataCollector().refresh();
            }
            // Runs again on each resume, so the header is restored after returning from a screen
            // that changed it.
            setupNavigation();
        } catch (Exception e) {
            // Do nothing
        }
    }

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (getService() != null) {
                    // Data collector updates currently need no handling here
                    if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION")) {
                    }
                }
            } catch (Exception e) {
                // Failures are logged under the receiver's class name instead of reaching the
                // broadcast dispatcher.
                BralatroTools.logException(this.getClass().getName(), e);
            }
        }
    };

    /**
     * Upper-cases only the first character, so "sim mcc" becomes "Sim mcc". Null is returned as
     * null and an empty string is returned unchanged.
     */
    public String capitalise(String string) {

        if (string == null)
            return null;

        int strLen = string.length();
        if (strLen == 0)
            return string;

        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * Adapts the ordered labels to rows. Position n shows the entry stored under
     * mListArrayOrder.get(n).
     */
    private class MyPhoneListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private HashMap<String, MyAppStats> mListArray;
        private ArrayList<String> mListArrayOrder;
        private Context mContext;

        public MyPhoneListAdapter(Context context, HashMap<String, MyAppStats> listArray, ArrayList<String> listArrayOrder) {
            mInflater = LayoutInflater.from(context);
            mListArray = listArray;
            mListArrayOrder = listArrayOrder;
            mContext = context;
        }

        public int getCount() {
            return mListArrayOrder.size();
        }

        /**
         * An out-of-range position or a missing key returns null instead of throwing.
         */
        public Object getItem(int position) {
            try {
                return mListArray.get(mListArrayOrder.get(position));
            } catch (Exception e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // All items in this list are not clickable
            return false;
        }

        /**
         * An order key starting with "-" is a separator row (type 1), and any other key is a data
         * row (type 0). No key added in onActivityCreated starts with "-".
         */
        @Override
        public int getItemViewType(int position) {
            try {
                String type = mListArrayOrder.get(position);
                if (type.startsWith("-")) {
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Two types let ListView recycle convertView only within the same type, which is why
         * getView reuses convertView without checking its layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = null;
            String type = mListArrayOrder.get(position);
            if (type.startsWith("-")) {
                String labelString = type.substring(1);
                itemView = convertView;
                if (itemView == null) {
                    itemView = mInflater.inflate(R.layout.my_phone_list_separator, null);
                }
            } else {
                itemView = convertView;
                if (itemView == null) {
                    itemView = mInflater.inflate(R.layout.app_info_list_item, null);
                }
                // A label with no map entry leaves the row's texts as they were.
                MyAppStats listItem = (MyAppStats) getItem(position);
                if (listItem != null) {
                    TextView line1 = (TextView) itemView.findViewById(android.R.id.text1);
                    line1.setText(listItem.name);
                    line1.setTypeface(CommonResources.getBoldFont());

                    TextView line2 = (TextView) itemView.findViewById(android.R.id.text2);
                    line2.setText(listItem.value);
                    line2.setTypeface(CommonResources.getNormalFont());
                }
            }

            return itemView;
        }

    }

    /**
     * One row's label and value. The icon id and colour-overlay flag are stored but not read by
     * getView. The three-argument constructor defaults the overlay flag to true.
     */
    private class MyAppStats {

        public MyAppStats(String name, String value, int icon) {
            this.name = name;
            this.value = value;
            this.iconResourceId = icon;
            this.applyColourOverlay = true;
        }

        public MyAppStats(String name, String value, int icon, boolean applyColourOverlay) {
            this.name = name;
            this.value = value;
            this.iconResourceId = icon;
            this.applyColourOverlay = applyColourOverlay;
        }

        public String name;
        public String value;
        public boolean applyColourOverlay;
        public int iconResourceId;
    }

    /**
     * Hooks that the hosting grid reads. Neither download hook supplies a value for this screen.
     */
    @Override
    public int getRequirements() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection item) {
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection item) {
        return null;
    }
}
