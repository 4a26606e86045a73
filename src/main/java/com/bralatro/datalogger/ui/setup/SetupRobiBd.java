/*
 * Builds the home screen grid for one theme by overriding setupIcons. After the base setup runs,
 * it adds four large icons and then a run of small icons. Each icon gets a label, an action
 * constant, the screen it opens and, for most, a themed drawable with a bundled fallback. Each
 * small icon also gets a group string, "network_experience_tests", "device_stats" or "about",
 * which matches the tag on a large subgrid icon or on the More button. Some icons are added only
 * when a condition holds: a configured URL or script, iconIsHidden, a themed flag, or whether
 * monitoring is disabled.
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
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Only setupIcons is overridden and the class has no fields, so which icons are added depends on
 * the Context passed in. Themed attributes, service settings and monitoring state are all read
 * through it.
 */
public class SetupRobiBd extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        // The base setup runs before any icon here is added, so whatever it registers comes first
        // in call order.
        super.setupIcons(context);

        Resources resources = context.getResources();

        // Read once and used only in the speed test label. With a themed name of "Net" and
        // icon_speed_test resolving to "Speed Test", the label becomes "Net Speed Test".
        String operatorName = ThemeTools.getThemedString(context, R.attr.themeOperatorName, "operator");

        // A large icon can take an optional fifth argument, a tag. No small icon below uses this
        // one's tag as its group string.
        addLargeGridIcon(new GridIcon(operatorName + " " + resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
                new SpeedTestFragment(), "robi_speed_test"));

        // Both subgrid large icons open a YourPhoneYourNetworkSection, and only their tags differ:
        // "network_experience_tests" here and "device_stats" on the fourth. This one reads the
        // same browser test theme attribute as the small browser test icon but falls back to a
        // different drawable.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_experience_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_large_icon_browser_test),
                new YourPhoneYourNetworkSection(), "network_experience_tests"));

        // Unlike the two subgrid icons, this large icon is built without a tag.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_outdoor_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerLargeIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()));

        // Its tag "device_stats" is the group string of the my phone and battery icons and, when
        // not hidden, the handset status icon.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_device_stats), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneLargeIcon, R.drawable.grid_large_icon_phone),
                new YourPhoneYourNetworkSection(), "device_stats"));

        // Small icons pass their group string as a second argument to addGridIcon, outside the
        // GridIcon constructor, whereas large icons carry their tag inside it.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()), "network_experience_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment()), "network_experience_tests");

        // The YouTube icon needs a URL from either the theme or the service settings, and either
        // one is enough.
        String youTubeTestUrlTheme = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String youTubeTestUrlMcs = MccServiceSettings.getYouTubeTestUrl(context);

        // Each side checks for null before calling length, so a null from either lookup counts as
        // empty. A null service URL with a non-empty theme URL adds the icon; both null or empty
        // skips it.
        if ((youTubeTestUrlMcs != null && youTubeTestUrlMcs.length() > 0) || (youTubeTestUrlTheme != null && youTubeTestUrlTheme.length() > 0)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()), "network_experience_tests");
        }

        // The script is fetched twice, once for the null check and once for its length, and the
        // icon is added only when it is non-null and non-empty. Its fallback drawable is the same
        // settings image the Settings icon uses.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()), "network_experience_tests");
        }

        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_experience_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()), "network_experience_tests");

        // Problem reporting and report history go into "about", the More button's tag, rather than
        // into either large subgrid.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()), "about");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_report_history), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment()), "about");

        // Phone details and battery are always added to "device_stats"; handset status joins them
        // only when not hidden.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()), "device_stats");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()), "device_stats");

        // The number checked here is the same one passed to GridIcon below. Keep the two in step,
        // as with ACTION_POI, ACTION_POI_STORES and ACTION_POI_WIFI further down.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()), "device_stats");
        }

        // An activity instance is passed here where most entries pass a fragment.
        // CheckForUpdatesActivity and the pause and resume entries do the same.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()), "about");

        // The check comes before construction, so a hidden places icon never has its fragment
        // created.
        if (!iconIsHidden(ACTION_POI)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places), ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()), "about");
        }

        // Stores and wifi get their fragments from PoiMapViewFragment.getInstance with a type
        // string, while the places icon above uses the no-argument constructor.
        if (!iconIsHidden(ACTION_POI_STORES)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores), ACTION_POI_STORES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")), "about");
        }

        if (!iconIsHidden(ACTION_POI_WIFI)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")), "about");
        }

        // The icon is added only when getThemedBoolean returns true for performUpdateCheck; true
        // is the third argument given to that lookup.
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                    new CheckForUpdatesActivity()), "about");
        }

        // Only one of resume or pause is added, chosen from the monitoring state at the time
        // setupIcons runs. Both open ServicePreferenceActivity, share
        // ACTION_PAUSE_RESUME_COLLECTION and use fixed drawables rather than themed ones.
        if(MccServiceSettings.isMonitoringDisabled(context)){
            addGridIcon(new GridIcon(resources.getString(R.string.icon_resume_background_collection), ACTION_PAUSE_RESUME_COLLECTION,
                    R.drawable.grid_icon_resume_background_collection,
                    new ServicePreferenceActivity()), "about");
        }else{
            addGridIcon(new GridIcon(resources.getString(R.string.icon_pause_background_collection), ACTION_PAUSE_RESUME_COLLECTION,
                    R.drawable.grid_icon_pause_background_collection,
                    new ServicePreferenceActivity()), "about");
        }

        // The More button is tagged "about", the group string of the problem reporting, settings,
        // places, stores, wifi, update check and pause/resume icons.
        setMoreButtonIcon(new GridIcon(resources.getString(R.string.command_more), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));
    }
}
