/*
 * Holds the outcome of one SMS send test: the target number, the message text, a failure code and
 * two elapsed times in milliseconds. The task fills it in through the setters and then turns it
 * into a JSON object tagged "smstest" for reporting.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.sms;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class SmsTestResult extends TestResult {

	private String mNumber;
	private String mMessage;
	private int mFailure;
	private long mSendTime;
	private long mSmscDeliveryTime;
	
	public SmsTestResult() {
		
	}
	
	public String getNumber() {
		return mNumber;
	}
	public void setNumber(String number) {
		this.mNumber = number;
	}
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}
	public int getFailure() {
		return mFailure;
	}
	public void setFailure(int failure) {
		this.mFailure = failure;
	}
	public long getSendTime() {
		return mSendTime;
	}
	public void setSendTime(long time) {
		this.mSendTime = time;
	}
	public long getSmscDeliveryTime() {
		return mSmscDeliveryTime;
	}
	public void setSmscDeliveryTime(long time) {
		this.mSmscDeliveryTime = time;
	}

	@Override
	public JSONObject toJson() {
		try {
			JSONObject jsonResult = new JSONObject();

			jsonResult.put("type", "smstest");
			jsonResult.put("timestamp", getTimestamp());
			jsonResult.put("number", mNumber);
			jsonResult.put("message", mMessage);
			jsonResult.put("failure", mFailure);
			jsonResult.put("send_time", mSendTime);
			jsonResult.put("smsc_delivery_time", mSmscDeliveryTime);
			
			return jsonResult;
		} catch (Exception ex) {
			// Any JSONException from put ends here, so callers get null rather than a partial
			// object; a null number or message is simply left out, because org.json put drops a
			// key whose value is null.
			return null;
		}
	}
}
