package com.bralatro.mcc.api.http;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceHttpIntentService extends IntentService {

    public static final String IS_SCHEDULED_HTTP_REFRESH_EXTRA = "is_scheduled_http_refresh_extra";
    public static final String PERFORM_REGISTRATION_CHECK_ONLY_EXTRA = "perform_registration_check_only";

    public static boolean isRunning = false;

    public MccServiceHttpIntentService() {
        super("MccServiceHttpIntentService");
    }


    public MccServiceHttpIntentService(String name) {
        super(name);
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    public static boolean isNextScheduledCheckDue (Context c)
    {
        final long MINIMUM_DATA_SEND_INTERVAL = 10 * 60000;
        final long DEFAULT_DATA_SEND_INTERVAL = 60 * 60000;
        boolean isCheckDue = false;
        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            long lastRefreshTime = sp.getLong("last_http_refresh_timestamp", 0);
            long refreshIntervalMs = MccServiceSettings.getDataSendingIntervalDefault(c);

            if (refreshIntervalMs < MINIMUM_DATA_SEND_INTERVAL)
            {
                refreshIntervalMs = DEFAULT_DATA_SEND_INTERVAL;
            }

            long currentTime = System.currentTimeMillis();
            long timeSinceLastRefresh = currentTime - lastRefreshTime;

            if (lastRefreshTime == 0 || timeSinceLastRefresh > refreshIntervalMs)
            {
                isCheckDue = true;
            }
        }
        catch (Exception e)
        {
            // Swallow
        }
        return isCheckDue;
    }

    public static long getNextScheduledCheckTime (Context c)
    {
        final long MINIMUM_DATA_SEND_INTERVAL = 10 * 60000;
        final long DEFAULT_DATA_SEND_INTERVAL = 60 * 60000;
        final long SAFETY_MINIMUM_POLL_INTERVAL = 1 * 60000;
        final long SAFETY_MAXIMUM_POLL_INTERVAL = 24 * 60 * 60000;
        long nextRefreshTime = SAFETY_MAXIMUM_POLL_INTERVAL;
        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            long lastRefreshTime = sp.getLong("last_http_refresh_timestamp", 0);
            long refreshIntervalMs = MccServiceSettings.getDataSendingIntervalDefault(c);

            if (refreshIntervalMs < MINIMUM_DATA_SEND_INTERVAL)
            {
                refreshIntervalMs = DEFAULT_DATA_SEND_INTERVAL;
            }

            long currentTime = System.currentTimeMillis();
            long timeSinceLastRefresh = currentTime - lastRefreshTime;

            if (lastRefreshTime == 0 || timeSinceLastRefresh > refreshIntervalMs)
            {
                nextRefreshTime = Math.min(DEFAULT_DATA_SEND_INTERVAL, refreshIntervalMs);
                nextRefreshTime = System.currentTimeMillis() + nextRefreshTime;
            }
            else if (timeSinceLastRefresh < refreshIntervalMs)
            {
                nextRefreshTime = Math.max(SAFETY_MINIMUM_POLL_INTERVAL, refreshIntervalMs - timeSinceLastRefresh);
                nextRefreshTime = System.currentTimeMillis() + nextRefreshTime;
            }
        }
        catch (Exception e)
        {
            nextRefreshTime = System.currentTimeMillis() + SAFETY_MAXIMUM_POLL_INTERVAL;
        }
        return nextRefreshTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            if (MccServiceHttpIntentService.isRunning())
            {
                return;
            }

            MccServiceHttpIntentService.isRunning = true;

            boolean registrationCheckOnly = intent.getBooleanExtra(PERFORM_REGISTRATION_CHECK_ONLY_EXTRA, false);
            boolean isScheduledRefresh = intent.getBooleanExtra(IS_SCHEDULED_HTTP_REFRESH_EXTRA, false);

            BralatroTools.log(getClass().getName(), "Starting HTTP check intent service (regcheck=" + registrationCheckOnly + ", scheduled=" + isScheduledRefresh + ") ...");

            MccServiceSettings.updateSettings(this);
            MccServiceHttpThread.performHttpSending(this, registrationCheckOnly, isScheduledRefresh);
        }
        catch (Exception e)
        {
            BralatroTools.logException(getClass().getName(), e);
        }
        MccServiceHttpIntentService.isRunning = false;
    }
}
