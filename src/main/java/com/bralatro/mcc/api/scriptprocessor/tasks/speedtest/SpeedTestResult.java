/*
 * Bundles a download result, an upload result and a ping result into one speed test result. Its
 * JSON is tagged "speedtest" and nests each sub-result's own JSON under that sub-result's key.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

import org.json.JSONObject;

public class SpeedTestResult extends TestResult {
	
	private DownloadTestResult mDownloadTestResult;
	private UploadTestResult mUploadTestResult;
	private PingTestResult mPingTestResult;
	
	public DownloadTestResult getDownloadTestResult() {
		return mDownloadTestResult;
	}

	public void setDownloadTestResult(DownloadTestResult downloadTestResult) {
		this.mDownloadTestResult = downloadTestResult;
	}

	public UploadTestResult getUploadTestResult() {
		return mUploadTestResult;
	}

	public void setUploadTestResult(UploadTestResult uploadTestResult) {
		this.mUploadTestResult = uploadTestResult;
	}

	public PingTestResult getPingTestResult() {
		return mPingTestResult;
	}

	public void setPingTestResult(PingTestResult pingTestResult) {
		this.mPingTestResult = pingTestResult;
	}

	public SpeedTestResult() {
		
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject jsonResult = new JSONObject();
			
			jsonResult.put("type", "speedtest");
			jsonResult.put("timestamp", getTimestamp());

			// All three sub-results must be set before toJson: an unset one throws on its toJson
			// call, and the catch then returns null for the whole object, while a sub-result whose
			// toJson returns null just drops its key.
			jsonResult.put("download_test_result", mDownloadTestResult.toJson());
			jsonResult.put("upload_test_result", mUploadTestResult.toJson());
			jsonResult.put("ping_test_result", mPingTestResult.toJson());
			
			return jsonResult;
		} catch (Exception ex) {
			return null;
		}
	}
}
