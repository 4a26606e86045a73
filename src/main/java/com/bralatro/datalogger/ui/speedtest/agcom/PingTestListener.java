/*
 * Callbacks a PingTest uses to report each raw line of ping output, and then either the final
 * average and jitter in milliseconds or the exception that ended the run.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public interface PingTestListener {

    void pingTestStarted(PingTest pingTest, String url);
    void pingTestPingComplete(PingTest pingTest, String url, String response);
    void pingTestFinished(PingTest pingTest, String url, long avgPingTime, long jitter);
    void pingTestFinishedWithError(PingTest pingTest, String url, Exception e);
}
