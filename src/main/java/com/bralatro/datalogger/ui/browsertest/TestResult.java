/*
 * Base result shared by test outcomes: an error code where 0 means success, a timeout flag and a
 * timestamp set by the caller. Subclasses supply the JSON form.
 */
package com.bralatro.datalogger.ui.browsertest;

import org.json.JSONObject;

public abstract class TestResult {
	
	private int mErrorCode = 0;
	private boolean mTimedOut = false;
	private long mTimestamp = 0;
	
	public TestResult() {}
	
	public void setErrorCode(int value) {
		mErrorCode = value;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Any non-zero code counts as an error.
	 */
	public boolean isError() {
		return (mErrorCode != 0);
	}

    public boolean hasTimedOut() {
        return mTimedOut;
    }
    public void setTimedOut(boolean value) {
        this.mTimedOut = value;
    }

    public void setTimestamp(long value) {
        this.mTimestamp = value;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    
    public abstract JSONObject toJson();

}
