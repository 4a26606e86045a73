package com.bralatro.datalogger.ui.ondemandtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bralatro.datalogger.ui.fragments.SpeedTestFragmentTest.event;

@RunWith(RobolectricTestRunner.class)
public class OnDemandTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theOperatorTestRunsEachScriptedTestAndSendsTheirEventsAndTheGroup() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        StandInServer server = mServer.get();
        AppRun.serviceAfterSettingsCheck(server);

        // home, Network tests, Operator test, Start: the OnDemandTestScript the server set
        Phone.tapText(home, home.getString(R.string.icon_network_tests));
        Phone.tapText(home, home.getString(R.string.icon_operator_test));
        Phone.tap(home, R.id.bStartingTest);
        Button start = home.findViewById(R.id.bStartingTest);
        assertEquals(home.getString(R.string.browsing_test_cancel), start.getText().toString());
        String idle = home.getString(R.string.browsing_test_start);
        Phone.until(() -> {
            Phone.smsAndCalls();
            return idle.contentEquals(start.getText());
        }, 150_000);

        // the results go out at the next send
        Phone.passTime(61 * 60_000);
        JSONObject speed = event(server, "speedtest").getJSONObject("event_speedtest");
        assertEquals("NO_ERROR", speed.getString("download_error_code"));
        assertTrue(speed.getInt("downlink_rate_avg") > 0 && speed.getInt("uplink_rate_avg") > 0);
        JSONObject sms = event(server, "smstest").getJSONObject("event_smstest");
        assertEquals("success_sent", sms.getString("status"));
        assertEquals("Operator test message", sms.getString("message"));
        JSONObject experience = event(server, "dataexperiencetest");
        JSONObject dialler = event(server, "cdcalltest");
        JSONObject group = event(server, "testgroup").getJSONObject("event_testgroup");
        assertEquals("on_demand", group.getString("type"));
        JSONArray uids = new JSONArray(group.get("uids").toString());
        java.util.List<String> listed = new java.util.ArrayList<>();
        for (int i = 0; i < uids.length(); i++) {
            listed.add(uids.getString(i));
        }
        assertEquals(4, listed.size());
        for (JSONObject one : new JSONObject[] {event(server, "speedtest"), event(server, "smstest"), experience, dialler}) {
            assertTrue(listed.contains(one.getString("uid")));
        }
        assertEquals("NO_ERROR", experience.getJSONObject("event_dataexperiencetest").getString("download_error"));
        assertEquals("NO_ERROR", experience.getJSONObject("event_dataexperiencetest").getString("ping_error"));
        // the dialler's call: answered after ringing, up for the test's 3 s, then hung up by the test
        JSONObject call = dialler.getJSONObject("event_cdcalltest");
        assertEquals("07700900456", call.getString("msisdn"));
        assertEquals(0, call.getInt("failure"));
        assertEquals(3000, call.getLong("duration"));
        assertTrue(call.getLong("connection_time") >= Phone.sCallAnswerMs && call.getLong("connection_time") < 3000);
    }
}
