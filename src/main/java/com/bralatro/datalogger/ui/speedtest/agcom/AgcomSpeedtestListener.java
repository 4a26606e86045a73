/*
 * Callback contract for a speedtest run. The int codes name each task in its started, finished and
 * error events, and agcomTestComplete signals that the whole queue has drained.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

public interface AgcomSpeedtestListener {

	public static final int AGCOM_PING				= 0;
	public static final int AGCOM_PAGE_LOAD			= 1;
	public static final int AGCOM_HTTP_DOWNLOAD 	= 2;
	public static final int AGCOM_HTTP_UPLOAD 		= 3;
	public static final int AGCOM_FTP_DOWNLOAD 		= 4;
	public static final int AGCOM_FTP_UPLOAD 		= 5;
	public static final int AGCOM_DELAY 			= 6;
	
	public void agcomTestComplete();
	public void agcomTaskStarted(int task);
	public void agcomTaskFinished(int task);
	public void agcomTaskFinishedWithError(int task);
	
}
