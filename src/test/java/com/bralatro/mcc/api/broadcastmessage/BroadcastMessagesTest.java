package com.bralatro.mcc.api.broadcastmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.mcc.api.MccService;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A broadcast messages file on the phone's storage becomes a notification that the user reads and taps. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMessagesTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static final String FILE = "MCC/broadcast_messages.json.txt";

    @Test
    public void aMessagesFileBecomesANotification() throws Exception {
        // the messages file is read in the app's debug mode, which the operator's debugger app turns on;
        // the permission gate then asks for the phone's storage too
        Phone.installApp("com.bralatro.debugger");
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));

        // a file that is not the messages JSON is passed over at the next check, half an hour on
        Phone.putOnStorage(FILE, "no messages today");
        Phone.passTime(31 * 60_000);
        Thread.sleep(1_000);
        Phone.passTime(0);
        assertTrue(broadcasts(app).isEmpty());

        Phone.putOnStorage(FILE, "{\"messages\":[{\"id\":42,\"title\":\"Network works tonight\",\"body\":\"Service in the town centre may drop between 1 and 3 am.\","
                + "\"type\":\"notification_general\",\"action_type\":\"open_app\",\"action_value\":{}}]}");
        Phone.passTime(30 * 60_000);
        Phone.until(() -> Phone.notification(42) != null, 10_000);

        assertEquals(app.getPackageName(), broadcasts(app).get(0).getPackage());
        Notification notification = Phone.notification(42);
        assertEquals("Network works tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Service in the town centre may drop between 1 and 3 am.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(Phone.tapNotification(42) instanceof MainActivity);
        assertNull(Phone.notification(42));

        // the next check reads the same file again: the message already had does not come back
        Phone.passTime(31 * 60_000);
        Thread.sleep(1_000);
        Phone.passTime(0);
        assertNull(Phone.notification(42));
        assertEquals(1, broadcasts(app).size());
    }

    private static java.util.List<Intent> broadcasts(Application app) {
        java.util.List<Intent> found = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MccService.BROADCAST_MESSAGES_RECEIVED.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
