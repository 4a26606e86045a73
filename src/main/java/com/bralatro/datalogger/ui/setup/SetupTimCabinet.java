/*
 * Sets up a reduced home grid for a cabinet survey variant and routes taps on its tiles to
 * screens. setupIcons registers one large tile, a few small tiles keyed "problem_reporting" or
 * "about", and the more button. startAction then maps a tapped tile's action constant to either a
 * new fragment or an Intent. A fragment replaces the content of R.id.fragment_container on the
 * back stack, and an Intent starts an activity. Both paths pass along the latest location and any
 * downloaded data when these are non-null. Reporting a problem picks its first screen from the
 * alert and call timestamps held by the bound MccService.
 */
package com.bralatro.datalogger.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.timcabinets.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.sendreport.RecentProblemsFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundActivityInterface;

public class SetupTimCabinet extends BaseSetup {

    /**
     * Registers the tiles for this variant after the base setup. Only the handset status tile
     * depends on a condition: it is added when iconIsHidden returns false for it.
     */
    @Override
    public void setupIcons(Context context) {
        super.setupIcons(context);
        Resources r = context.getResources();
        ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // ACTION_BUILDING_ROUTE_TRACKER is the branch in startAction that opens the cabinet
        // MyBuildingsListFragment.
        addLargeGridIcon(new GridIcon("Cabinet Survey", ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsLargeIcon,
                        R.drawable.grid_large_icon_my_buildings),
                new OpcoCareSection(), "cabinet_survey"));

        addGridIcon(new GridIcon(r.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()), "problem_reporting");

        addGridIcon(new GridIcon(r.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment()), "problem_reporting");

        addGridIcon(new GridIcon(r.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()), "about");

        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(r.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()), "about");
        }

        setMoreButtonIcon(new GridIcon(String.format(r.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));
    }

    /**
     * Overrides BaseSetup with a constant true, so this variant reports its subgrids as lists in
     * every case.
     */
    @Override
    public boolean displaySubgridAsList() {
        return true;
    }

    /**
     * Turns a tapped tile into navigation. Each branch sets at most one of fragment or intent.
     * ACTION_CHECK_FOR_UPDATES sets neither and only sends a local broadcast. Any action not
     * matched here also leaves both null, so the method ends without navigating.
     */
    @Override
    public void startAction(BoundActivityInterface boundActivityInterface, GridIcon gridIcon, Location latestReportedLocation, String downloadedData) {

        // A null tile is ignored before the activity or fragment manager is touched.
        if (gridIcon == null) return;

        int actionType = gridIcon.getAction();

        Fragment fragment = null;
        Intent intent = null;

        // Default tag and back-stack name. The FAQ and About branches keep it, since they
        // set only a url argument.
        String backstackName = "webview";

        Activity activity = boundActivityInterface.getActivity();
        activity.getResources();
        FragmentManager fragmentManager = boundActivityInterface.getSupportFragmentManager();

        // args is filled by the FAQ and About branches and later by the fragment path. The intent
        // path never reads it.
        Bundle args = new Bundle();

        // Handle action types.
        if (actionType == ACTION_REPORT_A_PROBLEM) {

            // Show recent problems instead of the problem list if an alert occurred in the last 10 minutes
            boolean hasRecentProblem = false;

            // Any exception while reading the collectors is swallowed, which leaves
            // hasRecentProblem false so the ordinary problem list opens. A null service has the
            // same effect, and a null collector just skips its own checks.
            try {
                MccService service = boundActivityInterface.getService();
                if (service != null) {
                    // Alert timestamps are compared with BralatroTools.currentTimeMillis(), so
                    // they must use the same clock. 10 * 60 * 1000 is a 600000 ms window.
                    long now = BralatroTools.currentTimeMillis();
                    AlertCollector alertCollector = service.getAlertCollector();
                    CallCollector callCollector = service.getCallCollector();
                    if (alertCollector != null) {
                        // Each test is true when that alert is less than the window old. For
                        // example, an alert stamped 300000 ms before now gives 300000 < 600000, so
                        // RecentProblemsFragment opens. One stamped 700000 ms before gives false
                        // for that test.
                        if (now - alertCollector.getLastNoServiceAlertTimestamp() < 10 * 60 * 1000
                        || now - alertCollector.getLastEmergencyOnlyAlertTimestamp() < 10 * 60 * 1000
                        || now - alertCollector.getLastNoDataAlertTimestamp() < 10 * 60 * 1000
                        || now - alertCollector.getLastEmergencyOnlyAlertTimestamp() < 10 * 60 * 1000) {
                            hasRecentProblem = true;
                        }
                    }
                    // Call failures are checked separately from alerts. A recent dropped call or
                    // call setup failure is enough on its own, even when there is no alert
                    // collector.
                    if (callCollector != null) {
                        if (now - callCollector.getLastDroppedCallAlertTimestamp() < 10 * 60 * 1000
                                || now - callCollector.getLastCallSetupFailureAlertTimestamp() < 10 * 60 * 1000) {
                            hasRecentProblem = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (hasRecentProblem) {
                fragment = new RecentProblemsFragment();
                backstackName = "recentproblems";
            } else {
                fragment = new ProblemTypeListFragment();
                backstackName = "reportaproblem";
            }

        } else if (actionType == ACTION_COVERAGE_CHECKER) {
            fragment = new CoverageCheckerFragment();
            backstackName = "coveragechecker";
        } else if (actionType == ACTION_REPORTED_PROBLEMS) {
            fragment = new MyReportedProblemsFragment();
            backstackName = "myreportedproblems";
        } else if (actionType == ACTION_HANDSET_STATUS) {
            fragment = new DetailedHandsetStatusFragment();
            backstackName = "detailedstatus";
        } else if (actionType == ACTION_SETTINGS) {
            // Settings is the only branch that builds an Intent. It passes
            // R.xml.tim_cabinet_preferences to ServicePreferenceActivity under the key
            // preferences_xml_resource_id.
            intent = new Intent(activity, ServicePreferenceActivity.class);
            intent.putExtra("preferences_xml_resource_id", R.xml.tim_cabinet_preferences);
        } else if (actionType == ACTION_FAQ) {
            // The themed URL attribute is used when the theme sets it; otherwise the literal
            // passed alongside it is used. The page is shown by WebViewFragment through its url
            // argument.
            String url = ThemeTools.getThemedString(activity, R.attr.url_faq, "http://www.app-help.example/faq.html");
            fragment = new WebViewFragment();
            args.putString("url", url);
        } else if (actionType == ACTION_ABOUT) {
            String url = ThemeTools.getThemedString(activity, R.attr.url_about, "http://www.app-help.example/about.html");
            fragment = new WebViewFragment();
            args.putString("url", url);
        } else if (actionType == ACTION_ROUTE_TRACKER) {
            fragment = new RouteTrackerFragment();
            backstackName = "myroutes";
        } else if (actionType == ACTION_BUILDING_ROUTE_TRACKER) {
            fragment = new MyBuildingsListFragment();
            backstackName = "mybuildings";
        } else if (actionType == ACTION_CHECK_FOR_UPDATES) {
            // Nothing is opened here. The broadcast goes through LocalBroadcastManager, so only
            // receivers registered in this app process get it. Both fragment and intent stay null,
            // so neither navigation block below runs.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.bralatro.datalogger.ui.fragments.HomeGridFragment.ACTION_CHECK_FOR_UPDATES"));
        }

        // The arguments are set before commit so they are in place when the fragment attaches. The
        // same name serves as the back-stack entry and the fragment tag, so lookups or pops by
        // that name refer to this screen.
        if (fragment != null) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            // addToBackStack lets Back undo the replace and return to the previous screen, and
            // pop_enter and pop_exit animate that return.
            transaction.addToBackStack(backstackName);

            if (latestReportedLocation != null) {
                args.putParcelable("location", latestReportedLocation);
            }

            if (downloadedData != null) {
                args.putString("downloaded_data", downloadedData);
            }

            fragment.setArguments(args);

            transaction.replace(R.id.fragment_container, fragment, backstackName).commit();

        } else if (intent != null) {

            // Extras are only added when absent, so a value the branch already put on the intent
            // is not overwritten.
            if (latestReportedLocation != null && intent.getParcelableExtra("location") == null) {
                intent.putExtra("location", latestReportedLocation);
            }

            if (downloadedData != null && intent.getStringExtra("downloaded_data") == null) {
                intent.putExtra("downloaded_data", downloadedData);
            }

            activity.startActivity(intent);

        }

    }

}
