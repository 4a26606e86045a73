package com.bralatro.mcc.api;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugModeTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void anAppUnderTheDebuggersNameSignedByAnotherKeyTurnsNoDebugModeOn() throws Exception {
        Phone.installApp("com.bralatro.debugger");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.bralatro.debugger").signatures =
                new Signature[] {new Signature("0123abcd")};
        AppRun.openApp();
        assertFalse(MccServiceSettings.DEBUG_MODE_ENABLED);
    }
}
