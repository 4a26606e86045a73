package com.bralatro.datalogger.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * A service which briefly enters the foreground, leaves it again and then stops itself,
 * so that an existing foreground notification icon is cleared.
 */
public class ForegroundEnablingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground and leaving it with removal set takes the notification down
        // again; the service then stops itself.
        startForeground(this);
        stopForeground(true);
        stopSelf();
        // The work is one-shot, so the service is not restarted if killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // the notification is only needed to enter the foreground and is removed straight away
    @SuppressWarnings("deprecation")
    private static void startForeground(Service context) {
        context.startForeground(1234, new NotificationCompat.Builder(context).getNotification());
    }

}
