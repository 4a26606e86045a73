/*
 * Plain holder for one coverage result: its names, a colour scheme number, a bar count with its
 * label, and an icon value. Setters store values as given, with no checks.
 */
package com.bralatro.datalogger.ui.coveragechecker;

public class Coverage {

	private String mName = "";
	private String mSubname = "";
	private int mColourScheme = 0;
	private int mCoverageBars = 0;
	/**
	 * Starts at -1, while the other numbers start at 0 and the strings start empty.
	 */
	private int mCoverageIcon = -1;
	private String mCoverageBarsLabel = "";
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public String getSubname() {
		return mSubname;
	}
	
	public void setSubname(String subname) {
		mSubname = subname;
	}
	
	public int getColourScheme() {
		return mColourScheme;
	}
	
	public void setColourScheme(int i) {
		mColourScheme = i;
	}

	public int getCoverageBars() {
		return mCoverageBars;
	}
	
	public void setCoverageBars(int bars) {
		mCoverageBars = bars;
	}
	
	public String getCoverageBarsLabel() {
		return mCoverageBarsLabel;
	}
	
	public void setCoverageBarsLabel(String label) {
		mCoverageBarsLabel = label;
	}
	
	public void setCoverageIcon(int i) {
		mCoverageIcon = i;
	}
	
	public int getCoverageIcon() {
		return mCoverageIcon;
	}

	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		final String separator = " ";
		s.append("Coverage - ");
		s.append("Name:").append(mName).append(separator);
		s.append("Subname:").append(mSubname).append(separator);
		s.append("Bars:").append(mCoverageBars);
		s.append(" (").append(mCoverageBarsLabel).append(")").append(separator);
		s.append("Colour Scheme:").append(mColourScheme);
		return s.toString();
	}
	
}
