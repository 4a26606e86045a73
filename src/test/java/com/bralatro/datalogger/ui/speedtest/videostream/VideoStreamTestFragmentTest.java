package com.bralatro.datalogger.ui.speedtest.videostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.NetworkTrafficStats;
import host.NetworkVideoView;
import host.Phone;
import host.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkVideoView.class, NetworkTrafficStats.class})
public class VideoStreamTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theMediaPlayerStreamsTheChosenStreamAndTheResultIsSent() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new VideoStreamTestFragment(), "Video streaming");
        // the screen shows the VideoView: its surface is made
        Phone.showSurfaces(home);
        Phone.tap(home, R.id.start_test_button);
        // the connection test measures ~4 Mbit/s: the settings file's 720p stream is chosen; the 8 s clip plays to its end
        Phone.until(() -> "Test Complete".contentEquals(((android.widget.TextView) home.findViewById(R.id.video_status)).getText()), 60_000);
        Phone.passTime(61 * 60_000);

        JSONObject event = Phone.untilEvent(mServer.get(), "videostreamtestv2", 30_000).getJSONObject("event_videostreamtestv2");
        assertEquals("NO_ERROR", event.getString("error_code"));
        assertEquals("http://media.example/collect/videotest_720p.mp4", event.getString("url"));
        assertEquals(720, event.getInt("resolution"));
        assertTrue(event.getLong("initial_buffer_size") > 0);
    }
}
