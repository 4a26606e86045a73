package com.bralatro.datalogger.ui.speedtest.agcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgcomSpeedTestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void pageLoadsPingsFtpUploadAndDownloadGiveTheAgcomResult() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new AgcomSpeedTestFragment(), "AGCOM test");
        Phone.tap(home, R.id.speedtest_button);

        // 5 page loads of probe.example/agcom/, 160 ICMP pings, 1 MiB over FTP, 3 MiB over HTTP, with the delays between
        JSONObject event = Phone.untilEventWithAlarms(mServer.get(), "speedtestag", 240_000).getJSONObject("event_speedtestag");
        assertEquals(1024 * 1024, event.getInt("ftp_upload_size"));
        assertEquals(3 * 1024 * 1024, event.getInt("http_download_size"));
        assertTrue(event.getInt("http_download_rate") > 0);
        assertTrue(event.getInt("page_download_size") > 600);
        // the ICMP pings cross the phone's mobile link (its 40 ms round trip)
        assertTrue(event.getInt("ping_time") >= 40);
        assertEquals(1, mServer.get().getFtpUploads().size());

        // without a data connection Start only tells the user so, and the screen stays ready to start
        Phone.mobileData(false);
        Phone.passTime(10_000);
        Phone.tap(home, R.id.speedtest_button);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.command_start_speed_test),
                ((TextView) home.findViewById(R.id.speedtest_button)).getText().toString());
    }
}
