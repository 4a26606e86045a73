package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralatro.datalogger.ui.ActivityMain;

import host.AppRun;
import host.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppRun.startServer(null);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void grantingEveryPermissionOpensHome() throws Exception {
        Activity registration = AppRun.register("07700900123");

        Activity home = AppRun.passPermissionGate(registration);

        assertTrue(home instanceof ActivityMain);
        assertTrue(registration.isFinishing());
    }
}
