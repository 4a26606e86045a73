package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Receives the automatic alerts tracked by AlertCollector. alertType is one of the
 * AlertCollector *_ALERT constants.
 */
public interface AlertCollectorListener {

    void alertEventStarted(AlertEvent alertEvent, int alertType);

    /**
     * @param failed true when the event was closed by a shutdown rather than after the usual
     *               end delay
     */
    void alertEventEnded(AlertEvent alertEvent, int alertType, boolean failed);
}
