package com.bralatro.mcc.api.speedtest;

import org.json.JSONArray;

/**
 * Figures of one speed test stage as handed to a SpeedTestManagerListener. Speeds are in bytes
 * per second, size in bytes and duration in ms.
 */
public class SpeedTestStats {

    public String technologyTypeString;
    public int technologyType;
    public long speedAvg;
    public long speedMax;
    public long size;
    public long duration;
    public String url;
    public boolean multithreaded;
    /**
     * Set only when the stage finishes; may be null.
     */
    public JSONArray speedSamples;

    public SpeedTestStats() {
    }

    /**
     * Copies every field. The samples array is shared, not copied.
     */
    public SpeedTestStats(SpeedTestStats stats) {
        technologyTypeString = stats.technologyTypeString;
        technologyType = stats.technologyType;
        speedAvg = stats.speedAvg;
        speedMax = stats.speedMax;
        size = stats.size;
        duration = stats.duration;
        url = stats.url;
        multithreaded = stats.multithreaded;
        speedSamples = stats.speedSamples;
    }
}
