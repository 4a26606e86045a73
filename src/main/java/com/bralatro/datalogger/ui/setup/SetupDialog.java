/*
 * Builds another layout of the same icon grid, with small icons under the keys "network_tests",
 * "my_network" and "about", and the more button keyed "about". Nothing is filed under
 * "problem_reporting" or "get_in_touch" in this layout. Several small icons are conditional. The
 * YouTube test needs a non-empty URL from either the service settings or the theme. The three
 * nearby-place icons are skipped when iconIsHidden reports their action. Check-for-updates is
 * dropped only if the theme sets performUpdateCheck to false.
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
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Same grid pattern with a different set. Two large icons open a fragment directly
 * and carry no key. The other two open sections keyed "network_tests" and "my_network".
 */
public class SetupDialog extends BaseSetup {

	public SetupDialog(){
		super();
	}
	
	@Override
	public void setupIcons(Context context) {
		// The superclass setup runs first, before any of this layout's icons are added.
		super.setupIcons(context);
		
		Resources r = context.getResources();
		
		String themeName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// My phone and the plain speed test appear only as large icons here; no small icon under
		// "network_tests" or "my_network" repeats them.
		addLargeGridIcon(new GridIcon(r.getString(R.string.icon_my_phone), ACTION_MY_PHONE, ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneLargeIcon, R.drawable.grid_large_icon_phone),new MyPhoneFragment()));
		addLargeGridIcon(new GridIcon(r.getString(R.string.icon_speed_test), ACTION_SPEED_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),new SpeedTestFragment()));
		addLargeGridIcon(new GridIcon(r.getString(R.string.icon_other_network_tests), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),new YourPhoneYourNetworkSection(),"network_tests"));
		addLargeGridIcon(new GridIcon(String.format(r.getString(R.string.icon_your_home_your_net),themeName), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),new OpcoExtraSection(),"my_network"));
				
		// Defaults to "" when the theme lacks the attribute, so a theme without it counts as
		// having no URL.
		String themedYouTubeTestUrl = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
		String youTubeTestUrl = MccServiceSettings.getYouTubeTestUrl(context);
		// Because && binds tighter than ||, this reads as "settings URL non-empty, or themed URL
		// non-empty". For example, a null settings URL with a themed URL "x" still adds the
		// YouTube icon.
		if (youTubeTestUrl != null && youTubeTestUrl.length() > 0 || themedYouTubeTestUrl != null && themedYouTubeTestUrl.length() > 0){
			addGridIcon(new GridIcon(r.getString(R.string.icon_youtube_speed_test), ACTION_SPEED_TEST_YOUTUBE, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),new YouTubeTestFragment()),"network_tests");
		}
		addGridIcon(new GridIcon(r.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),new VideoSpeedTestFragment()),"network_tests");
		addGridIcon(new GridIcon(r.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST, ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),new BrowserTestFragment()),"network_tests");
		
		addGridIcon(new GridIcon(r.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER, ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),new CoverageCheckerFragment()),"my_network");
		addGridIcon(new GridIcon(r.getString(R.string.icon_battery_manager), ACTION_BATTERY_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),new BatteryManagerFragment()),"my_network");
				
		// The wifi manager is added unconditionally, unlike the nearby wifi icon below, which can
		// be hidden.
		addGridIcon(new GridIcon(r.getString(R.string.icon_wifi_manager), ACTION_WIFI_MANAGER, ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),new WifiMapFragment()),"my_network");
		
		// Each hidden check uses the id its icon carries.
		if (!iconIsHidden(ACTION_POI)){
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_places), ACTION_POI, ThemeTools.getThemedResourceId(context, R.attr.gridPoisIcon, R.drawable.grid_icon_poi),new PoiMapViewFragment()),"my_network");
		}	
		
		if (!iconIsHidden(ACTION_POI_STORES)){
			// The store and wifi icons use PoiMapViewFragment.getInstance with "store" or "wifi",
			// while nearby places uses the no-argument constructor. That string is the only
			// difference between them besides action, title and image.
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_stores), ACTION_POI_STORES, ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),PoiMapViewFragment.getInstance("store")),"my_network");
		}	
		
		if (!iconIsHidden(ACTION_POI_WIFI)){
			addGridIcon(new GridIcon(r.getString(R.string.icon_nearby_wifi), ACTION_POI_WIFI, ThemeTools.getThemedResourceId(context, R.attr.gridWifiIcon, R.drawable.grid_icon_wifi),PoiMapViewFragment.getInstance("wifi")),"my_network");
		}	
		
		// Service Config
		addGridIcon(new GridIcon(r.getString(R.string.icon_settings), ACTION_SETTINGS, ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),new ServicePreferenceActivity()),"about");
		// Help Icons
		addGridIcon(new GridIcon(r.getString(R.string.icon_faqs), ACTION_FAQ, ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),new WebViewFragment()),"about");
		// An empty default keeps the about title formattable when the label lookup throws, for
		// instance when labelRes is 0. The empty catch swallows the failure.
		String appName = "";
		try{
			appName = r.getString(context.getApplicationInfo().labelRes);
		} catch(Exception e){}
		addGridIcon(new GridIcon(String.format(r.getString(R.string.icon_about),appName), ACTION_ABOUT, ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),new WebViewFragment()),"about");
		// The default of true means a theme without this attribute still gets the update check
		// icon.
		if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)){
			addGridIcon(new GridIcon(r.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES, ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),new CheckForUpdatesActivity()),"about");
		}
		
		// Filling the about format with "" gives the more button a title without the application
		// name, while the about icon above carries it.
		setMoreButtonIcon(new GridIcon(String.format(r.getString(R.string.icon_about),""), ACTION_SUBGRID, ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),new AboutSection(),"about"));
	}

	
}
