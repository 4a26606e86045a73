package com.bralatro.datalogger.ui.speedtest.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoSpeedTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theVideoTestDownloadsTheClipAndSendsTheVirtualPlayersResults() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new VideoSpeedTestFragment(), "Video test");
        Phone.tap(home, R.id.speedtest_button);

        JSONObject event = Phone.untilEvent(mServer.get(), "videostreamtest", 60_000).getJSONObject("event_videostreamtest");
        assertEquals("NO_ERROR", event.getString("error_code"));
        assertEquals("http://127.0.0.1:18080/MCCcollect/videotest_1080p.mp4", event.getString("url"));
        assertEquals(964958, event.getLong("total_downloaded"));
        JSONArray players = new JSONArray(event.get("tests").toString());
        assertEquals(5, players.length());
        // 4 Mbit/s: the 240p player (528 kbit/s) starts playing, the 1080p one (4.6 Mbit/s) cannot fill its buffer in time
        assertTrue(players.getJSONObject(0).getLong("play_time") > 0);
    }
}
