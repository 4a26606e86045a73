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

        // home is there once: Back from it leaves the app
        Phone.back(home);
        assertTrue(home.isFinishing());
    }
}
