/*
 * Holds one broadcast message: its id, title, body, type, action name and the action extras kept
 * as JSON text, plus a flag for whether it has been shown. Instances are built either from a JSON
 * object or as copies of another message. They are Serializable, so a list of them can be written
 * to a file and read back.
 */
package com.bralatro.mcc.api.broadcastmessage;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Object class to hold details for a broadcast message
 */
public class BroadcastMessage implements Serializable {

    /**
     * Update notification type
     */
    public static final String TYPE_NOTIFICATION_UPDATE = "notification_update";

    /**
     * Questionnaire notification type
     */
    public static final String TYPE_NOTIFICATION_QUESTIONNAIRE = "notification_questionnaire";

    /**
     * General notification type
     */
    public static final String TYPE_NOTIFICATION_GENERAL = "notification_general";

    /**
     * Check for updates action
     */
    public static final String ACTION_CHECK_FOR_UPDATES = "check_for_updates";

    /**
     * Open app action
     */
    public static final String ACTION_OPEN_APP = "open_app";

    /**
     * Open questionnaire action
     */
    public static final String ACTION_QUESTIONNAIRE = "questionnaire";

    // SERIAL VERSION UID //
    private static final long serialVersionUID = -4180240586728324904L;

    private long mId;
    private String mTitle;
    private String mBody;
    private String mType;
    /**
     * This flag is part of the serialized state, so the shown state survives a save and a later
     * load of the message list.
     */
    private boolean mDisplayed = false;
    private String mAction;
    private String mActionExtrasJsonString;

    /**
     * Copies every field, including the shown flag. If m is null, the exception is caught and the
     * new object keeps its defaults: id 0, null strings and not shown.
     */
    public BroadcastMessage(BroadcastMessage m) {
        try {
            mId = m.getId();
            mTitle = m.getTitle();
            mBody = m.getBody();
            mType = m.getType();
            mAction = m.getAction();
            mActionExtrasJsonString = m.getActionExtrasJsonString();
            mDisplayed = m.hasBeenDisplayed();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the keys in order and stops at the first one that fails. For example, if
     * "action_value" is a string rather than an object, id through action are kept and the extras
     * stay null. A missing key just leaves that field at its default, so a message with no "id"
     * has id 0.
     */
    public BroadcastMessage(JSONObject j) {
        try {
            if(j.has("id")) {
                mId = j.getLong("id");
            }
            if(j.has("title")) {
                mTitle = j.getString("title");
            }
            if(j.has("body")) {
                mBody = j.getString("body");
            }
            if(j.has("type")) {
                mType = j.getString("type");
            }
            if(j.has("action_type")) {
                mAction = j.getString("action_type");
            }
            if(j.has("action_value")) {
                // The extras are stored as text so the object stays Serializable; getActionExtras
                // parses them back.
                JSONObject actionExtras = j.getJSONObject("action_value");
                mActionExtrasJsonString = actionExtras.toString();
            }
        } catch (Exception e) {

        }
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getType() {
        return mType;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public boolean hasBeenDisplayed() {
        return mDisplayed;
    }

    public String getAction() {
        return mAction;
    }

    public String getActionExtrasJsonString() {
        return mActionExtrasJsonString;
    }

    /**
     * Builds a new object on each call, so changing the result does not alter the message. Text
     * that cannot be parsed gives an empty object.
     */
    public JSONObject getActionExtras() {
        try {
            return new JSONObject(mActionExtrasJsonString);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "ID:" + mId
                + "  TITLE:" + mTitle
                + "  BODY:" + mBody
                + "  TYPE:" + mType
                + "  ACTION:" + mAction
                + " EXTRAS:" + mActionExtrasJsonString;
    }
}
