package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.scriptprocessor.parser.WaitUntil;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The service's scheduled TestScript (remote setting), run in the background. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTestScriptTest {
    static final String SMS = "<test type=\"smstest\" order=\"2\" label=\"SMS\" number=\"07700900456\" message=\"Scheduled test message\" duration=\"10000\"/>";

    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aScheduledScriptWaitsUntilItsTimeRunsItsTestAndSendsTheScheduledGroup() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        // Half a minute from now on the phone's wall clock (WaitUntil reads it through Calendar,
        // i.e. the host's real clock); the service gets the script at its first settings check.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 30);
        String time = at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":" + at.get(Calendar.SECOND);
        mServer.get().putSetting("mccapi/testscript", "<scheduled_tests>"
                + "<test type=\"waituntil\" order=\"1\" label=\"Wait until\" waituntil_time=\"" + time + "\"/>" + SMS + "</scheduled_tests>");

        // time passes in step with the wall clock from here on
        Phone.untilWithAlarms(() -> mServer.get().getUploads("mccsettings.ashx").size() > 0, 30_000);
        SmsManager sms = SmsManager.getDefault();
        Phone.untilWithAlarms(() -> {
            Phone.smsAndCalls();
            return shadowOf(sms).getLastSentTextMessageParams() != null;
        }, 90_000);
        assertTrue("sent before its time", Calendar.getInstance().getTimeInMillis() >= at.getTimeInMillis() - 1000);
        assertEquals("Scheduled test message", shadowOf(sms).getLastSentTextMessageParams().getText());

        // the delivery report ends the SMS test and the script, which starts over: it waits until
        // the same time tomorrow
        Phone.passTime(0);
        ScriptProcessorManager scheduled = Phone.service(MccService.class).getScheduledTestManager();
        Phone.untilWithAlarms(() -> {
            Phone.smsAndCalls();
            return scheduled.getCurrentTest() instanceof WaitUntil;
        }, 20_000);
        assertTrue(((WaitUntil) scheduled.getCurrentTest()).getWaitUntilDuration() > 23 * 3600_000L);

        // the results go out at the next send
        Phone.passTime(61 * 60_000);
        JSONObject group = Phone.untilEvent(mServer.get(), "testgroup", 20_000).getJSONObject("event_testgroup");
        assertEquals("scheduled", group.getString("type"));
        JSONObject sent = Phone.uploadedEvent(mServer.get(), "smstest");
        assertEquals("success_sent", sent.getJSONObject("event_smstest").getString("status"));
        assertEquals(new JSONArray().put(sent.getString("uid")).toString(), group.get("uids").toString());
    }
}
