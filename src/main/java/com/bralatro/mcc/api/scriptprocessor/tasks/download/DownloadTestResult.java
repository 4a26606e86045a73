package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a transfer test. Speeds are in bytes per second, sizes in bytes and times in ms.
 *
 * Speed samples are kept as JSON strings, each a service point (as from
 * MiniTrackerPoint.toJsonObject, without its time) plus "elapsed" (ms since the transfer
 * started), "size" (bytes transferred so far) and "rate" (bytes per second over the sample).
 * The test tasks supply them ready made through setJsonSpeedSamples; a single thread builds them
 * from its chunks with setSpeedSamples. Either call replaces the samples held before.
 */
public class DownloadTestResult extends TestResult {

    private String mUrl;
    private long mDuration = 0;
    private long mSize = 0;
    private long mAvgSpeed = 0;
    private long mMaxSpeed = 0;
    private long mMinSpeed = 0;
    private long mPingTime = 0;
    private String mTechnology;
    private int mTechnologyType = 0;
    private boolean mMultithreaded = false;
    private ArrayList<String> mJsonSpeedSamples = null;

    public DownloadTestResult() {
        super();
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

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getAvgSpeed() {
        return mAvgSpeed;
    }

    public void setAvgSpeed(long avgSpeed) {
        this.mAvgSpeed = avgSpeed;
    }

    public long getMaxSpeed() {
        return mMaxSpeed;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.mMaxSpeed = maxSpeed;
    }

    public long getMinSpeed() {
        return mMinSpeed;
    }

    public void setMinSpeed(long minSpeed) {
        this.mMinSpeed = minSpeed;
    }

    /**
     * Time from the request to the first response, in ms.
     */
    public long getPingTime() {
        return mPingTime;
    }

    public void setPingTime(long pingTime) {
        this.mPingTime = pingTime;
    }

    /**
     * Network type name, as from DataCollectorStrings.getNetworkTypeString.
     */
    public String getTechnology() {
        return mTechnology;
    }

    public void setTechnology(String technology) {
        this.mTechnology = technology;
    }

    public int getTechnologyType() {
        return mTechnologyType;
    }

    public void setTechnologyType(int technologyType) {
        this.mTechnologyType = technologyType;
    }

    public boolean getMultithreaded() {
        return mMultithreaded;
    }

    public void setMultithreaded(boolean multithreaded) {
        this.mMultithreaded = multithreaded;
    }

    /**
     * Stores a copy of the list, so samples the caller adds later are not included.
     */
    public void setJsonSpeedSamples(ArrayList<String> jsonSpeedSamples) {
        if (jsonSpeedSamples != null) {
            mJsonSpeedSamples = new ArrayList<String>(jsonSpeedSamples);
        } else {
            mJsonSpeedSamples = null;
        }
    }

    /**
     * Builds the samples from a thread's chunks, in arrival order. Consecutive chunks are merged
     * until they span at least minimumSampleDuration ms; a value of 0 or less makes every chunk
     * a sample. A trailing group shorter than that is still kept. Each sample takes the service
     * point of its last chunk. For example, chunks of 120 ms and 150 ms with 30000 and 45000 bytes
     * and a minimum of 250 give one sample with rate 75000 * 1000 / 270 = 277777.
     */
    public void setSpeedSamples(ArrayList<TimedDataChunk> chunks, long minimumSampleDuration) {
        mJsonSpeedSamples = new ArrayList<String>();
        if (chunks == null) {
            return;
        }

        long totalBytes = 0;
        long sampleBytes = 0;
        long sampleDuration = 0;
        // Indexed so a chunk appended by the transfer thread meanwhile does not break the loop.
        int count = chunks.size();
        for (int i = 0; i < count; i++) {
            TimedDataChunk chunk = chunks.get(i);
            totalBytes += chunk.getBytes();
            sampleBytes += chunk.getBytes();
            sampleDuration += chunk.getDuration();

            if (sampleDuration >= minimumSampleDuration || i == count - 1) {
                try {
                    JSONObject sample;
                    if (chunk.getServicePointJsonString() != null) {
                        sample = new JSONObject(chunk.getServicePointJsonString());
                        // The point's own time is dropped, as in the samples the tasks take.
                        sample.remove("time");
                    } else {
                        sample = new JSONObject();
                    }
                    sample.put("elapsed", chunk.getTimestamp());
                    sample.put("size", totalBytes);
                    if (sampleDuration > 0) {
                        sample.put("rate", (sampleBytes * 1000) / sampleDuration);
                    } else {
                        sample.put("rate", 0);
                    }
                    mJsonSpeedSamples.add(sample.toString());
                } catch (Exception e) {
                }
                sampleBytes = 0;
                sampleDuration = 0;
            }
        }
    }

    public boolean hasSpeedSamples() {
        return mJsonSpeedSamples != null && !mJsonSpeedSamples.isEmpty();
    }

    /**
     * The samples as a JSON array, or null when there are none. A sample that is not valid JSON
     * is left out.
     */
    public JSONArray getJsonSpeedSamples() {
        if (!hasSpeedSamples()) {
            return null;
        }
        JSONArray samples = new JSONArray();
        for (String sample : mJsonSpeedSamples) {
            try {
                samples.put(new JSONObject(sample));
            } catch (Exception e) {
            }
        }
        return samples;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("type", "download");
            result.put("timestamp", getTimestamp());
            result.put("download_avg", getAvgSpeed());
            result.put("download_max", getMaxSpeed());
            result.put("network_type", getTechnology());
            result.put("mobile_data_subtype", getTechnology());
            result.put("download_duration", getDuration());
            result.put("download_url", getUrl());
            result.put("timeout", hasTimedOut());
            result.put("error_code", getErrorCode());
        } catch (Exception e) {
            // Any failure while building gives null rather than a partly filled object.
            result = null;
        }

        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [url=" + mUrl + ", duration=" + mDuration + "ms, size=" + mSize
                + " bytes, avg=" + mAvgSpeed + " bytes/sec, max=" + mMaxSpeed + " bytes/sec, min=" + mMinSpeed
                + " bytes/sec, ping=" + mPingTime + "ms, technology=" + mTechnology + ", multithreaded=" + mMultithreaded
                + ", errorCode=" + getErrorCode() + ", timedOut=" + hasTimedOut() + "]";
    }
}
