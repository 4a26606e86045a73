/*
 * Builds the home-screen icon set for one operator theme: four large icons, then smaller grid
 * icons filed under section keys, then a More button. Each large icon with ACTION_SUBGRID carries
 * a section object and a key string. Each later addGridIcon call names one of those keys as its
 * second argument, so the strings must match exactly for an icon to be filed under the intended
 * large icon. Labels and drawables are read from the current theme with built-in fallbacks.
 * Several icons are added only when a service setting, theme flag or hide check allows them.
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
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupMobilinkPk extends BaseSetup {

    /**
     * The Context's theme supplies every attribute read below, so the same calls yield different
     * labels and drawables per theme. Resulting section contents: problem_reporting always gets 2
     * icons, network_tests 5 plus up to 2 optional ones, my_network 5 plus up to 2, and about 3
     * plus up to 2.
     */
    @Override
    public void setupIcons(Context context) {

        // The base class's setup runs before any icon here is added, so anything it adds comes
        // ahead of these calls.
        super.setupIcons(context);

        Resources res = context.getResources();

        // Operator name used in labels, with the third argument as the fallback value; it fills
        // the format placeholder of the problem-reporting and my-network large-icon labels.
        String opco = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // LARGE ICONS

        GridIcon problemReportingIcon = new GridIcon(
                String.format(res.getString(R.string.icon_problem_reporting), opco),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new OpcoCareSection(),
                "problem_reporting");
        // The key "problem_reporting" is the one both report icons below pass to addGridIcon, so
        // it must be renamed together with them.
        addLargeGridIcon(problemReportingIcon);

        // This large icon opens its fragment directly and has no section key. It shares
        // ACTION_SPEED_TEST with the speed-test icon in the "network_tests" section.
        GridIcon speedTestIcon = new GridIcon(
                res.getString(R.string.icon_speed_test),
                ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
                new SpeedTestFragment());
        addLargeGridIcon(speedTestIcon);

        GridIcon networkTestsIcon = new GridIcon(
                res.getString(R.string.icon_network_tests),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestLargeIcon, R.drawable.grid_large_icon_operator_test),
                new YourPhoneYourNetworkSection(),
                "network_tests");
        // Key "network_tests" is shared by the speed, route, building, video and browser icons
        // below, and by the optional YouTube and operator-test icons.
        addLargeGridIcon(networkTestsIcon);

        GridIcon myNetworkIcon = new GridIcon(
                String.format(res.getString(R.string.icon_your_home_your_net), opco),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new OpcoExtraSection(),
                "my_network");
        // Key "my_network" collects the coverage, live status, phone, battery and Wi-Fi icons,
        // plus the optional nearby-places and handset-status icons.
        addLargeGridIcon(myNetworkIcon);
        // END OF LARGE ICONS

        GridIcon reportProblemIcon = new GridIcon(
                res.getString(R.string.icon_report_a_problem),
                ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment());
        // Small icons start here; each passes a section key instead of a section object, which
        // ties it to the large icon that declared that key.
        addGridIcon(reportProblemIcon, "problem_reporting");


        GridIcon myReportedProblemsIcon = new GridIcon(
                res.getString(R.string.icon_my_reported_problems),
                ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment());
        addGridIcon(myReportedProblemsIcon, "problem_reporting");


        GridIcon speedtestIcon = new GridIcon(
                res.getString(R.string.icon_speed_test),
                ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment());
        // Same label and action as the large speed-test icon, but read from the small-icon theme
        // attribute.
        addGridIcon(speedtestIcon, "network_tests");

        GridIcon routeTrackerIcon = new GridIcon(
                res.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment());
        addGridIcon(routeTrackerIcon, "network_tests");

        GridIcon myBuildingsIcon = new GridIcon(
                res.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment());
        addGridIcon(myBuildingsIcon, "network_tests");

        String youtubeTestUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String mccYoutubeTestUrl = MccServiceSettings.getYouTubeTestUrl(context);
        // The YouTube icon is added when either source yields a non-empty URL. Each null check
        // runs before length(), so a null from either source counts as absent instead of throwing.
        // Example: a null service URL and an empty themed URL make both sides false, so the icon
        // is skipped.
        if ((mccYoutubeTestUrl != null && mccYoutubeTestUrl.length() > 0) ||
                (youtubeTestUrl != null && youtubeTestUrl.length() > 0)) {
            GridIcon youTubeTestIcon = new GridIcon(
                    res.getString(R.string.icon_youtube_speed_test),
                    ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment());
            addGridIcon(youTubeTestIcon, "network_tests");
        }

        GridIcon videoSpeedIcon = new GridIcon(
                res.getString(R.string.icon_video_speed_test),
                ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment());
        addGridIcon(videoSpeedIcon, "network_tests");

        GridIcon browserTestIcon = new GridIcon(
                res.getString(R.string.icon_browser_test),
                ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment());
        addGridIcon(browserTestIcon, "network_tests");

        // The operator-test icon appears only when the service holds an on-demand test script that
        // is non-null and non-empty; otherwise network_tests ends with the browser test.
        if (MccServiceSettings.getOnDemandTestScript(context) != null &&
                MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            GridIcon operatorTest = new GridIcon(
                    res.getString(R.string.icon_operator_test),
                    ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment());
            addGridIcon(operatorTest, "network_tests");
        }

        GridIcon coverageIcon = new GridIcon(
                res.getString(R.string.icon_coverage_checker),
                ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment());
        // From here the icons go under my_network; within each key they are added in the order of
        // these calls.
        addGridIcon(coverageIcon, "my_network");

        GridIcon statusCheckerIcon = new GridIcon(
                res.getString(R.string.icon_live_status_checker),
                ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment());
        addGridIcon(statusCheckerIcon, "my_network");

        GridIcon myPhoneIcon = new GridIcon(
                res.getString(R.string.icon_my_phone),
                ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment());
        addGridIcon(myPhoneIcon, "my_network");

        GridIcon batteryManagerIcon = new GridIcon(
                res.getString(R.string.icon_battery_manager),
                ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment());
        addGridIcon(batteryManagerIcon, "my_network");

        GridIcon wifiManagerIcon = new GridIcon(
                res.getString(R.string.icon_wifi_manager),
                ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment());
        addGridIcon(wifiManagerIcon, "my_network");

        // iconIsHidden is asked about the same number this icon receives as its second argument.
        // Change both together, or the hide check will test a different icon.
        if (!iconIsHidden(ACTION_POI)) {
            GridIcon nearbyPlaces = new GridIcon(
                    res.getString(R.string.icon_nearby_places),
                    ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment());
            addGridIcon(nearbyPlaces, "my_network");
        }
        // The handset-status icon is gated the same way, with ACTION_HANDSET_STATUS both as the
        // tested constant and as the constructor argument.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            GridIcon handsetStatusIcon = new GridIcon(
                    res.getString(R.string.icon_detailed_handset_status),
                    ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment());
            addGridIcon(handsetStatusIcon, "my_network");
        }


        // The about section has no large icon of its own; its key is used by the More button set
        // at the end.
        GridIcon settingsIcon = new GridIcon(
                res.getString(R.string.icon_settings),
                ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity());
        addGridIcon(settingsIcon, "about");

        GridIcon faqsIcon = new GridIcon(
                res.getString(R.string.icon_faqs),
                ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment());
        addGridIcon(faqsIcon, "about");

        // Starts empty so that if reading the themed app name throws, the About label is still
        // formatted, with an empty name.
        String appName = "";
        try {
            appName = ThemeTools.getThemedString(context, R.attr.appName, "MCC");
        } catch (Exception e) {}
        GridIcon aboutIcon = new GridIcon(
                String.format(res.getString(R.string.icon_about), appName),
                ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment());
        addGridIcon(aboutIcon, "about");

        // The update-check icon is included unless the theme sets performUpdateCheck to false;
        // true is passed as the fallback.
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            GridIcon checkForUpdatesIcon = new GridIcon(
                    res.getString(R.string.menu_check_for_updates),
                    ACTION_CHECK_FOR_UPDATES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                    new CheckForUpdatesActivity());
            addGridIcon(checkForUpdatesIcon, "about");
        }

        // The exit icon exists only while DEBUG_MODE_ENABLED is true. Unlike the others it uses a
        // fixed drawable rather than a themed one.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            GridIcon exitIcon = new GridIcon(
                    res.getString(R.string.icon_exit),
                    ACTION_EXIT_APPLICATION,
                    R.drawable.grid_icon_exit,
                    new ServicePreferenceActivity());
            addGridIcon(exitIcon, "about");
        }

        // More menu
        GridIcon moreIcon = new GridIcon(
                String.format(res.getString(R.string.icon_about), ""),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(),
                "about");
        // The More button reuses the About label pattern with an empty argument instead of the app
        // name. It opens AboutSection under the "about" key, the same key used by the settings,
        // FAQ and About icons and by the optional update and exit icons.
        setMoreButtonIcon(moreIcon);
    }

}
