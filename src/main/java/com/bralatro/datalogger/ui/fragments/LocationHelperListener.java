/*
 * Callbacks LocationHelper uses to report a location fix, a search time-out, and a finished
 * download with its result text.
 */
package com.bralatro.datalogger.ui.fragments;

import android.location.Location;

public interface LocationHelperListener {

    public void locationSearchSuccessful (final LocationHelper lh, final Location location);
    public void locationSearchTimedOut (final LocationHelper lh);
    public void dataDownloadSuccessful (final LocationHelper lh, final String result);

}
