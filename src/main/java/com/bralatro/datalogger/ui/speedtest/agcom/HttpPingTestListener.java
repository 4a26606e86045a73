package com.bralatro.datalogger.ui.speedtest.agcom;

/**
 * HttpPingTest never calls pingTestStarted. In pingTestFinished, pingtime is the trimmed mean,
 * both values are in ms, and message is free text.
 */
public interface HttpPingTestListener
{
	public void pingTestStarted(HttpPingTest pingTest, String url);
	public void pingTestPingComplete(HttpPingTest pingTest, String url, String message);
	public void pingTestFinished(HttpPingTest pingTest, String url, long pingtime, long jitter);
	public void pingTestFinishedWithError(HttpPingTest pingTest, String url, Exception e);	
}
