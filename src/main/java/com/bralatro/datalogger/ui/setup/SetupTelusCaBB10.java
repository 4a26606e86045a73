/*
 * Builds the home-screen icon layout for a Telus BB10 build: the same four large icons and the
 * same key strings as SetupTelusCa, but with a smaller standard set. It has no YouTube,
 * route-tracker, buildings, battery, Wi-Fi or POI icons, no messages indicators and no debug exit
 * icon. Each standard icon is added under the key of a large icon, or under "about", the key given
 * to the more-button icon. Labels come from resources and drawables from theme attributes with
 * fallbacks. Only the on-demand test and the handset status icon depend on runtime checks.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.LiveStatusWebViewFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.setup.sections.AboutSection;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.ExternalBrowserActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoCareSection;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupTelusCaBB10 extends BaseSetup
{
	/**
	 * Runs the base setup and then appends icons in source order; it is meant to be called with a
	 * Context whose resources and theme match the build, since every label and drawable is
	 * resolved from it.
	 */
	@Override
	public void setupIcons(Context context)
	{
		// Parent icons and state must exist before the BB10 icons are appended below.
		super.setupIcons(context);

		Resources resources = context.getResources();
		// The theme's name is formatted into three large-icon labels, with "OPCO" passed to the
		// call as its default.
		String themeName = ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

		// Large Grid Icons
		addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_problem_reporting), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new OpcoCareSection(), "problem_reporting"));
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_opco_care), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOpcoCareLargeIcon, R.drawable.grid_large_icon_opco_care), new OpcoCareSection(), "get_in_touch"));
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridNetworkTestsLargeIcon, R.drawable.grid_large_icon_speedtest), new YourPhoneYourNetworkSection(), "network_tests"));
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_your_home_your_net), themeName), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network), new OpcoExtraSection(), "my_network"));

        // Standard Grid Icons
        addGridIcon(new GridIcon(resources.getString(R.string.icon_report_a_problem), ACTION_REPORT_A_PROBLEM,
				ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment()), "problem_reporting");
        // Added directly, with no messages-indicator flag, unlike the matching icon in
        // SetupTelusCa.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_reported_problems), ACTION_REPORTED_PROBLEMS,
                ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment()), "problem_reporting");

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

        // This network-tests group has no YouTube test, so no YouTube URL is read in this class.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test), ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestIcon, R.drawable.grid_icon_speedtest), new SpeedTestFragment()), "network_tests");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test), ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video), new VideoSpeedTestFragment()), "network_tests");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test), ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test), new BrowserTestFragment()), "network_tests");

        // The script is fetched twice; the null check guards the second call's length(), and the
        // icon appears only for a non-empty script.
        if (MccServiceSettings.getOnDemandTestScript(context) != null && MccServiceSettings.getOnDemandTestScript(context).length() > 0)
		{
			addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test), ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings), new OnDemandTestFragment()), "network_tests");
		}

        addGridIcon(new GridIcon(resources.getString(R.string.icon_coverage_checker), ACTION_COVERAGE_CHECKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridCoverageCheckerIcon, R.drawable.grid_icon_coverage), new CoverageCheckerFragment()), "my_network");
		addGridIcon(new GridIcon(resources.getString(R.string.icon_live_status_checker), ACTION_LIVE_STATUS_CHECKER,
				ThemeTools.getThemedResourceId(context, R.attr.gridStatusChecker, R.drawable.grid_icon_status_checker), new LiveStatusWebViewFragment()), "my_network");
        // The "my_network" group ends here, apart from the optional handset status icon, which is
        // added only when iconIsHidden returns false.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone), ACTION_MY_PHONE,
				ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone), new MyPhoneFragment()), "my_network");

        // The id checked by iconIsHidden is the same one passed to the GridIcon, so keep them in
        // step.
        if (!iconIsHidden(ACTION_HANDSET_STATUS))
			addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status), ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status), new DetailedHandsetStatusFragment()), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings), ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings), new ServicePreferenceActivity()), "about");
        addGridIcon(new GridIcon(resources.getString(R.string.icon_faqs), ACTION_FAQ,
                ThemeTools.getThemedResourceId(context, R.attr.gridFaqIcon, R.drawable.grid_icon_faq), new WebViewFragment()), "about");
		// Kept as "" if the label lookup below throws, so the About label can still be formatted.
		String appName = "";
		try
		{
			// A labelRes of 0, which happens when the label is not a resource, makes getString
			// throw; the empty catch swallows it and leaves appName empty.
			appName = resources.getString(context.getApplicationInfo().labelRes);
		}
		catch (Exception e)
		{
		}
        // The app name, or "" after a failed lookup, is substituted into the About label.
        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName), ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about), new WebViewFragment()), "about");

		// Unlike SetupTelusCa, no performUpdateCheck theme flag is read, so the update-check icon
		// is always added.
		addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates), ACTION_CHECK_FOR_UPDATES,
                ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates), new CheckForUpdatesActivity()), "about");

		// Set more button icon
		setMoreButtonIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), ""), ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_icon_about), new AboutSection(), "about"));
	}
}
