/*
 * Plain holder of four public long values from one test (size, duration, time and jitter), all set
 * by the constructor and freely writable afterwards.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public class TestResult {

    public TestResult(long size, long duration, long time, long jitter) {
        this.size = size;
        this.duration = duration;
        this.time = time;
        this.jitter = jitter;
    }

    public long size = 0;
    public long duration = 0;
    public long time = 0;
    public long jitter = 0;
}
