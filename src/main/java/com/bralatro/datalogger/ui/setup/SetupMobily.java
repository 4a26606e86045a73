/*
 * Builds a flatter icon set: four large icons, each carrying its own screen rather than a subgrid,
 * and every small icon filed under the single key "default". The More button uses that key too,
 * together with AboutSection. Labels come from string resources and drawables from theme
 * attributes with built-in fallbacks. Only the YouTube and handset-status icons are conditional.
 * The About label takes the application's label resource rather than a themed name.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupMobily extends BaseSetup {

    /**
     * The default key ends up with 9 unconditional icons, plus YouTube when a test URL exists and
     * handset status when that action is not hidden.
     */
    @Override
    public void setupIcons(Context context) {

        // Base setup runs first, before any icon below is added.
        super.setupIcons(context);

        Resources res = context.getResources();

        GridIcon reportProblemIcon = new GridIcon(
                res.getString(R.string.icon_report_a_problem),
                ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment());
        // None of the large icons uses ACTION_SUBGRID or a section key; each is constructed with
        // its own fragment as the target.
        addLargeGridIcon(reportProblemIcon);

        GridIcon myReportedProblemsIcon = new GridIcon(
                res.getString(R.string.icon_my_reported_problems),
                ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLargeIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment());
        addLargeGridIcon(myReportedProblemsIcon);

        GridIcon coverageIcon = new GridIcon(
                res.getString(R.string.icon_coverage_checker),
                ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerLargeIcon, R.drawable.grid_icon_coverage),
                new CoverageCheckerFragment());
        addLargeGridIcon(coverageIcon);

        GridIcon speedtestIcon = new GridIcon(
                res.getString(R.string.icon_speed_test),
                ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_icon_speedtest),
                new SpeedTestFragment());
        // The large speed-test icon uses the large-icon theme attribute; no small speed-test icon
        // is added in this setup.
        addLargeGridIcon(speedtestIcon);

        GridIcon settingsIcon = new GridIcon(
                res.getString(R.string.icon_settings),
                ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity());
        // Every small icon passes "default", which must stay equal to the key given to the More
        // button at the end.
        addGridIcon(settingsIcon, "default");

        GridIcon questionnaireIcon = new GridIcon(
                res.getString(R.string.icon_feedback_questionnaire),
                ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
                new WebViewFragment());
        // Questionnaire and FAQ both target a WebViewFragment, and each icon is given its own new
        // instance.
        addGridIcon(questionnaireIcon, "default");

        GridIcon faqsIcon = new GridIcon(
                res.getString(R.string.icon_faqs),
                ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
                new WebViewFragment());
        addGridIcon(faqsIcon, "default");

        GridIcon myPhoneIcon = new GridIcon(
                res.getString(R.string.icon_my_phone),
                ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment());
        addGridIcon(myPhoneIcon, "default");

        String youtubeTestUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String mccYoutubeTestUrl = MccServiceSettings.getYouTubeTestUrl(context);
        // Added when either the service URL or the themed URL is non-null and non-empty. With both
        // missing, the default section goes straight from My Phone to the video speed test.
        if ((mccYoutubeTestUrl != null && mccYoutubeTestUrl.length() > 0) ||
                (youtubeTestUrl != null && youtubeTestUrl.length() > 0)) {
            GridIcon youTubeTestIcon = new GridIcon(
                    res.getString(R.string.icon_youtube_speed_test),
                    ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment());
            addGridIcon(youTubeTestIcon, "default");
        }

        GridIcon videoSpeedIcon = new GridIcon(
                res.getString(R.string.icon_video_speed_test),
                ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment());
        addGridIcon(videoSpeedIcon, "default");

        // iconIsHidden is asked about the same number this icon receives as its second argument.
        // Change both together.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            GridIcon handsetStatusIcon = new GridIcon(
                    res.getString(R.string.icon_detailed_handset_status),
                    ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment());
            addGridIcon(handsetStatusIcon, "default");
        }

        GridIcon batteryManagerIcon = new GridIcon(
                res.getString(R.string.icon_battery_manager),
                ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment());
        addGridIcon(batteryManagerIcon, "default");

        GridIcon routeTrackerIcon = new GridIcon(
                res.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment());
        addGridIcon(routeTrackerIcon, "default");

        GridIcon myBuildingsIcon = new GridIcon(
                res.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment());
        addGridIcon(myBuildingsIcon, "default");

        // Starts empty so that a failed label lookup still leaves a usable format argument.
        String appName = "";
        try {
            // Reads the app label through its resource id. If the application has no label
            // resource, getString throws Resources.NotFoundException, which the empty catch
            // swallows, leaving appName empty.
            appName = res.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {

        }
        GridIcon aboutIcon = new GridIcon(
                String.format(res.getString(R.string.icon_about), appName),
                ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment());
        addGridIcon(aboutIcon, "default");

        // More menu
        GridIcon moreIcon = new GridIcon(
                res.getString(R.string.command_more),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(),
                "default"
        );
        // The More button is labelled with command_more, not the About pattern, and carries the
        // key "default", which every small icon above uses.
        setMoreButtonIcon(moreIcon);
    }

}
