package com.bralatro.mcc.api.remotesettings;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * An {@link IntentService} subclass that performs the remote settings check
 * on a separate handler thread.
 */
public class MccServiceRemoteSettingsHttpIntentService extends IntentService {

    public static final String IS_SCHEDULED_SETTINGS_CHECK_EXTRA = "is_scheduled_settings_check_extra";
    public static boolean isRunning;

    public MccServiceRemoteSettingsHttpIntentService() {
        super("MccServiceRemoteSettingsHttpIntentService");
    }

    public MccServiceRemoteSettingsHttpIntentService(String name) {
        super(name);
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Due when no check has been stored yet (timestamp 0) or more than the interval has passed
     * since the last one. Any exception reads as not due.
     */
    public static boolean isNextScheduledCheckDue(Context context) {
        boolean isScheduledCheckDue = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastSettingsCheckTimestamp = prefs.getLong("last_settings_check_timestamp", 0L);
            long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
            // Intervals under ten minutes, including zero or negative ones, fall back to one hour.
            // getNextScheduledCheckTime and the scheduler apply the same floor.
            if (settingsCheckInterval < 600000L) {
                settingsCheckInterval = 3600000L; // Assume once per hour
            }
            long lastSettingsCheckDelta = System.currentTimeMillis() - lastSettingsCheckTimestamp;

            if(lastSettingsCheckTimestamp == 0L || lastSettingsCheckDelta > settingsCheckInterval) {
                isScheduledCheckDue = true;
            }

        } catch (Exception e) {
            // Ignore
        }

        return isScheduledCheckDue;
    }

    /**
     * Returns an absolute wall-clock time in ms. For example, with a 2 h interval and a check 30
     * min ago, the result is now + 90 min. When a check is overdue, the result is now + min(1 h,
     * interval).
     */
    public static long getNextScheduledCheckTime(Context context) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastSettingsCheckTimestamp = prefs.getLong("last_settings_check_timestamp", 0L);
            long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
            if (settingsCheckInterval < 600000L) {
                settingsCheckInterval = 3600000L; // Assume once per hour
            }
            long lastSettingsCheckDelta = System.currentTimeMillis() - lastSettingsCheckTimestamp;

            long scheduledTime = 86400000L; // 24 hrs

            if(lastSettingsCheckTimestamp == 0L || lastSettingsCheckDelta > settingsCheckInterval) {
                scheduledTime = Math.min(3600000L, settingsCheckInterval);
                scheduledTime = System.currentTimeMillis() + scheduledTime;
            } else if (lastSettingsCheckDelta < settingsCheckInterval) {
                // The remaining wait is never under one minute. With a 1 h interval and a check
                // 59.5 min ago, the 30 s left is raised to 60 s.
                scheduledTime = Math.max(60000L, settingsCheckInterval - lastSettingsCheckDelta); // Min interal = 1 min
                scheduledTime = System.currentTimeMillis() + scheduledTime;
            }

            return scheduledTime;

        } catch (Exception e) {
            // Ignore
        }

        // In case of error return 24 hrs schedule
        return System.currentTimeMillis() + 86400000L;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // Return if already running
            if (isRunning) return;

            // The extra defaults to false, so an intent without it runs as a manual check, and
            // only scheduled checks store the last-check timestamp.
            boolean isScheduledCheck = intent.getBooleanExtra(IS_SCHEDULED_SETTINGS_CHECK_EXTRA, false);

            isRunning = true;

            BralatroTools.log(this.getClass().getName(), "Starting settings check intent service (scheduled=" + isScheduledCheck + ") ...");

            // Re-load settings and perform the check
            MccServiceSettings.updateSettings(this);

            MccServiceRemoteSettingsHttpThread.performSettingsCheck(this, isScheduledCheck);

        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }

        // The check's exceptions are caught above, so the flag is always cleared here.
        isRunning = false;

    }

}
