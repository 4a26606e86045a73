package com.bralatro.datalogger.ui.speedtest.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
public class YouTubeTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theYouTubePlayerPlaysTheCuedVideoToItsEndAndTheResultIsSent() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new YouTubeTestFragment(), "YouTube test");
        // the user waits for the player to initialise: the start button is enabled then
        Phone.until(() -> home.findViewById(R.id.start_test_button).isEnabled(), 10_000);
        Phone.tap(home, R.id.start_test_button);
        // the 8 s clip ends before the test's 30 s: onVideoEnded finishes the test
        Phone.until(() -> home.findViewById(R.id.start_test_button).getVisibility() == View.GONE, 60_000);
        Phone.passTime(61 * 60_000);

        JSONObject event = Phone.untilEvent(mServer.get(), "youtubetest", 30_000).getJSONObject("event_youtubetest");
        assertEquals("no_error", event.getString("error_code"));
        // the settings file's YouTubeTest/Url
        assertEquals("https://youtu.be/standin0001", event.getString("url"));
        assertTrue(event.getLong("initial_buffer_size") >= 250_000);
        assertTrue(event.getLong("duration") >= 7_000);

        // a second test that the user leaves while the player still buffers ends with the screen
        YouTubeTestFragment second = new YouTubeTestFragment();
        AppRun.openTest(home, second, "YouTube test");
        Phone.until(() -> home.findViewById(R.id.start_test_button).isEnabled(), 10_000);
        Phone.tap(home, R.id.start_test_button);
        Phone.back(home);
        Phone.passTime(31_000);
        assertFalse(second.isAdded());
    }
}
