package com.bralatro.mcc.api.routetracker;

import android.os.Build;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * The device a route was recorded on, written as a <handset> element. The values are captured
 * when the route is created, so a route sent later still describes the recording device.
 */
public class RouteHandset implements Serializable {

	private static final long serialVersionUID = -4702213618945806236L;

	private String mManufacturer;
	private String mModel;
	private String mOsVersion;
	private String mPlatform = "android";

	public RouteHandset() {
		mManufacturer = Build.MANUFACTURER;
		mModel = Build.MODEL;
		mOsVersion = Build.VERSION.RELEASE;
	}

	/**
	 * Null values are left out.
	 */
	public String toXmlString() {
		StringBuffer output = new StringBuffer();

		output.append("<handset>");

		if (mManufacturer != null) {
			output.append("<manufacturer>" + BralatroTools.makeXmlSafe(mManufacturer) + "</manufacturer>");
		}
		if (mModel != null) {
			output.append("<model>" + BralatroTools.makeXmlSafe(mModel) + "</model>");
		}
		if (mOsVersion != null) {
			output.append("<os_version>" + BralatroTools.makeXmlSafe(mOsVersion) + "</os_version>");
		}
		output.append("<platform>" + mPlatform + "</platform>");

		output.append("</handset>");

		return output.toString();
	}
}
