package com.bralatro.datalogger.ui.ondemandtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.NetworkTrafficStats;
import host.NetworkWebView;
import host.Phone;
import host.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The on-demand script's videotest, emailtests (plain and secure) and browsertest, against the stand-in's media host, SMTP and web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkWebView.class, NetworkTrafficStats.class})
public class OnDemandMediaTestsTest {
    private static final String SCRIPT = "<scheduled_tests>"
            + "<test type=\"videotest\" order=\"1\" label=\"Video\" duration=\"4000\" timeout=\"20000\" url=\"http://media.example/collect/videotest_720p.mp4\"/>"
            + "<test type=\"emailtest\" order=\"2\" label=\"Email\" timeout=\"20000\" host=\"127.0.0.1\" port=\"2525\" size=\"20000\""
            + " email_from=\"phone@example.com\" email_to=\"tests@example.com\" secure=\"false\"/>"
            + "<test type=\"emailtest\" order=\"3\" label=\"Secure email\" timeout=\"20000\" host=\"127.0.0.1\" port=\"4650\" size=\"20000\""
            + " email_from=\"phone@example.com\" email_to=\"tests@example.com\" secure=\"true\" username=\"tester\" password=\"secret\"/>"
            + "<test type=\"browsertest\" order=\"4\" label=\"Browsing\" timeout=\"20000\">"
            + "<url url=\"http://www.instagram.com\" label=\"Instagram\" delay=\"0\"/>"
            + "<url url=\"http://unknown-host.example/\" label=\"Nowhere\" delay=\"1000\"/></test>"
            + "</scheduled_tests>";

    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void videoEmailAndBrowserTestsOfTheScriptGiveTheirEventsAndTheGroup() throws Exception {
        mServer.get().putSetting("mccapi/ondemandtestscript", SCRIPT);
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new OnDemandTestFragment(), "Operator test");
        Phone.tap(home, R.id.bStartingTest);
        // the script's own time: 4 s of video, the emails, two pages 1 s apart
        long end = System.currentTimeMillis() + 40_000;
        Phone.untilWithAlarms(() -> System.currentTimeMillis() > end, 60_000);
        Phone.passTime(61 * 60_000);

        JSONObject group = Phone.untilEvent(mServer.get(), "testgroup", 30_000).getJSONObject("event_testgroup");
        assertEquals(4, new JSONArray(group.get("uids").toString()).length());
        JSONObject video = Phone.uploadedEvent(mServer.get(), "videostreamtest").getJSONObject("event_videostreamtest");
        assertEquals("NO_ERROR", video.getString("error_code"));
        assertTrue(video.getLong("total_downloaded") > 0);
        JSONObject email = Phone.uploadedEvent(mServer.get(), "emailtest").getJSONObject("event_emailtest");
        assertEquals(0, email.getInt("error_code"));
        // the secure one logs in over TLS
        assertEquals(2, mServer.get().getEmails().size());
        JSONArray pages = new JSONArray(Phone.uploadedEvent(mServer.get(), "httppageload").get("event_httppageload").toString());
        assertEquals(2, pages.length());
        assertFalse(pages.getJSONObject(0).getBoolean("error"));
        // a host that the phone's network cannot resolve: the WebView reports the error
        assertTrue(pages.getJSONObject(1).getBoolean("error"));
    }
}
