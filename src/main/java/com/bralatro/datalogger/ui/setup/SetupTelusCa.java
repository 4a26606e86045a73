/*
 * Builds the home-screen icon layout for a Telus-themed build by filling the grids that BaseSetup
 * supplies. Four large icons each carry a section object and a key string. Every standard icon is
 * added with one of those keys, or with "about", the key the more-button icon is given at the end.
 * Labels come from string resources, some formatted with the theme's name or the app label.
 * Drawables come from theme attributes, each passed a fallback drawable. A few icons are added
 * only when service settings, theme attributes or iconIsHidden allow it. The calls run strictly in
 * the order written, once per setupIcons call.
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
import com.bralatro.datalogger.ui.setup.sections.ExternalBrowserActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupTelusCa extends BaseSetup
{
	/**
	 * Runs the base setup first, then adds icons in source order: large icons, then standard icons
	 * grouped by key, then the more button. Each label is read from resources at call time, so a
	 * different Context can give different labels and drawables.
	 */
	@Override
	public void setupIcons(Context context)
	{
		// Calling the parent first means its icons and state exist before any of the Telus icons
		// below are appended.
		super.setupIcons(context);

		Resources resources = context.getResources();
		// The theme's name is substituted into the format strings of three large icons; "OPCO" is
		// what the call is given alongside the attribute when the theme does not supply a name.
		String themeName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // Large grid icons
		GridIcon gridIcon1 = new GridIcon(String.format(resources.getString(R.string.icon_problem_reporting), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new OpcoCareSection(), "problem_reporting");
		// The icon is kept in a local only so this flag can be set before it is passed to
		// addLargeGridIcon; the same pattern is used for gridIcon2.
		gridIcon1.setShowMessagesIndicator(true);
		addLargeGridIcon(gridIcon1);
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care), new OpcoCareSection(), "get_in_touch"));
        // The last argument of each large icon ("problem_reporting", "get_in_touch",
        // "network_tests", "my_network") is the same key that the standard icons below are added
        // with.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest), new YourPhoneYourNetworkSection(), "network_tests"));
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_your_home_your_net), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network), new OpcoExtraSection(), "my_network"));

        // Grid icons
        addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment()), "problem_reporting");

        // Built in a local for the same reason as gridIcon1, so the messages-indicator flag can be
        // set before it is added under "problem_reporting".
        GridIcon gridIcon2 = new GridIcon(resources.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment());
		gridIcon2.setShowMessagesIndicator(true);
		addGridIcon(gridIcon2, "problem_reporting");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_feedback_questionnaire), ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment()), "get_in_touch");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_useful_numbers), ACTION_USEFUL_NUMBERS,
                ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact), new UsefulNumbersFragment()), "get_in_touch");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_email_support), ACTION_EMAIL_SUPPORT,
                ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support), new WebViewFragment()), "get_in_touch");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_forum), ACTION_FORUM,
                ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum), new ExternalBrowserActivity()), "get_in_touch");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_call_back), ACTION_CALL_BACK,
                ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back), new WebViewFragment()), "get_in_touch");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment()), "network_tests");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker), new RouteTrackerFragment()), "network_tests");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings), new MyBuildingsListFragment()), "network_tests");

        // Only add the YouTube test if configured to do so.
		String youTubeTestUrlTheme = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        // The service URL and the theme URL are both read, but only to decide whether the icon
        // appears; neither is passed to YouTubeTestFragment here.
        String youTubeTestUrlService = MccServiceSettings.getYouTubeTestUrl(context);
		// && binds tighter than ||, so the icon is shown when either URL is non-null and
		// non-empty. For example, a null service URL with a non-empty theme URL still adds it,
		// while two empty strings skip it.
		if (youTubeTestUrlService != null && youTubeTestUrlService.length() > 0 || youTubeTestUrlTheme != null && youTubeTestUrlTheme.length() > 0)
		{
			addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE,
					ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube), new YouTubeTestFragment()), "network_tests");
		}

        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video), new VideoSpeedTestFragment()), "network_tests");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test), new BrowserTestFragment()), "network_tests");

        // The null test must come first so length() is never called on null; the icon is added
        // only when a non-empty script is configured.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0)
		{
			addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings), new OnDemandTestFragment()), "network_tests");
		}

        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage), new CoverageCheckerFragment()), "my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker), new LiveStatusWebViewFragment()), "my_network");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment()), "my_network");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery), new BatteryManagerFragment()), "my_network");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager), new WifiMapFragment()), "my_network");

        // Each optional icon is added only when iconIsHidden returns false for the same action id
        // that the GridIcon is built with.
        if (!iconIsHidden(ACTION_POI))
			addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places), ACTION_POI,
					ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
					new PoiMapViewFragment()), "my_network");

        // Stores and Wi-Fi reuse the POI map fragment, each built by getInstance with its own type
        // string ("store" or "wifi"), while ACTION_POI uses a plain new instance.
        if (!iconIsHidden(ACTION_POI_STORES))
			addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores), ACTION_POI_STORES,
					ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
					PoiMapViewFragment.getInstance("store")), "my_network");

        if (!iconIsHidden(ACTION_POI_WIFI))
			addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")), "my_network");

        if (!iconIsHidden(ACTION_HANDSET_STATUS))
			addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment()), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity()), "about");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs), ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment()), "about");
		// Starts empty so the About label can still be formatted if the lookup below fails.
		String appName = "";
		try
		{
			// If labelRes is 0, for example when the manifest label is a plain string, getString
			// throws; the empty catch then leaves appName as "" and setup carries on.
			appName = resources.getString(context.getApplicationInfo().labelRes);
		}
		catch (Exception e)
		{
		}
        // The About label has the app name inserted, or "" if the lookup failed, so the format
        // string gets a value either way.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName), ACTION_ABOUT, 
        		ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment()), "about");

		// The update-check icon is added unless the theme sets performUpdateCheck to false; true
		// is what the call is given when the attribute is absent.
		if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true))
		{
			addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates), new CheckForUpdatesActivity()), "about");
		}

		// Only in debug builds is an exit icon added, using a fixed drawable rather than a themed
		// one.
		if (MccServiceSettings.DEBUG_MODE_ENABLED)
		{
			addGridIcon(new GridIcon(resources.getString(R.string.icon_exit), ACTION_EXIT_APPLICATION, R.drawable.grid_icon_exit, new ServicePreferenceActivity()), "about");
		}

		// Set more button icon
		setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(), "about"));
	}
}
