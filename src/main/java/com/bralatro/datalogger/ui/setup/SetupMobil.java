/*
 * Builds the Mobil home grid on top of the base setup. Four large tiles cover problem reporting,
 * speed test, buildings and route tracking; every smaller tile and the More button use the single
 * "default" group key. The handset status tile is skipped when its action is hidden, and
 * startAction is not overridden, so the base class handles every action, Settings included.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;

public class SetupMobil extends BaseSetup {

    /**
     * Unlike the other labels, the report-a-problem label is looked up through a theme attribute,
     * falling back to R.string.icon_report_a_problem. The large tiles are created without a group
     * key.
     */
    @Override
    public void setupIcons(Context context) {

        // The base setup runs before any tile in this method is added.
        super.setupIcons(context);

        // Labels come from these resources; the About label is formatted with the application
        // label read through labelRes, and the More button uses the command_more string.
        Resources res = context.getResources();

        // Report a problem
        addLargeGridIcon(new GridIcon(res.getString(ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLabel, R.string.icon_report_a_problem)), ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment()));

        // Speed test
        addLargeGridIcon(new GridIcon(res.getString(R.string.icon_speed_test), ACTION_SPEED_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment()));

        // My Buildings
        addLargeGridIcon(new GridIcon(res.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsLargeIcon, R.drawable.grid_icon_my_buildings), new MyBuildingsListFragment()));

        // Route tracker
        addLargeGridIcon(new GridIcon(res.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerLargeIcon, R.drawable.grid_icon_route_tracker), new RouteTrackerFragment()));

        // Settings
        addGridIcon(new GridIcon(res.getString(R.string.icon_settings), ACTION_SETTINGS, ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity()), "default");

        // Feedback questionnaires
        addGridIcon(new GridIcon(res.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE, ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment()), "default");

        // FAQs
        addGridIcon(new GridIcon(res.getString(R.string.icon_faqs), ACTION_FAQ, ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment()), "default");

        // About
        addGridIcon(new GridIcon(String.format(res.getString(R.string.icon_about), res.getString(context.getApplicationInfo().labelRes)), ACTION_ABOUT, ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment()), "default");

        // Battery Manager
        addGridIcon(new GridIcon(res.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery), new BatteryManagerFragment()), "default");

        // My Phone Status
        addGridIcon(new GridIcon(res.getString(R.string.icon_my_phone), ACTION_MY_PHONE, ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment()), "default");

        // Handset Status Grid Icon
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            // The hidden check uses the tile's own number, so a hidden tile is never added.
            addGridIcon(new GridIcon(res.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS, ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment()), "default");
        }

        // More
        setMoreButtonIcon(new GridIcon(res.getString(R.string.command_more), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(), "default"));
    }

}
