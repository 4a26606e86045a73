/*
 * Base for scheduled test definitions holding order, timeout, label and duration, each also
 * settable from a string as read from XML. A missing or unparsable value becomes 0. Tests sort by
 * ascending order, which ranks them in the parser's TreeSet.
 */
package com.bralatro.datalogger.ui.browsertest;

public abstract class BaseTest implements Comparable<BaseTest> {
	
	private int mOrder = 0;
	private long mTimeout = 0;
	private String mLabel = null;
	private long mDuration = 0;
	
	public int getOrder() {
		return mOrder;
	}
	public void setOrder(int order) {
		this.mOrder = order;
	}
	/**
	 * String setters go through the try-parse helpers, so "3" gives 3, while null or "x" gives 0.
	 */
	public void setOrder(String orderString) {
		setOrder(tryParseInt(orderString));
	}
	
	public long getTimeout() {
		return mTimeout;
	}
	public void setTimeout(long timeout) {
		this.mTimeout = timeout;
	}
	public void setTimeout(String timeoutString) {
		setTimeout(tryPaseLong(timeoutString));
	}

	public String getLabel() {
		return mLabel;
	}
	public void setLabel(String label) {
		this.mLabel = label;
	}
	
	public long getDuration() {
		return mDuration;
	}
	public void setDuration(long duration) {
		this.mDuration = duration;
	}
	public void setDuration(String durationString) {
		setDuration(tryPaseLong(durationString));
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
	 * yield 0.
	 */
	int tryParseInt(String value) {  
	  int retVal = 0;
	  try {  
	     retVal = Integer.parseInt(value);  
	  } catch(NumberFormatException nfe) {}
	  return retVal;
	}
	
	long tryPaseLong(String value) {
		long retval = 0;
		try {
			retval = Long.parseLong(value);
		} catch (NumberFormatException nfe) {}
		return retval;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + " [mOrder=" + mOrder
				+ ", , mTimeout=" + mTimeout + ", mLabel=" + mLabel +
				",, mDuration=" + mDuration + "]";
	}
	
	/**
	 * Comparing by mOrder alone makes two tests with the same order equal, and a TreeSet keeps
	 * only the first of them.
	 */
	@Override
	public int compareTo(BaseTest test) {
		return (this.mOrder - test.mOrder);
	}

}
