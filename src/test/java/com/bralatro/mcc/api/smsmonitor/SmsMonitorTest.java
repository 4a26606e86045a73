package com.bralatro.mcc.api.smsmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bralatro.mcc.api.MccService;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsMonitorTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void anSmsOfAMonitoredTypeReachesTheServerAndOthersAreIgnored() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        assertNotNull(service.getSmsMonitor());

        // the server's SmsMonitorMessageTypes is CLASS_0: a flash SMS is recorded, a plain one is not
        Phone.receiveSms("+447700900555", "Your bill is ready", -1);
        Phone.receiveSms("+447700900666", "Network maintenance tonight", 0);
        Phone.passTime(61 * 60_000);
        Phone.until(() -> !smsEvents(mServer.get()).isEmpty(), 20_000);

        List<JSONObject> sms = smsEvents(mServer.get());
        assertEquals(1, sms.size());
        JSONObject event = sms.get(0).getJSONObject("event_sms");
        assertEquals("Network maintenance tonight", event.getString("message"));
        assertEquals("+447700900666", event.getString("originating_number"));
    }

    private static List<JSONObject> smsEvents(StandInServer server) {
        List<JSONObject> found = new ArrayList<>();
        try {
            for (StandInServer.Upload upload : server.getUploads("jsoncollectionhandler.ashx")) {
                JSONArray events = new JSONArray(upload.body);
                for (int i = 0; i < events.length(); i++) {
                    if ("sms".equals(events.getJSONObject(i).optString("event_type"))) {
                        found.add(events.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return found;
    }
}
