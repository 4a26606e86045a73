/*
 * Drives periodic retrieval of broadcast messages through an AlarmManager alarm whose
 * PendingIntent is delivered back to this same receiver. The constructor registers the receiver
 * for the action and clears any alarm already set for that intent.
 * scheduleBroadcastMessageRetrieval sets a repeating alarm, and each firing reaches onReceive,
 * which starts a BroadcastMessageHttpThread unless the previous one still reports that it is
 * running. shutdown cancels the alarm and then unregisters the receiver.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BroadcastMessageHttpScheduler extends BroadcastReceiver {

	private MccService mService;
	public static final String GET_BROADCAST_MESSAGES_ACTION = "com.bralatro.mcc.api.BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION";

    private PendingIntent mGetBroadcastMessagesPendingIntent;

    private BroadcastMessageHttpThread mBroadcastMessageHttpThread = null;

	public BroadcastMessageHttpScheduler(MccService service) {
		// Construct
		mService = service;
		// Register for actions
		mService.registerReceiver(this, new IntentFilter(GET_BROADCAST_MESSAGES_ACTION));
		
		// Create pending intents
        mGetBroadcastMessagesPendingIntent = PendingIntent.getBroadcast(mService, 0, new Intent(GET_BROADCAST_MESSAGES_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);

        // The PendingIntent uses request code 0 and a fixed action, so every instance gets an
        // equal one. This cancel therefore also matches an alarm set earlier with an equal intent.
        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mGetBroadcastMessagesPendingIntent);
	}

	public void scheduleBroadcastMessageRetrieval(long delay) {
		try {
            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            // Cancel existing
            alarmManager.cancel(mGetBroadcastMessagesPendingIntent);

            // Example: a delay of 0 makes the first firing about 1000 ms from now, and after that
            // it repeats every interval ms taken from the settings.
            long delay_with_offset = delay + 1000;
            long interval = MccServiceSettings.getBroadcastMessageInterval(mService);

            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
            alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis()+delay_with_offset,
                    interval,
                    mGetBroadcastMessagesPendingIntent);

            String timeStamp = BralatroTools.utcToTimestamp(System.currentTimeMillis() + delay_with_offset);
            // Integer division, so an interval of 90500 ms is logged as 90s.
            String intervalInSeconds = String.valueOf(interval / 1000);
            BralatroTools.log(getClass().getName(), "Scheduling GET_BROADCAST_MESSAGES_ACTION alarm to fire @ " + timeStamp + " (" + intervalInSeconds + "s)");
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown() {
		try {
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			
			AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mGetBroadcastMessagesPendingIntent);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}

		
		// Unregistering a receiver that is not registered throws. The exception is swallowed so
		// shutdown can be called more than once.
		try {
			mService.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
        if(intent.getAction().equals(GET_BROADCAST_MESSAGES_ACTION)) {
            performHttpRefresh();
        }
	}

    /**
     * onReceive runs on the main thread, so the work is handed to a separate thread. A refresh
     * requested while one is still running is dropped, not queued.
     */
    public void performHttpRefresh() {
        // Start the thread unless one is already running
        if(mBroadcastMessageHttpThread == null || !mBroadcastMessageHttpThread.isRunning()) {
            mBroadcastMessageHttpThread = new BroadcastMessageHttpThread(mService);
            mBroadcastMessageHttpThread.start();
        }
    }
	
}
