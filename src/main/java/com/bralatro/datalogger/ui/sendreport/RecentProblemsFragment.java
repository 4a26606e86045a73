/*
 * Shows the problem most likely to be reported, chosen from alerts in the last ten minutes, and
 * lets the user send it or pick a different one. onActivityCreated sets up the activity's shared
 * header and wires the send and another-problem buttons. It then reads recent alert timestamps
 * from the bound MccService's alert and call collectors to fill the three mEventType fields and
 * mEventTime. Those fields drive the label, time and icon shown, and displayIndoorOutdoorFragment
 * passes the id, icon and label on under ProblemTypeListFragment's keys. Another-problem instead
 * pushes ProblemTypeListFragment, which leads to the same next screen.
 */
package com.bralatro.datalogger.ui.sendreport;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

public class RecentProblemsFragment extends BoundFragment{

    /**
     * The detected problem. These defaults (id 0, empty label, icon 0, time 0) remain when no
     * service is bound, or when there is no alert collector and no recent call alert.
     */
    private int mEventTypeId = 0;
    private String mEventTypeReadableString = "";
    private int mEventTypeIconResId = 0;
    private long mEventTime = 0L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_report_a_problem_recent,container, false);
        CommonResources.applyCustomTypeface(root);
        return root;
    }

    /**
     * Must run after the view is created, since the buttons are found through getView() and the
     * problem views through the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logo in title bar
        View headerTitleLogoSmall = getActivity().findViewById(R.id.header_title_logo_small);
        headerTitleLogoSmall.setVisibility(View.VISIBLE);
        View headerTitleLogoLarge = getActivity().findViewById(R.id.header_title_logo_large);
        headerTitleLogoLarge.setVisibility(View.GONE);

        // Label in title bar
        TextView headerTitleLabel = (TextView)getActivity().findViewById(R.id.header_title_label);
        headerTitleLabel.setVisibility(View.VISIBLE);
        String titleString = ThemeTools.getThemedString(getActivity(), R.attr.gridReportProblemLabel, getString(R.string.icon_report_a_problem));
        headerTitleLabel.setText(titleString);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String passedTitleString = bundle.getString("title_string");
            if (passedTitleString != null) {
                headerTitleLabel.setText(passedTitleString);
            }
        }

        // Back button in title bar
        LinearLayout headerLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
        headerLeftPanel.setVisibility(View.VISIBLE);
        ImageButton headerBackButton = (ImageButton)headerLeftPanel.findViewById(R.id.header_btn_back);
        headerBackButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Hide right side of header panel
        LinearLayout headerRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
        headerRightPanel.setVisibility(View.GONE);

        // Status indicator in title bar
        getActivity().findViewById(R.id.header_registration_indicator).setVisibility(View.GONE);

        // Spinner in title bar
        getActivity().findViewById(R.id.header_spinner).setVisibility(View.GONE);

        // Send Button
        Button sendButton = (Button) getView().findViewById(R.id.sendReportButton);
        sendButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever problem was detected below, as the fields stand when the button
                // is tapped.
                displayIndoorOutdoorFragment();
            }
        });

        // Another Problem
        Button anotherProblemButton = (Button) getView().findViewById(R.id.anotherProblemButton);
        anotherProblemButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        anotherProblemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick the problem type by hand instead of accepting the detected
                // one.
                displayProblemTypeListFragment();
            }
        });

        // getService() comes from BoundFragment. When it returns null, no detection runs and the
        // views show the default fields.
        MccService service = getService();
        if (service != null) {

            // A single "now" value is used for every age check, so all of them compare against the
            // same instant.
            long now = BralatroTools.currentTimeMillis();

            AlertCollector alertCollector = service.getAlertCollector();
            CallCollector callCollector = service.getCallCollector();
            // Alerts are checked in priority order: no service, then emergency-only (shown as no
            // service), then no data. The first alert younger than ten minutes wins; if none is, a
            // user-specified problem stamped with the current time is used.
            if (alertCollector != null) {
                long lastAlert = now - alertCollector.getLastNoServiceAlertTimestamp();
                // Ten minutes is 600,000 ms. For example, with now 1,000,000 and the last
                // no-service alert at 500,000, the age is 500,000, which is under the limit, so no
                // service is chosen. A timestamp later than now gives a negative age, which also
                // passes.
                if (lastAlert < 10 * 60 * 1000) { // 10 minutes
                    mEventTypeId = DataCollection.EVENT_SUBTYPE_NO_SERVICE;
                    mEventTypeReadableString = getString(R.string.reported_status_no_service);
                    mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.noServiceIcon, R.drawable.icon_no_service);
                    mEventTime = alertCollector.getLastNoServiceAlertTimestamp();
                } else {
                    lastAlert = now - alertCollector.getLastEmergencyOnlyAlertTimestamp();
                    if (lastAlert < 10 * 60 * 1000) { // 10 minutes
                        mEventTypeId = DataCollection.EVENT_SUBTYPE_NO_SERVICE;
                        mEventTypeReadableString = getString(R.string.reported_status_no_service);
                        mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.noServiceIcon, R.drawable.icon_no_service);
                        mEventTime = alertCollector.getLastEmergencyOnlyAlertTimestamp();
                    } else {
                        lastAlert = now - alertCollector.getLastNoDataAlertTimestamp();
                        if (lastAlert < 10 * 60 * 1000) { // 10 minutes
                            mEventTypeId = DataCollection.EVENT_SUBTYPE_NO_DATA;
                            mEventTypeReadableString = getString(R.string.reported_status_no_data);
                            mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.noDataIcon, R.drawable.icon_no_data);
                            mEventTime = alertCollector.getLastNoDataAlertTimestamp();
                        } else {
                            mEventTypeId = DataCollection.EVENT_SUBTYPE_USER_SPECIFIED;
                            mEventTypeReadableString = getString(R.string.reported_status_other_problem);
                            mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.anotherProblemIcon, R.drawable.icon_another_problem);
                            mEventTime = BralatroTools.currentTimeMillis();
                        }
                    }
                }
            }
            // Runs after the alert checks and overwrites their result, so a recent dropped call or
            // call setup failure takes precedence. With no recent call alert, the alert result
            // stands.
            if (callCollector != null) {
                long lastAlert = now - callCollector.getLastDroppedCallAlertTimestamp();
                if (lastAlert < 10 * 60 * 1000) { // 10 minutes
                    mEventTypeId = DataCollection.EVENT_SUBTYPE_DROPPED_CALL;
                    mEventTypeReadableString = getString(R.string.reported_status_dropped_call);
                    mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.droppedCallIcon, R.drawable.icon_dropped_call);
                    mEventTime = callCollector.getLastDroppedCallAlertTimestamp();
                } else {
                    lastAlert = now - callCollector.getLastCallSetupFailureAlertTimestamp();
                    if (lastAlert < 10 * 60 * 1000) { // 10 minutes
                        // A call setup failure reuses the dropped-call subtype and icon, but shows
                        // its own label.
                        mEventTypeId = DataCollection.EVENT_SUBTYPE_DROPPED_CALL;
                        mEventTypeReadableString = getString(R.string.reported_status_call_setup_failure);
                        mEventTypeIconResId = ThemeTools.getThemedResourceId(getActivity(), R.attr.droppedCallIcon, R.drawable.icon_dropped_call);
                        mEventTime = callCollector.getLastCallSetupFailureAlertTimestamp();
                    }
                }
            }
        }


        // The problem views are looked up through the activity rather than getView().
        TextView problemType = (TextView)getActivity().findViewById(R.id.problem_type);
        problemType.setText(mEventTypeReadableString);
        TextView problemLocation = (TextView)getActivity().findViewById(R.id.problem_location);
        // Shows the selected event's time, formatted as wording, under the problem_location view.
        problemLocation.setText(BralatroTools.utcToWordyTimestamp(mEventTime));
        ImageView problemTypeIcon = (ImageView)getActivity().findViewById(R.id.problem_type_icon);

        int topColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
        int bottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
        // The icon id may still be 0 from the defaults, so the bitmap is only set when loading
        // returns one.
        Bitmap probIcon = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), mEventTypeIconResId, topColour, bottomColour);
        if (probIcon != null) {
            problemTypeIcon.setImageBitmap(probIcon);
        }

    }

    /**
     * Pops back to the screen that pushed this one; does nothing without a fragment manager.
     */
    private void goBack() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
    }

    /**
     * Pushes IndoorOutdoorFragment with the detected id, icon and label under
     * ProblemTypeListFragment's argument keys, so it receives the same arguments as when a type is
     * picked from the list.
     */
    private void displayIndoorOutdoorFragment() {
        Fragment fragment = new IndoorOutdoorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack("reportaproblem_indooroutdoor");
        Bundle args = new Bundle();
        args.putInt(ProblemTypeListFragment.EXTRA_EVENT_TYPE_ID, mEventTypeId);
        args.putInt(ProblemTypeListFragment.EXTRA_EVENT_TYPE_ICON_RES_ID, mEventTypeIconResId);
        args.putString(ProblemTypeListFragment.EXTRA_EVENT_TYPE_STRING, mEventTypeReadableString);
        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, "reportaproblem_indooroutdoor");
        transaction.commit();
    }

    /**
     * Pushes the problem list without arguments, so its title uses the themed default.
     */
    private void displayProblemTypeListFragment() {
        ProblemTypeListFragment fragment = new ProblemTypeListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // The back-stack entry lets the list's back button return to this screen.
        transaction.addToBackStack("reportaproblem");
        transaction.replace(R.id.fragment_container, fragment, "reportaproblem");
        transaction.commit();
    }

}
