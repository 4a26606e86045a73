package com.bralatro.datalogger.ui.speedtest.exovideostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.NetworkTrafficStats;
import host.Phone;
import host.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkTrafficStats.class)
public class ExoVideoStreamTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void exoPlayerStreamsTheChosenStreamAndTheResultIsSent() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new ExoVideoStreamTestFragment(), "Video streaming");
        Phone.tap(home, R.id.start_test_button);
        // the handset decodes H.264 up to 1080p and the connection test measures ~4 Mbit/s: the 720p stream is chosen
        Phone.until(() -> "Test Complete".contentEquals(((TextView) home.findViewById(R.id.video_status)).getText()), 60_000);
        Phone.passTime(61 * 60_000);

        JSONObject event = Phone.untilEvent(mServer.get(), "videostreamtestv2", 30_000).getJSONObject("event_videostreamtestv2");
        assertEquals("NO_ERROR", event.getString("error_code"));
        assertEquals("http://media.example/collect/videotest_720p.mp4", event.getString("url"));
        assertEquals(720, event.getInt("resolution"));
        assertTrue(event.getLong("initial_buffer_size") > 0);
    }
}
