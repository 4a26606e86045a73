package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;

import android.telephony.ServiceState;

import com.bralatro.mcc.api.http.MccServiceHttpIntentService;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertCollectorTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void outagesPastTheMinimumDurationReachTheServerWithTheirLocation() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        // the phone moves to Leeds; the heartbeat (90 min with the screen on) refreshes the collector
        Phone.moveTo(53.7997, -1.5492, 12);
        Phone.passTime(91 * 60_000);
        // the heartbeat's send ends, with its time sync, before the outages begin: a time offset
        // that came in mid-outage would stretch it (the phone's clock moves in 10 s steps here)
        Phone.until(() -> !MccServiceHttpIntentService.isRunning(), 30_000);

        // a blip shorter than the minimum duration (10 s) is not reported
        Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, "23410");
        Phone.passTime(3_000);
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "23410");
        Phone.passTime(10_000);

        Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, "23410");
        Phone.passTime(15_000);
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "23410");
        Phone.mobileData(false);
        Phone.passTime(15_000);
        Phone.mobileData(true);
        Phone.serviceState(ServiceState.STATE_EMERGENCY_ONLY, "23410");
        Phone.passTime(15_000);
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "23410");
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "20801");
        Phone.passTime(15_000);
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "23410");
        Phone.passTime(61 * 60_000);

        Phone.until(() -> events(mServer.get(), "event_auto").size() >= 8, 20_000);
        List<JSONObject> events = events(mServer.get(), "event_auto");
        List<String> types = new ArrayList<>();
        for (JSONObject event : events) {
            types.add(event.getJSONObject("event_auto").getString("type"));
            assertEquals(53.7997, event.getJSONObject("gps_location").getDouble("latitude"), 1e-6);
        }
        Collections.sort(types);
        assertEquals(List.of("EMERGENCY_SERVICE_END", "EMERGENCY_SERVICE_START", "NO_DATA_END", "NO_DATA_START",
                "NO_SERVICE_END", "NO_SERVICE_START", "ROAMING_END", "ROAMING_START"), types);
    }

    /** The events with this part (e.g. event_auto) that the server has received. */
    static List<JSONObject> events(StandInServer server, String part) {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (StandInServer.Upload upload : server.getUploads("jsoncollectionhandler.ashx")) {
                JSONArray array = new JSONArray(upload.body);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).has(part)) {
                        events.add(array.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return events;
    }
}
