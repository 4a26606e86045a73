package com.bralatro.mcc.api.scriptprocessor.parser;

public class DownloadTest extends BaseTest {
	private String mUrl;
	private boolean mUseMultipleThreads = false;
	
	public boolean useMultipleThreads() {
		return mUseMultipleThreads;
	}
	
	public void setUseMultipleThreads(boolean on) {
		mUseMultipleThreads = on;
	}
	
	public void setUseMultipleThreads(String on) {
		// The flag is reset first, so anything unrecognised turns it off.
		mUseMultipleThreads = false;
		if (on != null) {
			on = on.toLowerCase().trim();
			// Trimmed and lower-cased first, so " Yes " turns it on, while "2" or null leave it
			// off.
			if (on.equals("1") || on.equals("true") || on.equals("yes") || on.equals("on")) {
				mUseMultipleThreads = true;
			}
		}
	}
	
	public String getUrl() {
		if (mUrl != null) {
			if (!mUrl.toLowerCase().startsWith("http://") && !mUrl.toLowerCase().startsWith("https://")) {
				return "http://" + mUrl;
			} else {
				return mUrl;
			}
		} else {
			return null;
		}
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	@Override
	public String toString() {
		String result = super.toString();
		result += " ["+"url="+mUrl+"]";
		
		return result;
	}
}
