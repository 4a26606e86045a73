package com.bralatro.mcc.api.datamonitor;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Body and uids taken from the data monitor report queue (DataMonitorQueue.getDataReportsXml).
 */
public class DataMonitorQueueString extends QueueString {

    public DataMonitorQueueString(String mimeType) {
        super(mimeType);
    }
}
