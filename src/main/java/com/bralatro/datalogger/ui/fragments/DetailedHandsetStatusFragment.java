package com.bralatro.datalogger.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lists every value of the service's current DataCollection, one row per key in key order, and
 * refreshes the rows whenever the data collector reports an update.
 */
public class DetailedHandsetStatusFragment extends BoundListFragment implements GridActivityExtensions {

    private static final String TAG = "DetailedHandsetStatusFragment";

    private StatusListAdapter mListAdapter;
    private HashMap<String, String> mStatusValues = new HashMap<String, String>();
    private ArrayList<String> mStatusKeys = new ArrayList<String>();

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MccService.DATA_COLLECTOR_UPDATED_ACTION.equals(intent.getAction())) {
                    refreshStatus();
                }
            } catch (Exception e) {
                BralatroTools.logException(TAG, e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_phone, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupNavigation();

        mListAdapter = new StatusListAdapter(getActivity());
        setListAdapter(mListAdapter);

        refreshStatus();
    }

    public void setupNavigation() {
        try {
            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

            TextView tvTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.icon_detailed_handset_status));

            LinearLayout llLeft = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
            llLeft.setVisibility(View.VISIBLE);
            ImageButton btnBack = (ImageButton) llLeft.findViewById(R.id.header_btn_back);
            btnBack.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });

            ((LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel)).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // Header views may be unavailable; ignore.
        }
    }

    public void goBack() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    /**
     * Does nothing while the service is unbound. Otherwise it rebuilds every row from a snapshot of
     * the current state.
     */
    public void refreshStatus() {
        MccService service = getService();
        if (service == null) {
            return;
        }
        DataCollection state = service.getCurrentStateSnapshot();

        mStatusValues.clear();
        mStatusKeys.clear();
        for (String key : state.keySet()) {
            mStatusValues.put(key, String.valueOf(state.get(key)));
            mStatusKeys.add(key);
        }
        Collections.sort(mStatusKeys);

        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
                new IntentFilter(MccService.DATA_COLLECTOR_UPDATED_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            MccService service = getService();
            if (service != null) {
                service.getDataCollector().refresh();
            }
            setupNavigation();
            refreshStatus();
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }
    }

    private class StatusListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public StatusListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mStatusKeys.size();
        }

        public Object getItem(int position) {
            return mStatusValues.get(mStatusKeys.get(position));
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = mInflater.inflate(R.layout.app_info_list_item, null);
            }

            TextView line1 = (TextView) itemView.findViewById(android.R.id.text1);
            line1.setText(mStatusKeys.get(position));
            line1.setTypeface(CommonResources.getBoldFont());

            TextView line2 = (TextView) itemView.findViewById(android.R.id.text2);
            line2.setText((String) getItem(position));
            line2.setTypeface(CommonResources.getNormalFont());

            return itemView;
        }
    }

    @Override
    public int getRequirements() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }
}
