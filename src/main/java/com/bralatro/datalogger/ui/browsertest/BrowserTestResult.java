/*
 * Result of one page load: URL, setup time, load time, bytes received, order and label, plus the
 * error state inherited from TestResult. toJson writes the URL, times, bytes and error fields and
 * maps the numeric error code to a name.
 */
package com.bralatro.datalogger.ui.browsertest;

import org.json.JSONObject;

public class BrowserTestResult extends TestResult {
	
	/**
	 * Indexed by error code: 0 means no error, and 1 to 4 line up with the BrowserTestTask ERROR_
	 * constants, so ERROR_SOCKET_TIMEOUT (4) gives "NETWORK_TIMEOUT".
	 */
	public static final String[] ERROR_CODES = {
		"NO_ERROR",
		"FILE_NOT_FOUND",
		"NETWORK_ERROR",
		"INTERNAL_ERROR",
		"NETWORK_TIMEOUT"
	};
	
	private String mUrl;
	private long mPingTime;
	private long mPageLoadTime;
	private long mTestBytesReceived;
	private long mOrder;
	private String mLabel;
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// A failing put is swallowed, so the returned object may lack the later keys.
		try {
			json.put("url", mUrl);
			// setup_time carries the ping time, the gap between the load request and the first
			// page start.
			json.put("setup_time", mPingTime);
			json.put("duration", mPageLoadTime);
			json.put("data_downloaded", mTestBytesReceived);
			if (isError()) {
				json.put("error", true);
			}
			else {
				json.put("error", false);
			}
			
			// A code outside the table throws an index exception and is reported as INTERNAL_ERROR
			// instead.
			try {
				json.put("browser_error_code", ERROR_CODES[getErrorCode()]);
			}
			catch (Exception e) {
				json.put("browser_error_code", ERROR_CODES[BrowserTestTask.ERROR_INTERNAL_ERROR]);
			}
			
		} catch (Exception e) {
		}
		return json;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long mOrder) {
		this.mOrder = mOrder;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
	public String getUrl() {
		return mUrl;
	}
	public long getPingTime() {
		return mPingTime;
	}
	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}
	public long getPageLoadTime() {
		return mPageLoadTime;
	}
	public void setPageLoadTime(long pageLoadTime) {
		this.mPageLoadTime = pageLoadTime;
	}
	public long getTestBytesReceived() {
		return mTestBytesReceived;
	}
	public void setTestBytesReceived(long testBytesReceived) {
		this.mTestBytesReceived = testBytesReceived;
	}
	@Override
	public String toString() {
		return "[url=" + mUrl  + " pageLoadTime=" + mPageLoadTime
				+ " size=" + mTestBytesReceived + " ping=" + mPingTime + "]";
	}

}
