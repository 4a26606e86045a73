/*
 * Builds this theme's launcher grid from large section icons, small icons filed under those
 * sections by key, and a more button. setupIcons runs the base class setup first and reads the
 * resources and the themed brand name. It then adds four large icons keyed "problem_reporting",
 * "get_in_touch", "network_tests" and "my_network", followed by small icons. Each small icon
 * passes one of those keys, or "about", as the second argument to addGridIcon. Several small icons
 * are added only when a condition holds: a non-empty configured URL or script, debug mode, a
 * particular theme, or iconIsHidden returning false. The about section gets no large icon and is
 * reached through the more button set at the very end.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.browsertest2.BrowserTest2Fragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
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
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.questionnaire.RateOperatorFeedbackFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.exovideostream.ExoVideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.videostream.VideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

/**
 * Every small icon here has its own number. All large icons and the
 * more button share ACTION_SUBGRID, so they differ only by title, image, section and key.
 */
public class SetupTelenor extends BaseSetup {

	public SetupTelenor() { super(); }
	
	/**
	 * Some functions also have a large grid icon which when clicked shows a menu to select from
	 * a set of similar functions.
	 */
	@Override
	public void setupIcons(Context context) {
		// The base class setup runs before any icon below is added, so its work comes first on
		// every call.
		super.setupIcons(context);
		
		Resources r = context.getResources();
		GridIcon gi;
		// The brand fills the placeholder in the large titles that go through String.format. Only
		// the problem reporting, get in touch and my operator titles use it. "OPCO" is the value
		// passed alongside the attribute.
		String brand = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");
		
		// Report problem

		gi = new GridIcon(String.format(r.getString(R.string.icon_problem_reporting), brand),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report),
				new OpcoCareSection(),
				"problem_reporting");
		// The messages indicator is turned on here for the large problem-reporting icon and again
		// for the small reported problems icon below. These are the only two icons in this method
		// that set it.
		gi.setShowMessagesIndicator(true);
		addLargeGridIcon(gi);
		
		// Get In Touch

		gi = new GridIcon(String.format(r.getString(R.string.icon_opco_care), brand),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care),
				new OpcoCareSection(),
				"get_in_touch");
		// This large icon gets a new OpcoCareSection just like the problem-reporting one above. So
		// the two sections differ only by title, image and key.
		addLargeGridIcon(gi);
		
		// Your Phone Your Network

		gi = new GridIcon(r.getString(R.string.icon_network_tests),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest),
				new YourPhoneYourNetworkSection(),
				"network_tests");
		// This title is read directly with no String.format, so the brand is not inserted.
		addLargeGridIcon(gi);
		
		// My Operator

		gi = new GridIcon(String.format(r.getString(R.string.icon_your_home_your_net), brand),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
				new OpcoExtraSection(),
				"my_network");
		// Small icons reach this section through the key "my_network". The string must match
		// exactly, or they are filed under no large icon shown here.
		addLargeGridIcon(gi);
		
		
		// Report a problem
	
		gi = new GridIcon(r.getString(R.string.icon_report_a_problem),
				ACTION_REPORT_A_PROBLEM, 
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report),
				new ProblemTypeListFragment());
		// The second argument must equal a key given to a large icon above. Here
		// "problem_reporting" places Report a problem inside the first large section.
		addGridIcon(gi, "problem_reporting");
		
		// My reported problems

		gi = new GridIcon(r.getString(R.string.icon_my_reported_problems),
				ACTION_REPORTED_PROBLEMS,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems),
				new MyReportedProblemsFragment());
		gi.setShowMessagesIndicator(true);
		addGridIcon(gi, "problem_reporting");
		
		// Rate operator
		
		gi = new GridIcon(r.getString(R.string.icon_feedback_questionnaire),
				ACTION_QUESTIONNAIRE, 
				ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireIcon, R.drawable.grid_icon_questionnaire),
				new RateOperatorFeedbackFragment());
		addGridIcon(gi, "get_in_touch");
		
		// Useful numbers
		
		gi = new GridIcon(r.getString(R.string.icon_useful_numbers),
				ACTION_USEFUL_NUMBERS,
				ThemeTools.getThemedResourceId(context, R.attr.gridContactIcon, R.drawable.grid_icon_contact),
				new UsefulNumbersFragment());
		addGridIcon(gi, "get_in_touch");
		
		// Speed test
		
		gi = new GridIcon(r.getString(R.string.icon_speed_test),
				ACTION_SPEED_TEST, 
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest),
				new SpeedTestFragment());
		addGridIcon(gi, "network_tests");
		
		// Route tracker
		
		gi = new GridIcon(r.getString(R.string.icon_route_tracker),
				ACTION_ROUTE_TRACKER, 
				ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
				new RouteTrackerFragment());
		addGridIcon(gi, "network_tests");
		
		// My Buildings

		gi = new GridIcon(r.getString(R.string.icon_my_buildings),
				ACTION_BUILDING_ROUTE_TRACKER, 
				ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
				new MyBuildingsListFragment());
		addGridIcon(gi, "network_tests");
		
		// YouTube speed test
		
		String lteVideoTestUrlTheme = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
    	// The themed URL is read with "" passed alongside, and the MCC URL may be null. Both are
    	// checked for null and length before use.
    	String lteVideoTestUrlMcc = MccServiceSettings.getYouTubeTestUrl(context);
    	
    	// The YouTube icon appears when either URL is non-empty. For example, MCC returning null
    	// with a themed "" hides it. MCC returning a URL shows it even if the themed value is
    	// empty.
    	if (
    			(lteVideoTestUrlMcc != null && lteVideoTestUrlMcc.length() > 0) ||
    			(lteVideoTestUrlTheme != null && lteVideoTestUrlTheme.length() > 0)
    		)
    	{
			gi = new GridIcon(r.getString(R.string.icon_youtube_speed_test),
					ACTION_SPEED_TEST_YOUTUBE, 
					ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
					new YouTubeTestFragment());
			addGridIcon(gi, "network_tests");
    	}
		
		
		// Video speed test
		
		gi = new GridIcon(r.getString(R.string.icon_video_speed_test),
				ACTION_SPEED_TEST_VIDEO,
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
				new VideoSpeedTestFragment());
		// Unlike the YouTube test, the video speed test is added with no condition.
		addGridIcon(gi, "network_tests");
		
		// && stops at the first false term. getVideoStreamingTestServers is therefore called only
		// in debug mode with TestingXXTheme. Its result at coordinates 0.0, 0.0 is checked only
		// for null, not for emptiness.
		if (MccServiceSettings.DEBUG_MODE_ENABLED && 
        		ThemeTools.getTheme(context) == R.style.TestingXXTheme &&
        		MccServiceSettings.getVideoStreamingTestServers(context, 0.0, 0.0) != null) {
		    
        	gi = new GridIcon(r.getString(R.string.icon_video_streaming_test),
		            ACTION_SPEED_TEST_VIDEO_STREAMING,
		            ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
		            new VideoStreamTestFragment());
		    // The two streaming icons are added together under one condition, so neither appears
		    // without the other.
		    addGridIcon(gi, "network_tests");
		    
		    // This title is a literal rather than a string resource, so it is not localised. It
		    // reuses the streaming test's image and differs only by
		    // ACTION_SPEED_TEST_EXO_VIDEO_STREAMING and its fragment.
		    gi = new GridIcon("Exo Video Streaming Test",
	                ACTION_SPEED_TEST_EXO_VIDEO_STREAMING,
	                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoStreamIcon, R.drawable.grid_icon_speedtest_videostream),
	                new ExoVideoStreamTestFragment());
	            addGridIcon(gi, "network_tests");
        }
        
		// Browser test
        
        gi = new GridIcon(r.getString(R.string.icon_browser_test),
                ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment());
        // The ordinary browser test is always added, whatever the debug and theme settings.
        addGridIcon(gi, "network_tests");
        
        if (MccServiceSettings.DEBUG_MODE_ENABLED &&
        		ThemeTools.getTheme(context) == R.style.TestingXXTheme) {
        	// This has the same title and image as the browser test above. In debug with
        	// TestingXXTheme both appear, told apart only by ACTION_BROWSER_TEST2 and
        	// BrowserTest2Fragment.
        	gi = new GridIcon(r.getString(R.string.icon_browser_test),
        			ACTION_BROWSER_TEST2,
        			ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
        			new BrowserTest2Fragment());
        	addGridIcon(gi, "network_tests");
        }
        
		
		// Operator Test
        
        if (MccServiceSettings.getOnDemandTestScript(context) != null &&
				MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
        	
			// getOnDemandTestScript is called twice in the condition, once for null and once for
			// length. The icon appears only for a non-null, non-empty script. Its fallback image
			// is grid_icon_settings, the same drawable as the Settings icon.
			gi = new GridIcon(r.getString(R.string.icon_operator_test),
					ACTION_ON_DEMAND_SCRIPT,
					ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
					new OnDemandTestFragment());
			addGridIcon(gi, "network_tests");
			
		}
        
        // My Network
        
        // Coverage maps
		
		gi = new GridIcon(r.getString(R.string.icon_coverage_checker),
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment());
		// Coverage checker, My Phone and Battery Manager are always filed under "my_network".
		// Stores and handset status join them only when not hidden.
		addGridIcon(gi, "my_network");
		
		// My Phone
		
		gi = new GridIcon(r.getString(R.string.icon_my_phone),
				ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
				new MyPhoneFragment());
		addGridIcon(gi, "my_network");
		
		// Battery Manager
		
		gi = new GridIcon(r.getString(R.string.icon_battery_manager),
				ACTION_BATTERY_MANAGER,
				ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
				new BatteryManagerFragment());
		addGridIcon(gi, "my_network");
		
		// Stores
    	
		if (!iconIsHidden(ACTION_POI_STORES)) {
			// iconIsHidden is asked about this icon's own number. Change both together if the
			// number ever moves.
			gi = new GridIcon(r.getString(R.string.icon_nearby_stores),
					ACTION_POI_STORES,
					ThemeTools.getThemedResourceId(context, R.attr.gridStoresIcon, R.drawable.grid_icon_stores),
					PoiMapViewFragment.getInstance("store"));
			addGridIcon(gi, "my_network");
    	}
		
		// Detailed Handset Status
		
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			// As with the stores icon, the hidden check uses this icon's number.
			gi = new GridIcon(r.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment());
			addGridIcon(gi, "my_network");
		}
		
		// About
		
		// Beacon dashboard
		
		String dashboardUrl = ThemeTools.getThemedString(context, R.attr.url_beacon_dashboard, null);
		
		// dashboardUrl is read with null passed alongside, so the null check is needed before
		// length. The icon needs both debug mode and a non-empty URL. Its title is a literal, so
		// it is not localised.
		if (MccServiceSettings.DEBUG_MODE_ENABLED &&
        		(dashboardUrl != null &&
        		dashboardUrl.length() > 0)) {
			gi = new GridIcon("Beacon Dashboard",
					ACTION_BEACON_DASHBOARD,
					ThemeTools.getThemedResourceId(context, R.attr.gridBeaconIcon, R.drawable.grid_icon_beacon),
					new BeaconDashboardFragment());
			// This is the first icon filed under "about". That key has no large icon here and is
			// carried only by the more button set at the end.
			addGridIcon(gi, "about");
		}
		
		// Settings

		gi = new GridIcon(r.getString(R.string.icon_settings),
				ACTION_SETTINGS, 
				ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity());
		// The Settings icon holds a new ServicePreferenceActivity as its target object, as the
		// debug Exit icon below also does.
		addGridIcon(gi, "about");
		
		// FAQ's
		
		gi = new GridIcon(r.getString(R.string.icon_faqs),
				ACTION_FAQ, 
				ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq),
				new WebViewFragment());
		// FAQ and About both hold a new WebViewFragment. They differ by title, image and action
		// number.
		addGridIcon(gi, "about");
		
		// Terms and conditions/about
		
		String appName = "";
		// labelRes is 0 when the application label is not a string resource, and getString then
		// throws. The empty catch keeps appName as "". The About title is then formatted with an
		// empty name rather than failing.
		try {
			appName = r.getString(context.getApplicationInfo().labelRes);
		} catch (Exception e) {}
		
		// The app name fills the placeholder in the About title. The more button below formats the
		// same string with "" instead.
		gi = new GridIcon(String.format(r.getString(R.string.icon_about), appName),
				ACTION_ABOUT, 
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
				new WebViewFragment());
		addGridIcon(gi, "about");
		
		// Check for updates
		
		boolean checkForUpdates = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
		// The update check icon is added only when getThemedBoolean returns true for
		// performUpdateCheck. true is the value passed in with that attribute.
		if (checkForUpdates) {
			gi = new GridIcon(r.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES, 
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
					new CheckForUpdatesActivity());
			addGridIcon(gi, "about");
		}
		
		// This is added only in debug mode. It uses a fixed drawable instead of a themed one, and
		// the same activity type as Settings but ACTION_EXIT_APPLICATION.
		if (MccServiceSettings.DEBUG_MODE_ENABLED)
		{
			// Exit
			gi = new GridIcon(r.getString(R.string.icon_exit),
					ACTION_EXIT_APPLICATION, 
					R.drawable.grid_icon_exit,
					new ServicePreferenceActivity());
			// Exit is the last icon filed under "about", after Settings, FAQ, About and the
			// optional update check.
			addGridIcon(gi, "about");
		}
		
		// Set the about more button
		gi = new GridIcon(String.format(r.getString(R.string.icon_about), ""),
				ACTION_SUBGRID, 
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(),
				"about");
		// The about section's large entry goes through setMoreButtonIcon rather than
		// addLargeGridIcon. It uses an AboutSection and the key "about", which ties it to the
		// small icons filed under "about" above.
		setMoreButtonIcon(gi);
	}
}
