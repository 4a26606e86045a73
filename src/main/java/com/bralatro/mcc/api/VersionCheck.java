package com.bralatro.mcc.api;

import java.io.Serializable;

public class VersionCheck implements Serializable {

	public final static String NO_UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.NO_UPDATE_AVAILABLE_ACTION";
	public final static String UPDATE_AVAILABLE_ACTION = "com.bralatro.datalogger.core.VersionCheck.UPDATE_AVAILABLE_ACTION";
	public final static String UPDATE_EXTRA = "update_extra";
	public final static String UPDATE_NOTIFICATION_ID = "notification_id";
	
	private static final long serialVersionUID = -3045733348199848389L;
	
	private String version = null;
	private String url = null;
	private String title = null;
	private String message = null;
	private String yesButtonLabel = null;
	private String noButtonLabel = null;
	
	public VersionCheck() {
		
	}
	
	public VersionCheck(String version) 
	{
		setVersion(version);
	}
	
	/**
	 * Each getter re-parses the stored string.
	 */
	public int getMajorVersion()
	{
		return parseVersion(version)[0];
	}
	
	public int getMinorVersion()
	{
		return parseVersion(version)[1];
	}
	
	public int getRevisionVersion()
	{
		return parseVersion(version)[2];
	}
	
	private int[] parseVersion(String version)
	{
		int[] v = new int[]{0,0,0};
		try 
		{
			String[] pieces = version.split("\\.");
			v[0] = Integer.parseInt(pieces[0]);
			v[1] = Integer.parseInt(pieces[1]);
			v[2] = Integer.parseInt(pieces[2]);
		} catch (Exception e)
		{
			//don't do anything
		}
		return v;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getYesButtonLabel() {
		return yesButtonLabel;
	}

	public void setYesButtonLabel(String yesButtonLabel) {
		this.yesButtonLabel = yesButtonLabel;
	}

	public String getNoButtonLabel() {
		return noButtonLabel;
	}

	public void setNoButtonLabel(String noButtonLabel) {
		this.noButtonLabel = noButtonLabel;
	}
	
	@Override
	public String toString() {
		return "Version:" + version + " URL:" + url + "\nTitle:" + title + " Message:" + message + " YesButton:" + yesButtonLabel + " NoButton:" + noButtonLabel;
	}
	
	/**
	 * True only when this version is strictly greater, comparing major, then minor, then revision
	 * numerically. For example, 2.12.0 is newer than 2.9.5 because 12 > 9. Equal versions give
	 * false.
	 */
	public boolean isNewer(String currentVersion)
	{
		try 
		{
			int maj = getMajorVersion();
			int min = getMinorVersion();
			int rev = getRevisionVersion();
			
			int[] ints = parseVersion(currentVersion);
			
			if (maj > ints[0])
			{
				return true;
			} else if (ints[0] == maj && min > ints[1])
			{
				return true;
			} else if (ints[0] == maj && ints[1] == min && rev > ints[2])
			{
				return true;
			}
		} catch (Exception e)
		{
			
		}
		
		return false;
	}
		
	/**
	 * Like isNewer but also true on equality, so "1.0" and "1.0.0" count as equal after parsing.
	 */
	public boolean isNewerOrEqual(String currentVersion)
	{
		try
		{
			int maj = getMajorVersion();
			int min = getMinorVersion();
			int rev = getRevisionVersion();
			
			int[] ints = parseVersion(currentVersion);
			
			if (maj > ints[0])
			{
				return true;
			} else if (ints[0] == maj && min > ints[1])
			{
				return true;
			} else if (ints[0] == maj && ints[1] == min && rev > ints[2])
			{
				return true;
			} else if (ints[0] == maj && ints[1] == min && ints[2] == rev)
			{
				return true;
			}
		} catch (Exception e)
		{
			
		}
		
		return false;
	}
}
