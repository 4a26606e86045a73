package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

/**
 * Speed test results attached to a route point, written as a <speedtest> element. Each stage
 * keeps its average and maximum speed, duration, size and the network technology it ran on
 * ("WIFI" when Wi-Fi was connected). Speeds, durations and sizes are stored as given, in the units
 * of the speed test that produced them.
 */
public class RouteSpeedTest implements Serializable {

	private static final long serialVersionUID = 2871664011594310632L;

	private long mDownloadAvgSpeed = 0;
	private long mDownloadMaxSpeed = 0;
	private long mDownloadDuration = 0;
	private long mDownloadSize = 0;
	private String mDownloadTechnology = null;

	private long mUploadAvgSpeed = 0;
	private long mUploadMaxSpeed = 0;
	private long mUploadDuration = 0;
	private long mUploadSize = 0;
	private String mUploadTechnology = null;

	private long mPingSpeed = 0;
	private long mPingJitter = 0;

	public RouteSpeedTest() {
	}

	public void setDownloadStats(long avgSpeed, long maxSpeed, long duration, long size, String technology) {
		mDownloadAvgSpeed = avgSpeed;
		mDownloadMaxSpeed = maxSpeed;
		mDownloadDuration = duration;
		mDownloadSize = size;
		mDownloadTechnology = technology;
	}

	public void setUploadStats(long avgSpeed, long maxSpeed, long duration, long size, String technology) {
		mUploadAvgSpeed = avgSpeed;
		mUploadMaxSpeed = maxSpeed;
		mUploadDuration = duration;
		mUploadSize = size;
		mUploadTechnology = technology;
	}

	public void setPingStats(long speed, long jitter) {
		mPingSpeed = speed;
		mPingJitter = jitter;
	}

	public long getDownloadMaxSpeed() {
		return mDownloadMaxSpeed;
	}

	public long getUploadAvgSpeed() {
		return mUploadAvgSpeed;
	}

	public long getPingSpeed() {
		return mPingSpeed;
	}

	/**
	 * A null technology is left out.
	 */
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<speedtest>");

		sb.append("<download>");
		sb.append("<avg_speed>" + mDownloadAvgSpeed + "</avg_speed>");
		sb.append("<max_speed>" + mDownloadMaxSpeed + "</max_speed>");
		sb.append("<duration>" + mDownloadDuration + "</duration>");
		sb.append("<size>" + mDownloadSize + "</size>");
		if (mDownloadTechnology != null) {
			sb.append("<technology>" + BralatroTools.makeXmlSafe(mDownloadTechnology) + "</technology>");
		}
		sb.append("</download>");

		sb.append("<upload>");
		sb.append("<avg_speed>" + mUploadAvgSpeed + "</avg_speed>");
		sb.append("<max_speed>" + mUploadMaxSpeed + "</max_speed>");
		sb.append("<duration>" + mUploadDuration + "</duration>");
		sb.append("<size>" + mUploadSize + "</size>");
		if (mUploadTechnology != null) {
			sb.append("<technology>" + BralatroTools.makeXmlSafe(mUploadTechnology) + "</technology>");
		}
		sb.append("</upload>");

		sb.append("<ping>");
		sb.append("<speed>" + mPingSpeed + "</speed>");
		sb.append("<jitter>" + mPingJitter + "</jitter>");
		sb.append("</ping>");

		sb.append("</speedtest>");

		return sb.toString();
	}
}
