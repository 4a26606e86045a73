/*
 * Holds an ordered group of URLs for a browser test. Each URL has a label and a delay, kept in
 * three parallel lists that addUrl always extends together, so one index addresses one entry.
 * Accessors return null or 0 for a bad index instead of throwing.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import java.util.ArrayList;

public class BrowserGroupTest extends BaseTest {
	
	private ArrayList<String> mLabels = new ArrayList<String>();
	private ArrayList<String> mUrls = new ArrayList<String>();
	private ArrayList<Integer> mDelays = new ArrayList<Integer>();
	
	public void addUrl(String delay, String label, String url) {
		// A delay that does not parse stays 0, e.g. "abc" gives 0 and "1500" gives 1500.
		int delayToUse = 0;
		
		try {
			delayToUse = Integer.parseInt(delay);
		} catch(Exception e) {}
		
		mDelays.add(delayToUse);
		mLabels.add(label);
		mUrls.add(url);
	}
	
	public int getNumUrls() {
		return mUrls.size();
	}
	
	public String getUrl(int index) {
		try {
			String val = mUrls.get(index);
			if (val != null) {
				if (!val.toLowerCase().startsWith("http://") && !val.toLowerCase().startsWith("https://")) {
					return "http://" + val;
				} else {
					return val;
				}
			} else {
				return null;
			}
			
		} catch(Exception e) {
			return null;
		}
	}
	
	public String getLabel(int index) {
		try {
			return mLabels.get(index);
		} catch(Exception e) {
			return null;
		}
	}
	
	public int getDelay(int index) {
		try {
			return mDelays.get(index);
		} catch(Exception e) {
			return 0;
		}
	}
	
	@Override
	public long getTotalDuration() {
		// Scales the per-URL duration by the URL count, e.g. 3 URLs at 10000 give 30000.
		return mUrls.size() * getDuration();
	}
	
	@Override
	public long getTotalTimeout() {
		return mUrls.size() * getTimeout();
	}
}
