/*
 * Records one measured slice of a transfer: bytes moved over a duration, the speed derived from
 * them, a running total and optional service point JSON, with text and CSV forms for logs.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public final class TimedDataChunk implements Serializable {

	private static final long serialVersionUID = -8799223177300914785L;

    // timestamp of this chunk
	private long mTimestamp = 0;

	// the duration of this chunk in milliseconds
	private long mDuration = 0;

	// the number of bytes transferred during this chunk
	private long mBytes = 0;

    // the speed (bytes per second) during this chunk
    private long mSpeed = 0;

    // cumulative bytes for this test
    private long mTotalBytes = 0;

    // Service point information for this chunk
    private String mServicePointJsonString = null;

    public TimedDataChunk(long timestamp, long duration, long bytes, String servicePointJsonString){
		mTimestamp = timestamp;
		mDuration = duration;
		mBytes = bytes;
        if(mDuration > 0) {
            // Speed is in bytes per second: 50000 bytes over 250 ms gives 1000 × 50000 / 250 =
            // 200000. A zero or negative duration yields 0 instead of dividing by zero.
            mSpeed = (long)(1000.0 * (double)mBytes / (double) mDuration); // bytes per second
        } else {
            mSpeed = 0;
        }
        mServicePointJsonString = servicePointJsonString;
	}

    public TimedDataChunk(TimedDataChunk chunk){
        mTimestamp = chunk.getTimestamp();
        mDuration = chunk.getDuration();
        mSpeed = chunk.getSpeed();
        mBytes = chunk.getBytes();
        mServicePointJsonString = chunk.getServicePointJsonString();
    }

    /**
     * The cumulative total is set separately after construction and appears only in toCsvString.
     */
    public void setTotalBytes(long bytes) {
        mTotalBytes = bytes;
    }

    public final long getTimestamp() {
        return mTimestamp;
    }

    public final long getDuration() {
        return mDuration;
    }

    public final long getBytes() {
        return mBytes;
    }

    public final long getSpeed() {
        return mSpeed;
    }

    @Override
    public final String toString(){
        String result = "";
        // Bytes per second times 8 over 1000 gives kilobits per second, so 200000 B/s shows as
        // 1600 kbps; the division is done on longs before rounding.
        result += mBytes + " bytes in " + mDuration + " ms - " + BralatroTools.round((mSpeed*8)/1000, 2) + " kbps";
        return result;
    }

    public final String toCsvString(){
        String result = "";
        result += mTimestamp + ","
                + mTotalBytes + ","
                + mBytes + ","
                + mDuration + ","
                + mSpeed + ","
                + BralatroTools.round((mSpeed*8)/1000, 2);
        return result;
    }

    public final String getServicePointJsonString() { return mServicePointJsonString; }

    /**
     * Column names match the fields toCsvString writes, in the same order.
     */
    public static final String csvHeaderString(){
        String result = "";
        result += "Timestamp,Total Size,Size,Duration,Speed,Kbps";
        return result;
    }

}
