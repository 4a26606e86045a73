/*
 * Fills the home grid for one theme in a single pass. After the base setup runs, four large
 * section icons are registered, then the small icons, each tied by a string key to the section it
 * sits under. Labels come from string resources or fixed text, and images come from a theme
 * attribute paired with a drawable to fall back on. Each icon carries its own new fragment,
 * activity or section object to open. Several small icons are added only when stored settings,
 * theme values or the hidden-icon check allow it, and the "about" group's heading icon is handed
 * to setMoreButtonIcon at the end.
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

/**
 * Builds the home grid for this theme. Large icons head sections and share ACTION_SUBGRID. Each
 * small icon has its own number and a group key naming the large icon it belongs under.
 */
public class SetupEsnUk extends BaseSetup {

	/**
	 * Everything is built from the given context, which supplies the resources, theme attributes
	 * and stored settings read below. Nothing is returned: icons reach the base class only through
	 * addLargeGridIcon, addGridIcon and setMoreButtonIcon.
	 */
	@Override
	public void setupIcons(Context context) {
		// Runs the base setup before any icon in this method is registered.
		super.setupIcons(context);

		Resources resources = context.getResources();

		// The brand name comes from the theme and defaults to "OPCO". It is passed to
		// String.format with the problem-reporting label, so a theme without the attribute still
		// yields a label.
		String brandName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// Add large icons
		GridIcon reportProblemLargeIcon = new GridIcon(
				String.format(resources.getString(R.string.icon_problem_reporting), brandName),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
				new OpcoCareSection(),
				"problem_reporting");
		// The large icon for this section shows the messages indicator, as does the
		// my-reported-problems small icon placed under it.
		reportProblemLargeIcon.setShowMessagesIndicator(true);
		
		// The last constructor argument, "problem_reporting", is the same key the first two small
		// icons below pass to addGridIcon.
		addLargeGridIcon(reportProblemLargeIcon);

		//OPCO Care large icon
		addLargeGridIcon(new GridIcon("Contact HQ", ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
                new OpcoCareSection(),
                "get_in_touch"));

		// Heads the "network_tests" group: speed, route, building, YouTube, video and browser
		// tests, plus the optional on-demand script test.
		addLargeGridIcon(new GridIcon("ESN Tests",
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
				new YourPhoneYourNetworkSection(),
				"network_tests"));

		// Heads "my_network", which also takes the optional points-of-interest, nearby wifi and
		// handset-status icons further down.
		addLargeGridIcon(new GridIcon("ESN Network",
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
				new OpcoExtraSection(),
				"my_network"));

		// Add small icons
		addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem),
				ACTION_REPORT_A_PROBLEM,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
				new ProblemTypeListFragment()),
				"problem_reporting"
		);

		// Built in a variable rather than inline so setShowMessagesIndicator can be called before
		// the icon is added under "problem_reporting".
		GridIcon myReportedProblems = new GridIcon(resources.getString(R.string.icon_my_reported_problems),
				ACTION_REPORTED_PROBLEMS,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
				new MyReportedProblemsFragment());
		myReportedProblems.setShowMessagesIndicator(true);
		addGridIcon(myReportedProblems,	"problem_reporting");

		// The label is fixed text, not a string resource, as with the other "ESN" entries. It
		// opens a WebViewFragment, as do email support, call back, FAQ and about, each with its
		// own instance.
		addGridIcon(new GridIcon("ESN Feedback",
						ACTION_QUESTIONNAIRE,
						ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
						new WebViewFragment()),
						"get_in_touch");

		addGridIcon(new GridIcon("ESN Essential Numbers",
				ACTION_USEFUL_NUMBERS,
				ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
				new UsefulNumbersFragment()),
				"get_in_touch");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_email_support),
				ACTION_EMAIL_SUPPORT,
				ThemeTools.getThemedResourceId(context, R.attr.gridEmailSupportIcon, R.drawable.grid_icon_email_support),
				new WebViewFragment()), 
				"get_in_touch");
		
		// Live chat and forum pass an ExternalBrowserActivity instance as their target instead of
		// a fragment.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_live_chat),
				ACTION_LIVE_CHAT,
				ThemeTools.getThemedResourceId(context, R.attr.gridLiveChatIcon, R.drawable.grid_icon_live_chat),
				new ExternalBrowserActivity()),
				"get_in_touch");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_forum),
				ACTION_FORUM,
				ThemeTools.getThemedResourceId(context, R.attr.gridForumIcon, R.drawable.grid_icon_forum),
				new ExternalBrowserActivity()),
				"get_in_touch");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_call_back),
				ACTION_CALL_BACK,
				ThemeTools.getThemedResourceId(context, R.attr.gridCallBackIcon, R.drawable.grid_icon_call_back),
				new WebViewFragment()),
				"get_in_touch");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test),
				ACTION_SPEED_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
				new SpeedTestFragment()),
				"network_tests");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker),
				ACTION_ROUTE_TRACKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
				new RouteTrackerFragment()),
				"network_tests");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings),
				ACTION_BUILDING_ROUTE_TRACKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
				new MyBuildingsListFragment()),
				"network_tests");

		// The YouTube test URL can come from the theme, where it defaults to "", or from the
		// stored service settings read on the next line.
		String youtubeUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
		String youtubeUrlFromFile = MccServiceSettings.getYouTubeTestUrl(context);
		// Since && binds tighter than ||, this reads as (settings URL non-null and non-empty) or
		// (theme URL non-null and non-empty). For example, a null settings URL with a non-empty
		// theme URL still adds the icon, and the icon is skipped only when both are null or empty.
		if (youtubeUrlFromFile != null && youtubeUrlFromFile.length() > 0 || (youtubeUrl != null && youtubeUrl.length() > 0)) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test),
					ACTION_SPEED_TEST_YOUTUBE,
					ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
					new YouTubeTestFragment()),
					"network_tests");
		}

		addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test),
				ACTION_SPEED_TEST_VIDEO,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
				new VideoSpeedTestFragment()),
				"network_tests");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test),
				ACTION_BROWSER_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
				new BrowserTestFragment()),
				"network_tests");

		// The on-demand test icon is added only when the settings hold a non-null, non-empty
		// script. The getter is called once for each of the two checks.
		if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test),
					ACTION_ON_DEMAND_SCRIPT,
					ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
					new OnDemandTestFragment()),
					"network_tests");
		}

		addGridIcon(new GridIcon("ESN Coverage Checker",
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment()),
				"my_network");

		addGridIcon(new GridIcon("ESN Network Status",
                ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()),
				"my_network");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone),
				ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
				new MyPhoneFragment()),
				"my_network");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager),
				ACTION_BATTERY_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
				new BatteryManagerFragment()),
				"my_network");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager),
				ACTION_WIFI_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
				new WifiMapFragment()),
				"my_network");

		// iconIsHidden is checked per action, so ACTION_POI, ACTION_POI_WIFI and
		// ACTION_HANDSET_STATUS can each be left out on its own while the rest of the group is
		// still added.
		if (!iconIsHidden(ACTION_POI)) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_places),
					ACTION_POI,
					ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
					new PoiMapViewFragment()),
					"my_network");
		}

		// This reuses the points-of-interest map fragment, created through getInstance with "wifi"
		// instead of the plain constructor used for ACTION_POI.
		if (!iconIsHidden(ACTION_POI_WIFI)) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_nearby_wifi),
					ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")),
					"my_network");
		}

		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon,R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment()),
					"my_network");
		}

		// Starts the "about" group: settings, FAQ and about, then the optional update-check and
		// exit icons. Settings passes a ServicePreferenceActivity instance.
		addGridIcon(new GridIcon(resources.getString(R.string.icon_settings),
				ACTION_SETTINGS,
				ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity()),
				"about");

		addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs),
				ACTION_FAQ,
				ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
				new WebViewFragment()),
				"about");

		// Stays "" if the label lookup throws, for example when labelRes is 0 because the
		// application label is not a resource. The about label below is then still formatted, just
		// with an empty app name.
		String appName = "";
		try {
			appName = resources.getString(context.getApplicationInfo().labelRes);
		} catch (Exception ex) {

		}
		addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName),
				ACTION_ABOUT,
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
				new WebViewFragment()),
				"about");

		// The update-check icon is shown unless the theme sets performUpdateCheck to false; with
		// no theme value, the default true applies.
		boolean allowUpdateCheck = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
		if (allowUpdateCheck) {
			addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
					new CheckForUpdatesActivity()),
					"about");
		}

		// The exit icon is added only under the debug flag. Its drawable is fixed rather than
		// themed, and it reuses ServicePreferenceActivity as its target.
		if (MccServiceSettings.DEBUG_MODE_ENABLED) {
			addGridIcon(new GridIcon(resources.getString(R.string.icon_exit),
					ACTION_EXIT_APPLICATION,
					R.drawable.grid_icon_exit,
					new ServicePreferenceActivity()),
					"about");
		}


		// Formatted with "" where the small about icon used the app name, so this heading label
		// carries no app name.
		GridIcon aboutLargeIcon = new GridIcon(String.format(resources.getString(R.string.icon_about), ""),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(),
				"about");

		// Not passed to addLargeGridIcon; instead it is set as the more button icon, and its
		// "about" key is the one the settings, FAQ, about, update and exit icons above were added
		// with.
		setMoreButtonIcon(aboutLargeIcon);
	}

}
