package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;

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

        // a GSM neighbour whose signal the phone does not know is listed without one
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) service.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        org.robolectric.Shadows.shadowOf(tm).setAllCellInfo(java.util.Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(4100).setCid(2001).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(Integer.MAX_VALUE).build()).build()));
        Phone.cell(4100, 123456);
        state = new JSONObject(service.getDataCollector().getCurrentState().toJsonString());
        JSONObject neighbour = new org.json.JSONArray(state.get("cell_neighbours").toString()).getJSONObject(0);
        assertEquals(2001, neighbour.getInt("cid"));
        assertFalse(neighbour.toString(), neighbour.has("signal"));
    }
}
