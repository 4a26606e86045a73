@file:JvmName("Notifications")

package com.bralatro.mcc.api

import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

const val DEBUG_NOTIFICATION_CHANNEL_ID = "debug"

/**
 * Creates a Notification
 *
 * @param title Title of the notification
 * @param text The text of the notification
 * @param icon Resource id of the small icon
 */
@JvmOverloads
fun Context.createNotification(
        title: String?,
        text: String?,
        icon: Int,
        defaultChannelId: String = "defaultChannelId",
) {
    // Nothing here creates the channel, so on Android 8.0 and later it must already exist or
    // nothing is shown.
    var builder = NotificationCompat.Builder(
            this,
            defaultChannelId
    )
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))

    val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The fixed id means each call replaces the previous notification rather than adding another.
    notificationManager.notify(111, builder.build())
}

/**
 * Use this method to create a notification if you can't call
 * [createNotification] on a Context
 */
fun create(
        context: Context,
        title: String?,
        text: String?,
        icon: Int,
) {
    // Always posts to the default channel id.
    context.createNotification(title, text, icon)
}
