package com.bralatro.mcc.api.queue;

/**
 * Body and uids taken from the JSON event queue (EventQueue.toJsonEventQueueString).
 */
public class EventQueueString extends QueueString {

    public EventQueueString(String mimeType) {
        super(mimeType);
    }
}
