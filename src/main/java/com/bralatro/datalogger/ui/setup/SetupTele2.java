/*
 * Builds the home screen grid for another theme by overriding setupIcons. After the base setup
 * runs, it adds four large icons and then small icons, each with a group string, "network_tests",
 * "my_network" or "about", that matches a large icon's tag or the More button's. Labels come from
 * string resources, and two of them are formatted with a themed name or with the application
 * label. The YouTube, on-demand script, places, stores, wifi places, handset status and update
 * check icons are added only when their conditions hold. Those conditions are read from the theme,
 * the service settings or iconIsHidden.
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
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Like the other setup here, this has one overridden method and no fields. What it adds depends on
 * the theme, service settings and application info reached through the Context.
 */
public class SetupTele2 extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        // The base setup runs before any of this theme's icons are added.
        super.setupIcons(context);

        Resources resources = context.getResources();

        // Used only in the your-home-your-net label through String.format. The resource string
        // needs a format specifier for the name to appear. If it held two specifiers,
        // String.format would throw MissingFormatArgumentException, since only one argument is
        // given.
        String opcoName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // The first two large icons open screens directly and carry no tag.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()));

        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLargeIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment()));

        // The two tagged large icons open different sections: YourPhoneYourNetworkSection for
        // "network_tests" and OpcoExtraSection for "my_network".
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
                new YourPhoneYourNetworkSection(), "network_tests"));

        // With opcoName "Net" and a resource of "%s at home", the label becomes "Net at home".
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_your_home_your_net), opcoName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new OpcoExtraSection(), "my_network"));

        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment()), "network_tests");

        // Route tracker and My Buildings join "network_tests" here, alongside the speed, video and
        // browser tests.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()), "network_tests");

        // As in the other setup, the YouTube icon is added when either the theme URL or the
        // service settings URL is non-null and non-empty.
        String youTubeTestUrlTheme = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String youTubeTestUrlMcs = MccServiceSettings.getYouTubeTestUrl(context);

        if ((youTubeTestUrlMcs != null && youTubeTestUrlMcs.length() > 0) || (youTubeTestUrlTheme != null && youTubeTestUrlTheme.length() > 0)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()), "network_tests");
        }

        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment()), "network_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()), "network_tests");

        // The on-demand script is looked up twice, and a null or empty script leaves the icon out
        // of "network_tests".
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()), "network_tests");
        }

        // From here through handset status every small icon joins "my_network". That includes the
        // coverage checker, which is a large untagged icon in the other setup.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()), "my_network");

        // The live status checker opens its own LiveStatusWebViewFragment, not the plain
        // WebViewFragment used by the FAQ and About entries.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()), "my_network");

        // WifiMapFragment is separate from the wifi places entry below, which uses
        // PoiMapViewFragment.getInstance("wifi").
        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()), "my_network");

        // The hidden-check numbers match the numbers passed to GridIcon in each
        // block. Keep them paired when editing.
        if (!iconIsHidden(ACTION_POI)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places), ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()), "my_network");
        }

        if (!iconIsHidden(ACTION_POI_STORES)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores), ACTION_POI_STORES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")), "my_network");
        }

        if (!iconIsHidden(ACTION_POI_WIFI)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")), "my_network");
        }

        // Here handset status sits in "my_network" and comes after the place checks, unlike the
        // other setup, which puts it before Settings.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()), "my_network");
        }

        // Settings passes an activity instance, not a fragment, and starts the "about" group.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()), "about");

        // FAQ and About both open a plain WebViewFragment. Only the label and the number
        // differ here.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs), ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment()), "about");

        // Left unassigned here. Both branches below set it, so the format call after the try
        // always has a value.
        String appName;

        try {
            // labelRes is 0 when the manifest label is a literal rather than a string resource,
            // and getString(0) then throws Resources.NotFoundException. The catch turns that, and
            // any other failure, into an empty name.
            appName = resources.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            appName = "";
        }

        // If appName is "Logger" and icon_about is "About %s", the label reads "About Logger".
        // After the catch above it would read "About " with a trailing space.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName), ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()), "about");

        // The icon is added only when getThemedBoolean returns true for performUpdateCheck; true
        // is the third argument given to that lookup.
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                    new CheckForUpdatesActivity()), "about");
        }

        // The More button formats the same icon_about string with an empty name, so in the example
        // above it reads "About " whatever the app label is. Its "about" tag is the group string
        // of the settings, FAQ, About and update check icons.
        setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));
    }
}
