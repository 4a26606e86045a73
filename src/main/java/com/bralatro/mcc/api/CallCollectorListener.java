package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Receives the call events tracked by CallCollector (alertType is one of the CallCollector *_ALERT
 * constants) and the MOS scores measured by CallCollectorPingSampler during a call.
 */
public interface CallCollectorListener {

    void callEventStarted(AlertEvent callEvent, int alertType);

    void callEventEnded(AlertEvent callEvent, int alertType);

    /**
     * @param mosScore   the estimated mean opinion score
     * @param avgPing    the average ping time of the sample, in ms
     * @param avgJitter  the average jitter of the sample, in ms
     */
    void callEventMosScoreCalculated(double mosScore, int avgPing, int avgJitter);
}
