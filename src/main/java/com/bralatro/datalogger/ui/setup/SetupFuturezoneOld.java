/*
 * Builds an alternative grid under the same BaseSetup contract. After the base setup, four large
 * tiles are added, followed by ordinary tiles filed under "opco_care", "my_network" and
 * "opco_extra". Two large tiles open sections keyed "opco_care" and "my_network"; the report and
 * about tiles open their screens directly and pass no key. Each of the three nearby-places tiles
 * in "opco_extra" is skipped when iconIsHidden reports its action. The more button is cleared with
 * null instead of being given a tile.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.LiveStatusWebViewFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;

/**
 * Like SetupFuturezone it has no fields, and all registration goes through the inherited helpers.
 */
public class SetupFuturezoneOld extends BaseSetup {
	
	@Override
	public void setupIcons(Context context) {
		// Always run the parent set up first
		super.setupIcons(context);
		
		Resources res = context.getResources();
		
		// Here themeName is used only by the opco-care title. The your-home-your-net title below
		// is read without formatting.
		String themeName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// Large icons
		addLargeGridIcon(new GridIcon(
		        res.getString(R.string.icon_report_a_problem),
		        ACTION_REPORT_A_PROBLEM,
		        ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
		        new ProblemTypeListFragment()));
		
		addLargeGridIcon(new GridIcon(
                String.format(res.getString(R.string.icon_opco_care), themeName),
		        ACTION_SUBGRID,
		        ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
		        new OpcoCareSection(), "opco_care"));
		
		// Unlike SetupFuturezone, this title is taken straight from the resource with no
		// String.format, so no theme name is inserted.
		addLargeGridIcon(new GridIcon(
		        res.getString(R.string.icon_your_home_your_net),
		        ACTION_SUBGRID,
		        ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
		        new YourPhoneYourNetworkSection(), "my_network"));
		
		// Formatted with "" so the name slot is empty. No group key is passed, unlike the other
		// large tiles with ACTION_SUBGRID.
		addLargeGridIcon(new GridIcon(
		        String.format(res.getString(R.string.icon_about), ""),
		        ACTION_ABOUT,
		        ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_large_icon_about),
		        new WebViewFragment()));
		

		// OPCO CARE
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_my_reported_problems),
		        ACTION_REPORTED_PROBLEMS,
		        ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
		        new MyReportedProblemsFragment()), "opco_care");
		
		// Shares the "opco_care" key with the reported-problems tile; this file adds only those
		// two under that key.
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_feedback_questionnaire),
		        ACTION_QUESTIONNAIRE,
		        ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
		        new WebViewFragment()), "opco_care");
		
		
		// YOUR PHONE YOUR NETWORK
		addGridIcon(new GridIcon(
                res.getString(R.string.icon_live_status_checker),
                ACTION_LIVE_STATUS_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker),
                new LiveStatusWebViewFragment()), "my_network");
		
		// The buildings, route tracker, battery, phone, coverage, speed and video tiles all go
		// under "my_network". The "my_network" large tile is added with that same key.
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_my_buildings),
		        ACTION_BUILDING_ROUTE_TRACKER,
		        ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
		        new MyBuildingsListFragment()), "my_network");
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_route_tracker),
		        ACTION_ROUTE_TRACKER,
		        ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
		        new RouteTrackerFragment()), "my_network");
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_battery_manager),
		        ACTION_BATTERY_MANAGER,
		        ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
		        new BatteryManagerFragment()), "my_network");
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_my_phone),
		        ACTION_MY_PHONE,
		        ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
		        new MyPhoneFragment()), "my_network");
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_coverage_checker),
		        ACTION_COVERAGE_CHECKER,
		        ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
		        new CoverageCheckerFragment()), "my_network");
		
		// Here the speed test is an ordinary tile using gridSpeedTestIcon, whereas SetupFuturezone
		// makes it a large tile with gridSpeedTestLargeIcon.
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_speed_test),
		        ACTION_SPEED_TEST,
		        ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
		        new SpeedTestFragment()), "my_network");
		
		
		addGridIcon(new GridIcon(
		        res.getString(R.string.icon_video_speed_test),
		        ACTION_SPEED_TEST_VIDEO,
		        ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
		        new VideoSpeedTestFragment()), "my_network");



		// OPCO EXTRA
		if (!iconIsHidden(ACTION_POI)) {
			// Each extra tile is wrapped in iconIsHidden with the same number it is created with.
			addGridIcon(new GridIcon(
			        res.getString(R.string.icon_nearby_places),
			        ACTION_POI,
			        ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
			        new PoiMapViewFragment()), "opco_extra");
		}
		// Instead of the plain constructor, the fragment comes from getInstance with the string
		// "store". The wifi tile below does the same with "wifi", so all three tiles share
		// PoiMapViewFragment.
		if (!iconIsHidden(ACTION_POI_STORES)) {
			addGridIcon(new GridIcon(
			        res.getString(R.string.icon_nearby_stores),
			        ACTION_POI_STORES,
			        ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
			        PoiMapViewFragment.getInstance("store")),
			        "opco_extra");
		}

		// Checked independently of the two tiles above, so hiding one nearby tile leaves the
		// others in place.
		if (!iconIsHidden(ACTION_POI_WIFI)) {
			addGridIcon(new GridIcon(
					res.getString(R.string.icon_nearby_wifi),
					ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")),
					"opco_extra");
		}

		// Set more button grid icon
		setMoreButtonIcon(null);
	}
}
