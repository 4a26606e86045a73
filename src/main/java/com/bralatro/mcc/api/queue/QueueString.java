package com.bralatro.mcc.api.queue;

import java.util.ArrayList;

/**
 * The request body built from a queue, together with the uids of the entries it holds, so the
 * sender can remove exactly those entries once the body has been accepted. The queues each use
 * their own thin subclass.
 */
public class QueueString {

    private String mMimeType;
    private String mString = "";
    private ArrayList<String> mUids = new ArrayList<String>();

    /**
     * @param mimeType content type of the body, "text/plain" for JSON events and "text/xml" for
     *                 the XML queues
     */
    public QueueString(String mimeType) {
        mMimeType = mimeType;
    }

    public void addUid(String uid) {
        mUids.add(uid);
    }

    public void setString(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }

    public ArrayList<String> getUids() {
        return mUids;
    }

    /**
     * The number of queue entries in the body, which is the number of uids added.
     */
    public int size() {
        return mUids.size();
    }

    /**
     * The body itself, so the string can be logged as the request that was sent.
     */
    @Override
    public String toString() {
        return mString;
    }
}
