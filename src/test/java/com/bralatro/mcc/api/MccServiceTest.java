package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;

import host.AppRun;
import host.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MccServiceTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void homeStartsTheServiceWhichCollectsTheHandsetState() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));

        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());

        assertEquals("Bralatro", MccServiceSettings.getOperatorName());
        JSONObject state = new JSONObject(service.getDataCollector().getCurrentState().toJsonString());
        JSONObject cell = state.getJSONObject("serving_cell");
        assertEquals(234, cell.getInt("mcc"));
        assertEquals(123456, cell.getInt("cid"));
        assertEquals("connected", state.getJSONObject("mobile_data").getString("state"));
        assertEquals(51.5007, state.getJSONObject("gps_location").getDouble("latitude"), 1e-6);
    }
}
