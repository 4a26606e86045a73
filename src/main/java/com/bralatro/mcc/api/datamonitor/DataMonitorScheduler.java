/*
 * Produces data-monitor reports on a timer built from a chain of one-shot RTC_WAKEUP alarms. The
 * constructor registers this receiver for both report actions and clears any alarm already pending
 * under the same PendingIntent. scheduleDataMonitor must then be called to start the chain. Each
 * accepted broadcast starts a report through the DataMonitorManager and arms the next alarm.
 * shutdown ends the chain.
 */
package com.bralatro.mcc.api.datamonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class DataMonitorScheduler extends BroadcastReceiver {
	private Context mContext;
	private DataMonitorManager mDataMonitorManager;
	private PendingIntent mStartNewReportAction;

	public static final String START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.START_NEW_REPORT_ACTION";
	public static final String MANUAL_START_NEW_REPORT_ACTION = "com.bralatro.mcc.sdk.datamonitor.MANUAL_START_NEW_REPORT_ACTION";
	
	public DataMonitorScheduler(Context appContext, DataMonitorManager dataMonitorManager) {
		this.mContext = appContext;
		this.mDataMonitorManager = dataMonitorManager;
		  
		this.mContext.registerReceiver(this, new IntentFilter(START_NEW_REPORT_ACTION));
		this.mContext.registerReceiver(this, new IntentFilter(MANUAL_START_NEW_REPORT_ACTION));

		Intent intent = new Intent(START_NEW_REPORT_ACTION);
		intent.putExtra("package_name", mContext.getPackageName());
		// Request code 0 and the action decide which PendingIntent matches, not the extras, so the
		// cancel below also clears an alarm armed earlier with this intent.
		mStartNewReportAction = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(mStartNewReportAction);
	}
	
	public void scheduleDataMonitor() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        alarmManager.cancel(mStartNewReportAction);
        
        long interval = MccServiceSettings.getDataMonitorInterval(mContext);
        BralatroTools.log(getClass().getName(), "Scheduling first data report, interval " + interval/1000 + "s");
        
		// The first alarm time comes from syncTime applied to the current time and the interval,
		// not from simply adding the interval to now.
		long firstReport = BralatroTools.syncTime(BralatroTools.currentTimeMillis(), interval);
        scheduleNextDataReport(firstReport);
	}
	
	private void scheduleNextDataReport(final long nextCallback) {
        
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // Cancelling before arming keeps at most one pending alarm for this PendingIntent.
        alarmManager.cancel(mStartNewReportAction);
        BralatroTools.log(getClass().getName(), "Next data report scheduled at " + BralatroTools.utcToTimestamp(nextCallback));

        // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze. Either call is
        // one-shot, so onReceive must arm the next one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextCallback, mStartNewReportAction);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextCallback,	mStartNewReportAction);
        }
	}

	public void shutdown() {
		// Separate try blocks let unregistering still run when cancelling throws, for example if
		// getSystemService returns null.
		try {
            AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(mStartNewReportAction);
        } catch (Exception e) {}

		try {
            mContext.unregisterReceiver(this);
        } catch (Exception e) {}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			String action = intent.getAction();
			
			// A null action throws here and is logged by the catch below.
			if (action.equals(START_NEW_REPORT_ACTION) || action.equals(MANUAL_START_NEW_REPORT_ACTION)) {
				String packageName = intent.getStringExtra("package_name");
				// In case a data monitor report is scheduled from another app, it will have a
				// package name attached to it; ignore data monitor reports from other apps
				if (packageName == null || context.getPackageName().equals(packageName)) {
					mDataMonitorManager.startNewReport();
					// A manual trigger restarts timing through scheduleDataMonitor. A timed one
					// sets the next alarm at handling time plus the interval, so an interval of
					// 900000 ms fires 15 minutes later.
					if (action.equals(MANUAL_START_NEW_REPORT_ACTION)) {
						scheduleDataMonitor();
					} else {
						scheduleNextDataReport(BralatroTools.currentTimeMillis() + MccServiceSettings.getDataMonitorInterval(context));
					}
				} else {
					BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
				}
			}
		} catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
		}
	}
}
