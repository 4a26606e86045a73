/*
 * Builds the Futurezone home-screen grid by overriding setupIcons. BaseSetup's version runs first,
 * then four large tiles and many ordinary tiles are registered in source order. Each tile pairs a
 * string-resource title, an ACTION_ constant, a drawable id resolved through the theme, and the
 * fragment, activity or section object it opens. Ordinary tiles are filed under group keys
 * ("problem_reporting", "get_in_touch", "network_tests", "my_network", "about"), some of which are
 * also passed to the large tiles and the more button. A few tiles are added only when a theme
 * value, a service setting, the debug flag or an iconIsHidden check allows it.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.browsertest2.BrowserTest2Fragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.BeaconDashboardFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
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
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Declares no fields of its own; all grid state is reached through the inherited addLargeGridIcon,
 * addGridIcon, iconIsHidden and setMoreButtonIcon.
 */
public class SetupFuturezone extends BaseSetup {
	
	/**
	 * Every ThemeTools lookup is given a default as its last argument, so unconditional tiles are
	 * added with fallback drawables and strings even when a theme defines fewer attributes.
	 */
	@Override
	public void setupIcons(Context context) {
		// Always run the parent set up first
		super.setupIcons(context);
		
		// Fetched once and reused for every title below.
		Resources res = context.getResources();
		
		// Defaults to "OPCO" and fills the %s slot in two titles: the problem-reporting large tile
		// and the your-home-your-net large tile. For a theme name "Acme", String.format places
		// "Acme" where the resource has its placeholder.
		String themeName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// Large icons
        GridIcon reportProblemLargeIcon = new GridIcon(
                String.format(res.getString(R.string.icon_problem_reporting), themeName),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
                new OpcoCareSection(),
                "problem_reporting");
        // The flag is set on the object before it is handed to addLargeGridIcon. The same flag is
        // set on the reported-problems tile further down.
        reportProblemLargeIcon.setShowMessagesIndicator(true);
        addLargeGridIcon(reportProblemLargeIcon);		
		
		// Opens SpeedTestFragment directly rather than a section, yet carries the same
		// "my_network" key as the sub-grid tile below.
		addLargeGridIcon(new GridIcon(
		        res.getString(R.string.icon_speed_test),
		        ACTION_SPEED_TEST,
		        ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
		        new SpeedTestFragment(), "my_network"));

        // Its "network_tests" key is the one under which the route tracker, buildings, YouTube,
        // video, streaming, browser and operator-script tiles are filed.
        addLargeGridIcon(new GridIcon(
                res.getString(R.string.icon_network_tests),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserLargeIcon, R.drawable.grid_large_icon_browser_test),
                new YourPhoneYourNetworkSection(), "network_tests"));

		addLargeGridIcon(new GridIcon(
		        String.format(res.getString(R.string.icon_your_home_your_net), themeName),
		        ACTION_SUBGRID,
		        ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
		        new OpcoExtraSection(), "my_network"));


        // Send Report
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_report_a_problem),
		        ACTION_REPORT_A_PROBLEM,
		        ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
                new ProblemTypeListFragment()), "problem_reporting");

        // Kept in a local so the messages indicator can be switched on before the tile is added.
        GridIcon myReportedProblemsIcon = new GridIcon(res.getString(R.string.icon_my_reported_problems),
                ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
                new MyReportedProblemsFragment());
        myReportedProblemsIcon.setShowMessagesIndicator(true);
		addGridIcon(myReportedProblemsIcon, "problem_reporting");
		
		// Each tile built with a fresh, argument-less WebViewFragment (questionnaire, email
		// support, call back, FAQ, about) differs from the others only by its title, drawable and
		// ACTION_ constant.
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_feedback_questionnaire),
		        ACTION_QUESTIONNAIRE,
		        ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
		        new WebViewFragment()), "get_in_touch");

		addGridIcon(new GridIcon(
                res.getString(R.string.icon_useful_numbers),
                ACTION_USEFUL_NUMBERS,
                ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
                new UsefulNumbersFragment()), "get_in_touch");

		addGridIcon(new GridIcon(
                res.getString(R.string.icon_email_support),
                ACTION_EMAIL_SUPPORT,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
                new WebViewFragment()), "get_in_touch");

		// Live chat and forum each get their own ExternalBrowserActivity instance; as with the
		// web-view tiles, the action constant is what sets them apart.
		addGridIcon(new GridIcon(
                res.getString(R.string.icon_live_chat),
                ACTION_LIVE_CHAT,
                ThemeTools.getThemedResourceId(context, R.attr.gridLiveChatIcon, R.drawable.grid_icon_live_chat),
                new ExternalBrowserActivity()), "get_in_touch");

		addGridIcon(new GridIcon(
                res.getString(R.string.icon_forum),
                ACTION_FORUM,
                ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum),
                new ExternalBrowserActivity()), "get_in_touch");

        addGridIcon(new GridIcon(
                res.getString(R.string.icon_call_back),
                ACTION_CALL_BACK,
                ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back),
                new WebViewFragment()), "get_in_touch");


        // Network tests
        addGridIcon(new GridIcon(
                res.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_tests");

        addGridIcon(new GridIcon(
                res.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()), "network_tests");


        // Passing "" as the default means a theme without this attribute yields an empty string
        // rather than null.
        String youTubeUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        String youTubeTestUrl = MccServiceSettings.getYouTubeTestUrl(context);

        // The tile appears if either source gives a non-empty string. For example, a theme URL of
        // "" with a service URL of null fails both halves and no tile is added. A null theme URL
        // but a non-empty service URL passes through the first half.
        if ((youTubeTestUrl != null && youTubeTestUrl.length()>0) || (youTubeUrl != null && youTubeUrl.length()>0)) {
            addGridIcon(new GridIcon(
                    res.getString(R.string.icon_youtube_speed_test),
                    ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()), "network_tests");
        }

        addGridIcon(new GridIcon(
                res.getString(R.string.icon_video_speed_test),
                ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment()), "network_tests");


        // All three conditions must hold: the compile-time debug flag, the current theme id
        // equalling TestingXXTheme, and a non-null server list. The server lookup is called with
        // both doubles set to 0.0, and only whether its result is null is used here. Both
        // streaming tiles are added together or not at all.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && ThemeTools.getTheme(context) == R.style.TestingXXTheme
                && MccServiceSettings.getVideoStreamingTestServers(context, 0.0, 0.0) != null) {
            addGridIcon(new GridIcon(
                    res.getString(R.string.icon_video_streaming_test),
                    ACTION_SPEED_TEST_VIDEO_STREAMING,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
                    new VideoStreamTestFragment()), "network_tests");
            // The title is a literal rather than a string resource, and the drawable attribute and
            // fallback are the same as the streaming tile above.
            addGridIcon(new GridIcon(
                    "Exo Video Streaming Test",
                    ACTION_SPEED_TEST_EXO_VIDEO_STREAMING,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
                    new ExoVideoStreamTestFragment()), "network_tests");
        }

        addGridIcon(new GridIcon(
                res.getString(R.string.icon_browser_test),
                ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()), "network_tests");

        // Same debug and theme gate as the streaming tests, without the server check. This second
        // browser test reuses the title and drawable above, so only its number,
        // ACTION_BROWSER_TEST2 against ACTION_BROWSER_TEST, tells the two apart.
        if (MccServiceSettings.DEBUG_MODE_ENABLED && ThemeTools.getTheme(context) == R.style.TestingXXTheme) {
            addGridIcon(new GridIcon(
                    res.getString(R.string.icon_browser_test),
                    ACTION_BROWSER_TEST2,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                    new BrowserTest2Fragment()), "network_tests");
        }

        // The on-demand script is read twice, once for the null test and once for the length test.
        // The tile appears only when the script is non-null and non-empty.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length()>0) {
            addGridIcon(new GridIcon(
                    res.getString(R.string.icon_operator_test),
                    ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()), "network_tests");
        }


        // YOUR PHONE YOUR NETWORK
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_my_phone),
		        ACTION_MY_PHONE,
		        ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
		        new MyPhoneFragment()), "my_network");

        addGridIcon(new GridIcon(
                res.getString(R.string.icon_battery_manager),
                ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()), "my_network");

		// iconIsHidden is given the same number that the icon is created with. No other
		// grouped icon in this setup goes through that check.
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(
			        res.getString(R.string.icon_detailed_handset_status),
			        ACTION_HANDSET_STATUS,
			        ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
			        new DetailedHandsetStatusFragment()), "my_network");
		}

		// Beacon Dashboard - Only in Debug mode
		String beaconDashboardUrl = ThemeTools.getThemedString(context, R.attr.url_beacon_dashboard, null);
		// The default here is null, not "", so the null check handles themes without the
		// attribute. The tile is shown only in debug builds that also define a non-empty URL, and
		// it is filed under "about" rather than with the other diagnostic tiles.
		if (MccServiceSettings.DEBUG_MODE_ENABLED && beaconDashboardUrl != null && beaconDashboardUrl.length() > 0) {
			addGridIcon(new GridIcon(
			        "Beacon Dashboard",
			        ACTION_BEACON_DASHBOARD,
			        ThemeTools.getThemedResourceId(context, R.attr.gridBeaconIcon, R.drawable.grid_icon_beacon),
			        new BeaconDashboardFragment()), "about");
		}


		// ABOUT
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_settings),
		        ACTION_SETTINGS,
		        ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
		        new ServicePreferenceActivity()), "about");
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_faqs),
		        ACTION_FAQ,
		        ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
		        new WebViewFragment()), "about");
		
		// Starts empty so the about title still formats if the label lookup fails.
		String appName = "";
		try { 
			// If the application label is not a string resource, labelRes is 0 and getString
			// throws Resources.NotFoundException. The empty catch swallows this and any other
			// exception, leaving appName as "".
			appName = res.getString(context.getApplicationInfo().labelRes); 
		} catch (Exception e) {}
		
		// The %s in the about title receives appName, which is empty when the label lookup failed.
		addGridIcon(new GridIcon(
		        String.format(res.getString(R.string.icon_about), appName),
		        ACTION_ABOUT,
		        ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
		        new WebViewFragment()), "about");
		
		// Defaults to true, so themes that never set performUpdateCheck still get the update tile.
		// Only an explicit false removes it.
		if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
			addGridIcon(new GridIcon(
			        res.getString(R.string.menu_check_for_updates),
			        ACTION_CHECK_FOR_UPDATES,
			        ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
			        new CheckForUpdatesActivity()), "about");
		}
		
		// The only tile whose drawable is a fixed resource rather than a themed lookup. It is
		// paired with a ServicePreferenceActivity, like the settings tile, and distinguished only
		// by ACTION_EXIT_APPLICATION.
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_exit),
		        ACTION_EXIT_APPLICATION,
		        R.drawable.grid_icon_exit,
		        new ServicePreferenceActivity()), "about");

		// Set more button grid icon
		setMoreButtonIcon(new GridIcon(
                String.format(res.getString(R.string.icon_about), ""),
				ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
                new AboutSection(), "about"));
	}
}
