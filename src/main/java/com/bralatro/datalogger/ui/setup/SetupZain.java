/*
 * Builds the home grid for one operator theme on top of the base setup: four large icons, each
 * paired with ACTION_SUBGRID and a section object, then small icons tagged with string group keys,
 * then a more button. Labels come from string resources, some formatted with the theme's operator
 * name or the app's label. Drawables come from theme attributes with built-in fallbacks. A few
 * icons are added only when a setting, theme attribute or hidden-action check allows, so the final
 * grid depends on the context passed in.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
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
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Holds no fields or state of its own. Every icon goes through addLargeGridIcon, addGridIcon and
 * setMoreButtonIcon, which are inherited, so how icons are stored and shown is decided by the base
 * class.
 */
public class SetupZain extends BaseSetup {

	/**
	 * Each ThemeTools lookup takes an attribute and a fallback, so a theme that leaves an
	 * attribute unset still gets a default label, drawable or flag. Each small icon is given one
	 * of the key strings also passed to a large icon or the more button: problem_reporting,
	 * get_in_touch, network_tests, my_network or about.
	 */
	public void setupIcons(Context context) {
		// Runs the base class's setup before any icon here is added.
		super.setupIcons(context);
		
		Resources resources = context.getResources();

		// Falls back to "OPCO" when the theme defines no themeName. The value fills a format
		// specifier in several labels: with a string such as "Contact %s" and no theme name, the
		// label becomes "Contact OPCO".
		String opcoName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// The first large icon carries OpcoCareSection under the problem_reporting key. Its
		// drawable falls back to grid_icon_report, the same default the small report icon uses
		// below.
		GridIcon largeProblemReportingIcon = new GridIcon(String.format(resources.getString(R.string.icon_problem_reporting),opcoName), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),new OpcoCareSection(),"problem_reporting");
		// Flags this icon to show a messages indicator, as the reported-problems icon does further
		// down.
		largeProblemReportingIcon.setShowMessagesIndicator(true);
		addLargeGridIcon(largeProblemReportingIcon);
		
		// The other three large icons follow for get_in_touch, network_tests and my_network. The
		// get_in_touch icon uses the same section class as the problem reporting icon but its own
		// key.
		addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), opcoName), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care), new OpcoCareSection(),"get_in_touch"));
		addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest), new YourPhoneYourNetworkSection(),"network_tests"));
		addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_your_home_your_net), opcoName), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network), new OpcoExtraSection(),"my_network"));
				
		// From here on, small icons get their group key as a second argument to addGridIcon rather
		// than as a GridIcon constructor argument, as the large icons do.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment()),"problem_reporting");
		
		GridIcon reportedProblems = new GridIcon(resources.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS, ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment());
		reportedProblems.setShowMessagesIndicator(true);
		addGridIcon(reportedProblems,"problem_reporting");
		
		// The questionnaire uses a plain WebViewFragment, as do the FAQ and About entries later;
		// they differ only by action constant, label and drawable.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_feedback_questionnaire),  ACTION_QUESTIONNAIRE, ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment()),"get_in_touch");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_useful_numbers),  ACTION_USEFUL_NUMBERS, ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact), new UsefulNumbersFragment()),"get_in_touch");
		
		addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment()),"network_tests");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker), ACTION_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker), new RouteTrackerFragment()),"network_tests");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings), ACTION_BUILDING_ROUTE_TRACKER, ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings), new MyBuildingsListFragment()),"network_tests");
		
		// The YouTube test needs a URL from either source: a non-empty server setting or a
		// non-empty url_youtube_test theme attribute, which defaults to empty. With a server URL
		// set and no theme URL, the icon is still added. If both are null or empty, it is left
		// out.
		String attrYouTube = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
		String server = MccServiceSettings.getYouTubeTestUrl(context);
		if ((server != null && server.length() > 0) || (attrYouTube != null && attrYouTube.length() > 0)) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube), new YouTubeTestFragment()),"network_tests");
		}
		
		// The video and browser tests are added with no condition.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video), new VideoSpeedTestFragment()),"network_tests");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test), new BrowserTestFragment()),"network_tests");
		
		// The operator test is added only when an on-demand test script is set. A null or empty script
		// leaves it out.
		String testScript = MccServiceSettings.getOnDemandTestScript(context);
		if (testScript != null && testScript.length() > 0) addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT, ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings), new OnDemandTestFragment()),"network_tests");
		
		// Of the my_network icons, these first five are always added. The next four are each
		// skipped when iconIsHidden reports their action as hidden.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER, ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage), new CoverageCheckerFragment()),"my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER, ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker), new LiveStatusWebViewFragment()),"my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE, ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment()),"my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery), new BatteryManagerFragment()),"my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager), new WifiMapFragment()),"my_network");
		
		if (!iconIsHidden(ACTION_POI))		addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places), ACTION_POI, ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi), new PoiMapViewFragment()),"my_network");
		// The stores and Wi-Fi entries get PoiMapViewFragment through getInstance with a "store"
		// or "wifi" argument, while the plain nearby-places entry uses the no-argument
		// constructor.
		if (!iconIsHidden(ACTION_POI_STORES)) 	addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_stores), ACTION_POI_STORES, ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores), PoiMapViewFragment.getInstance("store")),"my_network");
		if (!iconIsHidden(ACTION_POI_WIFI)) 	addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI, ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi), PoiMapViewFragment.getInstance("wifi")),"my_network");
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS, ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment()),"my_network");

		// The about group: settings, FAQ and About are always added, the update check depends on
		// the theme, and exit is always added last.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS, ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity()),"about");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs), ACTION_FAQ, ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment()),"about");
		
		// The About label is formatted with the application's label. If reading it throws, for
		// example when labelRes is 0 because no label resource is set, the exception is dropped
		// and the name stays empty.
		String loggerName = "";
		try {
			ApplicationInfo info = context.getApplicationInfo();
			loggerName = resources.getString(info.labelRes);
		} catch (Exception ex) {}
		
		addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), loggerName), ACTION_ABOUT, ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment()),"about");

		// Defaults to true, so the update check icon appears unless the theme sets
		// performUpdateCheck to false.
		boolean updateCheck = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
		if (updateCheck) addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates),  ACTION_CHECK_FOR_UPDATES, ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates), new CheckForUpdatesActivity()),"about");

		// Uses a fixed drawable rather than a themed attribute, so no theme can replace the exit
		// icon. It carries a ServicePreferenceActivity, like the settings icon.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_exit), ACTION_EXIT_APPLICATION, R.drawable.grid_icon_exit, new ServicePreferenceActivity()),"about");

		// Formats the About string with an empty name, so unlike the About icon the more button's
		// label has no app name. It carries AboutSection under the about key.
		setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""),  ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(),"about"));
		
	}

}
