/*
 * Grid extension whose download methods both return null and whose getRequirements returns the
 * fixed value 4097. Its public constants EXTRA_URL and EXTRA_PROMPT_MESSAGE hold the keys "url"
 * and "message"; nothing in this class uses them.
 */
package com.bralatro.datalogger.ui.setup.sections;

import android.content.Context;

import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.types.DataCollection;

public class ExternalBrowserActivity implements GridActivityExtensions {
	
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PROMPT_MESSAGE = "message";
	
	public String getDownloadUrl(Context context, DataCollection collection) {
		return null;
	}
	
	public String getDownloadRequest(Context context, DataCollection collection) {
		return null;
	}
	
	public int getRequirements() {
		return 4097;
	}

}
