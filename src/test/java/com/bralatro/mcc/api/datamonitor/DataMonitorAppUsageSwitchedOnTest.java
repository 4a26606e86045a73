package com.bralatro.mcc.api.datamonitor;

import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App data monitoring, off while the mobile connection began, is switched on before the report. */
@RunWith(RobolectricTestRunner.class)
public class DataMonitorAppUsageSwitchedOnTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theReportStillReachesTheServer() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        // the user turns app data monitoring off, and the connection starts again without it
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("monitor_app_data", false).commit();
        MccServiceSettings.refreshSharedSettings(service);
        Phone.mobileData(false);
        Phone.mobileData(true);
        Phone.moveMobileData(5_000_000, 400_000);
        // then turns it on again in the settings
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("monitor_app_data", true).commit();
        MccServiceSettings.refreshSharedSettings(service);

        Phone.passTime(2 * 60 * 60_000);
        // the hour's report, with the bytes moved (and no per-app table, which the connection lacks)
        Phone.until(() -> mServer.get().getUploads("report.ashx").stream()
                .anyMatch(u -> u.body.contains("<total_download>500000")), 20_000);
    }
}
