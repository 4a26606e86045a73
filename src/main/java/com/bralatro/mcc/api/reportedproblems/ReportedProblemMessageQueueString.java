package com.bralatro.mcc.api.reportedproblems;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Body and uids taken from the reported problem message queue (ReportedProblemMessageQueue.getMessagesXml).
 */
public class ReportedProblemMessageQueueString extends QueueString {

    public ReportedProblemMessageQueueString(String mimeType) {
        super(mimeType);
    }
}
