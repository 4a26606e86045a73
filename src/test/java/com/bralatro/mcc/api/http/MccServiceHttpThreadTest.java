package com.bralatro.mcc.api.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.queue.EventQueue;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MccServiceHttpThreadTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void queuedEventsArePostedAtTheNextSendAndLeaveTheQueue() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        EventQueue queue = EventQueue.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(queue.isEmpty());

        Phone.passTime(61 * 60_000);
        Phone.until(() -> !mServer.get().getUploads("jsoncollectionhandler.ashx").isEmpty(), 20_000);

        JSONArray events = new JSONArray(mServer.get().getUploads("jsoncollectionhandler.ashx").get(0).body);
        assertTrue(events.length() > 0);
        assertTrue(events.getJSONObject(0).has("uid"));
        Phone.until(queue::isEmpty, 5_000);
    }
}
