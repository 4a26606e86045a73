/*
 * Records one measurement route as a list of RoutePoint samples, together with the timing, tag,
 * signal and override-location state that new samples inherit, and writes the whole route as one
 * drivetest XML document. A caller builds it, calls start(maxDuration), then adds points with
 * addPoint, addSpeedTestPoint or addCdCallTestPoint; the first added point (or stop, if none was
 * added) fixes the start time. pauseRoute and resumeRoute accumulate paused time, which the
 * elapsed and remaining-time getters take into account, and stop fixes the end time, clamped to
 * the budget plus paused time. The add, remove and override-location methods synchronise on the
 * route, and every new point is given the current tag.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.scriptprocessor.tasks.call.CustomDiallerCallTestResult;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class Route implements Serializable
{
	/**
	 * Kept fixed so Java serialization still accepts saved routes as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -1071509027264738095L;

	/**
	 * Values held in mState through setState; a new route starts as ROUTE_QUEUED.
	 */
	public static final int ROUTE_QUEUED = 0;
	public static final int ROUTE_SENT = 1;
	public static final int SIGNAL_CAMPING_THRESHOLD = 60*1000; //Time a signal can stay unchanged before it is treated as expired (ms)
	
	private int mState;
	private int mRouteType;
	
	/**
	 * Both are 0 until set: mStartTime by the first added point or by stop, mEndTime by stop;
	 * start resets both to 0.
	 */
	private long mStartTime, mEndTime;
	/**
	 * Time budget in milliseconds, -1 until start or setMaxDuration supplies one.
	 */
	private long mMaxDuration;
	/**
	 * Sum of all completed pauses in ms; the getters add it to the budget, so paused time does not
	 * use it up.
	 */
	private long mTotalTimePaused;
	/**
	 * Wall-clock time at which the current pause began, 0 when the route is not paused.
	 */
	private long mPauseTime;
	/**
	 * Default time-zone offset from UTC in ms at the moment start was called, including any
	 * daylight saving then in force; written as time_offset.
	 */
	private long mTimeOffset;
	
	private String mName;
	private String mUid;
	
	private int mNumFloors;
	private boolean mHasBasement;
	
	/**
	 * Copied onto each new point; held in escaped form because setTag escapes it.
	 */
	private String mCurrentTag;
	/**
	 * Last signal strength seen by addPoint, -1 when unknown; only values below -1 count as a
	 * known reading.
	 */
	private int mCurrentSignal;
	private int mCurrentSignalLevel;
	/**
	 * Time the current signal value was first seen; the expiry check measures the camping time
	 * from here.
	 */
	private long mSignalChangeTimestamp;
	
	private RouteUser mUser;
	private RouteHandset mHandset;
	
	/**
	 * -999 in either coordinate means no override is set.
	 */
	private double mOverrideLocationLat;
	private double mOverrideLocationLon;
	
	private Vector<RoutePoint> mPoints;

	
	
	public Route(Context context, String name, int routeType)
	{
		mMaxDuration = -1;
		mState = ROUTE_QUEUED;
		mRouteType = RouteTrackerSetup.ROUTE_TYPE_ROAD;
		mNumFloors = 0;
		mHasBasement = false;
		mCurrentTag = "default";
		mCurrentSignal = -1;
		mCurrentSignalLevel = -1;
		mSignalChangeTimestamp = 0;
		mOverrideLocationLat = -999;
		mOverrideLocationLon = -999;
		mPoints = new Vector<>();
				
		String imei = BralatroTools.getImei(context);
		if(imei == null)
		{
			imei = MccServiceSettings.getUniqueInstallationId(context);
		}
		// The device IMEI, or the installation id when no IMEI is available, followed by a hyphen
		// and the current time in ms.
		this.mUid = imei+"-"+BralatroTools.currentTimeMillis();
		// Escaped here because toXmlString writes the name straight into an attribute.
		this.mName = makeXmlSafe(name);
		
		this.mRouteType = routeType;
		
		this.mUser = new RouteUser(context);
		this.mHandset = new RouteHandset();
	}
	
	/**
	 * Null stays null. "&" is replaced first so the entities added afterwards are not escaped
	 * again, e.g. "a<b" becomes "a&lt;b". Text that is already escaped is escaped twice: "&amp;"
	 * becomes "&amp;amp;".
	 */
	public static String makeXmlSafe(String input)
	{
		if(input == null)
		{
			return null;
		}
		else
		{
			StringBuilder sb = new StringBuilder(input);
			return sb.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
		}
	}
	
	public String getName()
	{
		return this.mName;
	}
	
	public String getUid()
	{
		return this.mUid;
	}
	
	public int getNumPoints()
	{
		return mPoints.size();
	}
	
	public RoutePoint getPoint(final int pos)
	{
		try
		{
			// An out-of-range index throws inside the try, so the method returns null instead of
			// failing.
			return mPoints.get(pos);
		}
		catch(Exception e)
		{
			//No point
		}
		
		return null;
	}
	
	public Enumeration<RoutePoint> points()
	{
		return mPoints.elements();
	}
	
	public int getRouteType()
	{
		return mRouteType;
	}
	
	public void start(long maxDuration)
	{
		// mStartTime stays 0 until the first point is added, so time between start and the first
		// point is not counted.
		mStartTime = 0;
		mEndTime = 0;
		mTotalTimePaused = 0;
		mPauseTime = 0;
		mMaxDuration = maxDuration;
		mTimeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}
	
	public void stop()
	{
		mEndTime = BralatroTools.currentTimeMillis();
		
		if(mStartTime == 0)
		{
			// With no point ever added, start and end coincide and getDuration gives 0.
			mStartTime = mEndTime;
		}
		
		//Check maximum time isn't exceeded
		if((mEndTime - mStartTime) > (mMaxDuration + mTotalTimePaused))
		{
			// Example: start 1,000,000, budget 600,000, paused 60,000, stop at 1,700,000: 700,000
			// exceeds 660,000, so the end becomes 1,660,000.
			mEndTime = mStartTime + mMaxDuration + mTotalTimePaused;
		}
	}
	
	synchronized public void removePointsWithTagStarting(String tag)
	{
		try
		{
			// Case-sensitive prefix match; after a removal the vector shifts the next element into
			// index i, so i-- makes the loop check that index again. A null tag throws on the
			// first comparison and the catch leaves the list unchanged.
			for(int i = 0; i < mPoints.size(); i++)
			{
				if(mPoints.elementAt(i).getTag().startsWith(tag))
				{
					mPoints.removeElementAt(i);
					i--;
				}
			}
		}
		catch(Exception e)
		{
			//No Points
		}
	}
	
	public String getTag()
	{
		return this.mCurrentTag;
	}
	
	public void setTag(String tag)
	{
		// The escaped text is the tag that new points are given.
		this.mCurrentTag = makeXmlSafe(tag);
	}
	
	public boolean hasPointWithTagStarting(String tag)
	{
		try
		{
			// Both sides are lowercased with Locale.US, so the match ignores case; a null tag
			// throws here and the catch returns false.
			tag = tag.toLowerCase(Locale.US);
			
			for(RoutePoint point : mPoints)
			{
				if(point.getTag().toLowerCase(Locale.US).startsWith(tag))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			//No points
		}
		
		return false;
	}
	
	public long getStartTime()
	{
		return mStartTime;
	}
	
	public long getEndTime()
	{
		return mEndTime;
	}
	
	public long getMaxDuration()
	{
		return mMaxDuration;
	}
	
	public void setMaxDuration(long duration)
	{
		mMaxDuration = duration;
	}
	
	/**
	 * 
	 * @return The amount of time in milliseconds remaining for this route.
	 */
	public long getTimeRemaining()
	{
		if(mEndTime > 0)
		{
			// After stop the remaining time is 0, and while paused it stays fixed at the value it
			// had when the pause began.
			return 0;
		}
		else if(mPauseTime > 0)
		{
			return mMaxDuration - (mPauseTime - mStartTime) + mTotalTimePaused;
		}
		else
		{
			// Example: budget 600,000, start 1,000,000, 30,000 already paused, now 1,300,000:
			// 600,000 - 300,000 + 30,000 = 330,000.
			return mMaxDuration - (BralatroTools.currentTimeMillis() - mStartTime) + mTotalTimePaused;
		}
	}
	
	public int getState()
	{
		return mState;
	}
	
	public void setState(int state)
	{
		mState = state;
	}
	
	public long getDuration()
	{
		// Gives 0 until stop has set an end time later than the start.
		if(mEndTime > mStartTime)
		{
			return mEndTime - mStartTime;
		}
		else
		{
			return 0;
		}
	}
    
    /**
     * @return Returns time elapsed minus any paused time from the route
     */
    public long getElapsedDuration()
    {
        if(mStartTime > 0)
        {
            if(mPauseTime > 0)
            {
                // While paused the elapsed time is frozen at the pause moment; e.g. start
                // 1,000,000, pause at 1,200,000, 50,000 paused before gives 150,000.
                return mPauseTime - mStartTime - mTotalTimePaused;
            }
            else
            {
                return BralatroTools.currentTimeMillis() - mStartTime - mTotalTimePaused;
            }
        }
        return 0;
    }
	
	/**
	 * 
	 * @return Returns the max duration minus the time elapsed
	 */
	public long getRemainingTime()
	{
		// Unlike getTimeRemaining, this ignores mEndTime and returns 0 before the first point sets
		// the start time.
		if(mStartTime > 0)
		{
			if(mPauseTime > 0)
			{
				return (mMaxDuration + mTotalTimePaused) - (mPauseTime - mStartTime);
			}
			else
			{
				return (mMaxDuration + mTotalTimePaused) - (BralatroTools.currentTimeMillis() - mStartTime);
			}
		}
		
		return 0;
	}
	
	synchronized public RoutePoint addPoint(Context context, DataCollection dtd, int pointType, boolean checkRemoveSignal)
	{		
		long currentTime = BralatroTools.currentTimeMillis();
		
		// The first point of any kind starts the route clock.
		if(mStartTime == 0)
		{
			mStartTime = currentTime; 
		}
		
		RoutePoint point = new RoutePoint(mCurrentTag, pointType, dtd, currentTime);
		point.refresh(context, dtd);
		
		// Applied only when both coordinates differ from the -999 marker.
		if(mOverrideLocationLat != -999 && mOverrideLocationLon != -999)
		{
			point.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
		
		BralatroTools.log(getClass().getName(), "Adding Point Time: " + point.getTime() + " Tag:" + point.getTag());
		
		//Include signal strength
		if(checkRemoveSignal)
		{
			// Each reading falls back to -1 when the collection holds no value for it.
			int signal = dtd.getInt("signal_strength", -1);
			int signalLevel = dtd.getInt("signal_strength_level", -1);
			
			//Clear the signal when it has stayed unchanged for longer than the camping threshold
			//while the screen is off, together with the preceding points that carry the same signal.
			
			if(signal != mCurrentSignal)
			{
				// A new value restarts the camping clock; e.g. -85 seen at 10,000 stays the
				// reference until a different value arrives.
				mCurrentSignal = signal;
				mCurrentSignalLevel = signalLevel;
				mSignalChangeTimestamp = currentTime;
				
				BralatroTools.log(getClass().getName(), "Signal changed @ "+mSignalChangeTimestamp+" ("+mCurrentSignal+" dBm)");
			}
			else if(mSignalChangeTimestamp > 0 && mCurrentSignal < -1 && (currentTime - mSignalChangeTimestamp) > SIGNAL_CAMPING_THRESHOLD && !point.isScreenOn())
			{
				// Reached only when the value is unchanged, known (below -1), has lasted more than
				// 60,000 ms, and the new point has the screen off; e.g. -85 first seen at 10,000
				// expires on a screen-off point at 71,000.
				BralatroTools.log(getClass().getName(), "Signal ("+mCurrentSignal+" dBm) expired @ "+currentTime);
				
				point.setSignalStrength(-1, -1);
				// Walks back through the run of screen-off points that carry the same signal and
				// clears them, leaving the known value on the oldest one (or on the route's first
				// point). It stops at the first unknown signal, so once a point has been cleared,
				// later expiries clear only the new point.
				for(int i = mPoints.size()-1; i >= 0; i--)
				{
					// Example: points Q(-70), P1(-85, off), P2(-85, off) and an expiring new
					// point: P2 and P1 are cleared, Q differs, so P1 gets -85 back and the loop
					// stops. The new point is not yet in mPoints here.
					RoutePoint previousPoint = mPoints.elementAt(i);
					
					if(previousPoint.getSignal() >= -1)
					{
						//No need to loop any further if signal is not known
						if((i+1) <= (mPoints.size()-1))
						{
							// Restores the known value on the point after the unknown one, which
							// the loop cleared on its previous step.
							mPoints.elementAt(i+1).setSignalStrength(mCurrentSignal, mCurrentSignalLevel);
						}
						break;
					}
					else if(previousPoint.getSignal() == mCurrentSignal && !previousPoint.isScreenOn())
					{
						// Index 0 is never cleared, so the route's first point keeps the known
						// value.
						if(i > 0)
						{
							previousPoint.setSignalStrength(-1, -1);
						}
					}
					else
					{
						//Signal not synonymous to known value
						if((i+1) <= (mPoints.size()-1))
						{
							//Include signal at known point
							RoutePoint nextPoint = mPoints.elementAt(i+1);
							nextPoint.setSignalStrength(mCurrentSignal, mCurrentSignalLevel);
						}
						
						break;
					}
				}
			}
		}
		
		// Appended only after the backward walk, so the walk sees earlier points alone.
		mPoints.addElement(point);
		
		return point;
	}
	
	/**
	 * When wifi is connected, both technologies are stored as "WIFI".
	 */
	synchronized public RoutePoint addSpeedTestPoint(Context c, DataCollection dtd, long dlAvgSpeed, long dlMaxSpeed, long dlDuration, long dlSize,
			String dlTechnology, long ulAvgSpeed, long ulMaxSpeed, long ulDuration, long ulSize, String ulTechnology, long pingTime, long pingJitter, int pointType)
	{
		long currentTime = BralatroTools.currentTimeMillis();
		
		if(mStartTime == 0)
		{
			mStartTime = currentTime; 
		}
		
		RoutePoint point = new RoutePoint(mCurrentTag, pointType, dtd, currentTime);
		
		point.refresh(c, dtd);
		
		//If wifi is connected, store speed test stats under WIFI
		if(point.getWifiConnected())
		{
			point.setSpeedTestStats(dlAvgSpeed, dlMaxSpeed, dlDuration, dlSize, 
					"WIFI", ulAvgSpeed, ulMaxSpeed, ulDuration, ulSize, "WIFI", pingTime, pingJitter);
		}
		else
		{
			point.setSpeedTestStats(dlAvgSpeed, dlMaxSpeed, dlDuration, dlSize, 
					dlTechnology, ulAvgSpeed, ulMaxSpeed, ulDuration, ulSize, ulTechnology, pingTime, pingJitter);	
		}
		
		mPoints.addElement(point);
		
		return point;
	}
	
	synchronized public RoutePoint addCdCallTestPoint(Context c, DataCollection dtd, CustomDiallerCallTestResult callTest, int pointType)
	{
		long currentTime = BralatroTools.currentTimeMillis();
		
		if(mStartTime == 0)
		{
			mStartTime = currentTime; 
		}
		
		RoutePoint point = new RoutePoint(mCurrentTag, pointType, dtd, currentTime);
		point.refresh(c, dtd);
		point.setCdCallTestStats(callTest);
		
		mPoints.addElement(point);
		
		return point;
	}
	
	public String toXmlString(Context c)
	{
	    String lang = Locale.getDefault().getLanguage();

		// Attribute values go in as they are; mName was escaped at construction. The body holds
		// the handset, then the user, then each point in list order.
		StringBuffer sb = new StringBuffer();
		sb.append("<drivetest ");
		sb.append("uid=\"" + mUid + "\" ");
		sb.append("name=\"" + mName + "\" ");
		sb.append("start_time=\"" + mStartTime + "\" ");
		sb.append("end_time=\"" + mEndTime + "\" ");
		sb.append("time_offset=\"" + mTimeOffset + "\" ");
		sb.append("app_operator=\"" + MccServiceSettings.getAppOperator() + "\" ");
		sb.append("app_version=\"" + MccServiceSettings.getHostingAppVersion(c) + "\" ");
		
		// Each single ROUTE_TYPE_* value maps to the next index of ROUTE_TYPE_VALUES. Any other
		// value, including combinations, gives an empty type.
		switch(mRouteType)
		{
			case RouteTrackerSetup.ROUTE_TYPE_ROAD:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[0] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_RAIL:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[1] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_WALK:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[2] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_HOME:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[3] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_WORK:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[4] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_COUNTRY_HOUSE:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[5] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_MALL:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[6] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_CAFE:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[7] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_SCHOOL:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[8] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_SPORTS:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[9] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_OTHER:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[10] + "\">");
				break;
			case RouteTrackerSetup.ROUTE_TYPE_BUILDING_CABINET:
				sb.append("type=\"" + RouteTrackerSetup.ROUTE_TYPE_VALUES[11] + "\">");
				break;
			default:
				sb.append("type=\"\">");
				break;
		}
		
		sb.append(mHandset.toXmlString());
		sb.append(mUser.toXmlString());
		
		sb.append("<points>");

		for(Enumeration<RoutePoint> points = mPoints.elements(); points.hasMoreElements();)
		{
			RoutePoint point = points.nextElement();
			sb.append(point.toXmlString());
		}

		sb.append("</points>");
		
		sb.append("</drivetest>");
		
		return sb.toString();
	}
	
	public void pauseRoute()
	{
		// Repeated calls keep the first pause time until resumeRoute is called.
		if(mPauseTime == 0)
		{
			mPauseTime = System.currentTimeMillis();
		}
	}
	
	public void resumeRoute()
	{
		if(mPauseTime > 0)
		{
			// Example: paused at 10,000 and resumed at 25,000 adds 15,000; resuming without a
			// pause does nothing.
			mTotalTimePaused += System.currentTimeMillis() - mPauseTime;
			mPauseTime = 0;
		}
	}
	
	public int getNumFloors()
	{
		return this.mNumFloors;
	}
	
	public void setNumFloors(int numFloors)
	{
		this.mNumFloors = numFloors;
	}
	
	public boolean hasBasement()
	{
		return mHasBasement;
	}
	
	public void setHasBasement(boolean hasBasement)
	{
		mHasBasement = hasBasement;
	}
	
	synchronized public void setOverrideLocation(double lat, double lon)
	{
		// Applied below to every existing point and, through addPoint, to later points. A value of
		// -999 is still applied here but then counts as no override.
		mOverrideLocationLat = lat;
		mOverrideLocationLon = lon;
		
		for(int i = 0; i < mPoints.size(); i++)
		{
			RoutePoint point = mPoints.elementAt(i);
			point.setLocationOverride(mOverrideLocationLat, mOverrideLocationLon);
		}
	}
	
	public Location getOverrideLocation()
	{
		// Builds a synthetic fix with provider "gps", the current time, 1 m accuracy and zero
		// altitude, speed and bearing; returns null when no override is set.
		if(mOverrideLocationLat != -999 && mOverrideLocationLon != -999)
		{
			Location location = new Location("gps");
			location.setTime(System.currentTimeMillis());
			location.setAccuracy(1F);
			location.setAltitude(0);
			location.setSpeed(0F);
			location.setLatitude(mOverrideLocationLat);
			location.setLongitude(mOverrideLocationLon);
			location.setBearing(0F);
			
			return location;
		}
		
		return null;
	}
}
