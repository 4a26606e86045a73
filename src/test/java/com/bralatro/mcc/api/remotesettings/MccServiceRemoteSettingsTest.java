package com.bralatro.mcc.api.remotesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MccServiceRemoteSettingsTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theServersSettingsReplaceTheDefaults() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        assertEquals(3600000L, MccServiceSettings.getDataSendingIntervalDefault(RuntimeEnvironment.getApplication()));

        AppRun.serviceAfterSettingsCheck(mServer.get());

        assertTrue(mServer.get().getUploads("mccsettings.ashx").get(0).body.contains("<key>mccapi/datasendinginterval</key>"));
        assertEquals(900000L, MccServiceSettings.getDataSendingIntervalDefault(RuntimeEnvironment.getApplication()));
    }
}
