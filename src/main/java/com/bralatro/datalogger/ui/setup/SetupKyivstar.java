/*
 * Builds the Kyivstar home grid and sends the Settings tile to a Kyivstar preference screen.
 * setupIcons first runs the base setup, then adds four large tiles and a run of smaller tiles,
 * then sets the More button. Each smaller tile is added with a group key such as "network_tests"
 * or "about", and the large tiles carry the same keys. Some tiles are added only when a config
 * value, theme flag or hidden-icon check allows. startAction handles ACTION_SETTINGS itself and
 * passes every other action to the base class.
 */
package com.bralatro.datalogger.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.ui.BoundActivityInterface;

public class SetupKyivstar extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        // The base setup runs before any tile in this method is added.
        super.setupIcons(context);
        Resources res = context.getResources();

        // Falls back to "OPCO" when the theme has no name attribute; the name is filled into the
        // problem-reporting and care labels through String.format.
        String opcoName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // Large tiles are given a group key as their last constructor argument, which matches the
        // keys the smaller tiles use below.
        GridIcon reportProblem = new GridIcon(String.format(res.getString(R.string.icon_problem_reporting), opcoName), ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment(), "problem_reporting");
        // Only the large report tile turns on the messages indicator; the small report tile added
        // below does not.
        reportProblem.setShowMessagesIndicator(true);
        addLargeGridIcon(reportProblem);

        // ACTION_SUBGRID tiles carry a section object rather than a single screen.
        addLargeGridIcon(new GridIcon(String.format(res.getString(R.string.icon_opco_care), opcoName), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care), new OpcoCareSection(), "get_in_touch"));
        addLargeGridIcon(new GridIcon(res.getString(R.string.icon_network_tests), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest), new YourPhoneYourNetworkSection(), "network_tests"));
        addLargeGridIcon(new GridIcon(res.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER_MAP, ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage), new CoverageCheckerMapFragment(), "coverage_checker"));

        // For small tiles the group key goes to addGridIcon rather than to the GridIcon
        // constructor, so a tile belongs to whichever group string is passed here.
        addGridIcon(new GridIcon(res.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment()), "problem_reporting");
        addGridIcon(new GridIcon(res.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE, ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment()), "get_in_touch");
        addGridIcon(new GridIcon(res.getString(R.string.icon_useful_numbers), ACTION_USEFUL_NUMBERS, ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact), new UsefulNumbersFragment()), "get_in_touch");

        // Tiles are added in source order, so moving a line changes where a tile appears within
        // its group.
        addGridIcon(new GridIcon(res.getString(R.string.icon_speed_test), ACTION_SPEED_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment()), "network_tests");
        addGridIcon(new GridIcon(res.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker), new RouteTrackerFragment()), "network_tests");

        // The theme URL defaults to empty, so a theme without the attribute never enables the
        // YouTube tile on its own.
        String youtubeUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String configYoutubeTestUrl = MccServiceSettings.getYouTubeTestUrl(context);
        // The tile is added when either source gives a non-empty URL; for example, a null config
        // URL with a non-empty theme URL still adds it, while null config plus an empty theme URL
        // leaves it out.
        if ((configYoutubeTestUrl != null && configYoutubeTestUrl.length() > 0)
                || (youtubeUrl != null && youtubeUrl.length() > 0)) {
            addGridIcon(new GridIcon(res.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube), new YouTubeTestFragment()), "network_tests");
        }

        // The video speed test has no condition and is always added after the optional YouTube
        // tile.
        addGridIcon(new GridIcon(res.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video), new VideoSpeedTestFragment()), "network_tests");

        // The on-demand test tile appears only when the service settings hold a non-null,
        // non-empty test script.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            addGridIcon(new GridIcon(res.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT, ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings), new OnDemandTestFragment()), "network_tests");
        }

        // Stores Grid Icon
        if (!iconIsHidden(ACTION_POI_STORES)) {
            // The stores map is created through PoiMapViewFragment.getInstance with the "store"
            // type.
            addGridIcon(new GridIcon(res.getString(R.string.icon_nearby_stores), ACTION_POI_STORES, ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores), PoiMapViewFragment.getInstance("store")), "get_in_touch");
        }

        // Handset Status Grid Icon
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            // This tile is the only one placed in the "my_network" group, and no large tile here
            // uses that key.
            addGridIcon(new GridIcon(res.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS, ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment()), "my_network");
        }

        // Settings Grid Icon
        addGridIcon(new GridIcon(res.getString(R.string.icon_settings), ACTION_SETTINGS, ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity()), "about");
        // The Settings tile above uses ACTION_SETTINGS, the value startAction intercepts to open
        // the Kyivstar preference screen.
        addGridIcon(new GridIcon(res.getString(R.string.icon_my_phone), ACTION_MY_PHONE, ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment()), "about");
        addGridIcon(new GridIcon(res.getString(R.string.icon_faqs), ACTION_FAQ, ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment()), "about");
        // Any failure while reading the application label is swallowed, so the About label is
        // formatted with an empty name instead of breaking setup.
        String appName = "";
        try {
            appName = res.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {}
        addGridIcon(new GridIcon(String.format(res.getString(R.string.icon_about), appName), ACTION_ABOUT, ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment()), "about");
        // The update-check tile is shown unless the theme sets performUpdateCheck to false; the
        // default is true.
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            addGridIcon(new GridIcon(res.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES, ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates), new CheckForUpdatesActivity()), "about");
        }
        // The exit tile always uses a fixed drawable rather than a themed one.
        addGridIcon(new GridIcon(res.getString(R.string.icon_exit), ACTION_EXIT_APPLICATION, R.drawable.grid_icon_exit, new ServicePreferenceActivity()), "about");

        // The More button reuses the About label formatted with an empty name and opens the About
        // section under the "about" key.
        setMoreButtonIcon(new GridIcon(String.format(res.getString(R.string.icon_about), ""), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(), "about"));
    }

    @Override
    public void startAction(BoundActivityInterface boundActivity, GridIcon icon, Location loc, String downloadedData) {
        // A null icon is ignored and starts nothing.
        if (icon == null) return;

        // Settings open with the Kyivstar preference screen
        if (icon.getAction() == ACTION_SETTINGS) {
            // The intent is built against the bound activity, which also starts it.
            Activity activity = boundActivity.getActivity();
            Intent intent = new Intent(activity, ServicePreferenceActivity.class);
            // The location and downloaded data are added only when they are non-null.
            if (loc != null && intent.getParcelableExtra("location") == null) intent.putExtra("location", loc);
            if (downloadedData != null && intent.getStringExtra("downloaded_data") == null) intent.putExtra("downloaded_data", downloadedData);
            // Selects the Kyivstar preference XML for ServicePreferenceActivity to show.
            intent.putExtra("preferences_xml_resource_id", R.xml.kyivstar_preferences);
            activity.startActivity(intent);

        } else {
            // Every action other than ACTION_SETTINGS keeps the base behaviour.
            super.startAction(boundActivity, icon, loc, downloadedData);
        }
    }
}
