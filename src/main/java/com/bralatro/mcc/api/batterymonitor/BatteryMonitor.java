package com.bralatro.mcc.api.batterymonitor;

import android.os.BatteryManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

public class BatteryMonitor implements Serializable
{
    private static final long serialVersionUID = 3325930964231594799L;
	
	private String mTechnology = null;

	private long mLatestChargeStartTime = 0;
	private long mLatestDischargeStartTime = 0;
	private long mLatestFullStartTime = 0;
	
	/**
	 * -1 matches no battery status, so the first update always counts as a change of state.
	 */
	private int mStatus = -1;

	private DailyBatteryUsage mCurrentDailyBatteryUsage = null;
	/**
	 * Keyed by each day's start timestamp; holds finished days only, while the current day lives
	 * in mCurrentDailyBatteryUsage.
	 */
	private Hashtable<Long, DailyBatteryUsage> mBatteryDataCollection = null;


	/**
	 * Constructor
	 */
	public BatteryMonitor()
	{
    	mCurrentDailyBatteryUsage = new DailyBatteryUsage(System.currentTimeMillis());
    	mBatteryDataCollection = new Hashtable<Long, DailyBatteryUsage>();
	}

	/**
	 * Updates the internal class variables for battery and technology
	 * @param status
	 * @param level
	 * @param source
	 * @param temperature
	 * @param technology
	 * @return true if the previous day's usage was stored in the collection
	 */
	public boolean updateBatteryInfo(int status, int level, int source, int temperature, String technology)
	{
		Calendar calendar = Calendar.getInstance();
		boolean batteryDataSaved = false;

		// update technology type
		mTechnology = technology;

		// The rewritten status is also what the daily usage receives below, so a charging report
		// at 100% is counted as full time, not charging time.
		if ((status == BatteryManager.BATTERY_STATUS_CHARGING) && (level == 100))
		{
			// a battery that is fully charged is defined as the full state
			status = BatteryManager.BATTERY_STATUS_FULL;
		}

		// Start times move only on a change of state, so repeated reports of the same state keep
		// the earlier timestamp. Statuses outside the three handled ones update mStatus but stamp
		// no time.
		if (mStatus != status)
		{
			// start time counters in specific states
			mStatus = status;

			if (mStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				// phone started to charge
				mLatestChargeStartTime = System.currentTimeMillis();
			} else if ((mStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) || (mStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING)) {
				// phone started to discharge
				mLatestDischargeStartTime = System.currentTimeMillis();
			} else if (mStatus == BatteryManager.BATTERY_STATUS_FULL) {
				// phone battery is to 100% charged
				mLatestFullStartTime = System.currentTimeMillis();
			}

		}

		// This will make sure to only store max 1 MONTH of most recent and 1 day of current information
		if (mBatteryDataCollection.size() == 30)
		{
			// The trim runs before the day's entry is added. The table can reach 30 after a put
			// and then drops back to 29 on the next call, whether or not a day rolls over. The
			// table is never empty here, so the helper always has a key to remove.
			removeOldestBatteryDataCollection();
		}

		// Only the day number is compared, using the device's default calendar. A change from the
		// 5th to the 6th triggers the rollover, but a reading on the same day number of a later
		// month does not.
		if (calendar.get(Calendar.DAY_OF_MONTH) != mCurrentDailyBatteryUsage.getDayOfMonth())
		{
			// The finished day gets one last update with this reading, which credits its open
			// timers and level segments up to now before it is stored. The fresh day then receives
			// the same reading to open its own segments. If two days ever share a start
			// millisecond, the later put replaces the earlier entry.
			batteryDataSaved = true;
			// the current battery usage was for another day
			// update the usage for last time
			mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, source, temperature);
			// place the current data into the list of collected data
			mBatteryDataCollection.put(mCurrentDailyBatteryUsage.getStartDate(), mCurrentDailyBatteryUsage);
			// reset the current day usage
			resetBatteryInfo();
		}

		// update with new usage
		mCurrentDailyBatteryUsage.updateBatteryInfo(status, level, source, temperature);
		
		// True only on a call that moved a finished day into the collection.
		return batteryDataSaved;
	}

	/**
	 * Updates the state of the screen
	 * @param isScreenOn
	 */
	public void updateScreenState(boolean isScreenOn)
	{
		// Screen changes are credited only to the current day; a day already stored keeps its
		// figures.
		mCurrentDailyBatteryUsage.updateScreenInfo(isScreenOn);
	}

	/**
	 * @return the current day usage
	 */
	public DailyBatteryUsage getCurrentDailyBatteryUsage()
	{
		return mCurrentDailyBatteryUsage;
	}

	/**
	 * Returns a collection of batter status information
	 */
	public Hashtable<Long, DailyBatteryUsage> getBatteryDataCollection()
	{
		// The live table is returned, so a caller that adds or removes entries changes what the
		// monthly figures and the 30-entry trim see.
		return mBatteryDataCollection;
	}

    /**
     * Get a sorted array of the keys for the hash table
     * 
     * @return List of keys sorted from oldest to newest
     */
    private ArrayList<Long> getSortedKeys()
    {
    	// get keys in list
    	ArrayList<Long> keyCollectionList = new ArrayList<Long>(mBatteryDataCollection.keySet());
    	// sort keys
    	Collections.sort(keyCollectionList);

    	// Keys are start timestamps in milliseconds, so ascending order is oldest first. Sorting
    	// this copy leaves the table's own order untouched.
    	return keyCollectionList;
    }

	/**
	 * @return the daily usage of the battery for the phone
	 */
	public String printDataCollection()
	{
		// used for navigating the key collection
		DailyBatteryUsage dailyBatteryUsage = null;

    	// get keys in list
		ArrayList<Long> keyCollectionList = getSortedKeys();
        ListIterator<Long> it = keyCollectionList.listIterator();

		String output = new String("DateTimestamp | DischargeDelta | ChargeDelta(AC) | ChargeDelta(USB) | TotalDischargeTime | TotalChargeTime(AC) | TotalChargeTime(USB) | TotalFullTime |\tTemperature | TechnologyNumberOfTimesON | TotalScreenONTime\n\n");

		while (it.hasNext())
		{
			// Rows run oldest to newest and cover stored days only. mTechnology is the latest
			// value and is repeated on every row.
			dailyBatteryUsage = mBatteryDataCollection.get(it.next());

			output += dailyBatteryUsage.getStartDate() + " \t " + dailyBatteryUsage.getDischargingDelta() + " \t " + dailyBatteryUsage.getACChargingDelta() + " \t " + dailyBatteryUsage.getUSBChargingDelta()
					+ " \t " + dailyBatteryUsage.getTotalDischargedTime() + " \t " + dailyBatteryUsage.getTotalACChargedTime()  + " \t " + dailyBatteryUsage.getTotalUSBChargedTime() + " \t " + dailyBatteryUsage.getTotalFullTime() + "\t "
					+ dailyBatteryUsage.getTemperature() + "\t " + dailyBatteryUsage.getNumberOfTimesScreenON() + "\t " + dailyBatteryUsage.getTotalTimeScreenON() + "\t " + mTechnology + "\n";
		}

		return output;
	}

	/**
	 * Find total charge delta of last month
	 * 
	 * @return total charge delta in percentage of last month
	 */
	public int getACTotalChargeDelta()
	{
		// Sums every stored day without the positivity filter the rate methods apply, then adds
		// the current day.
		int chargeDeltaTotal = 0;
		Enumeration<Long> enu = mBatteryDataCollection.keys();
		DailyBatteryUsage dailyBatteryUsage = null;

		while (enu.hasMoreElements())
		{
			dailyBatteryUsage = mBatteryDataCollection.get(enu.nextElement());
			chargeDeltaTotal += dailyBatteryUsage.getACChargingDelta();
		}

		chargeDeltaTotal += mCurrentDailyBatteryUsage.getACChargingDelta();
		
		return chargeDeltaTotal;
	}
	
	/**
	 * Find charge rate of last month
	 * 
	 * @return charge rate of the month: milliseconds/percentage
	 */
	public float getACChargeRateOfMonth()
	{
		// Stored days count only when both their AC time and their AC delta are positive, so a day
		// with time but no level rise does not dilute the rate.
		float chargeRateOfMonth = 0;
		
		long chargeTotalTime = 0;
		long chargeDeltaTotal = 0;
		
		Enumeration<Long> enu = mBatteryDataCollection.keys();
		DailyBatteryUsage dailyBatteryUsage = null;

		long chargeTime = 0;
		long chargedDelta = 0;
		
		while (enu.hasMoreElements())
		{
			dailyBatteryUsage = mBatteryDataCollection.get(enu.nextElement());

			chargeTime = dailyBatteryUsage.getTotalACChargedTime();
			chargedDelta = dailyBatteryUsage.getACChargingDelta();
			
			if ((chargeTime > 0) && (chargedDelta > 0))
			{
				chargeTotalTime += chargeTime;
				chargeDeltaTotal += chargedDelta;
			}
		}

		// add the current day usage to the sum
		chargeTotalTime += mCurrentDailyBatteryUsage.getTotalACChargedTime();
		// Unlike the stored days, the current day is added even when its time or delta is zero.
		// Only its closed time counts, not the segment still running since the last sample.
		chargeDeltaTotal += mCurrentDailyBatteryUsage.getACChargingDelta();
		
		// calculate the rate. return zero if delta is zero
		chargeRateOfMonth = chargeDeltaTotal > 0 ? (chargeTotalTime / chargeDeltaTotal) : 0.0f;
		
		// The division is long by long, so the fraction is lost before widening to float: 1,000 ms
		// over 3% gives 333.0, and 7,200,000 ms over 50% gives 144,000.0.
		return chargeRateOfMonth;
	}
	
	/**
	 * Find charge rate of last month
	 * 
	 * @return charge rate of the month: milliseconds/percentage
	 */
	public float getUSBChargeRateOfMonth()
	{
		// Same rules as the AC rate: stored days need positive time and delta, the current day is
		// always added, and the long division truncates.
		float chargeRateOfMonth = 0;
		
		long chargeTotalTime = 0;
		long chargeDeltaTotal = 0;
		
		Enumeration<Long> enu = mBatteryDataCollection.keys();
		DailyBatteryUsage dailyBatteryUsage = null;

		long chargeTime = 0;
		long chargedDelta = 0;
		
		while (enu.hasMoreElements())
		{
			dailyBatteryUsage = mBatteryDataCollection.get(enu.nextElement());

			chargeTime = dailyBatteryUsage.getTotalUSBChargedTime();
			chargedDelta = dailyBatteryUsage.getUSBChargingDelta();
			
			if ((chargeTime > 0) && (chargedDelta > 0))
			{
				chargeTotalTime += chargeTime;
				chargeDeltaTotal += chargedDelta;
			}
		}

		// add the current day usage to the sum
		chargeTotalTime += mCurrentDailyBatteryUsage.getTotalUSBChargedTime();
		chargeDeltaTotal += mCurrentDailyBatteryUsage.getUSBChargingDelta();
		
		// calculate the rate. return zero if delta is zero
		chargeRateOfMonth = chargeDeltaTotal > 0 ? (chargeTotalTime / chargeDeltaTotal) : 0.0f;
		
		return chargeRateOfMonth;
	}	
	
	/**
	 * Find discharging rate of last complete day
	 * 
	 * @return discharging rate of the last day: milliseconds/percentage
	 */
	public float getDischargeRateOfLastDay()
	{
		float retVal = 0.0f;

		ArrayList<Long> keyCollectionList = getSortedKeys();
		
		if (keyCollectionList.size() > 0) {
			// The largest key is the most recently stored day; the current, unfinished day is not
			// consulted. With no stored days or no recorded drop, 0 is returned, and the division
			// truncates like the monthly rates.
			DailyBatteryUsage dailyBatteryUsage = mBatteryDataCollection.get(keyCollectionList.get(keyCollectionList.size()-1));

			long dischargeDelta = dailyBatteryUsage.getDischargingDelta();
			long dischargeTime = dailyBatteryUsage.getTotalDischargedTime();
			
			if (dischargeDelta > 0)
			{
				retVal = (dischargeTime / dischargeDelta);
			}
		}
		
		return retVal;
	}

	/**
	 * Find discharging rate of last month
	 * 
	 * @return discharging rate of the month: milliseconds/percentage
	 */
	public float getDischargeRateOfMonth()
	{
		// Same filtering and truncating division as the charge rates. Discharging time here also
		// covers NOT_CHARGING periods.
		float dischargeRateOfMonth = 0;
		
		long dischargeTotalTime = 0;
		long dischargeDeltaTotal = 0;
		
		Enumeration<Long> enu = mBatteryDataCollection.keys();
		DailyBatteryUsage dailyBatteryUsage = null;

		long dischargeTime = 0;
		long dischargeDelta = 0;
		
		while (enu.hasMoreElements())
		{
			dailyBatteryUsage = mBatteryDataCollection.get(enu.nextElement());

			dischargeTime = dailyBatteryUsage.getTotalDischargedTime();
			dischargeDelta = dailyBatteryUsage.getDischargingDelta();
			
			if ((dischargeTime > 0) && (dischargeDelta > 0))
			{
				dischargeTotalTime += dischargeTime;
				dischargeDeltaTotal += dischargeDelta;
			}
		}

		// add the current day usage to the sum
		dischargeTotalTime += mCurrentDailyBatteryUsage.getTotalDischargedTime();
		dischargeDeltaTotal += mCurrentDailyBatteryUsage.getDischargingDelta();
		
		// calculate the rate. return zero if delta is zero
		dischargeRateOfMonth = dischargeDeltaTotal > 0 ? (dischargeTotalTime / dischargeDeltaTotal) : 0.0f;
		
		return dischargeRateOfMonth;
	}

	/**
	 * Find the size of the collected data
	 */
	public int getOverallCollectedDataSize()
	{
		return mBatteryDataCollection.size();
	}
	
	/**
	 * Reset the battery parameters when date changes
	 */
	private void resetBatteryInfo()
	{
    	mCurrentDailyBatteryUsage = new DailyBatteryUsage(System.currentTimeMillis());
	}

	/**
	 * Remove the oldest data in the Hashtable
	 */
	private void removeOldestBatteryDataCollection()
	{
		ArrayList<Long> keyCollectionList = getSortedKeys();
        
        mBatteryDataCollection.remove(keyCollectionList.get(0)); // remove the oldest entry, first in the list
	}

	public String getTechnology()
	{
		return mTechnology;
	}

	public long getLastChargeStartTime()
	{
		return mLatestChargeStartTime;
	}

	public long getLastDischargeStartTime()
	{
		return mLatestDischargeStartTime;
	}
	
	public long getLastFullStartTime()
	{
		return mLatestFullStartTime;
	}
}
