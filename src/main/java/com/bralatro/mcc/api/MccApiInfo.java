package com.bralatro.mcc.api;

public class MccApiInfo {

	/**
	 * API version and build number exposed as constants.
	 */
	public static final String VERSION = "2.12.0";
	public static final String BUILD = String.valueOf(20210713);

}
