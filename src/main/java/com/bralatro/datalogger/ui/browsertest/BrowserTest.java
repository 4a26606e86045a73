/*
 * Test definition that adds the URL a browser test task loads.
 */
package com.bralatro.datalogger.ui.browsertest;

public class BrowserTest extends BaseTest {
	
	private String mUrl;
	
	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		this.mUrl = url;
	}
}
