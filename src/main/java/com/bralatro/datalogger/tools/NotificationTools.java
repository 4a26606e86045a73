package com.bralatro.datalogger.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts and removes the app's own notifications (new messages, dropped calls). They go to one
 * channel, created on first use on Android O and later.
 */
public class NotificationTools {

    public static final String CHANNEL_ID = "notifications";

    private static final String CHANNEL_NAME = "Notifications";

    /**
     * @param icon           small icon resource
     * @param notificationId id to post under; also the request code of the tap PendingIntent, so
     *                       each id keeps its own intent and its extras
     * @param intent         activity started when the notification is tapped
     * @param flags          Notification.FLAG_* bits added to the notification
     * @param ongoing        whether the notification stays until removed by the app
     */
    public static void showNotification(Context context, int icon, String title, String text, int notificationId, Intent intent, int flags, boolean ongoing) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setWhen(System.currentTimeMillis());

        Notification notification = builder.build();
        notification.flags |= flags;

        manager.notify(notificationId, notification);
    }

    public static void dismissNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
