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
        // The base setup runs before any icon is added here.
        super.setupIcons(context);

        Resources resources = context.getResources();

        // The theme may define no themeName, in which case "OPCO" is used. This name is the format
        // argument for the care and extra section titles.
        String opcoName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        String string;

        // This is the only large icon with no section tag, so it opens the problem report list
        // itself rather than a section.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem),
                0,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()));

        // All three section icons use the number 1000 and are told apart only by their trailing
        // tag. A small icon whose tag matches none of them has no section to land in.
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), opcoName),
                1000,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
                new OpcoCareSection(),
                "opco_care"));

        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_your_home_your_net),
                1000,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new YourPhoneYourNetworkSection(),
                "my_network"));

        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_extra), opcoName),
                1000,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoExtraLargeIcon, R.drawable.grid_large_icon_opco_extra),
                new OpcoExtraSection(),
                "opco_extra"));

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_reported_problems),
                1,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_useful_numbers),
                29,
                ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
                new UsefulNumbersFragment()
        ), "opco_care");

        // Email support, call back, questionnaire, FAQs and About all get a bare WebViewFragment
        // with no arguments. Only their title and number set them apart here.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_email_support),
                24,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
                new WebViewFragment()
        ), "opco_care");

        // Live chat and the forum both use ExternalBrowserActivity. Like the web view icons, they
        // differ here only by title and number.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_chat),
                26,
                ThemeTools.getThemedResourceId(context, R.attr.gridLiveChatIcon, R.drawable.grid_icon_live_chat),
                new ExternalBrowserActivity()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_call_back),
                25,
                ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back),
                new WebViewFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_forum),
                27,
                ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum),
                new ExternalBrowserActivity()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_feedback_questionnaire),
                4,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
                new WebViewFragment()
        ), "opco_care");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker),
                28,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings),
                17,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker),
                15,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager),
                16,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone),
                9,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker),
                6,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test),
                10,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager),
                19,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()
        ), "my_network");

        // This title is a literal rather than a string resource, so it is not translated with the
        // rest of the grid.
        addGridIcon(new GridIcon("AGCOM Speed Test",
                18,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestPlusIcon, R.drawable.grid_icon_speedtest_plus),
                new AgcomSpeedTestFragment()
        ), "my_network");

        // The YouTube test appears if either the themed URL or the service setting URL is
        // non-empty. Null or empty from both sources hides it.
        boolean showYouTubeTest = false;

        string = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        string = MccServiceSettings.getYouTubeTestUrl(context);
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        // This icon is tagged "my_network", so it appears with the other speed tests.
        if (showYouTubeTest) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test),
                    30,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()
            ), "my_network");
        }

        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test),
                21,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment2()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test),
                22,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()
        ), "my_network");

        // The hidden check uses the same number the icon is built with. Keep the two in step if
        // the icon is ever renumbered.
        if (!iconIsHidden(3)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status),
                    3,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()
            ), "my_network");
        }

        if (!iconIsHidden(7)) {

            // Places, stores and Wi-Fi all use PoiMapViewFragment. Stores and Wi-Fi pass a type
            // string to getInstance, while places uses the plain constructor.
            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places),
                    7,
                    ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
                    new PoiMapViewFragment()
            ), "opco_extra");
        }


        if (!iconIsHidden(8)) {

            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores),
                    8,
                    ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
                    PoiMapViewFragment.getInstance("store")
            ), "opco_extra");
        }


        if (!iconIsHidden(11)) {

            addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi),
                    11,
                    ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
                    PoiMapViewFragment.getInstance("wifi")
            ), "opco_extra");
        }

        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings),
                2,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()
        ), "about");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs),
                5,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment()
        ), "about");

        // The About title is the icon_about format filled with the app label read through
        // labelRes.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), resources.getString(context.getApplicationInfo().labelRes)),
                13,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()
        ), "about");

        // The More button opens the About section with the "about" tag. Its title is the same
        // format filled with an empty string, so it carries no app name.
        setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""),
                1000,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(),
                "about"
        ));

    }

    /**
     * Subgrids in this setup are shown as grids, not lists.
     */
    @Override
    public boolean displaySubgridAsList() {
        return false;
    }
}
