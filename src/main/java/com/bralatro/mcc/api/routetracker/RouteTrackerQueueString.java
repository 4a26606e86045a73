package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Body and uids taken from the route queue (RouteTrackerQueue.getRoutesXml).
 */
public class RouteTrackerQueueString extends QueueString {

    public RouteTrackerQueueString(String mimeType) {
        super(mimeType);
    }
}
