package com.bralatro.mcc.api.datamonitor;

import static org.junit.Assert.assertTrue;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMonitorManagerTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    /** The report that counts the bytes moved over mobile data (the hour may turn while the service starts). */
    private StandInServer.Upload report() {
        for (StandInServer.Upload upload : mServer.get().getUploads("report.ashx")) {
            if (upload.body.contains("<total_upload>400000</total_upload>\n<total_download>5000000</total_download>")) {
                return upload;
            }
        }
        return null;
    }

    @Test
    public void theBytesOfAnIntervalReachTheServerAsADataUsageReport() throws Exception {
        // what the phone had moved before the app came
        Phone.moveMobileData(1_000_000, 100_000);
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // the user browses over mobile data: TrafficStats count 5 MB down and 400 kB up
        Phone.moveMobileData(5_000_000, 400_000);
        // the report closes at the end of its hour (DataMonitor/Interval) and goes out at the next send
        Phone.passTime(2 * 60 * 60_000);
        Phone.until(() -> report() != null, 20_000);

        StandInServer.Upload upload = report();
        assertTrue(upload.query.contains("registrationid=1"));
        assertTrue(upload.body.startsWith("<reports imei=\"350000000000001\""));
    }
}
