/*
 * Callbacks that FileDownloader makes from its thread. duration is the time to the response in ms.
 * pageLoadTime is the body read time in ms. data is null unless the body was requested.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public interface FileDownloaderListener
{
	public void fileDownloaderStarted(FileDownloader fileDownloader, String url);
	public void fileDownloaderReceivedResponse(FileDownloader fileDownloader, String url, int responseCode, long duration);
	public void fileDownloaderFinished(FileDownloader fileDownloader, String url, String data, int dataTransferred, long duration, long pageLoadTime);
	public void fileDownloaderFinishedWithError(FileDownloader fileDownloader, String url, Throwable error);	
}
