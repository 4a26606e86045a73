package com.bralatro.datalogger.ui.callback;

import com.bralatro.mcc.api.queue.QueueString;

/**
 * Body and uids taken from the callback request queue (CallbackRequestQueue.getCallbackRequestsXml).
 */
public class CallbackRequestQueueString extends QueueString {

    public CallbackRequestQueueString(String mimeType) {
        super(mimeType);
    }
}
