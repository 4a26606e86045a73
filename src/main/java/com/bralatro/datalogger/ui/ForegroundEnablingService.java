package com.bralatro.datalogger.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * A service which briefly enters the foreground, leaves it again and then stops itself,
 * so that an existing foreground notification icon is cleared.
 */
public class ForegroundEnablingService extends Service {

    private static final String CHANNEL_ID = "foreground_enabling";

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Background activity", NotificationManager.IMPORTANCE_MIN));
        }
        context.startForeground(1234, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .getNotification());
    }

}
