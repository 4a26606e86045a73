package com.bralatro.mcc.api.tools;

import static org.junit.Assert.assertTrue;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BralatroUncaughtExceptionHandlerTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void anUncaughtExceptionOnAnAppThreadIsWrittenToTheCrashLog() throws Exception {
        // the crash log is kept in debug mode, which the debugger app on the handset turns on
        Phone.installApp("com.bralatro.debugger");
        Phone.mountStorage();
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker gave up");
        }, "worker");
        worker.start();
        worker.join();

        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MCC/MCC_UncaughtExceptions.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("--- UncaughtException java.lang.IllegalStateException: worker gave up"));
        assertTrue(text, text.contains(getClass().getName()));
    }
}
