/*
 * Holds a battery's state, level and plugged state and writes them as a battery XML element,
 * leaving the level out unless it lies between 0 and 100 inclusive.
 */
package com.bralatro.mcc.api.routetracker;

import java.io.Serializable;

public class RouteBattery implements Serializable
{
	private static final long serialVersionUID = 5431439028069824624L;
	
	private String mState;
	private int mLevel;
	private String mPluggedState;
	
	public RouteBattery(String state, int level, String plugged)
	{
		mState = state;
		mLevel = level;
		mPluggedState = plugged;
	}
	
	public String toXmlString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<battery>");
		sb.append("<state>"+mState+"</state>");
		if(mLevel >= 0 && mLevel <= 100)
		{
			sb.append("<level>"+mLevel+"</level>");
		}
		sb.append("<plugged>"+mPluggedState+"</plugged>");
		sb.append("</battery>");
		
		return sb.toString();
	}
}
