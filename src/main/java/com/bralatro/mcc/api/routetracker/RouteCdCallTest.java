/*
 * Holds the outcome of one custom-dialler call test and writes it as a cdcalltest XML element. The
 * constructor sets the number, duration, result and failure type. Optional timings, the cause
 * code, the Wi-Fi flag and a JSON array of tracker points are set afterwards. In toXmlString,
 * timings are written only within their valid range and null text fields are left out. Unless
 * omitted, the points are parsed from the JSON and filtered to strictly increasing timestamps.
 */
package com.bralatro.mcc.api.routetracker;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteCdCallTest implements Serializable
{
	private static final long serialVersionUID = 4504113500559838309L;

	private long mCallDuration = 0;
	private String mCallNumber = "";
	/**
	 * Always written as the failure element, whatever its value.
	 */
	private int mCallResult = 0;
	private String mCallFailureType = null;
	
	/**
	 * -1 means not measured, and toXmlString then leaves the element out.
	 */
	private long mCallSetupDuration = -1;
	private long mCallTimeToConnect = -1;
	private String mCallCauseCode = null;
	private long mCallCSFBTime = -1;
	private long mCallLteReturnTime = -1;
	
	/**
	 * Raw JSON array text, parsed only when XML is produced.
	 */
	private String mServiceTrackerPointsJsonString = null;
	
	private boolean mIsWifiCall = false;
	
	public RouteCdCallTest(long callDuration, String callNumber, 
			int callResult, String callFailureType)
	{
		mCallDuration = callDuration;
		mCallNumber = callNumber;
		mCallResult = callResult;
		mCallFailureType = callFailureType;
	}
	
	public void setServiceTrackerPoints(String ste)
	{
		this.mServiceTrackerPointsJsonString = ste;
	}
	
	public void setIsWifiCall(boolean isWifiCall)
	{
		this.mIsWifiCall = isWifiCall;
	}
	
	public String toXmlString()
	{
		return toXmlString(false);
	}
	
	public String toXmlString(boolean omitPoints)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<cdcalltest>");
		
		if(mCallNumber != null)
		{
			sb.append("<msisdn>"+mCallNumber+"</msisdn>");
		}
		
		// 3,600,000 ms is one hour; negative durations and those of an hour or more are left out.
		if(mCallDuration >= 0 && mCallDuration < 3600000L)
		{
			sb.append("<duration>"+mCallDuration+"</duration>");
		}
		
		sb.append("<failure>" + mCallResult + "</failure>");
		
		if(mCallFailureType != null)
		{
			sb.append("<failure_type>" + mCallFailureType + "</failure_type>");
		}
		
		if(mCallSetupDuration >= 0 && mCallSetupDuration < 3600000L)
		{
			sb.append("<setup_time>"+mCallSetupDuration+"</setup_time>");
		}
		
		if(mCallTimeToConnect >= 0 && mCallTimeToConnect < 3600000L)
		{
			sb.append("<connection_time>"+mCallTimeToConnect+"</connection_time>");
		}
		
		if(mCallCauseCode != null)
		{
			sb.append("<disconnection_cause_code>"+mCallCauseCode+"</disconnection_cause_code>");
		}
		
		// Unlike the setup and connection times, 0 is also left out here and for the LTE return
		// time.
		if(mCallCSFBTime > 0 && mCallCSFBTime < 3600000L)
		{
			sb.append("<csfb_time>"+mCallCSFBTime+"</csfb_time>");
		}
		
		if(mCallLteReturnTime > 0 && mCallLteReturnTime < 3600000L)
		{
			sb.append("<lte_return_time>"+mCallLteReturnTime+"</lte_return_time>");
		}
		
		if(mIsWifiCall)
		{
			sb.append("<is_wifi_call>"+mIsWifiCall+"</is_wifi_call>");
		}
		
		// A parse failure drops the points element. The closing cdcalltest tag is still appended.
		int pointsStart = sb.length();
		try
		{
			if(!omitPoints)
			{
				if(mServiceTrackerPointsJsonString != null)
				{
					sb.append("<points>");
					JSONArray points = new JSONArray(mServiceTrackerPointsJsonString);
					// Starting at 0 also drops points whose timestamp is 0 or negative; e.g.
					// timestamps 100, 100, 90, 200 emit only 100 and 200.
					long previousTimestamp = 0;
					for(int i = 0 ; i < points.length(); i++)
					{
						// Each array entry must be a JSON object; any other entry throws on the
						// cast and the catch drops the whole points element.
						MiniTrackerPoint point = new MiniTrackerPoint((JSONObject) points.get(i));
						
						//Skip points that don't move forward in time (duplicates)
						if(point.getTimestamp() > previousTimestamp)
						{
							sb.append("<calltest_point>");
							sb.append(point.toXmlString(false));
							sb.append("</calltest_point>");
							
							previousTimestamp = point.getTimestamp();
						}
					}
					sb.append("</points>");
				}
			}
		}
		catch(Exception e)
		{
			//Failed to retrieve points
			sb.setLength(pointsStart);
		}
		
		sb.append("</cdcalltest>");
		
		return sb.toString();
	}
	
	public void setSetupTime(long setupTime)
	{
		this.mCallSetupDuration = setupTime;
	}
	
	public void setTimeToConnect(long timeToConnect)
	{
		this.mCallTimeToConnect = timeToConnect;
	}
	
	public void setCallCauseCode(String causeCode)
	{
		this.mCallCauseCode = causeCode;
	}
	
	public void setCallCircuitSwitchFallbackTime(long time)
	{
		this.mCallCSFBTime = time;
	}

	public void setCallLteReturnTime(long time)
	{
		this.mCallLteReturnTime = time;
	}
	
	/**
	 * Sets the same field as setServiceTrackerPoints.
	 */
	public void setServiceStrackerPoints(String points)
	{
		this.mServiceTrackerPointsJsonString = points;
	}
}
