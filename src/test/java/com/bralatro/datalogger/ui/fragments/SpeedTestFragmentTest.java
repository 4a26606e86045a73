package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void startMeasuresDownloadPingAndUploadAgainstTheNearestServerAndSendsTheResult() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        StandInServer server = mServer.get();
        AppRun.serviceAfterSettingsCheck(server);

        // home, Network tests, Speed test, Start
        Phone.tapText(home, home.getString(R.string.icon_network_tests));
        Phone.tapText(home, home.getString(R.string.icon_speed_test));
        Phone.tap(home, R.id.speedtest_button);

        // download, ping and upload of 15 s each against the server that Speedtest/Servers names
        TextView main = home.findViewById(R.id.mainSpeedUnit);
        String complete = home.getString(R.string.speedtest_test_complete);
        Phone.until(() -> complete.contentEquals(main.getText()), 90_000);

        assertNotEquals("0", ((TextView) home.findViewById(R.id.downloadSpeed)).getText().toString());
        assertNotEquals("0", ((TextView) home.findViewById(R.id.uploadSpeed)).getText().toString());
        // the ping crosses the mobile link's round trip
        assertTrue(((TextView) home.findViewById(R.id.pingSpeed)).getText().toString().matches("[1-9][0-9,]*"));
        assertTrue(server.getSpeedTestBytesOut() > 0 && server.getSpeedTestBytesIn() > 0 && server.getSpeedTestPings() > 1);

        // the (5,10) event goes out at the next send, within the hour
        Phone.passTime(61 * 60_000);
        JSONObject event = event(server, "speedtest").getJSONObject("event_speedtest");
        assertEquals("NO_ERROR", event.getString("download_error_code"));
        assertEquals("NO_ERROR", event.getString("upload_error_code"));
        assertEquals("NO_ERROR", event.getString("ping_error_code"));
        assertEquals("http://127.0.0.1/speedtest/download", event.getString("download_url"));
        assertTrue(event.getInt("downlink_rate_avg") > 0 && event.getInt("uplink_rate_avg") > 0);
        assertTrue(event.getInt("total_downloaded") > 0 && event.getInt("total_download_duration") > 0);
        assertTrue(event.getBoolean("download_multithreaded"));
        assertTrue(event.getJSONArray("download_points").length() > 8);
    }

    /** The event of this event_type among those the server received (the first one). */
    public static JSONObject event(StandInServer server, String type) throws Exception {
        Phone.until(() -> find(server, type) != null, 20_000);
        return find(server, type);
    }

    public static JSONObject find(StandInServer server, String type) {
        try {
            for (StandInServer.Upload upload : server.getUploads("jsoncollectionhandler.ashx")) {
                JSONArray events = new JSONArray(upload.body);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (type.equals(event.optString("event_type"))) {
                        return event;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return null;
    }
}
