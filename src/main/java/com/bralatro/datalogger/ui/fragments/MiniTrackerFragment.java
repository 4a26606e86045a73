/*
 * Shows the mini tracker's recorded points as a table, with one row per point under a bold header
 * row. The table is rebuilt from scratch from the bound service's MiniTracker when the activity is
 * created, on each resume, and on each mini-tracker-updated local broadcast. The receiver is
 * registered in onActivityCreated and removed in onDestroy.
 */
package com.bralatro.datalogger.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiniTrackerFragment extends BoundFragment {

    /**
     * Cached in onCreateView. Every rebuild clears it and fills it again.
     */
    private TableLayout mTableLayout;

    public MiniTrackerFragment () {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_mini_tracker, container, false);

        mTableLayout = (TableLayout)view.findViewById(R.id.table_layout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fills the table before registering, so any update broadcast that arrives later simply
        // rebuilds it.
        updateTable();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.bralatro.mcc.api.minitracker.MINI_TRACKER_UPDATED_ACTION"));

    }

    @Override
    public void onResume()  {
        super.onResume();
        updateTable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * With no bound service the table is left as it was. Otherwise all rows are removed and the
     * header is added before the points, so each call replaces the whole table. Any exception,
     * such as a JSON value of the wrong type, is swallowed and leaves only the rows added so far.
     */
    public void updateTable() {

        try {
            MccService service = getService();
            if (service != null) {
                MiniTracker miniTracker = service.getDataCollector().getMiniTracker();

                mTableLayout.removeAllViews();
                addHeaderRow();

                // Points come out in array order, and each becomes one row.
                JSONArray simpleLocations = miniTracker.toJsonArray(0L);
                for (int i=0; i<simpleLocations.length(); i++) {
                    JSONObject simpleLocation = (JSONObject)simpleLocations.get(i);

                    BralatroTools.log(getClass().getName(), "Point " + i + ":" + simpleLocation.toString());

                    // Missing keys fall back to 0 for numbers and to a question mark for strings.
                    long time = (simpleLocation.has("time")) ? simpleLocation.getLong("time") : 0;
                    int cid = (simpleLocation.has("cid")) ? simpleLocation.getInt("cid") : 0;
                    int lac = (simpleLocation.has("lac")) ? simpleLocation.getInt("lac") : 0;
                    // A tac value overrides lac when both are present: lac 100 with tac 200 shows
                    // 200. With neither key present, the column shows 0.
                    lac = (simpleLocation.has("tac")) ? simpleLocation.getInt("tac") : lac;
                    int signal = (simpleLocation.has("signal")) ? simpleLocation.getInt("signal") : 0;
                    String technology = (simpleLocation.has("technology")) ? simpleLocation.getString("technology") : "?";
                    String serviceState = (simpleLocation.has("service_state")) ? simpleLocation.getString("service_state") : "?";
                    String callState = (simpleLocation.has("call_state")) ? simpleLocation.getString("call_state") : "?";

                    addRow(time, cid, lac, signal, technology, serviceState, callState);
                }

            }
        } catch (Exception e) {

        }

    }

    public void addHeaderRow () {
        // The header reuses the data row layout so that its columns line up with the data. Labels
        // are bolded through Html.fromHtml.
        TableRow headerRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.minitracker_table_row, null);
        ((TextView) headerRow.findViewById(R.id.minitracker_date)).setText(Html.fromHtml("<b>Time</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_cid)).setText(Html.fromHtml("<b>Cell ID</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_lac)).setText(Html.fromHtml("<b>LAC</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_signal)).setText(Html.fromHtml("<b>Signal</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_tech)).setText(Html.fromHtml("<b>Tech</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_service)).setText(Html.fromHtml("<b>Service</b>"));
        ((TextView) headerRow.findViewById(R.id.minitracker_callstate)).setText(Html.fromHtml("<b>Call State</b>"));

        mTableLayout.addView(headerRow);
    }

    public void addRow (long time, int cid, int lac, int signal, String technology, String service, String callState) {
        // Time is formatted by BralatroTools.utcToTimestamp. The other values are turned into text
        // by string concatenation.
        TableRow row = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.minitracker_table_row, null);

        ((TextView) row.findViewById(R.id.minitracker_date)).setText(BralatroTools.utcToTimestamp(time));
        ((TextView) row.findViewById(R.id.minitracker_cid)).setText("" + cid);
        ((TextView) row.findViewById(R.id.minitracker_lac)).setText("" + lac);
        ((TextView) row.findViewById(R.id.minitracker_signal)).setText("" + signal);
        ((TextView) row.findViewById(R.id.minitracker_tech)).setText("" + technology);
        ((TextView) row.findViewById(R.id.minitracker_service)).setText("" + service);
        ((TextView) row.findViewById(R.id.minitracker_callstate)).setText("" + callState);

        mTableLayout.addView(row);
    }

    /**
     * Any mini tracker update rebuilds the whole table rather than appending a single row.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTable();
        }
    };

}
