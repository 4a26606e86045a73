package com.bralatro.mcc.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import com.bralatro.mcc.api.minitracker.MiniTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallCollectorTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aNormalAndADroppedCallReachTheServerAndTheDropIsAnnounced() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Phone.signal(-90);
        Phone.mobileData(true);

        Phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // call MOS sampling pings the settings' host over the mobile link (40 ms round trip); the score reaches the mini tracker
        MiniTracker tracker = Phone.service(MccService.class).getDataCollector().getMiniTracker();
        Phone.until(() -> tracker.toJsonArray(0L).toString().contains("mos_score"), 20_000);
        JSONArray points = tracker.toJsonArray(0L);
        JSONObject scored = points.getJSONObject(points.length() - 1);
        assertTrue(scored.getInt("ping") >= 40 && scored.getDouble("mos_score") > 4);
        Phone.passTime(60_000);
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        Phone.passTime(60_000);

        // the next call drops: the call ends and the phone has no service
        Phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        Phone.passTime(30_000);
        Phone.callState(TelephonyManager.CALL_STATE_IDLE);
        Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, "23410");
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("last_dropped_call.alert").exists());
        boolean announced = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            announced |= MccService.DROPPED_CALL_DETECTED_ACTION.equals(intent.getAction());
        }
        assertTrue(announced);
        Phone.passTime(15_000);
        Phone.serviceState(ServiceState.STATE_IN_SERVICE, "23410");
        Phone.passTime(61 * 60_000);

        Phone.until(() -> AlertCollectorTest.events(mServer.get(), "event_call").size() >= 4, 20_000);
        List<String> types = new ArrayList<>();
        for (JSONObject event : AlertCollectorTest.events(mServer.get(), "event_call")) {
            types.add(event.getJSONObject("event_call").getString("type"));
        }
        Collections.sort(types);
        assertEquals(List.of("call_end_dropped", "call_end_success", "call_start", "call_start"), types);
    }
}
