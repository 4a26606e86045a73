/*
 * A serializable value object for one callback request: uid, creation timestamp, issue type,
 * caller name, phone number and preferred time, plus a state that starts as CALLBACK_QUEUED.
 * toXmlString renders it as a single callback_request element, passing the four text fields
 * through makeXmlSafe.
 */
package com.bralatro.datalogger.ui.callback;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

/**
 * Model to outline a call back request
 */
public class CallbackRequest implements Serializable {
	/**
	 * Java deserialization rejects instances written with a different value, so changing this
	 * makes earlier serialized requests unreadable.
	 */
	private static final long serialVersionUID = -5678970961820872171L;

	private String mUid;
    private long mTimestamp;
	private String mIssueType;
	private String mName;
	private String mPhoneNumber;
	private String mPreferredTime;

	/**
	 * These are the only two states that CallBackRequestFragment gives a status icon and a uid
	 * tag.
	 */
	public static final int CALLBACK_QUEUED = 0;
	public static final int CALLBACK_SENT = 1;

	private int mState;

	public CallbackRequest(String uid, long timestamp, String issueType, String name, String phoneNumber, String preferredTime) {
		this.mUid = uid;
		this.mTimestamp = timestamp;
		this.mIssueType = issueType;
		this.mName = name;
		this.mPhoneNumber = phoneNumber;
		this.mPreferredTime = preferredTime;
		this.mState = CALLBACK_QUEUED;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		this.mState = state;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public String getmIssueType() {
		return mIssueType;
	}


	public void setmIssueType(String mIssueType) {
		this.mIssueType = mIssueType;
	}


	public String getmName() {
		return mName;
	}


	public void setmName(String mName) {
		this.mName = mName;
	}


	public String getmPhoneNumber() {
		return mPhoneNumber;
	}


	public void setmPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}


	public String getmPreferredTime() {
		return mPreferredTime;
	}


	public void setmPreferredTime(String mPreferredTime) {
		this.mPreferredTime = mPreferredTime;
	}

	/**
	 * For example, uid "R1-1234", timestamp 1234 and name "A&B" give <callback_request
	 * uid="R1-1234" timestamp="1234"><name>A&amp;B</name> followed by the other elements. The uid
	 * is inserted as it is.
	 */
	public String toXmlString(Context context) {
		String language = Locale.getDefault().getLanguage();
		if (language == null || language.length() == 0) {
			language = "";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<callback_request ")
		.append("uid=\"" + mUid + "\" ")
		.append("timestamp=\"" + mTimestamp + "\">")
		.append("<name>" + makeXmlSafe(mName) + "</name>")
		.append("<issue_type>" + makeXmlSafe(mIssueType) + "</issue_type>")
		.append("<phone_number>" + makeXmlSafe(mPhoneNumber) + "</phone_number>")
		.append("<preferable>" + makeXmlSafe(mPreferredTime) + "</preferable>")
		.append("</callback_request>");

		return buffer.toString();
	}
	
	/**
	 * A null input returns null, and each of the five special characters becomes its entity. For
	 * example, a<'b' becomes a&lt;&apos;b&apos;.
	 */
	public static String makeXmlSafe(String xml) {
		if (xml == null) {
			return null;
		}
		// The ampersand must be replaced first. Otherwise the entities added below would be
		// escaped again, e.g. "<" would become "&amp;lt;".
		xml = xml.replace("&", "&amp;");
		xml = xml.replace("<", "&lt;");
		xml = xml.replace(">", "&gt;");
		xml = xml.replace("\"", "&quot;");
		xml = xml.replace("'", "&apos;");

		return xml;
	}
}
