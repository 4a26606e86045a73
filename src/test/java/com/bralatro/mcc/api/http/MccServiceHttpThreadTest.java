package com.bralatro.mcc.api.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.queue.EventQueue;

import host.AppRun;
import host.Phone;
import host.server.StandInServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MccServiceHttpThreadTest {
    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppRun.startServer(null);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void queuedEventsArePostedAtTheNextSendAndLeaveTheQueue() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer);
        EventQueue queue = EventQueue.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(queue.isEmpty());

        Phone.passTime(61 * 60_000);
        Phone.until(() -> !mServer.getUploads("jsoncollectionhandler.ashx").isEmpty(), 20_000);

        JSONArray events = new JSONArray(mServer.getUploads("jsoncollectionhandler.ashx").get(0).body);
        assertTrue(events.length() > 0);
        assertTrue(events.getJSONObject(0).has("uid"));
        Phone.until(queue::isEmpty, 5_000);
    }
}
