/*
 * Captures one measurement along a route as a serializable record: time, signal values, network
 * and service details, trigger, optional location, Wi-Fi state, speed test results and a tag. One
 * constructor reads a live RoutePoint and flattens its RouteLocation and RouteSpeedTest into
 * primitive fields; the other copies another record field by field. In both, the readable trigger
 * text is derived from the mask with RouteTrackerSetup.triggerToString rather than copied. Fields
 * the source doesn't supply keep their zero, false, null or unknown-network defaults.
 */
package com.bralatro.mcc.api.routetracker;

import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.io.Serializable;

public class RecordedRoutePoint implements Serializable
{
    private static final long serialVersionUID = -7881912043597896329L;

    private long mTime = 0;

    /**
     * Zero doubles as "no location": hasLocation treats a zero latitude or longitude as absent.
     */
    private double mLat = 0;
    private double mLon = 0;
    private boolean mIsGpsLocation = false;
    private long mLocationTime = 0;
    /**
     * Whole units of the source accuracy; any fraction is dropped when stored.
     */
    private int mLocationAccuracy = 0;

    private int mSignal = 0;
    private int mSignalLevel = 0;

    private String mServiceState = null;
    private String mTrigger = null;
    private int mTriggerMask = 0;
    private int mNetworkType = 0;

    private long mFrequency = 0;
    private int mRouteType = 0;

    /**
     * Stays the telephony unknown network type until a constructor sets it.
     */
    private int mTechnology = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private boolean mWifiConnected = false;
    /**
     * These three stay zero unless the point was recorded by a speed test trigger.
     */
    private int mSpeedtestDownload = 0;
    private int mSpeedtestUpload = 0;
    private int mSpeedtestPing = 0;
    private String mTag = null;

    public RecordedRoutePoint(RoutePoint p)
    {
        mTime = p.getTime();
        mSignal = p.getSignal();
        mFrequency = p.getmFrequency();
        mSignalLevel = p.getSignalLevel();

        mServiceState = p.getServiceState();
        mNetworkType = p.getNetworkTypeNumber();
        mTriggerMask = p.getTrigger();
        // Kept both as the raw mask and as text, so readers need not convert it again.
        mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);

        mRouteType = p.getmRouteType();
        RouteLocation l = p.getRouteLocation();

        // With no RouteLocation the location fields stay zero, so hasLocation and hasGoodLocation
        // report false.
        if (l != null)
        {
            mLocationTime = l.getTime();
            mLat = l.getLatitude();
            mLon = l.getLongitude();
            // The cast truncates, so an accuracy of 12.7 is stored as 12.
            mLocationAccuracy = (int) l.getAccuracy();
            // Counts as GPS only when the source name equals LocationManager.GPS_PROVIDER; any
            // other provider gives false.
            mIsGpsLocation = l.getSource().equals(LocationManager.GPS_PROVIDER);
        }

        mTechnology = p.getTechnologyType();
        mWifiConnected = p.getWifiConnected();

        // Speed test results are only attached to speed test points
        if (p.getTrigger() == RouteTrackerSetup.TRIGGER_SPEED_TEST_MASK)
        {
            RouteSpeedTest test = p.getSpeedtestResults();
            // Download keeps the maximum speed while upload keeps the average; each cast to int
            // drops any fraction.
            mSpeedtestDownload = (int) test.getDownloadMaxSpeed();
            mSpeedtestUpload = (int) test.getUploadAvgSpeed();
            mSpeedtestPing = (int) test.getPingSpeed();
        }

        mTag = p.getTag();
    }

    public RecordedRoutePoint(RecordedRoutePoint recordedRoutePoint)
    {
        mTime = recordedRoutePoint.getTime();
        mSignal = recordedRoutePoint.getSignal();
        mFrequency = recordedRoutePoint.getmFrequency();
        mSignalLevel = recordedRoutePoint.getSignalLevel();

        mServiceState = recordedRoutePoint.getServiceState();
        mNetworkType = recordedRoutePoint.getmNetworkType();
        mRouteType = recordedRoutePoint.getmRouteType();
        mTriggerMask = recordedRoutePoint.getTriggerMask();
        // The text is recomputed from the mask instead of being read from the source's stored
        // string.
        mTrigger = RouteTrackerSetup.triggerToString(mTriggerMask);

        mLocationTime = recordedRoutePoint.getLocationTime();
        mLat = recordedRoutePoint.getLatitude();
        mLon = recordedRoutePoint.getLongitude();
        mLocationAccuracy = recordedRoutePoint.getAccuracy();
        mIsGpsLocation = recordedRoutePoint.getIsGpsLocation();

        mTechnology = recordedRoutePoint.getTechnology();
        mWifiConnected = recordedRoutePoint.getWifiConnected();
        mSpeedtestDownload = recordedRoutePoint.getSpeedtestDownload();
        mSpeedtestUpload = recordedRoutePoint.getSpeedtestUpload();
        mSpeedtestPing = recordedRoutePoint.getSpeedtestPing();

        mTag = recordedRoutePoint.getTag();
    }

    public int getmNetworkType()
    {
        return mNetworkType;
    }

    public boolean hasGoodLocation()
    {
        // True only with a location whose stored accuracy is at most 100: accuracy 100 passes, 101
        // fails.
        return hasLocation() && mLocationAccuracy <= 100;
    }

    public boolean hasLocation()
    {
        // Both coordinates must be non-zero, so a point exactly on the equator or the prime
        // meridian counts as having no location.
        return mLat != 0 && mLon != 0;
    }

    public boolean isGpsLocation()
    {
        return mIsGpsLocation;
    }

    public long getLocationTime()
    {
        return mLocationTime;
    }

    public long getTime()
    {
        return mTime;
    }

    public double getLatitude()
    {
        return mLat;
    }

    public double getLongitude()
    {
        return mLon;
    }

    public int getSignal()
    {
        return mSignal;
    }

    public int getSignalLevel()
    {
        return mSignalLevel;
    }

    public String getServiceState()
    {
        return mServiceState;
    }

    public int getTriggerMask()
    {
        return mTriggerMask;
    }

    public String getTrigger()
    {
        return mTrigger;
    }

    public int getSpeedtestDownload()
    {
        return mSpeedtestDownload;
    }

    public int getSpeedtestUpload()
    {
        return mSpeedtestUpload;
    }

    public int getSpeedtestPing()
    {
        return mSpeedtestPing;
    }

    public int getTechnology()
    {
        return mTechnology;
    }

    public boolean getWifiConnected()
    {
        return mWifiConnected;
    }

    public String getTag()
    {
        return mTag;
    }

    public int getAccuracy()
    {
        return mLocationAccuracy;
    }

    public boolean getIsGpsLocation()
    {
        return mIsGpsLocation;
    }

    public long getmFrequency()
    {
        return mFrequency;
    }

    public void setmFrequency(long mFrequency)
    {
        this.mFrequency = mFrequency;
    }

    public int getmRouteType()
    {
        return mRouteType;
    }

    public void setmRouteType(int mRouteType)
    {
        this.mRouteType = mRouteType;
    }
}
