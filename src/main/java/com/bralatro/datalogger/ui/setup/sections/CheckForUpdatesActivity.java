/*
 * Grid extension given to the check-for-updates icon in SetupZain. Both download methods return
 * null, and getRequirements returns the fixed value 513 rather than NO_REQUIREMENTS, as the
 * section classes return.
 */
package com.bralatro.datalogger.ui.setup.sections;

import android.content.Context;

import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.types.DataCollection;

public class CheckForUpdatesActivity implements GridActivityExtensions {

	public String getDownloadUrl(Context context, DataCollection collection) {
		return null;
	}
	
	public String getDownloadRequest(Context context, DataCollection collection) {
		return null;
	}
	
	public int getRequirements() {
		return 513;
	}

}
