package com.bralatro.mcc.api.roamingmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class RoamingMonitorTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    /** Every event the server has received, in order. */
    private List<JSONObject> events() {
        List<JSONObject> all = new ArrayList<>();
        try {
            for (StandInServer.Upload upload : mServer.get().getUploads("jsoncollectionhandler.ashx")) {
                JSONArray array = new JSONArray(upload.body);
                for (int i = 0; i < array.length(); i++) {
                    all.add(array.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return all;
    }

    /** The events of this type (and network change type) that the server has received. */
    private List<JSONObject> received(String eventType, String changeType) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : events()) {
            JSONObject change = e.optJSONObject("event_network_change");
            if (eventType.equals(e.optString("event_type"))
                    && (changeType == null || (change != null && changeType.equals(change.optString("type"))))) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void roamingGivesTheNewNetworkTheFirstInternetAndTheOperatorSms() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // abroad: the phone's network is France's 208/10, its SIM stays the home 234/10
        Phone.roamOnto("20810", 7001, 4242);
        // the first internet check runs 10 s later, against http://www.google.com
        Phone.passTime(15_000);
        Phone.until(() -> mServer.get().getWebHostRequests() > 0, 20_000);
        // a text from someone else, then the operator's (settings: RoamingOperatorSmsNumbers)
        Phone.receiveSms("+447700900999", "See you at the airport");
        Phone.receiveSms("+447700900150", "Welcome to France");
        // the events go out over the hotel's Wi-Fi: while roaming the app sends over Wi-Fi only
        Phone.joinWifi("Hotel");
        Phone.passTime(61 * 60_000);
        Phone.until(() -> !received("sms", null).isEmpty(), 20_000);

        boolean roamingNetwork = false;
        for (JSONObject e : received("network_change", "mnc_change")) {
            roamingNetwork |= e.getJSONObject("serving_cell").getInt("mcc") == 208 && e.getBoolean("is_roaming");
        }
        assertTrue(roamingNetwork);
        assertEquals(1, received("network_change", "first_roaming_internet").size());
        List<JSONObject> sms = received("sms", null);
        assertEquals(1, sms.size());
        assertEquals("+447700900150", sms.get(0).getJSONObject("event_sms").getString("originating_number"));
        assertEquals("Welcome to France", sms.get(0).getJSONObject("event_sms").getString("message"));
    }
}
