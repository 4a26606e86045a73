package com.bralatro.mcc.api.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.MccService;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsQueueTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theArrivalSmsGoesToTheQueuesNumberAndLeavesTheQueueOnceSent() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        SmsQueue queue = SmsQueue.getInstance(RuntimeEnvironment.getApplication());

        // abroad, the roaming monitor queues its arrival SMS; the next send sends it
        Phone.roamOnto("20801", 5200, 654321);
        assertEquals(1, queue.size());
        service.sendData();
        Phone.until(() -> Phone.lastSms() != null, 5_000);

        // no service: the send fails and the SMS stays queued, to go again at the next send
        ShadowSmsManager.TextSmsParams sent = Phone.smsSent(SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("+441632960000", sent.getDestinationAddress());
        assertEquals("ARRIVAL", sent.getText());
        assertFalse(queue.isEmpty());

        Phone.clearSms();
        service.sendData();
        Phone.until(() -> Phone.lastSms() != null, 5_000);
        assertEquals("ARRIVAL", Phone.smsSent(Activity.RESULT_OK).getText());
        Phone.until(queue::isEmpty, 5_000);
    }
}
