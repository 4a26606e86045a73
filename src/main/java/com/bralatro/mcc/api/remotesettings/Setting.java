package com.bralatro.mcc.api.remotesettings;

import java.io.Serializable;

/**
 * Key/value pair that keeps the value as a string. The typed getters parse it on each call.
 */
public class Setting implements Serializable {

	private static final long serialVersionUID = 1101094358920414160L;
	private String mKey = null;
    private String mValue = null;
	
	public Setting(String key, long value) {
		super();
		mKey = key;
        mValue = "" + value;
	}
	
	public Setting(String key, String value) {
		super();
		mKey = key;
        mValue = value;
	}
	
	public Setting(String key, boolean value) {
		super();
		mKey = key;
        mValue = value ? "true" : "false";
	}

    public String getKey() {
		return mKey;
	}
	
	public void setKey(String key) {
		this.mKey = key;
	}
	
	public String getValue() {
        return mValue;
	}
	
	public void setValue(String value) {
        this.mValue = value;
	}

    /**
     * A value that is null or not a number reads as Long.MAX_VALUE instead of throwing.
     */
    public long getLongValue() {
        try {
            return Long.parseLong(mValue);
        } catch (Exception e) {
            // Ignore
            return Long.MAX_VALUE;
        }
    }

    /**
     * A value that is null or not a number reads as Integer.MAX_VALUE instead of throwing.
     */
    public int getIntValue() {
        try {
            return Integer.parseInt(mValue);
        } catch (Exception e) {
            // Ignore
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Matches true, yes, 1 or on in any case. Any other value, including null (whose exception is
     * caught), gives false.
     */
    public boolean getBooleanValue() {
        try {
            return mValue.equalsIgnoreCase("true") || mValue.equalsIgnoreCase("yes") || mValue.equalsIgnoreCase("1") || mValue.equalsIgnoreCase("on");
        } catch (Exception e) {
            return false;
        }
    }
	
	@Override
	public String toString() {
		return "" + mKey + "=" + mValue;
	}

}
