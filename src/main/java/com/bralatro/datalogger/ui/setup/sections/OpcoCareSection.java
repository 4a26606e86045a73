/*
 * Grid extension behind two large SetupZain icons, problem_reporting and get_in_touch, both used
 * with ACTION_SUBGRID. It returns null for the download URL and request and reports
 * NO_REQUIREMENTS.
 */
package com.bralatro.datalogger.ui.setup.sections;

import android.content.Context;

import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.types.DataCollection;

public class OpcoCareSection implements GridActivityExtensions {

	public String getDownloadUrl(Context context, DataCollection collection) {
		return null;
	}
	
	public String getDownloadRequest(Context context, DataCollection collection) {
		return null;
	}

	public int getRequirements() {
		return NO_REQUIREMENTS;
	}

}
