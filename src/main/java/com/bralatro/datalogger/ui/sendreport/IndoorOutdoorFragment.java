/*
 * Asks whether a reported problem happened indoors or outdoors, then moves on to the next report
 * screen. onCreateView reads the event type id, readable string and icon resource from the
 * arguments. onActivityCreated sets the header title, shows theme-tinted indoor and outdoor icons
 * and wires the two buttons to displayUserLocationMapFragment. That method goes straight to
 * ProblemMessageFragment when the last known location is accurate and recent; otherwise it opens
 * SetUserLocationMapFragment, and both screens receive the event type fields plus isIndoors.
 */
package com.bralatro.datalogger.ui.sendreport;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.SetUserLocationMapFragment;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.ui.BoundFragment;

public class IndoorOutdoorFragment extends BoundFragment {

    // Public constants
    public static final String EXTRA_TITLE_STRING = "title_string";
    public static final String EXTRA_EVENT_TYPE_ID = "eventTypeId";

    /**
     * The event type fields keep these defaults when no arguments are supplied, and they are
     * forwarded unchanged to whichever screen follows.
     */
    private int mEventTypeId = 0;
    private String mEventTypeReadableString = "";
    private int mEventTypeIconResId = 0;

    public IndoorOutdoorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_report_a_problem_indoor_outdoor, container, false);
        CommonResources.applyCustomTypeface(v);

        Bundle extras = getArguments();
        if (extras != null) {
            // The event type id arrives as a decimal string (home's sections) or an int (the grid's
            // type lists), and a missing or non-numeric value makes Integer.valueOf throw. It is
            // passed on to the next screen as an int.
            mEventTypeId = Integer.valueOf(String.valueOf(extras.get(EXTRA_EVENT_TYPE_ID)));
            // A missing eventTypeString yields null and a missing icon id yields 0, and both are
            // forwarded as they are.
            mEventTypeReadableString = extras.getString("eventTypeString");
            mEventTypeIconResId = extras.getInt("eventTypeIconResId");
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView headerTextView = (TextView)getActivity().findViewById(R.id.header_title_label);

        headerTextView.setVisibility(View.VISIBLE);

        // The title comes from the EXTRA_TITLE_STRING argument; the header label belongs to the
        // activity's layout, not this fragment's.
        headerTextView.setText(getArguments().getString(EXTRA_TITLE_STRING));

        int top = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int bottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

        BitmapCache bitmapCache = BitmapCache.getInstance();

        Bitmap indoorImage = bitmapCache.loadBitmapWithColourOverlay(getResources(),
                R.drawable.indoor_icon,
                top,
                bottom);
        // When the cache returns null, the image from the layout stays in place; the outdoor icon
        // below follows the same rule.
        if (indoorImage != null) {
            ImageView indoorImageView = (ImageView)getView().findViewById(R.id.report_indoor_icon);
            indoorImageView.setImageBitmap(indoorImage);
        }

        Bitmap outdoorImage = bitmapCache.loadBitmapWithColourOverlay(getResources(),
                R.drawable.outdoor_icon,
                top,
                bottom);
        if (outdoorImage != null) {
            ImageView outdoorImageView = (ImageView)getView().findViewById(R.id.report_outdoor_icon);
            outdoorImageView.setImageBitmap(outdoorImage);
        }

        // Setup the OnClickListeners for the Indoor/Outdoor Buttons
        try {
            Button indoorButton = (Button)getView().findViewById(R.id.report_indoor_button);
            indoorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayUserLocationMapFragment(true);
                }
            });

            Button outdoorButton = (Button)getView().findViewById(R.id.report_outdoor_button);
            outdoorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayUserLocationMapFragment(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayUserLocationMapFragment(boolean isIndoors) {
        boolean isMapDisplayed = (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity()));

        Location location = BralatroLocationManager.getLastKnownLocation(getContext());

        // The map is skipped only for a fix with an accuracy of at most 50 metres that is less
        // than 5*60*1000 = 300000 ms old. A 40 m fix from 2 minutes earlier goes straight to the
        // message screen. An 80 m fix, a 6-minute-old fix, a fix without accuracy, or no fix at
        // all opens the map instead.
        if (location!=null && location.hasAccuracy() && location.getAccuracy()<=50 && System.currentTimeMillis() - location.getTime() < 5*60*1000) {
            displayProblemMessageFragment(isIndoors);
        } else {
            Fragment fragment = new SetUserLocationMapFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack("reportaproblem_map");
            // Create and add the fragment

            Bundle args = new Bundle();
            args.putInt("eventTypeId", mEventTypeId);
            args.putInt("eventTypeIconResId", mEventTypeIconResId);
            args.putString("eventTypeString", mEventTypeReadableString);
            args.putBoolean("isIndoors", isIndoors);
            // A stale or inaccurate fix is still passed along under "location"; with no fix the
            // key is left out.
            if (location!=null) args.putParcelable("location", location);

            fragment.setArguments(args);
            transaction.replace(R.id.fragment_container, fragment, "reportaproblem_map").commit();
        }
    }

    /**
     * Unlike the map path, no location is passed here; the message screen gets only the event type
     * fields and isIndoors.
     */
    public void displayProblemMessageFragment(boolean isIndoors) {
        Fragment fragment = new ProblemMessageFragment();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.addToBackStack("reportaproblem_message");
        // Create and add the fragment

        Bundle args = new Bundle();
        args.putInt("eventTypeId", mEventTypeId);
        args.putInt("eventTypeIconResId", mEventTypeIconResId);
        args.putString("eventTypeString", mEventTypeReadableString);
        args.putBoolean("isIndoors", isIndoors);

        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, "reportaproblem_message").commit();
    }

    /**
     * Returns to the previous back-stack entry, and does nothing when the fragment has no fragment
     * manager.
     */
    private void goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

}
