package com.bralatro.mcc.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Reminds the user that background monitoring is disabled. After the given delay, and again after
 * every further delay while monitoring stays disabled, it broadcasts
 * BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION. The hosting app turns that broadcast into a
 * notification and decides how often one is actually shown.
 */
public class MccServiceReminderScheduler extends BroadcastReceiver {

    /**
     * Sent to the hosting app (package-restricted, with a "package_name" extra) each time the
     * reminder is due.
     */
    public static final String BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION = "com.bralatro.mcc.api.MccService.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION";

    private static final String REMINDER_ALARM_ACTION = "com.bralatro.mcc.api.MccServiceReminderScheduler.REMINDER_ALARM";

    private MccService mService;
    private PendingIntent mReminderPendingIntent;
    private long mDelay = 0;

    public MccServiceReminderScheduler(MccService service) {
        mService = service;

        Intent reminderIntent = new Intent(REMINDER_ALARM_ACTION);
        reminderIntent.setPackage(mService.getPackageName());
        reminderIntent.putExtra("package_name", mService.getPackageName());
        mReminderPendingIntent = PendingIntent.getBroadcast(mService, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Clear an alarm left by an earlier instance
        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mReminderPendingIntent);

        mService.registerReceiver(this, new IntentFilter(REMINDER_ALARM_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Schedules the reminder delayMs from now, replacing any pending one. The same delay is used
     * between later reminders.
     */
    public void schedule(long delayMs) {
        try {
            mDelay = delayMs;
            long triggerTime = System.currentTimeMillis() + delayMs;

            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mReminderPendingIntent);
            // A reminder does not need to wake the device; it is delivered at the next wake-up.
            alarmManager.set(AlarmManager.RTC, triggerTime, mReminderPendingIntent);

            BralatroTools.log(getClass().getName(), "Scheduling background monitoring reminder @ " + BralatroTools.utcToTimestamp(triggerTime) + " (" + delayMs / 1000 + "s)");
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void shutdown() {
        try {
            BralatroTools.log(getClass().getName(), "Un-scheduling background monitoring reminder");
            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mReminderPendingIntent);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        try {
            mService.unregisterReceiver(this);
        } catch (Exception e) {
            // swallow
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());

        String packageName = intent.getStringExtra("package_name");
        if (packageName != null && !context.getPackageName().equals(packageName)) {
            BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
            return;
        }

        if (!MccServiceSettings.isMonitoringDisabled(mService)) {
            // Monitoring was enabled again; reinit shuts this scheduler down
            BralatroTools.log(getClass().getName(), "Background monitoring enabled, no reminder needed");
            return;
        }

        Intent reminder = new Intent(BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION);
        reminder.setPackage(mService.getPackageName());
        reminder.putExtra("package_name", mService.getPackageName());
        mService.sendBroadcast(reminder);

        schedule(mDelay);
    }
}
