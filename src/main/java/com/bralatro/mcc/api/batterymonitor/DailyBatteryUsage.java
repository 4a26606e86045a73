package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Accumulates one day's battery figures from periodic samples. AC charging, USB charging,
 * discharging and full each have a start time, and all but full also have a start level; 0 in
 * either means no segment is open. While a state continues, each sample adds the time and level
 * change since the previous sample and restarts from now. When the state changes, the old segment
 * is closed with the new sample and reset to 0.
 */
public class DailyBatteryUsage implements Serializable{
	
	/**
	 * SerialVersionUID for DailyBatteryUsage Class'
	 */
	private static final long serialVersionUID = -2291808069760043838L;

	public static final String MOBILE_CHARGING = "com.example.MOBILE_CHARGING";
	public static final String MOBILE_DISCHARGING = "com.example.MOBILE_DISCHARGING";
	public static final String MOBILE_FULL = "com.example.MOBILE_FULL";

	// start timestamp of this day's usage
	private long mStartDate = 0;
	
	// variables for screen information
	private int mNumberOfTimesScreenOn = 0;
	private long mScreenTurnedOnStartTime = 0;
	private long mTotalScreenOnTime = 0;
	
	// AC powered variables
	private long mACChargingStartTime = 0;
	private long mACTotalChargingTime = 0;
	/**
	 * A level of 0 doubles as "not open", so a segment that begins at 0% is only measured from the
	 * next sample.
	 */
	private long mACChargingStartLevel = 0;
	private long mACChargingDelta = 0;
	
	// USB powered variables
	private long mUSBChargingStartTime = 0;
	private long mUSBTotalChargingTime = 0;
	private long mUSBChargingStartLevel = 0;
	private long mUSBChargingDelta = 0;
	
	// discharging variables
	private long mDischargingStartTime = 0;
	private long mTotalDischargingTime = 0;
	private long mDischargingStartLevel = 0;
	private long mDischargingDelta = 0;
	
	// Battery full variables
	private long mFullChargedStartTime = 0;
	private long mTotalFullChargedTime = 0;
	
	// Current battery readings
	private int mCurrentBatteryLevel = 0;
	/**
	 * -1 until the first battery update.
	 */
	private int mCurrentBatteryState = -1;
	private int mCurrentPowerSource = -1;
	private int mCurrentTemperature = 0;

	/**
	 * Constructor of the class with the start date as input
	 * 
	 * @param startDate
	 */
	public DailyBatteryUsage(long startDate)
	{
		// startDate is in milliseconds; BatteryMonitor uses it as the table key and for the
		// day-number check.
		mStartDate = startDate;
	}

    /**
     * Get day of month for battery data in this class
     * 
     * @return day of month
     */
	public int getDayOfMonth()
	{
        // Uses the device's default time zone, the same calendar BatteryMonitor uses for its
        // rollover check.
        Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mStartDate);

		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Update screen information
	 * @param isScreenOn
	 */
	public void updateScreenInfo(boolean isScreenOn)
	{
		long now = System.currentTimeMillis();
		
		if (isScreenOn == true)
		{
			if (mScreenTurnedOnStartTime > 0)
			{
				// add the elapsed time since the last update
				mTotalScreenOnTime += Math.max(0, now - mScreenTurnedOnStartTime);
			}
			else
			{
				// screen has been turned on
				mNumberOfTimesScreenOn++;
			}
			// now the screen was turned on again
			mScreenTurnedOnStartTime = now;
		}
		else
		{
			if (mScreenTurnedOnStartTime > 0 && (now - mScreenTurnedOnStartTime) > 0)
			{
				// add the elapsed time since the last update
				mTotalScreenOnTime += (now - mScreenTurnedOnStartTime);
			}

			// now the screen was turned off
			mScreenTurnedOnStartTime = 0;
		}
	}
	
	/**
	 * Update battery information
	 * @param status
	 * @param level
	 * @param source
	 * @param temperature
	 */
	public void updateBatteryInfo(int status, int level, int source, int temperature)
	{
		// Current readings are stored for any status. A status outside the three handled below
		// changes only these, and leaves every open segment running until a handled status closes
		// it with the whole span.
		mCurrentBatteryLevel = level;
		mCurrentBatteryState = status;
		mCurrentPowerSource = source;
		mCurrentTemperature = temperature;
		long batteryUpdateTime = System.currentTimeMillis();

		if (status == BatteryManager.BATTERY_STATUS_CHARGING)
		{  // battery is charging
			// A source other than AC or USB opens no charging segment, but the discharging and
			// full segments are still closed below.
			if (source == BatteryManager.BATTERY_PLUGGED_AC) { // start counting AC charging time and USB reset
				if (mACChargingStartTime == 0)
				{
					mACChargingStartTime = batteryUpdateTime;
				}
				else
				{
					// the last update was AC charging, add the time passed with new timestamp
					long elapsedTime = batteryUpdateTime - mACChargingStartTime;

					// Spans of zero or less, such as after the clock is set back, are dropped, but
					// the timer still restarts at now.
					if (elapsedTime > 0)
					{
						mACTotalChargingTime += elapsedTime;
					}
					
					mACChargingStartTime = batteryUpdateTime; // start counting local AC timer again
				}
				
				if (mACChargingStartLevel == 0)
				{
					mACChargingStartLevel = level;
				}
				else
				{ 
					// the last update was an AC update, add the level change
					long deltaCharge = level-mACChargingStartLevel;
					
					// Only rises are counted. For example, samples 40, 45, 44, 50 add 5, nothing
					// and 6, for a delta of 11.
					if (deltaCharge > 0) {
						mACChargingDelta += deltaCharge;
					}
					
					mACChargingStartLevel = level; // new AC start level
				}

				// if the last update was USB charging and now we have AC
				if (mUSBChargingStartTime > 0)
				{
					// the last update was USB charging, add the time passed with new timestamp
					long elapsedTime = batteryUpdateTime - mUSBChargingStartTime;

					if (elapsedTime > 0)
					{
						mUSBTotalChargingTime += elapsedTime;
					}	
										
					// A charging sample for one source closes the other source's segment, so at
					// most one charging source is open after this call.
					mUSBChargingStartTime = 0;
				}				
				
				if (mUSBChargingStartLevel > 0)
				{ 
					// the last update was an USB update, add the level change
					long deltaCharge = level-mUSBChargingStartLevel;
					
					if (deltaCharge > 0) {
						mUSBChargingDelta += deltaCharge;
					}
					
					mUSBChargingStartLevel = 0; // reset USB charging
				}				
			} else if (source == BatteryManager.BATTERY_PLUGGED_USB) { // start counting USB charging time and AC reset			
				if (mUSBChargingStartTime == 0)
				{
					mUSBChargingStartTime = batteryUpdateTime;
				}
				else
				{
					// the last update was USB charging, add the time passed with new timestamp
					long elapsedTime = batteryUpdateTime - mUSBChargingStartTime;

					if (elapsedTime > 0)
					{
						mUSBTotalChargingTime += elapsedTime;
					}
					
					mUSBChargingStartTime = batteryUpdateTime; // start counting local USB timer again
				}
				
				if (mUSBChargingStartLevel == 0)
				{
					mUSBChargingStartLevel = level;
				}
				else
				{ 
					// the last update was an USB update, add the level change
					long deltaCharge = level-mUSBChargingStartLevel;
					
					if (deltaCharge > 0) {
						mUSBChargingDelta += deltaCharge;
					}
					
					mUSBChargingStartLevel = level; // new USB start level
				}

				// if the last update was AC charging and now we have USB
				if (mACChargingStartTime > 0)
				{
					// the last update was AC charging, add the time passed with new timestamp
					long elapsedTime = batteryUpdateTime - mACChargingStartTime;

					if (elapsedTime > 0)
					{
						mACTotalChargingTime += elapsedTime;
					}	
										
					mACChargingStartTime = 0;
				}				
				
				if (mACChargingStartLevel > 0)
				{ 
					// the last update was an AC update, add the level change
					long deltaCharge = level-mACChargingStartLevel;
					
					if (deltaCharge > 0) {
						mACChargingDelta += deltaCharge;
					}
					
					mACChargingStartLevel = 0; // reset AC charging
				}							
			}

			// the last update was discharging, add the time passed with new timestamp
			if (mDischargingStartTime > 0)
			{
				// The time between the last discharging sample and this one is credited to
				// discharging, because the change of state is only seen now. The same holds for
				// every closing block below.
				long elapsedTime = batteryUpdateTime - mDischargingStartTime;

				if (elapsedTime > 0)
				{
					mTotalDischargingTime += elapsedTime;
				}
				
				mDischargingStartTime = 0;	
			}
			
			if (mDischargingStartLevel > 0)
			{ 
				// the last update was an Discharging update, add the level change
				long deltaCharge = mDischargingStartLevel-level;
				
				if (deltaCharge > 0) {
					mDischargingDelta += deltaCharge;
				}
				
				mDischargingStartLevel = 0; // reset Discharging
			}				
			
			// the last update was fully charged, add the time passed with new timestamp
			if (mFullChargedStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mFullChargedStartTime;

				if (elapsedTime > 0)
				{
					mTotalFullChargedTime += elapsedTime;
				}
				
				mFullChargedStartTime = 0;	
			}				
		}
		else if ((status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) || (status == BatteryManager.BATTERY_STATUS_DISCHARGING)) // same occurs if AC is powered but no charging is performed
		{
			// start or continue counting discharging time
			if (mDischargingStartTime == 0)
			{
				mDischargingStartTime = batteryUpdateTime;
			}
			else
			{
				// the last update was Discharging charging, add the time passed with new timestamp
				long elapsedTime = batteryUpdateTime - mDischargingStartTime;

				if (elapsedTime > 0)
				{
					mTotalDischargingTime += elapsedTime;
				}
					
				mDischargingStartTime = batteryUpdateTime; // start counting local discharge timer again
			}
					
			if (mDischargingStartLevel == 0)
			{
				mDischargingStartLevel = level;
			}
			else
			{ 
				// the last update was an Discharge update, add the level change
				long deltaCharge = mDischargingStartLevel-level;
				
				// Only drops are counted. For example, samples 80, 78, 79, 75 add 2, nothing and
				// 4, for a delta of 6.
				if (deltaCharge > 0) {
					mDischargingDelta += deltaCharge;
				}
				
				mDischargingStartLevel = level; // start counting discharging again
			}

			// the last update was AC charging, add the time passed with new timestamp
			if (mACChargingStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mACChargingStartTime;

				if (elapsedTime > 0)
				{
					mACTotalChargingTime += elapsedTime;
				}	
									
				mACChargingStartTime = 0;
			}				
			
			if (mACChargingStartLevel > 0)
			{ 
				// the last update was an AC update, add the level change
				long deltaCharge = level-mACChargingStartLevel;
				
				if (deltaCharge > 0) {
					mACChargingDelta += deltaCharge;
				}
				
				mACChargingStartLevel = 0; // reset AC charging
			}								

			// the last update was USB charging, add the time passed with new timestamp
			if (mUSBChargingStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mUSBChargingStartTime;

				if (elapsedTime > 0)
				{
					mUSBTotalChargingTime += elapsedTime;
				}	
									
				mUSBChargingStartTime = 0;
			}				
			
			if (mUSBChargingStartLevel > 0)
			{ 
				// the last update was an USB update, add the level change
				long deltaCharge = level-mUSBChargingStartLevel;
				
				if (deltaCharge > 0) {
					mUSBChargingDelta += deltaCharge;
				}
				
				mUSBChargingStartLevel = 0; // reset USB charging
			}							
			
			// the last update was fully charged, add the time passed with new timestamp
			if (mFullChargedStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mFullChargedStartTime;

				if (elapsedTime > 0)
				{
					mTotalFullChargedTime += elapsedTime;
				}
				
				mFullChargedStartTime = 0;	
			}						
		}
		else if (status == BatteryManager.BATTERY_STATUS_FULL)
		{
			// phone fully charged
			if (mFullChargedStartTime == 0)
			{
				// Full segments track time only; no start level is kept.
				mFullChargedStartTime = batteryUpdateTime;
			}
			else
			{
				// the last update was Full charging, add the time passed with new timestamp
				long elapsedTime = batteryUpdateTime - mFullChargedStartTime;

				if (elapsedTime > 0)
				{
					mTotalFullChargedTime += elapsedTime;
				}
					
				mFullChargedStartTime = batteryUpdateTime; // start counting local full timer again
			}
			
			// the last update was AC charging, add the time passed with new timestamp
			if (mACChargingStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mACChargingStartTime;

				if (elapsedTime > 0)
				{
					mACTotalChargingTime += elapsedTime;
				}	
									
				mACChargingStartTime = 0;
			}				
			
			if (mACChargingStartLevel > 0)
			{ 
				// the last update was an AC update, add the level change
				long deltaCharge = level-mACChargingStartLevel;
				
				if (deltaCharge > 0) {
					mACChargingDelta += deltaCharge;
				}
				
				mACChargingStartLevel = 0; // reset AC charging
			}								

			// the last update was USB charging, add the time passed with new timestamp
			if (mUSBChargingStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mUSBChargingStartTime;

				if (elapsedTime > 0)
				{
					mUSBTotalChargingTime += elapsedTime;
				}	
									
				mUSBChargingStartTime = 0;
			}				
			
			if (mUSBChargingStartLevel > 0)
			{ 
				// the last update was an USB update, add the level change
				long deltaCharge = level-mUSBChargingStartLevel;
				
				if (deltaCharge > 0) {
					mUSBChargingDelta += deltaCharge;
				}
				
				mUSBChargingStartLevel = 0; // reset USB charging
			}								
			
			// the last update was discharging, add the time passed with new timestamp
			if (mDischargingStartTime > 0)
			{
				long elapsedTime = batteryUpdateTime - mDischargingStartTime;

				if (elapsedTime > 0)
				{
					mTotalDischargingTime += elapsedTime;
				}
				
				mDischargingStartTime = 0;	
			}				
			
			if (mDischargingStartLevel > 0)
			{ 
				// the last update was an Discharging update, add the level change
				long deltaCharge = mDischargingStartLevel-level;
				
				if (deltaCharge > 0) {
					mDischargingDelta += deltaCharge;
				}
				
				mDischargingStartLevel = 0; // reset Discharging
			}							
		}
	}

	/**
	 * Retrieves local AC charging time
	 * 
	 * @return milliseconds
	 */
	public long getElapsedACChargingTime()
	{
		// Unlike getTotalACChargedTime, this includes the open segment up to now. The stored
		// totals lag behind by the time since the last sample. The other getElapsed methods follow
		// the same rule.
		long time = mACTotalChargingTime;

		
		// if the timer was started, then just add the time since then
		if (mACChargingStartTime > 0)
		{
			time += System.currentTimeMillis() - mACChargingStartTime;
		}

		return time;
	}

	/**
	 * Retrieves local USB charging time
	 * 
	 * @return milliseconds
	 */
	public long getElapsedUSBChargingTime()
	{
		long time = mUSBTotalChargingTime;

		
		// if the timer was started, then just add the time since then
		if (mUSBChargingStartTime > 0)
		{
			time += System.currentTimeMillis() - mUSBChargingStartTime;
		}

		return time;
	}

	/**
	 * Retrieves local DIsCharging time
	 * 
	 * @return milliseconds
	 */
	public long getElapsedDischargingTime()
	{
		long time = mTotalDischargingTime;

		
		// if the timer was started, then just add the time since then
		if (mDischargingStartTime > 0)
		{
			time += System.currentTimeMillis() - mDischargingStartTime;
		}

		return time;
	}

	/**
	 * Retrieves local Full Charge time
	 * 
	 * @return milliseconds
	 */
	public long getElapsedFullTime()
	{
		long time = mTotalFullChargedTime;

		
		// if the timer was started, then just add the time since then
		if (mFullChargedStartTime > 0)
		{
			time += System.currentTimeMillis() - mFullChargedStartTime;
		}

		return time;
	}	
	
	public long getStartDate()
	{
		return mStartDate;
	}

	public long getTotalACChargedTime()
	{
		return mACTotalChargingTime;
	}
	
	public long getACChargingDelta()
	{
		return mACChargingDelta;
	}	

	public long getTotalUSBChargedTime()
	{
		return mUSBTotalChargingTime;
	}	
	
	public long getUSBChargingDelta()
	{
		return mUSBChargingDelta;
	}
	
	public long getTotalDischargedTime()
	{
		return mTotalDischargingTime;
	}	
	
	public long getDischargingDelta()
	{
		return mDischargingDelta;
	}
	
	public long getTotalFullTime()
	{
		return mTotalFullChargedTime;
	}

	public int getBatteryLevel()
	{
		return mCurrentBatteryLevel;
	}

	public int getBatteryState()
	{
		return mCurrentBatteryState;
	}

	public int getCurrentPowerSource()
	{
		return mCurrentPowerSource;
	}
	
	public int getTemperature()
	{
		return mCurrentTemperature;
	}
	
	public int getNumberOfTimesScreenON()
	{
		return mNumberOfTimesScreenOn;
	}

	public long getTotalTimeScreenON()
	{
		return mTotalScreenOnTime;
	}	
	
	@Override
	public String toString()
	{
		// Field order matches the first eight columns of BatteryMonitor.printDataCollection.
		return mStartDate + ", " +
									mDischargingDelta + ", " +
									mACChargingDelta + ", " + 
									mUSBChargingDelta + ", " + 
									mTotalDischargingTime + ", " + 
									mACTotalChargingTime + ", " + 
									mUSBTotalChargingTime + ", " + 
									mTotalFullChargedTime;
	}
}
