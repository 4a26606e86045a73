/*
 * Called on DummyFileUploader's own thread: started before the socket opens, then finished with
 * bytes sent and timings, or error.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public interface DummyFileUploaderListener {

	public void fileUploaderStarted(DummyFileUploader task, String url);
	public void fileUploaderFinished(DummyFileUploader task, String url, long fileSize, long connectTime, long totalTime);
	public void fileUploaderFinishedWithError(DummyFileUploader task, String url, Throwable throwable);
	
}
