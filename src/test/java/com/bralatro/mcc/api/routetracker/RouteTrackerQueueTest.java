package com.bralatro.mcc.api.routetracker;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteTrackerQueueTest {
    @Test
    public void onlyALowRamPhoneKeepsTheQueueToTheLowMemoryLimit() throws Exception {
        Phone.setUpHandset();
        Context context = RuntimeEnvironment.getApplication();
        RouteTrackerQueue queue = RouteTrackerQueue.getInstance(context);
        // the handset's 4 GB hold more finished routes than the low-memory limit
        int routes = RouteTrackerQueue.QUEUE_SIZE_LIMIT_LOW_MEM + 1;
        for (int i = 0; i < routes; i++) {
            queue.add(context, new Route(context, "Route " + i, RouteTrackerSetup.ROUTE_TYPE_WALK));
            // a route's uid holds the time it began
            Phone.passTime(1000);
        }
        assertEquals(routes, queue.size());
        // on a phone with 1 GB the queue, already past the low-memory limit, takes no more
        Phone.setRam(1L << 30);
        queue.add(context, new Route(context, "One more", RouteTrackerSetup.ROUTE_TYPE_WALK));
        assertEquals(routes, queue.size());
    }
}
