/*
 * Builds this variant's home grid by registering icons with the base setup in one pass of
 * setupIcons. One large icon opens problem reporting directly. Three large subgrid icons each
 * carry a tag, and every small icon is registered with addGridIcon and one of those tags or
 * "about", which the more button opens. Titles come from string resources, some formatted with the
 * themed operator name or the app label, and each drawable is read from a theme attribute with a
 * built-in drawable passed as the fallback. Some icons are added only when a YouTube test URL is
 * configured, or when iconIsHidden returns false for their action.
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
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.ExternalBrowserActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.agcom.AgcomSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment2;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Grid layout for this setup. Large icons tagged "opco_care", "my_network" and "opco_extra" open
 * sections. Every small icon below passes one of those tags, or "about", as the second argument to
 * addGridIcon to choose where it appears.
 */
public class SetupTimDev extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        // The base setup runs first, so every icon below is added after the base setupIcons
        // returns.
        super.setupIcons(context);

        Resources resources = context.getResources();

        // The operator name fills the placeholder in the care and extra section titles, and "OPCO"
        // is passed as the fallback when the theme does not set one.
        String opcoName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // Scratch holder reused for the two YouTube URL lookups further down.
        String string;

        // Problem reporting has an action of its own and no tag, so it opens
        // ProblemTypeListFragment directly rather than a section.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem),
                ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()));

        // All three section icons use ACTION_SUBGRID and are told apart only by their trailing
        // tag. A small icon whose tag matches none of them has no section to land in.
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), opcoName),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
                new OpcoCareSection(),
                "opco_care"));

        // Unlike its two neighbours, this title is a plain string resource with no operator name
        // formatted into it.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_your_home_your_net),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new YourPhoneYourNetworkSection(),
                "my_network"));

        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_extra), opcoName),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoExtraLargeIcon, R.drawable.grid_large_icon_opco_extra),
                new OpcoExtraSection(),
                "opco_extra"));

        // Small icons from here on are grouped by their trailing tag, in this order: "opco_care",
        // then "my_network", "opco_extra" and "about".
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_reported_problems),
                ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_useful_numbers),
                ACTION_USEFUL_NUMBERS,
                ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
                new UsefulNumbersFragment()
        ), "opco_care");

        // Email support, call back, questionnaire, FAQ and about all reuse WebViewFragment with a
        // fresh instance each, and only the action constant and title tell them apart.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_email_support),
                ACTION_EMAIL_SUPPORT,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
                new WebViewFragment()
        ), "opco_care");

        // An activity object goes in the slot the other icons fill with fragments, and the forum
        // icon does the same.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_chat),
                ACTION_LIVE_CHAT,
                ThemeTools.getThemedResourceId(context, R.attr.gridLiveChatIcon, R.drawable.grid_icon_live_chat),
                new ExternalBrowserActivity()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_call_back),
                ACTION_CALL_BACK,
                ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back),
                new WebViewFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_forum),
                ACTION_FORUM,
                ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum),
                new ExternalBrowserActivity()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_feedback_questionnaire),
                ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
                new WebViewFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker),
                ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager),
                ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone),
                ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker),
                ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test),
                ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager),
                ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()
        ), "my_network");

        // The title is a literal rather than a string resource, so it reads the same in every
        // locale.
        addGridIcon(new GridIcon("AGCOM Speed Test",
                ACTION_SPEED_TEST_AGCOM,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestPlusIcon, R.drawable.grid_icon_speedtest_plus),
                new AgcomSpeedTestFragment()
        ), "my_network");

        // The YouTube test is offered when either the theme or the MCC service settings supply a
        // non-empty URL. Neither check can clear the flag, so a themed URL is enough even if the
        // service returns null or an empty value.
        boolean showYouTubeTest = false;

        string = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        // The null test comes first, so length() is called only on a value that exists.
        string = MccServiceSettings.getYouTubeTestUrl(context);
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        // This icon is tagged "my_network", so it appears with the other speed tests.
        if (showYouTubeTest) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test),
                    ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()
            ), "my_network");
        }

        // This variant uses VideoSpeedTestFragment2 under ACTION_SPEED_TEST_VIDEO2, while
        // SetupTmodeExternal uses the first video fragment and action.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test),
                ACTION_SPEED_TEST_VIDEO2,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment2()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test),
                ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()
        ), "my_network");

        // Added only when iconIsHidden returns false for this action. The three nearby icons below
        // follow the same rule, each checking its own action constant.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status),
                    ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()
            ), "my_network");
        }

        // The plain nearby icon builds PoiMapViewFragment with its no-argument constructor, unlike
        // the stores and Wi-Fi icons that follow.
        if (!iconIsHidden(ACTION_POI)) {

            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places),
                    ACTION_POI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()
            ), "opco_extra");
        }


        if (!iconIsHidden(ACTION_POI_STORES)) {

            // Stores and Wi-Fi reuse PoiMapViewFragment through getInstance, with the category
            // strings "store" and "wifi" respectively.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores),
                    ACTION_POI_STORES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")
            ), "opco_extra");
        }


        if (!iconIsHidden(ACTION_POI_WIFI)) {

            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi),
                    ACTION_POI_WIFI,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")
            ), "opco_extra");
        }

        // The "about" icons get no large icon of their own in this variant and are reached through
        // the more button set at the end.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings),
                ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()
        ), "about");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs),
                ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment()
        ), "about");

        // The title formats icon_about with the app's label, which is read through labelRes from
        // the application info.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), resources.getString(context.getApplicationInfo().labelRes)),
                ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()
        ), "about");

        // The more button opens AboutSection as a subgrid tagged "about", which holds the
        // settings, FAQ and about icons above. Its title formats icon_about with an empty
        // argument, so no app name is put into it.
        setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(),
                "about"
        ));

    }

    @Override
    public boolean displaySubgridAsList() {
        // Returns false for this variant, so subgrid sections are not shown in list form.
        return false;
    }
}
