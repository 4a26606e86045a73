package com.bralatro.datalogger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.MccService;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the status-bar icon turned off, the service runs in the foreground with its icon hidden. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundEnablingServiceTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theStatusBarIconOffHidesTheServiceNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the user has turned the status-bar icon off in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_show_status_bar_icon), false).commit();

        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = Phone.service(MccService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // home has started the service in the foreground, its channel at the minimum importance
        assertEquals(MccService.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("aptus").getImportance());

        // five seconds later home starts ForegroundEnablingService, which takes the notification down
        Phone.passTime(6_000);
        ForegroundEnablingService hider = Phone.service(ForegroundEnablingService.class);
        assertTrue(shadowOf(hider).isForegroundStopped());
        assertTrue(shadowOf(hider).isStoppedBySelf());
        assertNull(Phone.notification(MccService.SERVICE_NOTIFICATION_ID));
        assertFalse(shadowOf(service).isForegroundStopped());
    }
}
