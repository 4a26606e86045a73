/*
 * Represents one entry in a problem's conversation: either the user's own text or a message parsed
 * from server XML, with type, subtype, sender, tag, read flag and optional coordinates. A user
 * message can be written back out as a single <message> XML element for the outgoing queue.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;

public class ReportedProblemMessage implements Serializable {

	private static final long serialVersionUID = 9010156937213333901L;

	/**
	 * Values for mType; ReportedProblem uses MESSAGE_TYPE_MESSAGE for the user's seed message.
	 */
	public static final String MESSAGE_TYPE_BROADCAST = "broadcast";
	public static final String MESSAGE_TYPE_SERVICE_AVAILABILITY = "service availability";
	public static final String MESSAGE_TYPE_SERVING_SITE = "serving site";
	public static final String MESSAGE_TYPE_PLANNED_COVERAGE = "planned coverage";
	public static final String MESSAGE_TYPE_BATTERY = "battery";
	public static final String MESSAGE_TYPE_PHONE_SIGNAL = "phone signal";
	public static final String MESSAGE_TYPE_USERS = "other customer reports";
    public static final String MESSAGE_TYPE_HEADER = "header";
	public static final String MESSAGE_TYPE_MESSAGE = "message";

	public static final String MESSAGE_SUBTYPE_NORMAL = "normal";
	public static final String MESSAGE_SUBTYPE_WARNING = "warning";

	/**
	 * String fields start empty rather than null, but the setters and the XML handler can store
	 * null in them.
	 */
	private long mDate = 0;
	private String mMessage = "";
	private String mType = "";
	private String mSubtype = "";
	private String mSender = "";
	private String mTag = "";
	private String mEventUid = "";
	/**
	 * ReportedProblem gives user messages negative ids. The XML handler sets this from the id
	 * attribute, or 0 when the attribute is missing or unparsable.
	 */
	private long mMessageId = 0;
	/**
	 * Every new message starts unread, user messages included; ReportedProblem.getUnreadMessages
	 * skips user messages when counting.
	 */
	private boolean mUnread = true;
	private boolean mUserMessage = false;

	private double mLatitude = 0.0;
	private double mLongitude = 0.0;
	/**
	 * Accuracy is kept as a whole number, and getLocation widens it to the float that Location
	 * takes.
	 */
	private int mAccuracy = 0;

	public ReportedProblemMessage() {}

    public ReportedProblemMessage(String type, String message, long date) {
		mType = type;
		mMessage = message;
		mDate = date;
	}

	public void setIsUserMessage(boolean isUserMessage) {
		mUserMessage = isUserMessage;
	}

	public boolean isUserMessage() {
		return mUserMessage;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getSubtype() {
		return mSubtype;
	}

	public void setSubtype(String subtype) {
		this.mSubtype = subtype;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String sender) {
		mSender = sender;
	}

	public String getEventUid() {
		return mEventUid;
	}

	public void setEventUid(String eventUid) {
		mEventUid = eventUid;
	}

	public long getMessageId() {
		return mMessageId;
	}

	public void setMessageId(long messageId) {
		mMessageId = messageId;
	}

	public boolean isUnread() {
		return mUnread;
	}

	public void setUnread(boolean unread) {
		this.mUnread = unread;
	}

	public void setLocation(double latitude, double longitude, int accuracy) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAccuracy = accuracy;
	}

	/**
	 * If either coordinate is exactly 0.0, this returns null, which also covers the defaults. The
	 * provider is labelled GPS whatever the real source was.
	 */
	public Location getLocation() {
		Location loc = null;
		if (!(mLatitude == 0.0 || mLongitude == 0.0)) {
			loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(mLatitude);
			loc.setLongitude(mLongitude);
			loc.setAccuracy(mAccuracy);
		}
		return loc;
	}

	public String toString() {
		return mMessage + " Date:" + BralatroTools.utcToTimestamp(mDate) + " EventUID:" + mEventUid + " MessageID:" + mMessageId;
	}

	/**
	 * Non-user messages produce an empty string. A user message with date 1500 and event uid e1
	 * gives <message utcdate="1500" eventuid="e1">body</message>; only the body is passed through
	 * makeXmlSafe.
	 */
	public String toXmlString() {
		StringBuffer ret = new StringBuffer();
		String messageTag = "message";
		
		if (mUserMessage) {
			// User message
			ret.append("<" + messageTag + " utcdate=\"" + mDate + "\" eventuid=\"" + mEventUid + "\">");
			ret.append(BralatroTools.makeXmlSafe(mMessage));
			ret.append("</" + messageTag + ">");
		}

		return ret.toString();
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String mTag) {
		this.mTag = mTag;
	}
}
