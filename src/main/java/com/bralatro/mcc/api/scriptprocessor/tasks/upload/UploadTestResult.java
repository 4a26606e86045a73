/*
 * Serializes an upload measurement to JSON, reusing the fields and accessors of the download
 * result it extends under upload key names and an "upload" type tag.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;

import org.json.JSONObject;

public class UploadTestResult extends DownloadTestResult
{
	public UploadTestResult()
	{
		super();
	}
	
	@Override
	public JSONObject toJson()
	{
		JSONObject result = null;
		
		try
		{
			result = new JSONObject();
			result.put("type", "upload");
			result.put("timestamp", getTimestamp());
			result.put("upload_avg", getAvgSpeed());
			result.put("upload_max", getMaxSpeed());
			result.put("network_type", getTechnology());
			result.put("mobile_data_subtype", getTechnology());
			result.put("upload_duration", getDuration());
			result.put("upload_url", getUrl());
			result.put("timeout", hasTimedOut());
			result.put("error_code", getErrorCode() );
		}
		catch(Exception e)
		{
			// Any put failure yields null rather than a partly filled object, so callers must
			// check for null.
			result = null;
		}
		
		return result;
	}
}
