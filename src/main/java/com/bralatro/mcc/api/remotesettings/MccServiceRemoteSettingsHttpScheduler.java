package com.bralatro.mcc.api.remotesettings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Runtime-registered receiver for both refresh actions. It owns the single refresh alarm, and each
 * alarm firing schedules the next one.
 */
public class MccServiceRemoteSettingsHttpScheduler extends BroadcastReceiver{
	
	public static final String REFRESH_SETTINGS_ACTION = "com.bralatro.mcc.api.remotesettings.REFRESH_SETTINGS_ACTION";
	public static final String MANUAL_REFRESH_SETTINGS_ACTION = "com.bralatro.mcc.api.remotesettings.MANUAL_REFRESH_SETTINGS_ACTION";

    private PendingIntent mRefreshSettingsPendingIntent;
    private long mNextRefreshTime = 0;
	private MccService mService;
	
	public MccServiceRemoteSettingsHttpScheduler(MccService service) {
		mService = service;
		
		// Pending intent fired by the refresh alarm
		Intent refreshSettingsIntent = new Intent(REFRESH_SETTINGS_ACTION);
		// The action string is not package-specific, so onReceive uses this extra to ignore the
		// same action broadcast by another package.
		refreshSettingsIntent.putExtra("package_name", mService.getPackageName());
		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent comes back every
		// time. Cancelling it therefore also clears an alarm left by an earlier instance.
		mRefreshSettingsPendingIntent = PendingIntent.getBroadcast(mService, 0, refreshSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Before scheduling the initial refresh, we need to cancel any existing alarms 
		AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mRefreshSettingsPendingIntent);

		// Register the receiver
		mService.registerReceiver(this, new IntentFilter(REFRESH_SETTINGS_ACTION));
		mService.registerReceiver(this, new IntentFilter(MANUAL_REFRESH_SETTINGS_ACTION));
	}

    public void scheduleRefresh() {

        // The first refresh fires 5 s from now whatever the settings interval is. schedulePeriod
        // below is only logged.
        mNextRefreshTime = System.currentTimeMillis() + 5000;

        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
        // Cancelling before set keeps at most one refresh alarm pending.
        alarmManager.cancel(mRefreshSettingsPendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);

        long schedulePeriod = MccServiceSettings.getSettingsCheckDefault(mService);

        if (schedulePeriod < 600000L) {
            schedulePeriod = 3600000L; // Assume once per hour
        }

        String scheduledTimestamp = BralatroTools.utcToTimestamp(mNextRefreshTime);
        BralatroTools.log(this.getClass().getName(), "Scheduling first REFRESH_SETTINGS_ACTION alarm to fire @ " + scheduledTimestamp + " (" + schedulePeriod / 1000 + "s)");

    }
	
	/**
	 * Rounds up to the next multiple of interval strictly after the given time. For example, 1000
	 * with 300 gives 1200, and 1200 with 300 gives 1500. An interval of zero returns the time
	 * unchanged.
	 */
	public long syncTime( long currentTimeMillis, long interval )
	{
		if(interval == 0)
			return currentTimeMillis;
		else
			return ((currentTimeMillis / interval ) + 1 ) * interval;
	}
	
	/**
	 * Each step has its own try, so a failure to cancel the alarm still lets the receiver be
	 * unregistered. An unregister failure, such as when the receiver is not registered, is
	 * ignored.
	 */
	public final void shutdown() {
		try {
			BralatroTools.log(this.getClass().getName(), "Un-scheduling all setting refresh alarms");
            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mRefreshSettingsPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
		try {
			// Unregister our receiver
			mService.unregisterReceiver(this);
		} catch (Exception e) {
			// Ignore exception
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		long currentTime = System.currentTimeMillis();
		
		try {

			BralatroTools.log(this.getClass().getName(), "onReceive: "+intent.getAction());
			
			String action = intent.getAction();

            if (action.equals(REFRESH_SETTINGS_ACTION) || action.equals(MccServiceRemoteSettingsHttpScheduler.MANUAL_REFRESH_SETTINGS_ACTION)) {

				String foreignPackageName = intent.getStringExtra("package_name");

                // A missing package_name extra is accepted as local. Only a non-null, different
                // package is ignored.
                if(foreignPackageName != null && !context.getPackageName().equals(foreignPackageName)) {
					BralatroTools.logWarning(this.getClass().getName(), "Received "+intent.getAction()+" from foreign package "+foreignPackageName+", ignoring");
					
				} else {

					if (action.equals(REFRESH_SETTINGS_ACTION)) {

						// Get the check default interval
                        long schedulePeriod = MccServiceSettings.getSettingsCheckDefault(mService);

						// Calculate next refresh time
                        mNextRefreshTime = MccServiceRemoteSettingsHttpIntentService.getNextScheduledCheckTime(context);

                        // The next alarm is set before the connection check, so the alarm chain
                        // continues even when this refresh is skipped.
                        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(mRefreshSettingsPendingIntent);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, mNextRefreshTime, mRefreshSettingsPendingIntent);

                        String scheduledTimestamp = BralatroTools.utcToTimestamp(mNextRefreshTime);
                        // Only send settings update request if the current data connection is valid
                        if (MccServiceSettings.isCurrentDataConnectionValid(context)) {
                            BralatroTools.log(this.getClass().getName(), "Scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + scheduledTimestamp + " (" + schedulePeriod / 1000 + "s)");
                            // Perform settings update
                            performSettingsRefresh();
                        } else {
                            BralatroTools.log(this.getClass().getName(), "No data connection, scheduling next REFRESH_SETTINGS_ACTION alarm to fire @ " + scheduledTimestamp + " (" + schedulePeriod / 1000 + "s)");
                        }
                    } else {
                        // The manual action skips both the connection check and alarm
                        // rescheduling.
                        mService.performSettingsRefresh();
                    }

				}
				
				return;
				
			}
			
		} catch (Exception e) {
			
			BralatroTools.logException(this.getClass().getName(), e);
			
		}
		
	}

	public void performSettingsRefresh()
	{
		mService.performScheduledSettingsRefresh();
	}

}
