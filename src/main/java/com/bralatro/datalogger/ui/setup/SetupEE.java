/*
 * Builds the icon set for one themed variant of the app's home grid once the base setup has run.
 * Each entry pairs a label from resources, an ACTION_ number, an icon resolved through ThemeTools
 * from a theme attribute with a drawable default, and a new fragment or activity to open. Four
 * large icons come first. The two ACTION_SUBGRID large icons carry the tags "network_tests" and
 * "my_network", the same keys the later addGridIcon calls use to group the smaller icons, and the
 * 'More' button carries "about". A few icons are added only when a service setting, a theme flag
 * or iconIsHidden allows it.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.LiveStatusWebViewFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupEE extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        // The inherited setup runs before any icon of this variant is built, so it comes first on
        // every call.
        super.setupIcons(context);

        Resources res = context.getResources();

        // The operator name is read from the theme attribute themeName, with "OPCO" passed as the
        // default. It is used only to fill in the My Network large label below.
        String opcoLabel = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // ************************************************
        // Large Icons
        // ************************************************

        // Report a Problem
        int gridReportProblemLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLabel, R.string.icon_report_a_problem);
        // The label's resource id is itself looked up through the theme, so a theme can swap the
        // wording. The small icon for the same action further down uses
        // R.string.icon_report_a_problem directly, without this attribute.
        String gridReportProblemLabel = res.getString(gridReportProblemLabelId);
        GridIcon gridReportProblemLarge = new GridIcon(gridReportProblemLabel, ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment());
        addLargeGridIcon(gridReportProblemLarge);

        // My Reported Problems
        int gridReportedProblemsLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLabel, R.string.icon_my_reported_problems);
        String gridReportedProblemsLabel = res.getString(gridReportedProblemsLabelId);
        // Same themed-label lookup as above, here with gridReportedProblemsLabel and a default of
        // icon_my_reported_problems.
        GridIcon gridReportProblemsLarge = new GridIcon(gridReportedProblemsLabel, ACTION_REPORTED_PROBLEMS, ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLargeIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment());
        addLargeGridIcon(gridReportProblemsLarge);

        // Network Tests
        String gridNetworkTestsLabel = res.getString(R.string.icon_network_tests);
        // The extra "network_tests" argument matches the group name passed to the Speed Test,
        // Route Tracker and other network test addGridIcon calls below. Its section object is a
        // YourPhoneYourNetworkSection rather than a fragment.
        GridIcon gridNetworkTestsLarge = new GridIcon(gridNetworkTestsLabel, ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest), new YourPhoneYourNetworkSection(), "network_tests");
        addLargeGridIcon(gridNetworkTestsLarge);

        // My Network
        String gridYourNetworkLabel = String.format(res.getString(R.string.icon_your_home_your_net), opcoLabel);
        // The format string gets opcoLabel as its one argument, so the label carries the theme's
        // operator name or, by default, "OPCO". The "my_network" tag ties it to the My Network
        // module icons below.
        GridIcon gridYourNetworkLarge = new GridIcon(gridYourNetworkLabel, ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network), new OpcoExtraSection(), "my_network");
        addLargeGridIcon(gridYourNetworkLarge);

        // ************************************************
        // Problem Reporting Module
        // ************************************************

        // Report a Problem
        GridIcon gridReportProblem = new GridIcon(res.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment());
        // Same action number and fragment type as the large Report a Problem icon, but a separate
        // instance, a fixed label and the small icon attribute gridReportProblemIcon.
        addGridIcon(gridReportProblem, "problem_reporting");

        // My Reported Problems
        GridIcon gridReportedProblems = new GridIcon(res.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS, ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment());
        // Grouped with the icon above under "problem_reporting". No large icon or 'More' button
        // uses that tag here.
        addGridIcon(gridReportedProblems, "problem_reporting");

        // ************************************************
        // Network Tests Module
        // ************************************************

        // Speed Test
        GridIcon gridSpeedTest = new GridIcon(res.getString(R.string.icon_speed_test), ACTION_SPEED_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment());
        addGridIcon(gridSpeedTest, "network_tests");

        // Route Tracker
        GridIcon gridRouteTracker = new GridIcon(res.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker), new RouteTrackerFragment());
        addGridIcon(gridRouteTracker, "network_tests");

        // My Buildings
        GridIcon gridMyBuildings = new GridIcon(res.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings), new MyBuildingsListFragment());
        addGridIcon(gridMyBuildings, "network_tests");

        // YouTube Speed Test, shown when either a themed or a service URL is set
        String youTubeTestUrl = "";
        String urlYoutube = "";
        // youTubeTestUrl starts as "" and that value is passed as the default to getThemedString.
        // urlYoutube is then read separately from the service settings.
        youTubeTestUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, youTubeTestUrl);
        urlYoutube = MccServiceSettings.getYouTubeTestUrl(context);
        // Either source alone is enough. For example, a theme without url_youtube_test but a
        // non-empty service URL still adds the icon, while null or zero-length values from both
        // skip it. Neither URL is handed to the GridIcon here.
        if ((urlYoutube != null && urlYoutube.length() > 0) || (youTubeTestUrl != null && youTubeTestUrl.length() > 0)) {
            String gridSpeedTestYoutubeLabel = res.getString(R.string.icon_youtube_speed_test);
            GridIcon gridSpeedTestYouTube = new GridIcon(gridSpeedTestYoutubeLabel, ACTION_SPEED_TEST_YOUTUBE, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube), new YouTubeTestFragment());
            addGridIcon(gridSpeedTestYouTube, "network_tests");
        }

        // Video Speed Test
        GridIcon gridVideoSpeedTest = new GridIcon(res.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video), new VideoSpeedTestFragment());
        // Video and Browser tests are added without any condition, after the optional YouTube
        // icon, and each gets its own new fragment.
        addGridIcon(gridVideoSpeedTest, "network_tests");

        // Browser Test
        GridIcon browserTest = new GridIcon(res.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test), new BrowserTestFragment());
        addGridIcon(browserTest, "network_tests");

        // On Demand Test, only when a test script is configured
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            String gridOnDemandLabel = res.getString(R.string.icon_operator_test);
            GridIcon gridOnDemand = new GridIcon(gridOnDemandLabel, ACTION_ON_DEMAND_SCRIPT, ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings), new OnDemandTestFragment());
            addGridIcon(gridOnDemand, "network_tests");
        }

        // ************************************************
        // My Network Module
        // ************************************************

        // Coverage Checker
        String gridCoverageCheckerLabel = res.getString(R.string.icon_coverage_checker);
        // First of the icons grouped under "my_network", the same tag the My Network large icon
        // carries.
        GridIcon gridCoverageChecker = new GridIcon(gridCoverageCheckerLabel, ACTION_COVERAGE_CHECKER, ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage), new CoverageCheckerFragment());
        addGridIcon(gridCoverageChecker, "my_network");

        // Live Status Checker
        String gridStatusCheckerLabel = res.getString(R.string.icon_live_status_checker);
        GridIcon gridStatusChecker = new GridIcon(gridStatusCheckerLabel, ACTION_LIVE_STATUS_CHECKER, ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker), new LiveStatusWebViewFragment());
        addGridIcon(gridStatusChecker, "my_network");

        // My Phone
        GridIcon gridMyPhone = new GridIcon(res.getString(R.string.icon_my_phone), ACTION_MY_PHONE, ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment());
        addGridIcon(gridMyPhone, "my_network");

        // Battery Manager
        GridIcon gridBatteryManager = new GridIcon(res.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery), new BatteryManagerFragment());
        addGridIcon(gridBatteryManager, "my_network");

        // WiFi Manager
        GridIcon wifiManager = new GridIcon(res.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager), new WifiMapFragment());
        addGridIcon(wifiManager, "my_network");

        // POIs
        if (!iconIsHidden(ACTION_POI)) {
            // The number passed to iconIsHidden is the same one given to the GridIcon. Change
            // both together.
            GridIcon gridPois = new GridIcon(res.getString(R.string.icon_nearby_places), ACTION_POI, ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi), new PoiMapViewFragment());
            addGridIcon(gridPois, "my_network");
        }

        // Stores
        if (!iconIsHidden(ACTION_POI_STORES)) {
            // Uses the same number as its iconIsHidden check, and a PoiMapViewFragment
            // built through getInstance("store") instead of the plain constructor.
            GridIcon gridStores = new GridIcon(res.getString(R.string.icon_nearby_stores), ACTION_POI_STORES, ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores), PoiMapViewFragment.getInstance("store"));
            addGridIcon(gridStores, "my_network");
        }

        // WiFi POIs
        if (!iconIsHidden(ACTION_POI_WIFI)) {
            // Uses the same number as its iconIsHidden check, and getInstance("wifi").
            GridIcon wifiPois = new GridIcon(res.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI, ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi), PoiMapViewFragment.getInstance("wifi"));
            addGridIcon(wifiPois, "my_network");
        }

        // Detailed Handset Status
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            // Uses the same number as its iconIsHidden check.
            GridIcon gridDetailedHandsetStatus = new GridIcon(res.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS, ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment());
            addGridIcon(gridDetailedHandsetStatus, "my_network");
        }

        // ************************************************
        // About Module
        // ************************************************

        // Questionnaire
        GridIcon gridQuestionnaire = new GridIcon(res.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE, ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment());
        // Questionnaire, FAQs and About each get their own new WebViewFragment. They differ only
        // in label, action number and icon.
        addGridIcon(gridQuestionnaire, "about");

        // Useful Numbers
        GridIcon gridContactUs = new GridIcon(res.getString(R.string.icon_useful_numbers), ACTION_USEFUL_NUMBERS, ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact), new UsefulNumbersFragment());
        addGridIcon(gridContactUs, "about");

        // Settings
        GridIcon gridSettings = new GridIcon(res.getString(R.string.icon_settings), ACTION_SETTINGS, ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity());
        // The target object here is a ServicePreferenceActivity rather than a fragment, as it is
        // for Check for updates with CheckForUpdatesActivity.
        addGridIcon(gridSettings, "about");

        // FAQs
        GridIcon gridFAQs = new GridIcon(res.getString(R.string.icon_faqs), ACTION_FAQ, ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment());
        addGridIcon(gridFAQs, "about");

        // About
        String appName = "";
        try {
            // The app label is looked up from the application's labelRes. Any exception from that
            // lookup is swallowed and appName stays "", so the About label is still formatted,
            // only without the app name.
            appName = res.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) { }
        String aboutString = String.format(res.getString(R.string.icon_about), appName);

        GridIcon gridAbout = new GridIcon(aboutString, ACTION_ABOUT, ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment());
        addGridIcon(gridAbout, "about");

        // Check for updates
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            GridIcon gridCheckForUpdates = new GridIcon(res.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES, ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates), new CheckForUpdatesActivity());
            addGridIcon(gridCheckForUpdates, "about");
        }

        // Setup 'More' screen
        GridIcon moreButtonIcon = new GridIcon(res.getString(R.string.command_more), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(), "about");
        setMoreButtonIcon(moreButtonIcon);

    }

}
