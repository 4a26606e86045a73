/*
 * Builds a shorter icon set for another variant: once the base setup has run, it adds four large
 * icons and no small grid icons or 'More' button. Each label id and icon is looked up through
 * ThemeTools with a theme attribute and a resource default, so a theme can replace the wording or
 * artwork. The default labels use the "capture" wording for the two problem icons. The last two
 * icons each open a WebViewFragment, one for the questionnaire and one for the terms and
 * conditions.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;

public class SetupEE_Store extends BaseSetup {

	@Override
	public void setupIcons(Context context) {
		// Runs the inherited setup before the four large icons are added in the order written.
		super.setupIcons(context);
				
		Resources res = context.getResources();
		
		// Report Problem
		int gridReportProblemLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLabel, R.string.icon_capture_problem);
		String gridReportProblemLabel = res.getString(gridReportProblemLabelId);
		GridIcon gridReportProblemLarge = new GridIcon(gridReportProblemLabel, ACTION_REPORT_A_PROBLEM, ThemeTools.getThemedResourceId(context, R.attr.gridReportProblemLargeIcon, R.drawable.grid_icon_report), new ProblemTypeListFragment());
		addLargeGridIcon(gridReportProblemLarge);

		// Captured Problems
		int gridReportedProblemsLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLabel, R.string.icon_my_captured_problems);
		String gridReportedProblemsLabel = res.getString(gridReportedProblemsLabelId);
		GridIcon gridReportedProblemsLarge = new GridIcon(gridReportedProblemsLabel, ACTION_REPORTED_PROBLEMS, ThemeTools.getThemedResourceId(context, R.attr.gridReportedProblemsLargeIcon, R.drawable.grid_icon_reported_problems), new MyReportedProblemsFragment());
		addLargeGridIcon(gridReportedProblemsLarge);

		// Questionnaire
		int gridQuestionnaireLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireLabel, R.string.icon_feedback_questionnaire);
		String gridQuestionnaireLabel = res.getString(gridQuestionnaireLabelId);
		// Questionnaire and Terms and Conditions each get a new WebViewFragment. They differ only
		// in label, number and icon.
		GridIcon gridQuestionnaireLarge = new GridIcon(gridQuestionnaireLabel, ACTION_QUESTIONNAIRE, ThemeTools.getThemedResourceId(context, R.attr.gridQuestionnaireLargeIcon, R.drawable.grid_icon_questionnaire), new WebViewFragment());
		addLargeGridIcon(gridQuestionnaireLarge);		

		// Terms and Conditions
		int gridTandCLabelId = ThemeTools.getThemedResourceId(context, R.attr.gridTandCLabel, R.string.icon_tandc);
		String gridTandCLabel = res.getString(gridTandCLabelId);
		GridIcon gridTandCLarge = new GridIcon(gridTandCLabel, ACTION_TANDCS, ThemeTools.getThemedResourceId(context, R.attr.gridTandCLargeIcon, R.drawable.grid_icon_tandc), new WebViewFragment());
		addLargeGridIcon(gridTandCLarge);		

	}	
	
}
