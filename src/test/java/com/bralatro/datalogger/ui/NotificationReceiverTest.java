package com.bralatro.datalogger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's broadcasts become the app's notifications, and a tap opens the screen each names. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void serviceEventsBecomeNotificationsThatOpenTheirScreens() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        Context app = service.getApplicationContext();
        // the user has turned dropped-call notifications on in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_drop_call_notification), true).commit();

        // a dropped call, announced as the service announces it
        Intent dropped = new Intent(MccService.DROPPED_CALL_DETECTED_ACTION);
        dropped.putExtra("package_name", app.getPackageName());
        dropped.setPackage(app.getPackageName());
        service.sendBroadcast(dropped);
        Phone.passTime(0);
        assertEquals(app.getString(R.string.notification_dropped_call_text),
                Phone.notification(R.string.notification_dropped_call_title).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Phone.tapNotification(R.string.notification_dropped_call_title) instanceof MainActivity);

        // new operator messages on a reported problem, announced as the sending thread announces them
        service.sendBroadcast(new Intent(MccService.REPORTED_PROBLEMS_UPDATED_ACTION).setPackage(app.getPackageName()));
        Phone.passTime(0);
        Activity messages = Phone.tapNotification(R.string.notification_new_message_title);
        assertEquals("myreportedproblems", messages.getIntent().getStringExtra("target_fragment"));

        // a route recorded as the route tracker screen starts it: its progress, then its end
        RouteTrackerManager routes = service.getRouteTrackerManager();
        routes.setDisplayNotifications(true);
        routes.startRecording("Route", new RouteTrackerSetup(0, 10_000L, 60_000L, 15_000L, 1L), "", 5 * 60_000L, false);
        Phone.passTime(0);
        assertEquals("5 minutes remaining", Phone.notification(R.string.route_tracker_recording_notification_title)
                .extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Phone.tapNotification(R.string.route_tracker_recording_notification_title) instanceof ActivityMain);
        routes.stopRecording(true, 1);
        Phone.passTime(0);
        assertEquals(null, Phone.notification(R.string.route_tracker_recording_notification_title));
        assertEquals(app.getString(R.string.route_tracker_finished_low_battery_notification_text),
                Phone.notification(R.string.route_tracker_finished_notification_title).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Phone.tapNotification(R.string.route_tracker_finished_notification_title) instanceof MainActivity);

        // the user pauses background monitoring as the grid's pause action does; half an hour later the service reminds them
        MccServiceSettings.setMonitoringDisabled(app, true);
        service.reinit(false);
        Phone.passTime(31 * 60_000);
        assertNotNull(Phone.notification(R.string.background_collection_reminder_text));
        Activity resume = Phone.tapNotification(R.string.background_collection_reminder_text);
        assertTrue(resume instanceof MainActivity);
        assertTrue(resume.getIntent().getBooleanExtra("resume_background_collection", false));
    }
}
