package com.bralatro.mcc.api.remotesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MccServiceRemoteSettingsTest {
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
    public void theServersSettingsReplaceTheDefaults() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        assertEquals(3600000L, MccServiceSettings.getDataSendingIntervalDefault(RuntimeEnvironment.getApplication()));

        AppRun.serviceAfterSettingsCheck(mServer);

        assertTrue(mServer.getUploads("mccsettings.ashx").get(0).body.contains("<key>mccapi/datasendinginterval</key>"));
        assertEquals(900000L, MccServiceSettings.getDataSendingIntervalDefault(RuntimeEnvironment.getApplication()));
    }
}
