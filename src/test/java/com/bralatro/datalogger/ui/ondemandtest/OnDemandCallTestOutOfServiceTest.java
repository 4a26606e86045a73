package com.bralatro.datalogger.ui.ondemandtest;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.telephony.ServiceState;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.fragments.DebugLogFragment;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnDemandCallTestOutOfServiceTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aCallTestStartedOutOfServiceReportsItWithoutDialling() throws Exception {
        mServer.get().putSetting("mccapi/ondemandtestscript", "<scheduled_tests>"
                + "<test type=\"calltest\" order=\"1\" label=\"Call\" number=\"07700900456\" duration=\"3000\"/></scheduled_tests>");
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        // the phone has lost its network when the user starts the operator test
        Phone.serviceState(ServiceState.STATE_OUT_OF_SERVICE, "23410");

        AppRun.openTest(home, new OnDemandTestFragment(), "Operator test");
        Phone.tap(home, R.id.bStartingTest);
        Phone.untilWithAlarms(() -> Phone.shownFragment(home) instanceof DebugLogFragment, 60_000);
        String results = Phone.shownFragment(home).getArguments().getString("DEBUG_STRING");
        assertTrue(results, results.contains("(" + com.bralatro.mcc.api.scriptprocessor.tasks.call.CallTestTask.FAILURE_TYPE_OUT_OF_SERVICE + ")"));
    }
}
