/*
 * Turns broadcast actions into status-bar notifications: onReceive compares the action string and
 * builds a notification for new reported-problem messages, dropped calls, route recording progress
 * or completion, a background-monitoring reminder, or queued broadcast messages. String resource
 * ids double as notification ids, so the static clear methods dismiss exactly what onReceive
 * posted under the same ids. The monitoring reminder is throttled through a timestamp kept in
 * default shared preferences. Broadcast messages are shown once each, then removed from the
 * persisted message list.
 */
package com.bralatro.datalogger.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.NotificationTools;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Operators;
import com.bralatro.mcc.api.broadcastmessage.BroadcastMessage;
import com.bralatro.mcc.api.broadcastmessage.BroadcastMessages;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.tools.BralatroTools;

public class NotificationReceiver extends BroadcastReceiver {

	/**
	 * The product is computed in int arithmetic before widening to long; 7 * 86,400,000 =
	 * 604,800,000 ms, which still fits in an int.
	 */
	private static final long BACKGROUND_MONITOR_DISABLED_REMINDER_INTERVAL = 7 * (24 * 60 * 60 * 1000); // 1x per week by default.

	public static void clearMessageNotifications(Context context) {
		// The id must match the one handed to showNotification for new-message notifications in
		// onReceive.
		NotificationTools.dismissNotification(context, R.string.notification_new_message_title);
	}

	public static void clearDroppedCallNotifications(Context context) {
		NotificationTools.dismissNotification(context, R.string.notification_dropped_call_title);
	}

	public static void clearRouteNotifications(Context context) {
		// Both route notifications are cleared because a finished route posts under a different id
		// from the ongoing recording notification.
		NotificationTools.dismissNotification(context, R.string.route_tracker_finished_notification_title);
		NotificationTools.dismissNotification(context, R.string.route_tracker_recording_notification_title);
	}

	public static void clearBackgroundCollectionReminderNotifications(Context context) {
		// Matches the id passed to mNM.notify in the reminder branch.
		NotificationTools.dismissNotification(context, R.string.background_collection_reminder_text);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BralatroTools.log(getClass().getName(), "onReceive: " + action);
		
		// Each branch matches one exact action string; any other action falls through and nothing
		// is shown.
		if (action.equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) {
			// For this operator the branch returns before any notification is built.
			if (Operators.isCurrentOperator(382L)) {
				// No notifications for My Reported Problems for this operator
				return;
			}
			else {
				// User setting gate; when it is off, the broadcast is logged and ignored.
				if (CommonResources.getDisplayMessageNotifications(context)) {
					int resId = ThemeTools.getThemedResourceId(context, -1, R.attr.messageNotificationIcon, R.drawable.msg_notification_icon);
					String appName = ThemeTools.getThemedString(context, R.attr.appName, "My Coverage Checker");
					// The title resource holds a format placeholder that receives the themed app
					// name, falling back to the literal default when the theme defines none.
					String title = String.format(context.getResources().getString(R.string.notification_new_message_title), appName);

					final Intent intent2 = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
					intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// MainActivity reads this extra to open the reported-problems screen instead
					// of its default one.
					intent2.putExtra("target_fragment", "myreportedproblems");

					// The title's string id is passed as well, the same id
					// clearMessageNotifications dismisses.
					NotificationTools.showNotification(context, resId, title, context.getResources().getString(R.string.notification_new_message_text), R.string.notification_new_message_title, intent2, Notification.FLAG_AUTO_CANCEL, false);
				}
			}
		}
		else if (action.equals("com.bralatro.mcc.api.MccService.DROPPED_CALL_DETECTED_ACTION")) {
			// Dropped-call notifications have their own user setting, checked separately from
			// message notifications.
			if (CommonResources.getDisplayDroppedCallNotifications(context)) {
				try {
					int resId = ThemeTools.getThemedResourceId(context, -1, R.attr.messageNotificationIcon, R.drawable.msg_notification_icon);
					
					final Intent intent2 = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
					intent2.setAction(Intent.ACTION_MAIN);
					intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					NotificationTools.showNotification(context, resId, context.getResources().getString(R.string.notification_dropped_call_title), context.getResources().getString(R.string.notification_dropped_call_text), R.string.notification_dropped_call_title, intent2, Notification.FLAG_AUTO_CANCEL, false);
				}
				catch (Exception e) {}
			}
		}
		else if (action.equals("com.bralatro.mcc.api.routetracker.REFRESH_NOTIFICATION")) {
			try {
				// Route finished
				if (intent.hasExtra("route_finished")) {
					// A missing stop reason reads as 0 and falls to the generic finished text
					// unless 0 equals one of the RouteTrackerManager constants.
					int stopReason = intent.getIntExtra("route_stop_reason", 0);

					// Cancel previous notification
					NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Removes the ongoing recording notification posted under this id by the
					// route-updated branch, so only the finished notice remains.
					mNM.cancel(R.string.route_tracker_recording_notification_title);

					// Create new notification
					Resources res = context.getResources();


					final Intent intent2 = new Intent(context, MainActivity.class);

					intent2.setAction(Intent.ACTION_MAIN);
					intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// The notification id is reused as request code, keeping this PendingIntent
					// distinct from the recording one built with the same target.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.route_tracker_finished_notification_title, intent2, 0);

					String title = String.format(res.getString(R.string.route_tracker_finished_notification_title), BralatroTools.getAppName(context, "MCC"));

					NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
					notification.setContentTitle(title);

					// Picks the finished text by stop reason: low battery and screen off have
					// their own strings, every other value gets the generic text.
					if (stopReason == RouteTrackerManager.ROUTE_STOP_REASON_LOW_BATTERY) {
						notification.setContentText(res.getString(R.string.route_tracker_finished_low_battery_notification_text));
					}
					else if (stopReason == RouteTrackerManager.ROUTE_STOP_REASON_SCREEN_OFF) {
						notification.setContentText(res.getString(R.string.route_tracker_finished_screen_off_notification_text));
					}
					else {
						notification.setContentText(res.getString(R.string.route_tracker_finished_notification_text));					
					}

					notification.setSmallIcon(R.drawable.route_tracker_notification_icon);
					notification.setContentIntent(pendingIntent);
					// Not ongoing, so the user can swipe the finished notice away, unlike the
					// recording notification.
					notification.setOngoing(false);

					mNM.notify(null, R.string.route_tracker_finished_notification_title, notification.build());

				}
				// Route updated
				else if (intent.hasExtra("route_remaining")) {
					long timeRemaining = intent.getLongExtra("route_remaining", 0);
					// Integer division to whole minutes, rounding down: 150,000 ms gives 2, 90,000
					// ms gives 1, 59,999 ms gives 0.
					long timeRemainingDisplay = timeRemaining / 60000;

					final Intent intent2 = new Intent(context, ActivityMain.class); // Prepare intent which is triggered if the notification is selected
					intent2.setAction(Intent.ACTION_MAIN);
					intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.route_tracker_recording_notification_title, intent2, 0);


					int notificationIcon = ThemeTools.getThemedResourceId(context, R.attr.notificationIcon, R.drawable.operator_notification_icon);
					NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
					Resources res = context.getResources();
					String title = String.format(res.getString(R.string.route_tracker_recording_notification_title), BralatroTools.getAppName(context, "MCC"));
					notification.setContentTitle(title);

					String textString = res.getString(R.string.route_tracker_recording_notification_text_less_1min);
					// Zero or negative minutes show the under-one-minute text, exactly one uses
					// the singular string, and larger values are formatted into the plural text,
					// e.g. 2 gives its "2" form.
					if (timeRemainingDisplay <= 0) {
						textString = res.getString(R.string.route_tracker_recording_notification_text_less_1min);
					}
					else if (timeRemainingDisplay == 1) {
						textString = res.getString(R.string.route_tracker_recording_notification_text_1min);
					}
					else {
						textString = String.format(res.getString(R.string.route_tracker_recording_notification_text), timeRemainingDisplay);
					}

					notification.setContentText(textString);

					notification.setSmallIcon(notificationIcon);
					notification.setContentIntent(pendingIntent);
					// Ongoing keeps the recording notice pinned while the route runs; each refresh
					// posts under the same id, replacing the text in place.
					notification.setOngoing(true);

					mNM.notify(null, R.string.route_tracker_recording_notification_title, notification.build());            			
				}
			}
			catch (Exception e) {}
		}
		else if (action.equals("com.bralatro.mcc.api.MccService.BACKGROUND_MONITOR_DISABLED_REMINDER_ACTION")) {
			// A value of 0 or less means no disable time is recorded, so no reminder is
			// considered.
			long disabledAt = MccServiceSettings.getMonitoringDisabledTime(context);

			// The reminder is opt-in per theme and defaults to off when the attribute is absent.
			boolean displayEnableBackgroundMonitoringNotifications = ThemeTools.getThemedBoolean(context, R.attr.displayEnableBackgroundMonitoringNotifications, false);
			if (displayEnableBackgroundMonitoringNotifications && disabledAt > 0) {
				long timeSinceDisabled = System.currentTimeMillis() - disabledAt; // How long ago was background monitoring disabled

				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

				// Default 0 marks that the reminder has never been shown, which the check below
				// treats as allowed.
				long prevNotificationTime = sharedPrefs.getLong("background_collection_notification_time", 0);

				// Only continue if prevNotificationTime = 0 (never sent this before), or if it was sent more than BACKGROUND_MONITOR_DISABLED_REMINDER_INTERVAL ago
				boolean notificationAllowed = (prevNotificationTime == 0 || (System.currentTimeMillis() - prevNotificationTime) > BACKGROUND_MONITOR_DISABLED_REMINDER_INTERVAL);

				// With a week interval, a reminder last shown six days ago is skipped and one
				// shown eight days ago is allowed.
				if (notificationAllowed) {
					// Update previous notification time
					SharedPreferences.Editor editor = sharedPrefs.edit();
					// The timestamp is saved before the notification is built, so a failure inside
					// the try below still restarts the weekly interval.
					editor.putLong("background_collection_notification_time", System.currentTimeMillis());
					editor.apply();

					BralatroTools.log(getClass().getName(), "Disabled at " + BralatroTools.utcToTimestamp(disabledAt) + " (" + timeSinceDisabled + " s ago)");

					try {
						int resId = com.bralatro.datalogger.tools.ThemeTools.getThemedResourceId(context, -1, R.attr.notificationIcon, R.drawable.operator_notification_icon);

						final Intent intent2 = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
						intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// MainActivity reads this flag to offer resuming background collection
						// when the notification is tapped.
						intent2.putExtra("resume_background_collection", true);

						// FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request
						// code take the new intent's extras rather than keep the old ones.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.background_collection_reminder_text, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

						String appName = com.bralatro.datalogger.tools.ThemeTools.getThemedString(context, R.attr.appName, "My Coverage Checker");

						NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
						notification.setContentTitle(appName);
						notification.setContentText(context.getString(R.string.background_collection_reminder_text));

						notification.setSmallIcon(resId);
						notification.setContentIntent(pendingIntent);
						notification.setOngoing(false);

						// Posted under the reminder text's string id, which
						// clearBackgroundCollectionReminderNotifications dismisses.
						mNM.notify(null, R.string.background_collection_reminder_text, notification.build());
					}
					catch (Exception e) {
					}
				}
			}
		}
		else if (action.equals("com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED")) {
			refreshBroadcastNotifications(context);
		}		
	}
	
	/**
	 * Posts one notification per message not yet displayed, marks each as displayed, then removes
	 * displayed messages and saves the list; any exception is swallowed, skipping the removal and
	 * save.
	 */
	private void refreshBroadcastNotifications(Context context) {
		try {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			BroadcastMessages broadcastMessages = BroadcastMessages.getInstance(context);

			for (int i=0; i<broadcastMessages.size(); i++) {
				BroadcastMessage broadcastMessage = broadcastMessages.get(i);
				// Null entries and messages already marked displayed are skipped, so a message
				// already marked displayed is not posted again by this loop.
				if (broadcastMessage != null && !broadcastMessage.hasBeenDisplayed()) {
					// Show a notification
					BralatroTools.log(getClass().getName(), "Displaying notification: " + broadcastMessage.toString());
					
					// Marked before the notification is built, so the removal pass after the loop
					// drops it even though it has just been shown.
					broadcastMessages.setDisplayed(i, true);
					
					NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
					notification.setContentTitle(broadcastMessage.getTitle());
					notification.setContentText(broadcastMessage.getBody());

					Intent intent = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
					intent.setAction(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					int icon = com.bralatro.datalogger.tools.ThemeTools.getThemedResourceId(context, R.attr.notificationIcon, R.drawable.operator_notification_icon);
					// The message id, narrowed to int, is both the notification id and the
					// PendingIntent request code, so each message gets its own slot and its own
					// tap intent.
					int notificationId = (int)broadcastMessage.getId();
					
					// A null or unrecognised type keeps the themed operator icon and the plain
					// ACTION_MAIN intent built above.
					if (broadcastMessage.getType() != null) {
						if (broadcastMessage.getType().equalsIgnoreCase("notification_general")) {
							icon = R.drawable.message_notification_icon;						
						}
						else if (broadcastMessage.getType().equalsIgnoreCase("notification_questionnaire")) {
							icon = R.drawable.questionnaire_notification_icon;
							// Replaces the default intent, dropping ACTION_MAIN, so the
							// target_fragment extra decides which screen opens.
							intent = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("target_fragment", "questionnaire");
						}
						else if (broadcastMessage.getType().equalsIgnoreCase("notification_update")) {
							icon = R.drawable.update_notification_icon;
							intent = new Intent(context, MainActivity.class); // Prepare intent which is triggered if the notification is selected
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("target_fragment", "perform_update_check");
						}
					}
					
					notification.setSmallIcon(icon);
					// With flags 0, an existing PendingIntent for the same request code and
					// matching intent is reused with its earlier extras.
					notification.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, 0));
					// Auto-cancel removes the notification once it is tapped.
					notification.setAutoCancel(true);

					mNotificationManager.notify(null, notificationId, notification.build());
				}
			}
			
			// Remove anything already displayed and save
			broadcastMessages.removeDisplayedMessages();
			// Persists the list after displayed messages are removed, so they are not shown again
			// when it is reloaded.
			broadcastMessages.save(context);
		}
		catch (Exception e) {
		}
	}
}
