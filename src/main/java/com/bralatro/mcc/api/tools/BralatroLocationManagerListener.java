package com.bralatro.mcc.api.tools;

import android.location.Location;

/**
 * Receives the results of a BralatroLocationManager refresh.
 */
public interface BralatroLocationManagerListener {

    void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location);

    /**
     * The refresh ran for its whole timeout and has been stopped.
     */
    void locationManagerTimedOut(BralatroLocationManager locationManager);

    void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean enabled);
}
