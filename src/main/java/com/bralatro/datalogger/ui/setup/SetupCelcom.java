/*
 * Builds the grid for another theme. After the inherited setup, it adds three section icons and a
 * beacon dashboard icon, then files small icons under "network_experience_tests", "device_stats",
 * "problem_reporting" and "about". The YouTube, operator test, beacon and update icons depend on
 * settings or theme values, and others depend on iconIsHidden. The pause or resume icon depends on
 * the monitoring state read once during this call. The more button opens the "about" section,
 * which has no large icon.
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
import com.bralatro.datalogger.ui.fragments.BeaconDashboardFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Every icon is registered inside setupIcons, and the class keeps no fields of its own.
 */
public class SetupCelcom extends BaseSetup {

	@Override
	public void setupIcons(Context context) {
		super.setupIcons(context);

		Resources r = context.getResources();

		// Section icons use ACTION_SUBGRID. The three subgrid ids used here are
		// "network_experience_tests", "device_stats" and "problem_reporting". Each must match the
		// string that addGridIcon is given below.
		addLargeGridIcon(new GridIcon(r.getString(R.string.icon_network_experience_tests),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
                new YourPhoneYourNetworkSection(), "network_experience_tests"));

		// A fixed label, not a string resource. It is reused for the second beacon icon further
		// down.
		String beaconDashboard = "Beacon Dashboard";
		// ACTION_BEACON_DASHBOARD opens the dashboard directly and has no subgrid. It is added
		// whether or not the beacon URL checked further down is set.
		addLargeGridIcon(new GridIcon(beaconDashboard,
				ACTION_BEACON_DASHBOARD,
				ThemeTools.getThemedResourceId(context, R.attr.gridBeaconLargeIcon, R.drawable.grid_large_icon_beacon), new BeaconDashboardFragment()));


		// The device stats and problem reporting sections each get their own
		// YourPhoneYourNetworkSection, the same class as the network tests section. Only the
		// subgrid id and the label differ.
		addLargeGridIcon(new GridIcon(	r.getString(R.string.icon_device_stats),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneLargeIcon, R.drawable.grid_large_icon_phone),
				new YourPhoneYourNetworkSection(), "device_stats"));

		addLargeGridIcon(new GridIcon(	r.getString(R.string.icon_problem_reporting),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_large_icon_report),
				new YourPhoneYourNetworkSection(), "problem_reporting"));

		// For small icons, the second argument to addGridIcon names the section they belong to.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_speed_test),
				ACTION_SPEED_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
				new SpeedTestFragment()), "network_experience_tests");

        addGridIcon(new GridIcon(   r.getString(R.string.icon_browser_test),
				ACTION_BROWSER_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
				new BrowserTestFragment()), "network_experience_tests");
                
		addGridIcon(new GridIcon(	r.getString(R.string.icon_video_speed_test),
				ACTION_SPEED_TEST_VIDEO,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
				new VideoSpeedTestFragment()), "network_experience_tests");

		// The theme URL defaults to an empty string, so when the theme sets no value only the MCC
		// setting can enable the YouTube test.
		String urlYouTubeTest = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
		String mccYouTubeTest = MccServiceSettings.getYouTubeTestUrl(context);

		// The icon is added if either source is non-empty. An MCC value of null with a theme value
		// of "" skips it, while a theme URL alone is enough even if MCC returns null.
		if ((mccYouTubeTest != null && mccYouTubeTest.length() > 0) || (urlYouTubeTest != null && urlYouTubeTest.length() > 0)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_youtube_speed_test),
					ACTION_SPEED_TEST_YOUTUBE,
					ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
					new YouTubeTestFragment()), "network_experience_tests");
		}

		// Read once and kept in odt, so the null check and the length check use the same value.
		String odt = MccServiceSettings.getOnDemandTestScript(context);
		if (odt != null && odt.length() > 0) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_operator_test),
					ACTION_ON_DEMAND_SCRIPT,
					ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
					new OnDemandTestFragment()), "network_experience_tests");
		}

		// The route tracker and building tracker also go in "network_experience_tests", added
		// after the optional YouTube and operator test icons.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_route_tracker),
				ACTION_ROUTE_TRACKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
				new RouteTrackerFragment()), "network_experience_tests");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_my_buildings),
				ACTION_BUILDING_ROUTE_TRACKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
				new MyBuildingsListFragment()), "network_experience_tests");

		// Problem reporting entries use the small gridReportProblemIcon attribute, while the
		// section icon above uses the large one.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_report_a_problem),
				ACTION_REPORT_A_PROBLEM,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
				new ProblemTypeListFragment()), "problem_reporting");

		// Report history reuses ACTION_REPORTED_PROBLEMS with a different label. Unlike the other
		// setup, no messages indicator is switched on.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_my_report_history),
				ACTION_REPORTED_PROBLEMS,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
				new MyReportedProblemsFragment()), "problem_reporting");

		// "device_stats" gets the phone and battery icons and, unless hidden, handset status.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_my_phone),
				ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
				new MyPhoneFragment()), "device_stats");

		addGridIcon(new GridIcon(	r.getString(R.string.icon_battery_manager),
				ACTION_BATTERY_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
				new BatteryManagerFragment()), "device_stats");

		// When iconIsHidden reports ACTION_HANDSET_STATUS, the icon is never built.
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment()), "device_stats");
		}

		// "about" has no large section icon here. Its entries open from the more button set at the
		// end of this method.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_settings),
				ACTION_SETTINGS,
				ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity()), "about");

		// In this setup the POI icons go to "about". Each one is skipped when iconIsHidden reports
		// its action.
		if (!iconIsHidden(ACTION_POI)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_places),
					ACTION_POI,
					ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
					new PoiMapViewFragment()), "about");
		}

		if (!iconIsHidden(ACTION_POI_STORES)) {
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_stores),
					ACTION_POI_STORES,
					ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
					PoiMapViewFragment.getInstance("store")), "about");
		}

		if (!iconIsHidden(ACTION_POI_WIFI)) {
			// The wifi POI entry uses the icon_nearby_wifiplus_zones label but keeps the same
			// "wifi" type and ACTION_POI_WIFI.
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_wifiplus_zones),
					ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")), "about");
		}

		// The coverage checker is always added to "about", with the outdoor label.
		addGridIcon(new GridIcon(	r.getString(R.string.icon_outdoor_coverage_checker),
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment()), "about");

		// The beacon URL defaults to null, so this icon appears only when the theme supplies a
		// non-empty value. When it does, ACTION_BEACON_DASHBOARD gets a second icon with its own
		// BeaconDashboardFragment, besides the large one added earlier.
		String beaconDashboardUrl = ThemeTools.getThemedString(context, R.attr.url_beacon_dashboard, null);
		if (beaconDashboardUrl != null && beaconDashboardUrl.length() > 0) {

			addGridIcon(new GridIcon(beaconDashboard,
					ACTION_BEACON_DASHBOARD,
					ThemeTools.getThemedResourceId(context, R.attr.gridBeaconIcon, R.drawable.grid_icon_beacon), new BeaconDashboardFragment()), "about");
		}

		// The update check icon is shown unless the theme sets performUpdateCheck to false; the
		// default is true.
		boolean update = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
		if (update) {
			addGridIcon(new GridIcon(r.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
							new CheckForUpdatesActivity()), "about");
		}
		// Pause and resume share ACTION_PAUSE_RESUME_COLLECTION. The label and drawable are
		// picked from the monitoring state at the moment setupIcons runs, and they stay that way
		// until the icons are set up again. These drawables are not resolved through the theme.
		if (MccServiceSettings.isMonitoringDisabled(context)) {
			// When monitoring is disabled, the icon gets the resume label and drawable; otherwise
			// it gets the pause ones below.
			addGridIcon(new GridIcon(	r.getString(R.string.icon_resume_background_collection),
					ACTION_PAUSE_RESUME_COLLECTION,
					R.drawable.grid_icon_resume_background_collection,
					new ServicePreferenceActivity()), "about");
		} else {
			addGridIcon(new GridIcon(	r.getString(R.string.icon_pause_background_collection),
					ACTION_PAUSE_RESUME_COLLECTION,
					R.drawable.grid_icon_pause_background_collection,
					new ServicePreferenceActivity()), "about");
		}

		// The more button is the "about" section icon, labelled with command_more instead of a
		// formatted about string.
		setMoreButtonIcon(new GridIcon(r.getString(R.string.command_more),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(), "about"));
	}
}
