/*
 * Callbacks that DummyFtpUploader makes from its own thread; uploadSize is the byte count it wrote
 * and duration is in milliseconds.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public interface DummyFtpUploaderListener
{
	public void ftpUploaderStarted(DummyFtpUploader ftpUploadTest, String server);
	public void ftpUploaderFinished(DummyFtpUploader ftpUploadTest, String server, long uploadSize, long duration);
	public void ftpUploaderFinishedWithError(DummyFtpUploader ftpUploadTest, String server, Throwable error);	
}
