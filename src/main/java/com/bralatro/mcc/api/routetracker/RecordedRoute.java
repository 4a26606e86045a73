/*
 * Holds a serializable snapshot of a route: its identity, timing, building details, an optional
 * override location and its points. One constructor reads a live Route and the other copies an
 * existing RecordedRoute. Both fill the same fields and turn every source point into a new
 * RecordedRoutePoint. Draft and unfinished flags start false and are set afterwards;
 * RecordedRoutes.add sets them right after building from a Route.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.Location;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class RecordedRoute implements Serializable
{
    private static final long serialVersionUID = -8324488543478173280L;

    /**
     * Points in the order the source enumerates them; points() walks this same vector.
     */
    private Vector<RecordedRoutePoint> mRecordedPoints;
    private String mRouteUid;
    private String mName;
    private long mStartDate;
    private long mEndDate;
    /**
     * Point count as reported by the source, stored apart from mRecordedPoints.
     */
    private long mPoints;
    private int mState;
    private int mType;
    private boolean mHasBasement;
    private int mFloors;
    /**
     * The override is kept as two plain doubles so it serializes without a Location object;
     * setOverrideLocation writes them and getOverrideLocation rebuilds a Location from them.
     */
    private double mOverrideLocationLat = -999.0;
    private double mOverrideLocationLon = -999.0;
    private boolean mIsDraft = false;
    private boolean msIsUnfinished = false;

    public RecordedRoute(Route route)
    {
        mRouteUid = route.getUid();
        mName = route.getName();
        mStartDate = route.getStartTime();
        mEndDate = route.getEndTime();
        mPoints = route.getNumPoints();
        // A route built from a live Route always starts in state 0; setState changes it later.
        mState = 0;
        mType = route.getRouteType();
        mHasBasement = route.hasBasement();
        mFloors = route.getNumFloors();

        // Without an override both coordinates keep their defaults, so getOverrideLocation on this
        // object returns null.
        Location locationOverride = route.getOverrideLocation();
        if (locationOverride != null)
        {
            mOverrideLocationLat = locationOverride.getLatitude();
            mOverrideLocationLon = locationOverride.getLongitude();
        }

        mRecordedPoints = new Vector();
        for (Enumeration<RoutePoint> e = route.points(); e.hasMoreElements();)
        {
            RoutePoint point = e.nextElement();
            mRecordedPoints.addElement(new RecordedRoutePoint(point));
        }
    }

    public RecordedRoute(RecordedRoute recordedRoute)
    {
        mRouteUid = recordedRoute.getRouteUid();
        mName = recordedRoute.getName();
        mStartDate = recordedRoute.getStartTime();
        // The end time is rebuilt as start plus duration, which gives back the source's end time:
        // start 1000 and duration 60000 yield 61000.
        mEndDate = mStartDate + recordedRoute.getDuration();
        mPoints = recordedRoute.getNumPoints();
        mState = recordedRoute.getState();
        mIsDraft = recordedRoute.isDraft();
        msIsUnfinished = recordedRoute.isUnfinished();
        mType = recordedRoute.getType();
        mHasBasement = recordedRoute.hasBasement();
        mFloors = recordedRoute.getNumFloors();

        // Read through getOverrideLocation, so an override is copied only when both source
        // coordinates were set; if only one was, the copy keeps both defaults.
        Location locationOverride = recordedRoute.getOverrideLocation();
        if (locationOverride != null)
        {
            mOverrideLocationLat = locationOverride.getLatitude();
            mOverrideLocationLon = locationOverride.getLongitude();
        }

        mRecordedPoints = new Vector();
        // Each point goes through RecordedRoutePoint's copy constructor, so the two routes hold
        // separate point objects.
        for (Enumeration<RecordedRoutePoint> e = recordedRoute.points(); e.hasMoreElements();)
        {
            RecordedRoutePoint point = e.nextElement();
            mRecordedPoints.addElement(new RecordedRoutePoint(point));
        }
    }

    public String getName()
    {
        return mName;
    }

    public long getNumPoints()
    {
        return mPoints;
    }

    public long getStartTime()
    {
        return mStartDate;
    }

    /**
     * Difference of the two stored times; start 1000 and end 61000 return 60000.
     */
    public long getDuration()
    {
        return mEndDate - mStartDate;
    }

    public String getRouteUid()
    {
        return mRouteUid;
    }

    public int getState()
    {
        return mState;
    }

    public void setState(int state)
    {
        mState = state;
    }

    public int getType()
    {
        return mType;
    }

    public Enumeration<RecordedRoutePoint> points()
    {
        return mRecordedPoints.elements();
    }

    public boolean isDraft()
    {
        return mIsDraft;
    }

    public void setIsDraft(boolean mIsDraft)
    {
        this.mIsDraft = mIsDraft;
    }

    public int getNumFloors()
    {
        return mFloors;
    }

    public void setNumFloors(int numFloors)
    {
        this.mFloors = numFloors;
    }

    public boolean hasBasement()
    {
        return mHasBasement;
    }

    public void setHasBasement(boolean hasBasement)
    {
        this.mHasBasement = hasBasement;
    }

    public void setOverrideLocation(double lat, double lon)
    {
        mOverrideLocationLat = lat;
        mOverrideLocationLon = lon;
    }

    /**
     * Each call builds a new Location with provider "gps", the current time, accuracy 1, and zero
     * altitude, speed and bearing; only the coordinates come from stored values.
     */
    public Location getOverrideLocation()
    {
        // -999.0 marks an unset override coordinate
        if (mOverrideLocationLat != -999.0 && mOverrideLocationLon != -999.0)
        {
            Location l = new Location("gps");
            l.setTime(System.currentTimeMillis());
            l.setAccuracy(1);
            l.setAltitude(0);
            l.setSpeed(0);
            l.setLatitude(mOverrideLocationLat);
            l.setLongitude(mOverrideLocationLon);
            l.setBearing(0);
            return l;
        }
        else
        {
            return null;
        }
    }

    public boolean isUnfinished()
    {
        return msIsUnfinished;
    }

    public void setIsUnfinished(boolean mIsUnfinished)
    {
        this.msIsUnfinished = mIsUnfinished;
    }
}
