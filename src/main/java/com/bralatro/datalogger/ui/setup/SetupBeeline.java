/*
 * Builds the grid for one theme. After the inherited setup, it adds large icons for problem
 * reporting and reported problems, plus two section icons, then adds small icons under the subgrid
 * ids "network_tests", "my_network" and "about". Some small icons depend on a stored test script,
 * on iconIsHidden or on a theme flag. The "about" section has no large icon; the more button opens
 * it instead. Each drawable is looked up from a theme attribute, with an R.drawable id given as
 * the default.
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
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupBeeline extends BaseSetup {

	@Override
	public void setupIcons(Context context) {
		super.setupIcons(context);

		Resources r = context.getResources();

		// The operator name comes from the theme, or "OPCO" if the theme has none. It fills the
		// format placeholder of the second section label.
		String opco = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

		// Large icons go on the main grid. This one opens the problem type list directly and has
		// no subgrid id.
		addLargeGridIcon(new GridIcon(		r.getString(R.string.icon_report_a_problem),
                ACTION_REPORT_A_PROBLEM,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
				new ProblemTypeListFragment()));
		// Built into a variable so the messages indicator can be switched on before the icon is
		// added. It is the only icon here with the indicator set.
		GridIcon myReportedProblemsIcon = new GridIcon(r.getString(R.string.icon_my_reported_problems),
				ACTION_REPORTED_PROBLEMS,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLargeIcon, R.drawable.grid_icon_reported_problems),
				new MyReportedProblemsFragment());
		myReportedProblemsIcon.setShowMessagesIndicator(true);
		addLargeGridIcon(myReportedProblemsIcon);

		// ACTION_SUBGRID marks a section icon. Its subgrid id, "network_tests", is the same string
		// the addGridIcon calls below pass to place icons inside it. Renaming one without the
		// other separates them.
		addLargeGridIcon(new GridIcon(r.getString(R.string.icon_network_tests),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
				new YourPhoneYourNetworkSection(), "network_tests"));

		// The label resource is a format string, and its first argument gets the operator name
		// read above.
		String opcoHomeNet = String.format(r.getString(R.string.icon_your_home_your_net), opco);
		// Section icon for "my_network". The coverage checker, live status, phone, battery, wifi
		// manager, POI and handset status icons below are all added under this id.
		addLargeGridIcon(new GridIcon(opcoHomeNet,
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
				new OpcoExtraSection(), "my_network"));

		// The second argument to addGridIcon is the subgrid id. Each small icon goes into the
		// section whose large icon carries that id.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_speed_test),
				ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
				new SpeedTestFragment()), "network_tests");

        addGridIcon(new GridIcon(   r.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()), "network_tests");

        addGridIcon(new GridIcon(   r.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
				new MyBuildingsListFragment()), "network_tests");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_video_speed_test),
				ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
				new VideoSpeedTestFragment()), "network_tests");

		addGridIcon(new GridIcon(r.getString(R.string.icon_browser_test),
				ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
				new BrowserTestFragment()), "network_tests");

        // The operator test icon is added only when the stored script is non-null and non-empty.
        // The null check runs first, so length() is never called on null, and the script is read
        // twice, once for each check.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            addGridIcon(new GridIcon(   r.getString(R.string.icon_operator_test),
                    ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()), "network_tests");
        }

		addGridIcon(new GridIcon(	r.getString(R.string.icon_coverage_checker),
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment()), "my_network");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_live_status_checker),
				ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
				new LiveStatusWebViewFragment()), "my_network");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_my_phone),
				ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
				new MyPhoneFragment()), "my_network");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_battery_manager),
				ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
				new BatteryManagerFragment()), "my_network");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_wifi_manager),
				ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
				new WifiMapFragment()), "my_network");

		// Icons guarded by iconIsHidden are never built when hidden. The other icons in this
		// section are always added.
		if (!iconIsHidden(ACTION_POI)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_places),
					ACTION_POI,
					ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
					new PoiMapViewFragment()), "my_network");
		}

		// Stores and wifi reuse PoiMapViewFragment through getInstance with a type string, while
		// nearby places uses a plain instance.
		if (!iconIsHidden(ACTION_POI_STORES)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_stores),
					ACTION_POI_STORES,
					ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
					PoiMapViewFragment.getInstance("store")), "my_network");
		}

		if (!iconIsHidden(ACTION_POI_WIFI)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_wifi),
					ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")), "my_network");
		}

		// Handset status is the last icon added to "my_network". Like the POI icons, it is skipped
		// when iconIsHidden reports it.
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment()), "my_network");
		}

		// Questionnaire, FAQs and About each get a separate WebViewFragment. Only the label, the
		// icon and the action id tell them apart.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_feedback_questionnaire),
				ACTION_QUESTIONNAIRE,
                ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
				new WebViewFragment()), "about");

		// ServicePreferenceActivity is passed as the target, so it implements
		// GridActivityExtensions just as the fragments do.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_settings),
				ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity()), "about");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_faqs),
				ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
				new WebViewFragment()), "about");

		// Set the app name using application label and resources.
		String appName = "";
		// labelRes is 0 when the app label is a literal rather than a resource. getString then
		// throws Resources.NotFoundException, which is swallowed and leaves appName empty.
		try {
			int stringId = context.getApplicationInfo().labelRes;
			appName = r.getString(stringId);
		} catch (Exception e) {}

		// The about label is the icon_about format filled with the app name, or with an empty
		// string if the lookup failed.
		String about = String.format(r.getString(R.string.icon_about), appName);
		addGridIcon(new GridIcon(about,
				ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
				new WebViewFragment()), "about");

		// The update check icon is shown unless the theme sets performUpdateCheck to false; the
		// default is true.
		boolean update = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
		if (update) {
			addGridIcon(new GridIcon(r.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
							new CheckForUpdatesActivity()), "about");
		}

		// The more button reuses the icon_about format with an empty argument, so no app name
		// appears in its label.
		String moreLabel = String.format(r.getString(R.string.icon_about), "");
		// The more button is the section icon for "about", the subgrid that the questionnaire,
		// settings, FAQ, about and update icons were added to. It is set through setMoreButtonIcon
		// rather than addLargeGridIcon.
		setMoreButtonIcon(new GridIcon(moreLabel,
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(), "about"));
	}
}
