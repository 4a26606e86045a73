/*
 * Fragment that shows the stored hotspot history, read from the WifiHotspots singleton's string
 * form, in a scrollable TextView. It pops the fragment back stack when the back key is pressed.
 */
package com.bralatro.datalogger.ui.wifimanager;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.ui.BoundFragment;
import com.bralatro.mcc.api.wifimanager.WifiHotspots;

public class WifiHistoryList extends BoundFragment {

    private TextView mWifiList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wifi_connection_list, container, false);
        CommonResources.applyCustomTypeface(rootView);

        mWifiList  = (TextView) rootView.findViewById(R.id.wifilist);
        // This movement method lets the TextView scroll long text without an enclosing ScrollView.
        mWifiList.setMovementMethod(new ScrollingMovementMethod());

        WifiHotspots wifiHotspots = WifiHotspots.getInstance(getActivity());

        // The text is read once, when the view is created, and does not update while the fragment
        // is shown.
        mWifiList.setText(wifiHotspots.toString());

        return rootView;
    }

    public void goBack() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        goBack();
        // Returning true reports the back key as handled after the pop.
        return true;
    }
}
