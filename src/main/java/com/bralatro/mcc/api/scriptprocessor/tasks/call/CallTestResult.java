/*
 * Holds the outcome of one call test and turns it into a JSON object for reporting. Setters record
 * the dialled number, duration, circuit-switch fallback time, a numeric failure with its type, and
 * a JSON string of service tracker points. toJson writes all of these except the tracker points
 * and marks the call successful when the failure value is zero.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class CallTestResult extends TestResult
{
    private String  mNumber;
    /**
     * Minus one means no duration was set; toJson writes the value unchanged, so an unset duration
     * appears as -1.
     */
    private long    mDuration = -1;
    private long    mCircuitSwitchFallbackTime = -1;
    /**
     * Zero means success; any other value, negative ones included, makes isSuccessfulCall return
     * false.
     */
    private int     mFailure = 0;
    private String  mFailureType = null;
    private String  mServiceTrackerPointsJsonString = null;

    public String getNumber()
    {
        return mNumber;
    }

    public void setNumber(String number)
    {
        mNumber = number;
    }

    public long getDuration()
    {
        return mDuration;
    }

    public void setDuration(long duration)
    {
        mDuration = duration;
    }

    public boolean isSuccessfulCall()
    {
        return mFailure == 0;
    }

    public int getFailure()
    {
        return mFailure;
    }

    public void setFailure(int failure)
    {
        mFailure = failure;
    }

    public String getFailureType()
    {
        return mFailureType;
    }

    public void setFailureType(String failureType)
    {
        mFailureType = failureType;
    }

    public long getCircuitSwitchFallbackTime()
    {
        return mCircuitSwitchFallbackTime;
    }

    public void setCircuitSwitchFallbackTime(long circuitSwitchFallbackTime)
    {
        mCircuitSwitchFallbackTime = circuitSwitchFallbackTime;
    }

    public String getServiceTrackerPoints()
    {
        return mServiceTrackerPointsJsonString;
    }

    public void setServiceTrackerPoints(String json)
    {
        mServiceTrackerPointsJsonString = json;
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("type", "calltest");
            // Number and failure type are written only when set, so their keys are absent rather
            // than null, while duration and csfb_time are written with -1 when unset.
            if (mNumber != null)
            {
                result.put("number", mNumber);
            }
            result.put("duration", mDuration);
            if (isError())
            {
                result.put("error", true);
            }
            else
            {
                result.put("error", false);
            }

            // call_successful comes from the failure value, not from the inherited error flag
            // written above.
            result.put("call_successful", isSuccessfulCall());
            result.put("failure", mFailure);
            if (mFailureType != null)
            {
                result.put("failure_type", mFailureType);
            }
            result.put("csfb_time", mCircuitSwitchFallbackTime);
        }
        catch (Exception e)
        {
            // On a JSON failure the fields written so far are returned.
            return result;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "" +
                "Number:" + mNumber +
                " Duration:" + mDuration +
                " ErrorCode:" + getErrorCode() +
                " Failure:" + mFailure +
                " FailureType:" + mFailureType;
    }
}
