/*
 * Declares what a grid entry's target must provide: intent extra keys, bit flags for what the
 * target needs before it can run, and methods giving its requirement mask and the download URL and
 * request for a DataCollection.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;

import com.bralatro.mcc.api.types.DataCollection;

public interface GridActivityExtensions {

    String EXTRA_TITLE_STRING = "title_string";
    String EXTRA_SMALL_TITLE_DRAWABLE_ID = "title_small_drawable_id";
    String EXTRA_LOCATION = "location";
    String EXTRA_DOWNLOADED_DATA = "downloaded_data";

    /**
     * Each flag is its own power of two, so flags combine with bitwise OR. For example,
     * DATA_CONNECTION_REQUIRED | LOCATION_SERVICES_REQUIRED is 5.
     */
    int NO_REQUIREMENTS = 0;
    int DATA_CONNECTION_REQUIRED = 1;
    int MOBILE_DATA_CONNECTION_REQUIRED = 2;
    int LOCATION_SERVICES_REQUIRED = 4;
    int GOOD_LOCATION_REQUIRED = 8;
    int GOOD_LOCATION_OPTIONAL = 16;
    int GOOD_LOCATION_OR_CID_REQUIRED = 128;
    int DATA_DOWNLOAD_REQUIRED = 64;
    int DISABLE_WITH_COMPETITOR_SIM = 512;
    int DISABLE_WHILE_RECORDING_ROUTE = 1024;
    int MAPPING_FUNCTIONALITY_REQUIRED = 2048;
    int DISPLAY_EXTERNAL_APPLICATION_PROMPT = 4096;
    int ANY_LOCATION_REQUIRED = 16384;
    int BACKGROUND_MONITORING_REQUIRED = 32768;
    int DISPLAY_MAPPING_DATA_USAGE_WARNING = 8192;

    int getRequirements();

    String getDownloadUrl(Context context, DataCollection dataCollection);

    String getDownloadRequest(Context context, DataCollection dataCollection);

}
