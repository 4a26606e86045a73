package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Wraps android.location.LocationManager. refreshLocation requests updates from the GPS and/or
 * network providers and passes each fix to the listener until stopLocationRefresh is called or the
 * timeout runs out. Callbacks arrive on the main thread.
 */
public class BralatroLocationManager {

    private static final String TAG = "BralatroLocationManager";

    /**
     * Provider flags for refreshLocation; 3 asks for both.
     */
    public static final int PROVIDER_GPS = 1;
    public static final int PROVIDER_NETWORK = 2;

    /**
     * compareLocations: a fix this much newer (ms) wins whatever its accuracy, and a newer fix
     * from the same provider may be up to this much less accurate (m).
     */
    private static final long SIGNIFICANT_TIME_DIFFERENCE = 2 * 60 * 1000;
    private static final float SIGNIFICANT_ACCURACY_DIFFERENCE = 200;

    /**
     * compareLocationsForNavigation: a fix this much newer (ms) wins whatever its accuracy.
     */
    private static final long NAVIGATION_TIME_DIFFERENCE = 10 * 1000;

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BralatroLocationManagerListener mListener = null;
    private boolean mRefreshing = false;
    private final HashMap<String, Boolean> mProviderStates = new HashMap<>();

    public BralatroLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setListener(BralatroLocationManagerListener listener) {
        mListener = listener;
    }

    /**
     * Starts (or restarts) a location refresh.
     *
     * @param timeout   ms after which the refresh stops and the listener is told it timed out; 0
     *                  for no timeout
     * @param providers PROVIDER_GPS and/or PROVIDER_NETWORK
     */
    public synchronized void refreshLocation(long timeout, int providers) {
        stopLocationRefresh();
        mRefreshing = true;

        if ((providers & PROVIDER_GPS) != 0) requestUpdates(LocationManager.GPS_PROVIDER);
        if ((providers & PROVIDER_NETWORK) != 0) requestUpdates(LocationManager.NETWORK_PROVIDER);

        if (timeout > 0) {
            mHandler.postDelayed(mTimeoutRunnable, timeout);
        }
    }

    public synchronized void stopLocationRefresh() {
        mRefreshing = false;
        mHandler.removeCallbacks(mTimeoutRunnable);
        try {
            mLocationManager.removeUpdates(mLocationListener);
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }
    }

    public synchronized void shutdown() {
        stopLocationRefresh();
        mListener = null;
    }

    private void requestUpdates(String provider) {
        try {
            mProviderStates.put(provider, mLocationManager.isProviderEnabled(provider));
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        }
    }

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BralatroLocationManagerListener listener;
            synchronized (BralatroLocationManager.this) {
                if (!mRefreshing) return;
                stopLocationRefresh();
                listener = mListener;
            }
            BralatroTools.log(TAG, "Location refresh timed out");
            if (listener != null) listener.locationManagerTimedOut(BralatroLocationManager.this);
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BralatroLocationManagerListener listener;
            synchronized (BralatroLocationManager.this) {
                if (!mRefreshing) return;
                listener = mListener;
            }
            if (listener != null) listener.locationManagerLocationUpdated(BralatroLocationManager.this, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            providerStateChanged(provider, true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            providerStateChanged(provider, false);
        }
    };

    /**
     * Tells the listener only about real changes: registering for a disabled provider also
     * reports it as disabled, and the listener may restart the refresh in response.
     */
    private void providerStateChanged(String provider, boolean enabled) {
        BralatroLocationManagerListener listener;
        synchronized (this) {
            Boolean previous = mProviderStates.put(provider, enabled);
            if (previous != null && previous == enabled) return;
            listener = mListener;
        }
        BralatroTools.log(TAG, "Location provider " + provider + (enabled ? " enabled" : " disabled"));
        if (listener != null) listener.locationManagerProviderStateChanged(this, provider, enabled);
    }

    /**
     * @return the better of the last known GPS and network fixes, or null if there is neither
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = getLastKnownLocation(lm, LocationManager.GPS_PROVIDER);
        Location network = getLastKnownLocation(lm, LocationManager.NETWORK_PROVIDER);

        int compare = compareLocations(gps, network);
        if (compare == 0) return gps;
        if (compare == 1) return network;
        return null;
    }

    private static Location getLastKnownLocation(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            return null;
        }
    }

    /**
     * Picks the better of two fixes: a significantly newer one, otherwise the more accurate one, or
     * a newer one that is not (much, for the same provider) less accurate.
     *
     * @return 0 for loc1, 1 for loc2, -1 if both are null
     */
    public static int compareLocations(Location loc1, Location loc2) {
        if (loc1 == null && loc2 == null) return -1;
        if (loc2 == null) return 0;
        if (loc1 == null) return 1;

        long timeDelta = loc1.getTime() - loc2.getTime();
        if (timeDelta > SIGNIFICANT_TIME_DIFFERENCE) return 0;
        if (timeDelta < -SIGNIFICANT_TIME_DIFFERENCE) return 1;

        float accuracyDelta = getAccuracy(loc1) - getAccuracy(loc2);
        boolean isNewer = timeDelta > 0;
        boolean sameProvider = (loc1.getProvider() == null) ? loc2.getProvider() == null : loc1.getProvider().equals(loc2.getProvider());

        if (accuracyDelta < 0) return 0;
        if (isNewer && accuracyDelta == 0) return 0;
        if (isNewer && sameProvider && accuracyDelta <= SIGNIFICANT_ACCURACY_DIFFERENCE) return 0;
        return 1;
    }

    /**
     * Like compareLocations, but freshness counts first: a fix more than 10 s newer wins, otherwise
     * the more accurate one (loc1 on a tie).
     *
     * @return 0 for loc1, 1 for loc2, -1 if both are null
     */
    public static int compareLocationsForNavigation(Location loc1, Location loc2) {
        if (loc1 == null && loc2 == null) return -1;
        if (loc2 == null) return 0;
        if (loc1 == null) return 1;

        long timeDelta = loc1.getTime() - loc2.getTime();
        if (timeDelta > NAVIGATION_TIME_DIFFERENCE) return 0;
        if (timeDelta < -NAVIGATION_TIME_DIFFERENCE) return 1;

        return (getAccuracy(loc1) <= getAccuracy(loc2)) ? 0 : 1;
    }

    /**
     * A fix without an accuracy counts as the least accurate.
     */
    private static float getAccuracy(Location location) {
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }
}
