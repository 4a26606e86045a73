/*
 * Builds the home grid for this setup and handles taps on its settings icon. setupIcons calls the
 * base setup, adds four large icons, then adds normal icons, every one with a group key that
 * matches a large icon or the more button. Some icons are conditional: the YouTube test needs a
 * YouTube URL from MCC settings or the theme, the operator test needs an MCC script, update
 * checking needs a themed flag, and four icons depend on iconIsHidden. startAction takes over the
 * settings icon and hands every other non-null icon to the base handler.
 */
package com.bralatro.datalogger.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.ui.BoundActivityInterface;

public class SetupCelcomLite extends BaseSetup {
	
	@Override
	public void setupIcons(Context context) {
		
		// The base setupIcons runs before any icon here is added.
		super.setupIcons(context);
		
		// Three large icons use ACTION_SUBGRID with a key string that normal icons below repeat:
		// 'network_experience_tests', 'device_stats' and 'problem_reporting'.
		Resources res = context.getResources();
		
		// Large icons
		// -----------
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_network_experience_tests),
				ACTION_SUBGRID, 
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
				new YourPhoneYourNetworkSection(),
				"network_experience_tests"));
			
		
		// The coverage checker large icon carries its own fragment and no key string.
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_outdoor_coverage_checker),
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerLargeIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment()));
			
		
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_device_stats),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneLargeIcon, R.drawable.grid_large_icon_phone),
				new YourPhoneYourNetworkSection(),
				"device_stats"));
			
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_problem_reporting),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_large_icon_report),
				new YourPhoneYourNetworkSection(),
				"problem_reporting"));
			
		
		// Normal icons
		// ------------
		addGridIcon(new GridIcon(res.getString(R.string.icon_speed_test),
				ACTION_SPEED_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
				new SpeedTestFragment()),
				"network_experience_tests");
		
		addGridIcon(new GridIcon(res.getString(R.string.icon_browser_test),
				ACTION_BROWSER_TEST,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
				new BrowserTestFragment()),
				"network_experience_tests");
		
		
		
		addGridIcon(new GridIcon(res.getString(R.string.icon_video_speed_test),
				ACTION_SPEED_TEST_VIDEO,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
				new VideoSpeedTestFragment()),
				"network_experience_tests");
		
		
		
		// The themed URL comes back as "" when the theme gives nothing, so an unset attribute
		// counts as empty.
		String youTubeUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
		String youTubeUrlMcc = MccServiceSettings.getYouTubeTestUrl(context);
		
		// && binds tighter than ||, so the icon is added when either URL is non-null and
		// non-empty. For example, a null MCC URL with a non-empty themed URL still adds it, while
		// a null MCC URL with an empty themed URL leaves it out.
		if (youTubeUrlMcc != null && youTubeUrlMcc.length() > 0 || youTubeUrl != null && youTubeUrl.length() > 0) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_youtube_speed_test),
					ACTION_SPEED_TEST_YOUTUBE,
					ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
					new YouTubeTestFragment()),
					"network_experience_tests");
		}
		
		// The operator test icon is added only for a non-null, non-empty MCC on-demand script. The
		// script is fetched twice.
		if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_operator_test),
					ACTION_ON_DEMAND_SCRIPT,
					ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
					new OnDemandTestFragment()),
					"network_experience_tests");
		}
		
		
		// My Buildings is grouped under the 'network_experience_tests' key with the speed tests.
		addGridIcon(new GridIcon(res.getString(R.string.icon_my_buildings),
				ACTION_BUILDING_ROUTE_TRACKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
				new MyBuildingsListFragment()),
				"network_experience_tests");
		
		
		addGridIcon(new GridIcon(res.getString(R.string.icon_report_a_problem),
				ACTION_REPORT_A_PROBLEM,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
				new ProblemTypeListFragment()),
				"problem_reporting");
		
		addGridIcon(new GridIcon(res.getString(R.string.icon_my_report_history),
				ACTION_REPORTED_PROBLEMS,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
				new MyReportedProblemsFragment()),
				"problem_reporting");
		
		addGridIcon(new GridIcon(res.getString(R.string.icon_my_phone),
				ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
				new MyPhoneFragment()),
				"device_stats");
		
		// The battery manager joins My Phone and handset status under 'device_stats'.
		addGridIcon(new GridIcon(res.getString(R.string.icon_battery_manager),
				ACTION_BATTERY_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
				new BatteryManagerFragment()),
				"device_stats");
		
		// The detailed handset status icon is added unless iconIsHidden reports true for
		// ACTION_HANDSET_STATUS.
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment()),
					"device_stats");
		}
		
		// This icon's action is ACTION_SETTINGS, so a tap on it is handled by startAction below
		// instead of by the base handler.
		addGridIcon(new GridIcon(res.getString(R.string.icon_settings),
				ACTION_SETTINGS,
				ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity()),
				"about");
		
		
		// Each nearby-places icon is gated by its own action: ACTION_POI, ACTION_POI_STORES and
		// ACTION_POI_WIFI. Hiding one leaves the others in place.
		if (!iconIsHidden(ACTION_POI)) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_nearby_places),
					ACTION_POI,
					ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),
					new PoiMapViewFragment()),
					"about");
		}
		
		// The stores and Wi-Fi icons build their fragment with getInstance and a "store" or "wifi"
		// argument, while nearby places uses the plain constructor.
		if (!iconIsHidden(ACTION_POI_STORES)) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_nearby_stores),
					ACTION_POI_STORES,
					ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
					PoiMapViewFragment.getInstance("store")),
					"about");
		}
		
		if (!iconIsHidden(ACTION_POI_WIFI)) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_nearby_wifiplus_zones),
					ACTION_POI_WIFI,
					ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),
					PoiMapViewFragment.getInstance("wifi")),
					"about");
		}
		
		
		// The update check icon depends on the themed performUpdateCheck boolean, with true passed
		// as the fallback argument.
		if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
			addGridIcon(new GridIcon(res.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
					new CheckForUpdatesActivity()),
					"about");
		}
		
		// The more button is set last, with an AboutSection under the 'about' key shared by
		// settings, the place icons and update checking.
		setMoreButtonIcon(new GridIcon(res.getString(R.string.command_more), ACTION_SUBGRID, 
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(), "about"));
	}
	
	
	/**
	 * Handles an icon whose action is ACTION_SETTINGS (the settings icon above) by starting
	 * ServicePreferenceActivity directly with the Celcom Lite preferences. Every other icon goes
	 * to the base handler.
	 */
	@Override
	public void startAction(BoundActivityInterface boundActivity, GridIcon icon, Location lastLocation, String downloadedData) {
		
		// A null icon returns at once, so nothing is started and the base handler is never called.
		if (icon == null)
			return;
		
		boolean performAction = true;
		
		if (icon != null) {
			// Settings opens with the Celcom Lite preference screen
			if (icon.getAction() == ACTION_SETTINGS) {
				// The bound activity is both the Intent's context and the one that starts the
				// preference screen.
				Activity activity = boundActivity.getActivity();
				
				Intent intent = new Intent(activity, ServicePreferenceActivity.class);
				
				// The location extra is added only when a last location exists; with a null
				// location the intent goes out without it.
				if (lastLocation != null) {
					if (intent.getParcelableExtra("location") == null)
						intent.putExtra("location", lastLocation);
				}
				
				// Downloaded data is passed under "downloaded_data" only when it is non-null.
				if (downloadedData != null) {
					if (intent.getStringExtra("downloaded_data") == null)
						intent.putExtra("downloaded_data", downloadedData);
				}
				

				// The preference screen's XML is passed as a resource id under
				// "preferences_xml_resource_id".
				intent.putExtra("preferences_xml_resource_id", R.xml.celcom_lite_preferences);
				
				activity.startActivity(intent);
				
				// Clearing the flag stops the base handler from also acting on the settings icon
				// after this activity has been started.
				performAction = false;
			}
		}
		
		
		// Reached for every non-null icon except ACTION_SETTINGS.
		if (performAction)
			super.startAction(boundActivity, icon, lastLocation, downloadedData);
	}
	
}
