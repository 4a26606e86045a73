package com.bralatro.mcc.api;

import android.location.Location;

/**
 * Told by the DataCollector when the state it holds changes. Every change also fires
 * dataCollectorChanged, after the more specific callback.
 */
public interface DataCollectorListener {

    void dataCollectorChanged();

    void dataCollectorSignalStrengthChanged();

    void dataCollectorServiceStateChanged();

    void dataCollectorCellChanged();

    /**
     * @param newState a TelephonyManager.CALL_STATE_* value
     */
    void dataCollectorCallStateChanged(int newState);

    void dataCollectorBatteryStateChanged();

    void dataCollectorLocationChanged(Location location);
}
