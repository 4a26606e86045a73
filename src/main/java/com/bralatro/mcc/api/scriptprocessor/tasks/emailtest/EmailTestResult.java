/*
 * Holds the outcome of one email timing test. It records the server, port, payload size and TLS
 * flag, the sender and recipient, and the ping and total times in milliseconds, alongside the
 * error code kept by the TestResult parent. EmailThread fills one in after a run, and
 * EmailTestTask fills one in on timeout; both hand it to the task's listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class EmailTestResult extends TestResult {

	private String mHostName;
	private int mPort;
	private int mEmailSize;
	private boolean mIsSecure;
	private String mEmailAddressFrom;
	private String mEmailAddressTo;
	/**
	 * Both times start at 0, so a result whose time setters are never called reports zero.
	 */
	private long mPingTime = 0L;
	private long mTotalTime = 0L;

    @Override
    public String toString() {
    	// Builds a one-line log text from most fields; total time and error code are not included.
    	StringBuilder sb = new StringBuilder();
    	sb.append("HOST = ").append(mHostName).append(" (").append(mPort).append(")");
    	sb.append("EmailFrom = ").append(mEmailAddressFrom).append(" EmailTo = ").append(mEmailAddressTo);
    	sb.append(" size = ").append(mEmailSize).append(" secure = ").append(mIsSecure).append(" ping = ").append(mPingTime);
    	return sb.toString();
    }

	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String hostName) {
		this.mHostName = hostName;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public int getEmailSize() {
		return mEmailSize;
	}

	public void setEmailSize(int emailSize) {
		this.mEmailSize = emailSize;
	}

	public boolean isSecure() {
		return mIsSecure;
	}

	public void setIsSecure(boolean isSecure) {
		this.mIsSecure = isSecure;
	}

	public String getEmailAddressFrom() {
		return mEmailAddressFrom;
	}

	public void setEmailAddressFrom(String emailAddressFrom) {
		this.mEmailAddressFrom = emailAddressFrom;
	}

	public String getEmailAddressTo() {
		return mEmailAddressTo;
	}

	public void setEmailAddressTo(String emailAddressTo) {
		this.mEmailAddressTo = emailAddressTo;
	}

	public long getPingTime() {
		return mPingTime;
	}

	public void setPingTime(long pingTime) {
		this.mPingTime = pingTime;
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		this.mTotalTime = totalTime;
	}

	@Override
	public JSONObject toJson() {
		return null;
	}

}
