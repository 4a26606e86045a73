/*
 * Holds the outcome of one call test and turns it into JSON for reporting. Time fields start at
 * -1, meaning not measured, and setters store values as given. isSuccessfulCall compares the
 * failure code with CallTestTask.SUCCESSFUL_CALL, and toJson writes every field under snake_case
 * keys, skipping only the nullable strings. toString gives a one-line form for logs.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.call;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class CustomDiallerCallTestResult extends TestResult {

	private String mNumber = "";
	/**
	 * Durations and times are in milliseconds; -1 means no value was set and is written to JSON as
	 * -1.
	 */
	private long mDuration = -1;
	private long mSetupTime = -1;
	private long mConnectionTime = -1;
	private long mCircuitSwitchFallbackTime = -1;
	private long mLteReturnTime = -1;

	private String mCauseCode;
	/**
	 * Holds a CallTestTask outcome code; the default 0 equals SUCCESSFUL_CALL, so an unset result
	 * reads as a successful call.
	 */
	private int mFailure = 0;
	private String mFailureType = null;
	/**
	 * Stored as an already-built JSON string and never added by toJson.
	 */
	private String mServiceTrackerPointsJsonString = null;

	private boolean mIsWifiCall = false;
	private String mLinkedEventUid = null;

	public CustomDiallerCallTestResult() {

	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public long getConnectionTime() {
		return mConnectionTime;
	}

	public void setConnectionTime(long connectionTime) {
		mConnectionTime = connectionTime;
	}

	public String getCauseCode() { return mCauseCode; }

	public void setCauseCode(String causeCode) { mCauseCode = causeCode; }

	public long getSetupTime() {
		return mSetupTime;
	}

	public void setSetupTime(long setupTime) {
		mSetupTime = setupTime;
	}

	/**
	 * Only the failure code decides success; error state and duration play no part.
	 */
	public boolean isSuccessfulCall() {
		return mFailure == CallTestTask.SUCCESSFUL_CALL;
	}

	public int getFailure() {
		return mFailure;
	}

	public void setFailure(int failure) {
		this.mFailure = failure;
	}

	public String getFailureType() {
		return mFailureType;
	}

	public void setFailureType(String failureType) {
		this.mFailureType = failureType;
	}

	public long getCircuitSwitchFallbackTime() {
		return mCircuitSwitchFallbackTime;
	}

	public void setCircuitSwitchFallbackTime(long circuitSwitchFallbackTime) {
		this.mCircuitSwitchFallbackTime = circuitSwitchFallbackTime;
	}

	public String getServiceTrackerPoints() {
		return mServiceTrackerPointsJsonString;
	}

	public void setServiceTrackerPoints(String servicePoints) {
		mServiceTrackerPointsJsonString = servicePoints;
	}

	public long getLteReturnTime() {
		return mLteReturnTime;
	}

	public void setLteReturnTime(long lteReturnTime) {
		mLteReturnTime = lteReturnTime;
	}

	public boolean isWifiCall() {
		return mIsWifiCall;
	}

	public void setIsWifiCall(boolean isWifiCall) {
		this.mIsWifiCall = isWifiCall;
	}

	public String getLinkedEventUid() {
		return mLinkedEventUid;
	}

	public void setLinkedEventUid(String linkedEventUid) {
		mLinkedEventUid = linkedEventUid;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// Number, cause code, failure type and linked event UID are left out when null, while
			// numeric fields are always written, -1 included.
			if (mNumber != null) {
				json.put("number", mNumber);
			}
			json.put("duration", mDuration);
			json.put("setup_time", mSetupTime);
			json.put("connection_time", mConnectionTime);
			if (mCauseCode != null) {
				json.put("cause_code", mCauseCode);
			}
			// The error flag comes from the base TestResult, so a result can report both error
			// true and call_successful true.
			if (isError()) {
				json.put("error", true);
			}
			else {
				json.put("error", false);
			}
			json.put("call_successful", isSuccessfulCall());
			json.put("failure", mFailure);
			if (mFailureType != null) {
				json.put("failure_type", mFailureType);
			}
			json.put("csfb_time", mCircuitSwitchFallbackTime);
			json.put("lte_return_time", mLteReturnTime);
			json.put("is_wifi_call", mIsWifiCall);
			if (mLinkedEventUid != null) {
				json.put("linked_event_uid", mLinkedEventUid);
			}
		} catch (Exception e) {
		}
		return json;
	}

	/**
	 * The setup time is the only value printed with a unit.
	 */
	public String toString() {
		return "Number:" + mNumber
				+ " Duration:" + mDuration
				+ " Setup:" + mSetupTime + "ms"
				+ " ConnectionTime:" + mConnectionTime
				+ " CauseCode:" + mCauseCode
				+ " ErrorCode:" + getErrorCode()
				+ " Failure:" + mFailure
				+ " FailureType:" + mFailureType
				+ " IsWifiCall:" + mIsWifiCall;
	}
}
