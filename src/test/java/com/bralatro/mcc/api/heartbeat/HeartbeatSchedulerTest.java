package com.bralatro.mcc.api.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.queue.EventQueue;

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
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatSchedulerTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void heartbeatsGoOutAtTheScreenOnAndScreenOffIntervals() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // the server's Heartbeat/IntervalWhileScreenOn is 90 min, Heartbeat/Interval 60 min
        Phone.passTime(80 * 60_000);
        assertEquals(0, heartbeats().size());
        Phone.passTime(11 * 60_000);
        assertEquals(1, heartbeats().size());
        Phone.screen(false);
        Phone.passTime(50 * 60_000);
        assertEquals(1, heartbeats().size());
        Phone.passTime(11 * 60_000);
        assertEquals(2, heartbeats().size());

        // both reach the server at the next sends (every 15 min), each send let finish before the next
        for (int sends = 0; sends < 8 && sent(new LinkedHashMap<>()).size() < 2; sends++) {
            Phone.passTime(15 * 60_000);
            Phone.until(() -> !MccServiceHttpThread.isRunning, 20_000);
        }
        assertTrue(sent(new LinkedHashMap<>()).size() >= 2);
        JSONObject[] beats = sent(new LinkedHashMap<>()).values().toArray(new JSONObject[0]);
        assertTrue(beats[0].getBoolean("is_screen_on"));
        assertFalse(beats[1].getBoolean("is_screen_on"));
    }

    /** The heartbeat's signal points taken so far, by uid: those still queued, then those the server has. */
    private Map<String, JSONObject> heartbeats() {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        String queued = EventQueue.getInstance(RuntimeEnvironment.getApplication()).toJsonEventQueueString(EventQueue.QUEUE_SIZE_LIMIT).getString();
        collect(queued == null || queued.isEmpty() ? "[]" : queued, found);
        return sent(found);
    }

    /** Adds the heartbeat's signal points that the server has received, in the order received. */
    private Map<String, JSONObject> sent(Map<String, JSONObject> found) {
        for (StandInServer.Upload upload : mServer.get().getUploads("jsoncollectionhandler.ashx")) {
            collect(upload.body, found);
        }
        return found;
    }

    private static void collect(String json, Map<String, JSONObject> found) {
        try {
            JSONArray events = new JSONArray(json);
            for (int i = 0; i < events.length(); i++) {
                JSONObject change = events.getJSONObject(i).optJSONObject("event_network_change");
                if (change != null && "signal_change".equals(change.optString("type"))) {
                    found.put(events.getJSONObject(i).getString("uid"), events.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
