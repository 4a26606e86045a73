package com.bralatro.mcc.api.scriptprocessor.parser;

public class DataExperienceTest extends BaseTest {
	/**
	 * Each of the three durations starts at 5000 and keeps that value until a setter accepts a new
	 * one.
	 */
	private long downloadDurationTime = 5000L;
	private String downloadUrl;
	private long uploadDurationTime = 5000L;
	private String uploadUrl;
	private long pingDurationTime = 5000L;
	private String pingUrl;
	
	public String getDownloadUrl() {
		if (downloadUrl != null) {
			if (!downloadUrl.toLowerCase().startsWith("http://") && !downloadUrl.toLowerCase().startsWith("https://")) {
				return "http://" + downloadUrl;
			} else {
				return downloadUrl;
			}
		} else {
			return null;
		}
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public long getDownloadDurationTime() {
		return downloadDurationTime;
	}
	
	public void setDownloadDurationTime(String durationTime) {
		// "20000" is stored as 20000; "0", "600000" or any string whose parsed value falls outside
		// 1 to 599999 leaves the current value.
		if (tryParseLong(durationTime) > 0 && tryParseLong(durationTime) < 600000) {
			this.downloadDurationTime = tryParseLong(durationTime);
		}
	}
	
	public String getUploadUrl() {
		if (uploadUrl != null) {
			if (!uploadUrl.toLowerCase().startsWith("http://") && !uploadUrl.toLowerCase().startsWith("https://")) {
				return "http://" + uploadUrl;
			} else {
				return uploadUrl;
			}
		} else {
			return null;
		}
	}
	
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	
	public long getUploadDurationTime() {
		return uploadDurationTime;
	}
	
	public void setUploadDurationTime(String durationTime) {
		// Same range rule as the download duration.
		if (tryParseLong(durationTime) > 0 && tryParseLong(durationTime) < 600000) {
			this.uploadDurationTime = tryParseLong(durationTime);
		}
	}
	
	public String getPingUrl() {
		if (pingUrl != null) {
			if (!pingUrl.toLowerCase().startsWith("http://") && !pingUrl.toLowerCase().startsWith("https://")) {
				return "http://" + pingUrl;
			} else {
				return pingUrl;
			}
		} else {
			return null;
		}
	}
	
	public void setPingUrl(String pingUrl) {
		this.pingUrl = pingUrl;
	}
	
	public long getPingDurationTime() {
		return pingDurationTime;
	}
	
	public void setPingDurationTime(String durationTime) {
		// Same range rule as the download duration.
		if (tryParseLong(durationTime) > 0 && tryParseLong(durationTime) < 600000) {
			this.pingDurationTime = tryParseLong(durationTime);
		}
	}
}
