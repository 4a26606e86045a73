/*
 * Grid extension used by the more button in SetupZain. Both download methods return null, whatever
 * context or collection is passed, and getRequirements reports NO_REQUIREMENTS.
 */
package com.bralatro.datalogger.ui.setup.sections;

import android.content.Context;

import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.types.DataCollection;

public class AboutSection implements GridActivityExtensions {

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
