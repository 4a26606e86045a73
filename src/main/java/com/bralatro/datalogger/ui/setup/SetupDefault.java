/*
 * Builds the app's home grid for the default setup. After the base class's setupIcons runs, it
 * adds four large icons that each carry ACTION_SUBGRID, a section object and a string key. It then
 * adds small icons filed under those same keys, and finally a more button keyed to "about". Each
 * icon pairs a label from string resources, an action constant, a drawable looked up through the
 * current theme with a built-in fallback drawable, and the fragment or activity it opens. Some
 * icons are added only when a condition holds: a configured URL or script, debug mode, one testing
 * theme, the theme's update-check flag, or iconIsHidden returning false.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.browsertest2.BrowserTest2Fragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.BeaconDashboardFragment;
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
import com.bralatro.datalogger.ui.setup.sections.ExternalBrowserActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.exovideostream.ExoVideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.videostream.VideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/***
 * Sets up the grid icons shown in the app.
 */
public class SetupDefault extends BaseSetup {

    /**
     * Fills the grid for the given context. Every label, themed drawable and condition below is
     * read from this context, so a context with a different theme can give a different set of
     * icons.
     */
    @Override
    public void setupIcons(Context context) {
        // The base class's setup runs first, before any icon in this method is added.
        super.setupIcons(context);

        // The same Resources instance serves every label lookup below.
        Resources resources = context.getResources();
        // Operator name used in the labels built with String.format. "OPCO" is the fallback passed
        // for themes that lack themeName. For example, a label resource holding one %s would read
        // "OPCO ..." under such a theme.
        String operatorName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // Large icons
        GridIcon problemReportingIcon = new GridIcon(String.format(resources.getString(R.string.icon_problem_reporting), operatorName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new OpcoCareSection(), "problem_reporting");
        // This icon is kept in a local variable so the messages-indicator flag can be set before
        // it is added. The other large icons are built inline and never get the flag.
        problemReportingIcon.setShowMessagesIndicator(true);
        // The fourth constructor argument, "problem_reporting", is the key that the small report
        // icons are later added under.
        addLargeGridIcon(problemReportingIcon);

        // Like the problem-reporting icon, this one is built with a new OpcoCareSection. Its key
        // is "get_in_touch", and only the key and label differ between the two.
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), operatorName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
                new OpcoCareSection(), "get_in_touch"));

        // The label takes no operator name, so it is not passed through String.format. Its key is
        // "network_tests".
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
                new YourPhoneYourNetworkSection(), "network_tests"));

        // Opens an OpcoExtraSection under the "my_network" key. The coverage, phone, battery,
        // Wi-Fi and nearby icons below are filed under the same key.
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_your_home_your_net), operatorName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new OpcoExtraSection(), "my_network"));

        // Small icons - Problem reporting and Get in touch sections
        addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()), "problem_reporting");

        GridIcon reportedProblemsIcon = new GridIcon(resources.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment());
        // The flag is set before addGridIcon receives the icon.
        reportedProblemsIcon.setShowMessagesIndicator(true);
        // The small icons pass their group key to addGridIcon as a separate argument, not through
        // the GridIcon constructor as the large icons do.
        addGridIcon(reportedProblemsIcon, "problem_reporting");

        // WebViewFragment is shared by several icons. The id and label are what
        // differ between them.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
                new WebViewFragment()), "get_in_touch");

        // Filed under "get_in_touch", with UsefulNumbersFragment as the only target in this group
        // that is not WebViewFragment or ExternalBrowserActivity.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_useful_numbers), ACTION_USEFUL_NUMBERS,
                ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
                new UsefulNumbersFragment()), "get_in_touch");

        // A second WebViewFragment icon in "get_in_touch". ACTION_EMAIL_SUPPORT is what tells it
        // apart from the questionnaire and call-back icons.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_email_support), ACTION_EMAIL_SUPPORT,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
                new WebViewFragment()), "get_in_touch");

        // Live chat and forum both open ExternalBrowserActivity and differ only by id
        // and label.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_chat), ACTION_LIVE_CHAT,
                ThemeTools.getThemedResourceId(context, R.attr.gridLiveChatIcon, R.drawable.grid_icon_live_chat),
                new ExternalBrowserActivity()), "get_in_touch");

        // The second ExternalBrowserActivity icon. ACTION_FORUM separates it from live chat.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_forum), ACTION_FORUM,
                ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum),
                new ExternalBrowserActivity()), "get_in_touch");

        // The third WebViewFragment icon in "get_in_touch", identified by ACTION_CALL_BACK.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_call_back), ACTION_CALL_BACK,
                ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back),
                new WebViewFragment()), "get_in_touch");


        // Small icons - Network Tests section
        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment()), "network_tests");

        // This icon and the two that follow are added in every configuration, with no condition.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_tests");

        // The label is "my buildings", but the action constant is ACTION_BUILDING_ROUTE_TRACKER.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()), "network_tests");

        // The YouTube test URL is read from two places. This one is the theme attribute, with an
        // empty fallback.
        String youtubeTestUrlTheme = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        // The second source is the service settings. Both values are only checked for null and
        // length here and are not passed on to the fragment.
        String youtubeTestUrlSettings = MccServiceSettings.getYouTubeTestUrl(context);

        // Only show the YouTube icon if the following criteria are met:
        // a) YouTube URL is setup in the service settings [or]
        // b) YouTube URL is setup in the Theme definition
        if ((youtubeTestUrlSettings!=null&&youtubeTestUrlSettings.length()>0) || (youtubeTestUrlTheme!=null&&youtubeTestUrlTheme.length()>0)) {
            // Reached only if at least one source is non-null and non-empty. If both are null or
            // zero-length, the YouTube icon is left out and the video speed test icon comes next.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()), "network_tests");
        }

        // Added whatever the YouTube result, so the network tests group always has a video test.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment()), "network_tests");

        // Both conditions must hold: the static DEBUG_MODE_ENABLED flag and an exact match of the
        // current theme with TestingXXTheme. Any other theme skips both streaming icons.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && ThemeTools.getTheme(context)== R.style.TestingXXTheme) {
            // Fixed coordinates of 0.0, 0.0 are passed in. Only a null result is rejected, so an
            // empty server list would still let both icons through.
            if (MccServiceSettings.getVideoStreamingTestServers(context, 0.0, 0.0) != null) {
                // Standard video streaming test, using a label from string resources.
                addGridIcon(new GridIcon(resources.getString(R.string.icon_video_streaming_test), ACTION_SPEED_TEST_VIDEO_STREAMING,
                        ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
                        new VideoStreamTestFragment()), "network_tests");

                // The label is a hard-coded English literal, not a string resource. It uses the
                // same themed drawable attribute as the icon above, so the two look alike and
                // differ in label and action.
                addGridIcon(new GridIcon("Exo Video Streaming Test", ACTION_SPEED_TEST_EXO_VIDEO_STREAMING,
                        ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
                        new ExoVideoStreamTestFragment()), "network_tests");
            }
        }

        // Browser Test
        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()), "network_tests");

        // Both the debug-mode check and the theme check must pass. This icon reuses the
        // icon_browser_test label, so in that theme two icons with the same label appear, told
        // apart only by ACTION_BROWSER_TEST and ACTION_BROWSER_TEST2.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && ThemeTools.getTheme(context)== R.style.TestingXXTheme) {
            // Browser Test 2
            addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST2,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                    new BrowserTest2Fragment()), "network_tests");
        }

        // Show the 'On Demand Test' icon only if the script is defined
        if ((MccServiceSettings.getOnDemandTestScript(context)!=null) && (MccServiceSettings.getOnDemandTestScript(context).length()>0)) {
            // The script getter is called twice, and the && short-circuit means length() runs only
            // on a non-null result. The fallback drawable is grid_icon_settings, the same fallback
            // the Settings icon uses.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()), "network_tests");
        }


        // Small icons - Coverage and Health section
        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()), "my_network");

        // The coverage checker above and the four icons from here to 192 are added without any
        // condition.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()), "my_network");

        // MyPhoneFragment sits in "my_network" alongside the battery and Wi-Fi tools.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()), "my_network");

        // The battery manager takes its drawable from gridBatteryManagerIcon, with
        // grid_icon_battery as the fallback.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()), "my_network");

        // WifiMapFragment goes under ACTION_WIFI_MANAGER. It is separate from the nearby-Wi-Fi POI
        // icon further down.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()), "my_network");


        // Small icons - Nearby information section
        if (!iconIsHidden(ACTION_POI)) {
            // The plain POI map fragment, created without a category argument.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places), ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()), "my_network");
        }

        // The four nearby and status icons are the only ones in this method gated by iconIsHidden.
        // Each is checked against its own action constant.
        if (!iconIsHidden(ACTION_POI_STORES)) {
            // getInstance("store") builds the same fragment class as above, but passes a category
            // string.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores), ACTION_POI_STORES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")), "my_network");
        }
        // Checked independently of the other POI icons, so any subset of them can appear.
        if (!iconIsHidden(ACTION_POI_WIFI)) {
            // Same pattern as the stores icon, with "wifi" as the category.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")), "my_network");
        }

        // The handset status icon is also gated by iconIsHidden, under ACTION_HANDSET_STATUS.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            // Filed in "my_network", even though the nearby section comment above precedes it.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()), "my_network");
        }

        // Beacon Dashboard, only in debug mode when the theme defines its URL
        String beaconDashboardUrl = ThemeTools.getThemedString(context, R.attr.url_beacon_dashboard, null);
        // The null check comes first, so length() is never called on null. null is the fallback
        // passed for this attribute, unlike the empty fallback used for the YouTube URL.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && (beaconDashboardUrl!=null) && beaconDashboardUrl.length()>0) {
            // A hard-coded English label. Although it comes before the About section comment, it
            // is filed under "about".
            addGridIcon(new GridIcon("Beacon Dashboard", ACTION_BEACON_DASHBOARD,
                    ThemeTools.getThemedResourceId(context, R.attr.gridBeaconIcon, R.drawable.grid_icon_beacon),
                    new BeaconDashboardFragment()), "about");
        }

        // Small icons - About section
        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()), "about");

        // FAQ is one more WebViewFragment icon, identified by ACTION_FAQ.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs), ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment()), "about");

        // Starts empty so that the About label can still be formatted if the lookup below fails.
        String appTitle = "";
        // The exception is swallowed. For example, an application label given as a literal string
        // has labelRes 0, and getString(0) throws Resources.NotFoundException, which leaves
        // appTitle empty.
        try {
            // Reads the application's label through its resource id.
            appTitle = resources.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {}
        // The app title fills the About label's format argument. The more button below formats the
        // same resource with an empty argument instead.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appTitle), ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()), "about");

        // Only show the update check icon if the theme allows update checks
        if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
            // Added unless the theme sets performUpdateCheck to false. The fallback passed is
            // true, so a theme without the attribute still gets this icon.
            addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                    new CheckForUpdatesActivity()), "about");
        }

        // In debug mode, show exit button
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            // The drawable here is fixed rather than themed. This icon opens the same
            // ServicePreferenceActivity as Settings and differs from it only by label and
            // ACTION_EXIT_APPLICATION.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_exit), ACTION_EXIT_APPLICATION,
                    R.drawable.grid_icon_exit,
                    new ServicePreferenceActivity()), "about");
        }

        // More button - About Section
        setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));
    }
}
