/*
 * Builds the home grid of icons for this setup. After the base setup runs, four large icons are
 * added: three open a YourPhoneYourNetworkSection tagged with a group key, and one opens the
 * coverage checker directly. Normal icons follow, every one added with the group key it belongs
 * to. Most are always added; the operator test depends on an MCC on-demand script, detailed
 * handset status on iconIsHidden, and update checking on a themed boolean. The more button, keyed
 * 'about', is set last.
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
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupCelcomBB10 extends BaseSetup {
	
	@Override
	public void setupIcons(Context context) {
		
		// The base setupIcons runs first, before any icon below is added.
		super.setupIcons(context);
		
		// One Resources object serves every label below. Three of the large icons use
		// ACTION_SUBGRID with a YourPhoneYourNetworkSection and a key string, and the normal icons
		// pass the same strings. For example, 'network_experience_tests' is given to the speed,
		// browser, video and operator test icons.
		Resources res = context.getResources();
		
		// Large icons
		// -----------
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_network_experience_tests),
				ACTION_SUBGRID, 
				ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
				new YourPhoneYourNetworkSection(),
				"network_experience_tests"));
			
		// Unlike the other large icons, the coverage checker carries its own
		// CoverageCheckerFragment and is added without a key string.
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_outdoor_coverage_checker),
				ACTION_COVERAGE_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerLargeIcon, R.drawable.grid_icon_coverage),
				new CoverageCheckerFragment()));
			
		// Keyed 'device_stats', the same key given below to the My Phone icon and the detailed
		// handset status icon.
		addLargeGridIcon(new GridIcon(res.getString(R.string.icon_device_stats),
				ACTION_SUBGRID,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneLargeIcon, R.drawable.grid_large_icon_phone),
				new YourPhoneYourNetworkSection(),
				"device_stats"));
			
		// Keyed 'problem_reporting', the same key given below to the report-a-problem icon and the
		// report-history icon.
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
		
		// The operator test icon is added only when the MCC on-demand test script is non-null and
		// has at least one character; a null or empty script leaves it out. The script is fetched
		// twice, once for each test.
		if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_operator_test),
					ACTION_ON_DEMAND_SCRIPT,
					ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
					new OnDemandTestFragment()),
					"network_experience_tests");
		}
		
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
		
		// The detailed handset status icon is skipped when iconIsHidden reports true for the
		// same number the icon is built with.
		if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
			addGridIcon(new GridIcon(res.getString(R.string.icon_detailed_handset_status),
					ACTION_HANDSET_STATUS,
					ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
					new DetailedHandsetStatusFragment()),
					"device_stats");
		}
		
		// The settings icon is keyed 'about', like the update check icon and the more button set
		// at the end.
		addGridIcon(new GridIcon(res.getString(R.string.icon_settings),
				ACTION_SETTINGS,
				ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
				new ServicePreferenceActivity()),
				"about");
		
		
		
		String appName = "";
		try {
			ApplicationInfo app = context.getApplicationInfo();
			appName = res.getString(app.labelRes);
		} catch (Exception e) {}
		
		
		// The update check icon depends on the themed performUpdateCheck boolean, with true passed
		// as the fallback argument.
		if (ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true)) {
			addGridIcon(new GridIcon(res.getString(R.string.menu_check_for_updates),
					ACTION_CHECK_FOR_UPDATES,
					ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
					new CheckForUpdatesActivity()),
					"about");
		}
		
		// Set after every grid icon, the more button uses ACTION_SUBGRID with an AboutSection
		// under the 'about' key.
		setMoreButtonIcon(new GridIcon(res.getString(R.string.command_more), ACTION_SUBGRID, 
				ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about),
				new AboutSection(), "about"));
	}
	
}
