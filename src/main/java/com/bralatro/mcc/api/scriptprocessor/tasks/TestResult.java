/*
 * Base state shared by test results: an error code that starts as TestTask.ERROR_NO_ERROR, a
 * timed-out flag and a timestamp, with toJson giving the common fields.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks;

import org.json.JSONObject;

public abstract class TestResult {

    private int mErrorCode = TestTask.ERROR_NO_ERROR;
    private boolean mTimedOut = false;
    private long mTimestamp = 0L;

    protected TestResult() { }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isError() {
        // Any code other than ERROR_NO_ERROR counts as an error, including ERROR_NOT_EXECUTED.
        return mErrorCode != TestTask.ERROR_NO_ERROR;
    }

    public boolean hasTimedOut() {
        return mTimedOut;
    }

    public void setTimedOut(boolean timedOut) {
        mTimedOut = timedOut;
    }

    public long getTimestamp() {
        return mTimestamp;
    }


    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public JSONObject toJson() {
        // Builds an object with type "testresult" and the stored timestamp; any exception while
        // building returns null instead.
        try {
            JSONObject result = new JSONObject();
            result.put("type", "testresult");
            result.put("timestamp", this.getTimestamp());
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

}
