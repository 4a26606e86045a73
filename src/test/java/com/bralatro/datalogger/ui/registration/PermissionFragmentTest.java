package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralatro.datalogger.ui.ActivityMain;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void grantingEveryPermissionOpensHome() throws Exception {
        Activity registration = AppRun.register("07700900123");

        Activity home = AppRun.passPermissionGate(registration);

        assertTrue(home instanceof ActivityMain);
        assertTrue(registration.isFinishing());

        // the service's events list the granted permissions; one the user takes back later in the
        // phone's settings is left out once the app looks again (at most every 3 s)
        com.bralatro.mcc.api.MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        com.bralatro.mcc.api.types.DataCollection event = service.getCurrentStateSnapshot();
        event.generateUid();
        assertTrue(event.toJsonString().contains("\"sms\""));
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS);
        Phone.passTime(3100);
        com.bralatro.mcc.api.types.DataCollection later = service.getCurrentStateSnapshot();
        later.generateUid();
        assertTrue(later.toJsonString(), !later.toJsonString().contains("\"sms\""));

        // home is there once: Back from it leaves the app
        Phone.back(home);
        assertTrue(home.isFinishing());
    }
}
