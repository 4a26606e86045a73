package com.bralatro.datalogger.ui.browsertest2;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NetworkWebView.class, NetworkTrafficStats.class})
public class BrowserTest2FragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theDefaultPagesLoadInTheWebViewAndTheResultsAreSent() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        AppRun.openTest(home, new BrowserTest2Fragment(), "Browser test");
        Phone.tap(home, R.id.bStartingTest);

        JSONObject event = Phone.untilEventWithAlarms(mServer.get(), "httppageload", 120_000);
        JSONArray results = new JSONArray(event.get("event_httppageload").toString());
        // the five default pages, https://www.whatsapp.com among them, over the phone's WebView
        assertEquals(5, results.length());
        boolean https = false;
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            https |= result.getString("url").startsWith("https:");
            assertFalse(result.getString("url"), result.getBoolean("error"));
            // the page (web/index.html) and its three assets: 694 bytes
            assertTrue(result.getLong("data_downloaded") >= 694);
        }
        assertTrue(https);
    }
}
