package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Receives the call events tracked by CallCollector (callId is one of the CallCollector *_ALERT
 * constants) and the MOS scores measured by CallCollectorPingSampler during a call.
 */
public interface CallCollectorListener {

    void callEventStarted(AlertEvent callEvent, int callId);

    void callEventEnded(AlertEvent callEvent, int callId);

    /**
     * @param mosScore   the estimated mean opinion score
     * @param avgPing    the average ping time of the sample, in ms
     * @param avgJitter  the average jitter of the sample, in ms
     */
    void callEventMosScoreCalculated(double mosScore, int avgPing, int avgJitter);
}
