/*
 * Describes one coverage checker cell: its name, identity, technology code and optional antenna
 * details. Antenna values are kept twice, as the raw strings given and as parsed numbers. The
 * numbers stay at MAX_VALUE until a string parses. Technology codes use the CoverageCheckerSite
 * constants, and getTechnology turns the code into a label.
 */
package com.bralatro.datalogger.ui.coveragechecker;

public class CoverageCheckerCell {

	private String mCellName;
	private String mCellIdentity;
	// Technology code: 1 = 2G, 2 = 3G, 4 = 4G
	private int mCellTechnology;
	private boolean mIsExpectedCell = false;
	
	/**
	 * Float.MAX_VALUE and Integer.MAX_VALUE remain here until setAntennaDetails parses a value.
	 */
	private float mTilt = Float.MAX_VALUE;
	private int mAzimuth = Integer.MAX_VALUE;
	private float mPower = Float.MAX_VALUE;
	private String mAzimuthString = null;
	private String mTiltString = null;
	private String mPowerString = null;

	/**
	 * Copies every field. When given null, the object keeps its defaults: null name and identity,
	 * technology 0, and the MAX_VALUE numbers.
	 */
	public CoverageCheckerCell(CoverageCheckerCell cell) {
		if (cell == null) return;
		
		mCellName = cell.getName();
		mCellIdentity = cell.getIdentity();
		mCellTechnology = cell.getTechnologyInt();
		mIsExpectedCell = cell.isExpectedCell();
		mAzimuth = cell.getAzimuth();
		mTilt = cell.getTilt();
		mPower = cell.getPower();
		
		mAzimuthString = cell.getAzimuthString();
		mTiltString = cell.getTiltString();
		mPowerString = cell.getPowerString();
	}
	
	/**
	 * Maps '2', '3' and '4' to CELL_TECHNOLOGY_2G, _3G and _4G. Any other char leaves code 0,
	 * which getTechnology() reports as "Unknown".
	 */
	public CoverageCheckerCell(String name, String identity, char technology) {
		mCellName = name;
		mCellIdentity = identity;
		if (technology == '2') {
			mCellTechnology = CoverageCheckerSite.CELL_TECHNOLOGY_2G;
		} else if (technology == '3') {
			mCellTechnology = CoverageCheckerSite.CELL_TECHNOLOGY_3G;
		} else if (technology == '4') {
			mCellTechnology = CoverageCheckerSite.CELL_TECHNOLOGY_4G;
		}
	}
	
	/**
	 * Stores the code without checking it; a value matching no constant reads back as "Unknown"
	 * from getTechnology.
	 */
	public CoverageCheckerCell(String name, String identity, int technology) {
		mCellName = name;
		mCellIdentity = identity;
		mCellTechnology = technology;
	}
	
	public String getName() {
		return mCellName;
	}
	
	public String getIdentity() {
		return mCellIdentity;
	}
	
	public void setTechnology(int tech) {
		mCellTechnology = tech;
	}
	
	public String getTechnology() {
		if (mCellTechnology == CoverageCheckerSite.CELL_TECHNOLOGY_2G) {
			return "2G";
		} else if (mCellTechnology == CoverageCheckerSite.CELL_TECHNOLOGY_3G) {
			return "3G";
		} else if (mCellTechnology == CoverageCheckerSite.CELL_TECHNOLOGY_4G) {
			return "4G";
		} else {
			return "Unknown";
		}
	}
	
	public int getTechnologyInt() {
		return mCellTechnology;
	}
	
	public void setIsExpectedCell(boolean isExpectedCell) {
		mIsExpectedCell = isExpectedCell;
	}
	
	public boolean isExpectedCell() {
		return mIsExpectedCell;
	}
	
	/**
	 * The strings are stored as given, and a value that fails to parse, including null, leaves its
	 * number unchanged. Example: azimuth "12.5" fails Integer.parseInt, so getAzimuth keeps its
	 * earlier value while getAzimuthString returns "12.5".
	 */
	public void setAntennaDetails(String azimuthString, String tiltString, String powerString) {
		mAzimuthString = azimuthString;
		mTiltString = tiltString;
		mPowerString = powerString;
		
		try {
			mAzimuth = Integer.parseInt(azimuthString);
		} catch (Exception e) {
			
		}
		
		try {
			mTilt = Float.parseFloat(tiltString);
		} catch (Exception e) {
			
		}
		
		try {
			mPower = Float.parseFloat(powerString);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Checks only the raw strings, so this can be true while the parsed numbers are still
	 * MAX_VALUE.
	 */
	public boolean hasAntennaDetails() {
		return (mAzimuthString != null && mTiltString != null && mPowerString != null);
	}

	public int getAzimuth() {
		return mAzimuth;
	}
	
	public String getAzimuthString() { 
		return mAzimuthString;
	}
	
	public float getTilt() {
		return mTilt;
	}
	
	public String getTiltString() {
		return mTiltString;
	}
	
	public float getPower() {
		return mPower;
	}
	
	public String getPowerString() {
		return mPowerString;
	}
	
	@Override
	public String toString() {
		String s = "Cell:"+mCellName;
		String a = " Address:"+mCellIdentity;
		// Prints the numeric code rather than the "2G"-style label, and labels the identity as
		// Address.
		String t = " Tech:"+mCellTechnology;
		String az = " Azimuth:"+mAzimuthString;
		String ti = " Tilt:"+mTiltString;
		String p = " Power:"+mPowerString;
		return s+a+t+az+ti+p;
	}

}
