package com.bralatro.mcc.api.scriptprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.fragments.DebugLogFragment;
import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A scheduled TestScript with no WaitUntil (and no randomizer) is refused ("Scheduled test
 * script contains no WaitUntil task, aborting!"). A class of its own: each class runs in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledTestScriptRefusedTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aScheduledScriptWithoutWaitUntilIsRefusedAndRunsNothing() throws Exception {
        String script = "<scheduled_tests>" + ScheduledTestScriptTest.SMS + "</scheduled_tests>";
        mServer.get().putSetting("mccapi/testscript", script);
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        assertEquals(script, MccServiceSettings.getScheduledTestScript(RuntimeEnvironment.getApplication()));

        // the grid's menu, Test schedule: the service holds no script
        Activity grid = Phone.openActivity(MainActivity.class);
        shadowOf(grid).clickMenuItem(8);
        Phone.passTime(0);
        DebugLogFragment log = (DebugLogFragment) Phone.shownFragment(grid);
        String shown = new String(android.util.Base64.decode(
                shadowOf((WebView) log.getView().findViewById(R.id.superwebview)).getLastLoadData().data, 0));
        assertTrue(shown, shown.startsWith("ScheduledTestManager: running=false") && shown.contains("No scheduled tests."));

        Phone.passTime(61 * 60_000);
        Phone.until(() -> mServer.get().getUploads("jsoncollectionhandler.ashx").size() > 0, 20_000);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(Phone.uploadedEvent(mServer.get(), "smstest"));
        assertNull(Phone.uploadedEvent(mServer.get(), "testgroup"));
    }
}
