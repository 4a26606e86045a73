/*
 * Holds the outcome of one ping test: the target URL, the mean ping time, the jitter, an optional
 * duration and a copy of the individual ping times with the slowest 5% dropped. The task that
 * computes these values fills them in through the setters. toJson then combines the mean, jitter
 * and URL with the inherited timestamp, timeout flag and error code into the object reported for
 * the test.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class PingTestResult extends TestResult
{
    private String mUrl;
    private long mDuration = 0;
    private long mPingTime = 0;
    private ArrayList<Long> mPingTimes;
    private long mPingJitter = 0;

    public long getJitter() {
        return mPingJitter;
    }

    public void setJitter(long pingJitter) {
        this.mPingJitter = pingJitter;
    }

    public ArrayList<Long> getPingTimes() {
        return mPingTimes;
    }

    public void setPingTimes(ArrayList<Long> pingTimes) {
        // Works on its own copy, so the caller's list keeps all its samples; integer division
        // means fewer than 20 pings removes none, and 40 pings removes 2.
        mPingTimes = new ArrayList<>();
        mPingTimes.addAll(pingTimes);

        // Remove Top 5% of Pings
        int numberToRemove = (mPingTimes.size() * 5)/100;
        for(int i=0; i<numberToRemove; i++)
        {
            long max = Integer.MIN_VALUE;
            int position = -1;
            for(int j=0; j<mPingTimes.size(); j++)
            {
                Long pingTime = mPingTimes.get(j);
                // Strict comparison picks the first of several equal maxima, so each pass removes
                // exactly one sample.
                if(pingTime > max)
                {
                    max = pingTime;
                    position = j;
                }
            }
            mPingTimes.remove(position);
        }
    }

    public long getPingTime() {
        return mPingTime;
    }

    public void setPingTime(long pingTime) {
        this.mPingTime = pingTime;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("type", "ping");
            json.put("timestamp", getTimestamp());
            json.put("data_ping_time", getPingTime());
            json.put("data_ping_jitter", getJitter());

            json.put("data_ping_url", getUrl());

            json.put("timeout", hasTimedOut());
            json.put("error_code", getErrorCode());

            return json;
        } catch (Exception e) {
        }
        // Any exception while building the JSON yields null rather than a partial object.
        return null;
    }
}
