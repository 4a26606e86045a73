/*
 * Runs a location search and a data download for a host activity, which must implement
 * BoundActivityInterface so that the MccService can be fetched. startSearchingForLocation
 * registers the inner receiver for the service's two manual-refresh broadcasts and asks the
 * service to refresh. Each broadcast then lands in locationUpdated or the time-out path, which
 * read mSearchSetup to decide whether to stop, then tell the listener. startDownloadingData runs a
 * fresh StoppableDownloadAsyncTask, whose callbacks on this object dismiss the progress dialog and
 * report the result. The display methods build standalone alert dialogs on the same activity.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.StoppableDownloadAsyncTask;
import com.bralatro.datalogger.tools.StoppableDownloadAsyncTaskListener;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.ui.BoundActivityInterface;

/**
 * Wraps one search for a fresh location fix and one data download for a bound activity, showing
 * progress and error dialogs and reporting results to a single listener.
 */
public class LocationHelper implements StoppableDownloadAsyncTaskListener {

    /**
     * These are tested as bit masks with &. SETUP_STOP_AFTER_ANY_FIX is 3, so it shares the bits
     * of 1 and 2, and only a setup with both bits set matches it.
     */
    public static final int SETUP_NO_SETTINGS           = 0;
    public static final int SETUP_STOP_AFTER_GOOD_FIX   = 1;
    public static final int SETUP_DISPLAY_PROGRESS_DIALOG   = 2;
    public static final int SETUP_STOP_AFTER_ANY_FIX    = 3;

    /**
     * Host activity. It is cast to BoundActivityInterface wherever the service is needed, so an
     * activity without that interface fails with ClassCastException on those calls.
     */
    private FragmentActivity mParent;
    /**
     * May be null. Every callback checks it first, and setListener can swap it mid-search so that
     * later results go to the new listener.
     */
    private LocationHelperListener mListener;
    /**
     * Created on the first search and reused afterwards, so the same instance is registered and
     * unregistered each time.
     */
    private LocationBroadcastReceiver mLocationBroadcastReceiver;
    /**
     * Kept so that cancelSearchingForLocation can dismiss it. It is only set when the search setup
     * asked for a dialog.
     */
    private AlertDialog mLocationProgressDialog;
    private AlertDialog mDownloadProgressDialog;

    /**
     * Set only once a search actually starts with a bound service. When it is true, a new search
     * cancels the current one first.
     */
    private boolean mIsSearchingForLocation = false;
    /**
     * Bit flags of the current search, read by locationUpdated to decide when to stop.
     */
    private int mSearchSetup = SETUP_NO_SETTINGS;

    /**
     * True from startDownloadingData until the download finishes or is cancelled. A new download
     * cancels a running one first.
     */
    private boolean mIsDownloadingData = false;
    private StoppableDownloadAsyncTask mStoppableDownloadTask = null;

    public LocationHelper(FragmentActivity parent, LocationHelperListener listener) {
        mParent = parent;
        mListener = listener;
    }

    public void setListener (LocationHelperListener listener) {
        mListener = listener;
    }

    /**
     * A fix counts as good when it is at most five minutes old. With the clock at 1,000,000 ms, a
     * fix stamped 700,000 gives a delta of 300,000, which is not greater than the threshold, so
     * the result is true; a fix stamped 699,999 gives false. No fix gives false, while no bound
     * service gives true.
     */
    public boolean isCurrentLocationGood() {
        long now = System.currentTimeMillis();
        long timeThresholdInMs = 300000; // 5 mins
        MccService service = ((BoundActivityInterface) mParent).getService();
        if (service != null) {
            Location location = service.getLocation();
            if (location != null) {
                long then = location.getTime();

                long delta = now - then;

                if (delta > timeThresholdInMs) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the service's last location, or null when no service is bound.
     */
    public Location getCurrentLocation () {
        MccService service = ((BoundActivityInterface) mParent).getService();
        if (service != null) {
            return service.getLocation();
        }
        return null;
    }

    public boolean hasDataConnection () {
        return BralatroNetworkTools.hasDataConnection(mParent);
    }

    /**
     * True only when a data connection exists and that connection is mobile data.
     */
    public boolean hasMobileDataConnection() {
        return BralatroNetworkTools.hasDataConnection(mParent) && BralatroNetworkTools.isMobileDataConnected(mParent);
    }

    /**
     * True if either network-based or GPS location is enabled. Any exception while checking is
     * treated as unavailable.
     */
    public boolean isLocationServiceAvailable () {
        boolean available = false;

        try {
            boolean networkEnabled = BralatroNetworkTools.isNetworkLocationEnabled(mParent);
            boolean gpsEnabled = BralatroNetworkTools.isGpsEnabled(mParent);

            if (networkEnabled || gpsEnabled) {
                available = true;
            }
        } catch (Exception e) {
            // Do nothing
        }

        return available;
    }

    /**
     * Cancels any search in progress first. With no bound service the call does nothing at all: no
     * receiver is registered, no dialog appears, the flag stays false and the listener is never
     * called.
     */
    public void startSearchingForLocation (int searchSetup, long timeoutInMillis) {
        if (mIsSearchingForLocation) {
            cancelSearchingForLocation();
        }
        MccService service = ((BoundActivityInterface) mParent).getService();
        if (service != null) {
            if (mLocationBroadcastReceiver == null) {
                mLocationBroadcastReceiver = new LocationBroadcastReceiver();
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mParent);

            // One receiver listens for both actions and tells them apart in onReceive. A single
            // unregisterReceiver call in cancelSearchingForLocation removes both registrations.
            lbm.
                    registerReceiver(
                            mLocationBroadcastReceiver,
                            new IntentFilter("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED"));
            lbm.registerReceiver(
                            mLocationBroadcastReceiver,
                            new IntentFilter("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT"));

            // Setup and flag are stored before the refresh is requested, so locationUpdated reads
            // this search's flags.
            mSearchSetup = searchSetup;
            mIsSearchingForLocation = true;

            service.startManualLocationRefresh(timeoutInMillis);

            // Only bit 2 is tested, so setup 3 also shows the dialog, because 3 & 2 = 2. The
            // dialog cannot be dismissed by Back or an outside touch; its Cancel button ends the
            // search.
            if ((mSearchSetup & SETUP_DISPLAY_PROGRESS_DIALOG) != 0) {
                AlertDialog.Builder builder = UITools.buildStandardProgressAlert(mParent, R.string.progress_obtaining_location_title, R.string.progress_obtaining_location_text);

                builder.setCancelable(false);

                builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSearchingForLocation();
                    }
                });

                mLocationProgressDialog = builder.create();
                mLocationProgressDialog.show();
            }
        }
    }

    /**
     * Clears the flag, stops the service refresh, unregisters the receiver and dismisses the
     * progress dialog. An exception from unregistering is swallowed. The dialog reference is kept,
     * so repeated calls dismiss the same dialog again.
     */
    public void cancelSearchingForLocation () {
        mIsSearchingForLocation = false;

        MccService service = ((BoundActivityInterface) mParent).getService();
        if (service != null) {
            service.stopManualLocationRefresh();
        }

        try {
            LocalBroadcastManager.getInstance(mParent).unregisterReceiver(mLocationBroadcastReceiver);
        } catch (Exception e) {
            // Do nothing
        }

        if (mLocationProgressDialog != null) {
            mLocationProgressDialog.dismiss();
        }
    }

    /**
     * Cancels a download already running and shows a non-cancelable progress dialog whose Cancel
     * button stops the task. It then starts a task with the URL and request as its two parameters;
     * results come back through downloadFinished or downloadError.
     */
    public void startDownloadingData (String downloadUrl, String downloadRequest) {
        if (mIsDownloadingData) {
            cancelDownloadingData();
        }
        mIsDownloadingData = true;

        {
            AlertDialog.Builder builder = UITools.buildStandardProgressAlert(mParent, R.string.progress_downloading_data_title, R.string.progress_downloading_data_text);

            builder.setCancelable(false);

            builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownloadingData();
                }
            });

            mDownloadProgressDialog = builder.create();
            mDownloadProgressDialog.show();
        }

        // A new task is created for each download, since an AsyncTask instance can be executed
        // only once.
        mStoppableDownloadTask = new StoppableDownloadAsyncTask(this);
        mStoppableDownloadTask.execute(downloadUrl, downloadRequest);
    }

    /**
     * Dismisses the dialog before cancelling the task with interruption. downloadStopped does
     * nothing, so the listener hears nothing about a cancelled download. Any exception here is
     * swallowed.
     */
    public void cancelDownloadingData () {
        try {
            mIsDownloadingData = false;
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
            }

            // Skips a task that is already cancelled.
            if (mStoppableDownloadTask != null && !mStoppableDownloadTask.isCancelled()) {
                mStoppableDownloadTask.cancel(true);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * The alert's only button shows the coverage checker map in place of the current fragment in
     * the container.
     */
    public void displayNoLocationAlert () {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_unable_to_obtain_location_title, R.string.error_unable_to_obtain_location_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Fragment fragment = new CoverageCheckerMapFragment();
                FragmentManager fragmentManager = mParent.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Animations are set before replace so that they apply to it. The back stack entry
                // lets Back return to the previous fragment.
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.addToBackStack("coveragecheckermap");
                fragmentTransaction.replace(R.id.fragment_container, fragment, "coveragecheckermap").commit();

            }
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

    public void displayNoLocationServicesAlert () {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_no_location_services_title, R.string.error_no_location_services_text);

        builder.setCancelable(false);

        // Opens the system location settings. Cancel has no listener and just closes the dialog.
        builder.setPositiveButton(R.string.command_location_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mParent.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        builder.setNegativeButton(R.string.command_cancel, null);

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * The listener runs on OK. It may be null, in which case OK only closes the dialog.
     */
    public void displayConnectionErrorAlert (DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_connection_error_title, R.string.error_connection_error_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_ok, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void displayNoDataConnectionPrompt () {

        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_no_data_connection_title, R.string.error_no_data_connection_text);

        builder.setCancelable(false);

        // A failure to start the Wi-Fi settings screen, such as no activity to handle the intent,
        // is ignored.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    mParent.startActivity(myIntent);
                } catch (Exception e) {}
            }
        };

        builder.setPositiveButton(R.string.command_wifi_settings, listener);
        builder.setNegativeButton(R.string.command_cancel, null);

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Same pattern as the connection error alert: a non-cancelable dialog whose OK runs the given
     * listener, if there is one.
     */
    public void displayNoMobileConnectionErrorAlert (DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_mobile_connection_required_title, R.string.error_mobile_connection_required_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_ok, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void displayNetworkConnectionErrorAlert (DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = UITools.buildStandardAlert(mParent, R.drawable.dialog_alert_icon, R.string.error_network_connection_title, R.string.error_network_connection_text);

        builder.setCancelable(false);

        builder.setPositiveButton(R.string.command_ok, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Runs on each UPDATED broadcast; with no service or no fix it does nothing. Here a fix
     * exactly 300,000 ms old counts as outdated, while isCurrentLocationGood counts it as good.
     */
    private void locationUpdated () {
        long now = System.currentTimeMillis();
        long timeThresholdInMs = 300000; // 5 mins
        MccService service = ((BoundActivityInterface) mParent).getService();
        if (service != null) {
            Location location = service.getLocation();
            if (location != null) {
                long then = location.getTime();

                long delta = now - then;

                // For a good fix, the stop test looks for any bit shared with 1 or with 3. Setups
                // 1, 2 and 3 therefore all stop the search (2 & 3 = 2), and only setup 0 keeps it
                // running and reports every later good fix. The listener is told after cancelling,
                // when the dialog is already gone.
                if (delta < timeThresholdInMs) {
                    // We have a good location
                    if (((mSearchSetup & SETUP_STOP_AFTER_GOOD_FIX) != 0) || ((mSearchSetup & SETUP_STOP_AFTER_ANY_FIX) != 0)) {
                        // Stop searching for locations
                        cancelSearchingForLocation();
                    }
                    if (mListener != null) {
                        mListener.locationSearchSuccessful(this, location);
                    }
                } else {
                    // Outdated fix
                    if ((mSearchSetup & SETUP_STOP_AFTER_ANY_FIX) == SETUP_STOP_AFTER_ANY_FIX) {
                        // Stop the search for locations
                        cancelSearchingForLocation();
                        // Reached only when the setup has both bits set, that is setup 3. Setups
                        // 0, 1 and 2 ignore an outdated fix and keep waiting for a fresh one.
                        if (mListener != null) {
                            mListener.locationSearchSuccessful(this, location);
                        }
                    } else {
                        // Do nothing, it's not good enough
                    }
                }
            }
        }
    }

    /**
     * Only notifies the listener. The receiver has already cancelled the search, so the refresh is
     * stopped and the dialog dismissed by the time the listener runs.
     */
    private void locationTimedOut () {
        if (mListener != null) {
            mListener.locationSearchTimedOut(this);
        }
    }

    /**
     * Clears the flag and dismisses the dialog before passing the result on. An exception thrown
     * by the listener is swallowed.
     */
    @Override
    public void downloadFinished(StoppableDownloadAsyncTask task, String result) {
        try {
            mIsDownloadingData = false;
            if (mDownloadProgressDialog != null) {
                mDownloadProgressDialog.dismiss();
            }
            if (mListener != null) {
                mListener.dataDownloadSuccessful(this, result);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Dismisses the progress dialog and shows the network error alert with no OK action. The
     * listener is not called.
     */
    @Override
    public void downloadError(StoppableDownloadAsyncTask task, Exception e) {
        if (mDownloadProgressDialog != null) {
            mDownloadProgressDialog.dismiss();
        }
        displayNetworkConnectionErrorAlert(null);
    }

    /**
     * Nothing to do here, because cancelDownloadingData already dismissed the dialog and cleared
     * the flag.
     */
    @Override
    public void downloadStopped(StoppableDownloadAsyncTask task) {

    }

    /**
     * Routes the two manual-refresh actions. Only these two filters are registered, so the action
     * always matches one of them.
     */
    private class LocationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED")) {
                locationUpdated();
            } else if (action.equals("com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT")) {
                // Cancelling first stops the refresh and removes the dialog before the listener is
                // told.
                cancelSearchingForLocation();
                locationTimedOut();
            }
        }
    }


}
