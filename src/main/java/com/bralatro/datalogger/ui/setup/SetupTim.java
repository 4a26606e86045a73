/*
 * Builds the home grid for one theme variant by registering large section tiles and the small
 * tiles that sit under them. setupIcons first runs the base setup. It then resolves each tile's
 * title from string resources, some formatted with the themed name or the app label, and its image
 * through ThemeTools. Each GridIcon carries an action constant and a target fragment, activity or
 * section object, and is handed to BaseSetup. Small tiles are passed with a key string that
 * matches one large tile's key, such as "network_tests" or "my_network". Some tiles are added only
 * when a condition holds, such as a configured YouTube URL or iconIsHidden returning false.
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
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.agcom.AgcomSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.videostream.VideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupTim extends BaseSetup {

    /**
     * Four large ACTION_SUBGRID tiles carry the keys problem_reporting, get_in_touch,
     * network_tests and my_network, and the more button carries about. Every small tile added
     * below is passed one of these five keys.
     */
    @Override
    public void setupIcons(Context context) {
        super.setupIcons(context);
        Resources r = context.getResources();
        // Themed display name, with "OPCO" passed as the default value. It fills the placeholder
        // in several titles below.
        String opco = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // String.format inserts opco into the resource text. A resource with no placeholder comes
        // back unchanged, because surplus format arguments are ignored. The image id comes from
        // the theme attribute, with the drawable passed alongside it as the default.
        GridIcon reportProblem = new GridIcon(String.format(r.getString(R.string.icon_problem_reporting), opco), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new OpcoCareSection(), "problem_reporting");
        // Only two tiles here turn on the messages indicator: this large tile and the reported
        // problems tile below. Both belong to the problem_reporting group.
        reportProblem.setShowMessagesIndicator(true);
        addLargeGridIcon(reportProblem);

        addLargeGridIcon(new GridIcon(String.format(r.getString(R.string.icon_opco_care), opco), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
                new OpcoCareSection(), "get_in_touch"));

        addLargeGridIcon(new GridIcon(r.getString(R.string.icon_network_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
                new YourPhoneYourNetworkSection(), "network_tests"));

        addLargeGridIcon(new GridIcon(String.format(r.getString(R.string.icon_your_home_your_net), opco), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new OpcoExtraSection(), "my_network"));

        // Unlike the large tiles, the key goes to addGridIcon rather than to the GridIcon
        // constructor. "problem_reporting" matches the key of the first large tile.
        addGridIcon(new GridIcon(r.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()), "problem_reporting");

        GridIcon myReportedProblems = new GridIcon(r.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment());
        myReportedProblems.setShowMessagesIndicator(true);
        addGridIcon(myReportedProblems, "problem_reporting");

        addGridIcon(new GridIcon(r.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
                new WebViewFragment()), "get_in_touch");

        addGridIcon(new GridIcon(r.getString(R.string.icon_email_support), ACTION_EMAIL_SUPPORT,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
                new WebViewFragment()), "get_in_touch");


        addGridIcon(new GridIcon(r.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment()), "network_tests");

        addGridIcon(new GridIcon(r.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_tests");

        addGridIcon(new GridIcon(r.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()), "network_tests");

        // The YouTube tile appears when either source gives a non-empty URL: the theme attribute
        // (default "") or MccServiceSettings. The null checks let either source return null. For
        // example, null from the settings and "" from the theme hide the tile. Any non-empty
        // settings URL shows it, whatever the theme holds.
        String youTubeTestUrlTagged = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String youTubeTestUrlMcc = MccServiceSettings.getYouTubeTestUrl(context);
        if ((youTubeTestUrlMcc != null && youTubeTestUrlMcc.length() > 0) || (youTubeTestUrlTagged != null && youTubeTestUrlTagged.length() > 0)) {
            addGridIcon(new GridIcon(r.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()), "network_tests");
        }

        addGridIcon(new GridIcon(r.getString(R.string.icon_video_streaming_test), ACTION_SPEED_TEST_VIDEO_STREAMING,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
                new VideoStreamTestFragment()), "network_tests");

        addGridIcon(new GridIcon(r.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()), "network_tests");

        // This title is a literal rather than a string resource, so it does not change with the
        // device language.
        addGridIcon(new GridIcon("AGCOM Speed Test", ACTION_SPEED_TEST_AGCOM,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestPlusIcon, R.drawable.grid_icon_speedtest_plus),
                new AgcomSpeedTestFragment()), "network_tests");

        addGridIcon(new GridIcon(r.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()), "my_network");

        addGridIcon(new GridIcon(r.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()), "my_network");

        addGridIcon(new GridIcon(r.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()), "my_network");

        addGridIcon(new GridIcon(r.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()), "my_network");

        addGridIcon(new GridIcon(r.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()), "my_network");

        // Each of these four tiles is added only when iconIsHidden returns false for its action.
        // When a tile is hidden, nothing takes its place.
        if (!iconIsHidden(ACTION_POI)) {
            addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_places), ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()), "my_network");
        }

        if (!iconIsHidden(ACTION_POI_STORES)) {
            // The stores and wifi tiles share PoiMapViewFragment, built through getInstance with
            // "store" or "wifi". The plain nearby places tile above uses a new instance with no
            // such argument.
            addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_stores), ACTION_POI_STORES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")), "my_network");
        }

        if (!iconIsHidden(ACTION_POI_WIFI)) {
            addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")), "my_network");
        }

        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(r.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()), "my_network");
        }

        // The "about" key ties these four tiles to the more button set at the end, which carries
        // the same key.
        addGridIcon(new GridIcon(r.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()), "about");

        addGridIcon(new GridIcon(r.getString(R.string.icon_faqs), ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment()), "about");

        // appName stays "" unless the label lookup succeeds. labelRes is 0 when the manifest label
        // is not a resource, and getString then throws Resources.NotFoundException. The empty
        // catch swallows it, so the About title is formatted with an empty name instead of setup
        // failing.
        String appName = "";
        try {
            appName = r.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {};
        addGridIcon(new GridIcon(String.format(r.getString(R.string.icon_about), appName), ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()), "about");

        addGridIcon(new GridIcon(r.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
                ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                new CheckForUpdatesActivity()), "about");

        // The more button formats the same About text with "", so its title never includes the app
        // name. It opens AboutSection as a subgrid under the "about" key.
        setMoreButtonIcon(new GridIcon(String.format(r.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));

    }

}
