package com.bralatro.mcc.api.batterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.BatteryManager;

import com.bralatro.mcc.api.MccService;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void chargingIsRecordedByTheBatteryMonitor() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());

        // the user plugs the charger in at 45%; two minutes later the battery is at 47%
        Phone.battery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        Phone.passTime(2 * 60_000);
        Phone.battery(47, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);

        BatteryMonitor monitor = service.getDataCollector().getBatteryMonitor();
        DailyBatteryUsage today = monitor.getCurrentDailyBatteryUsage();
        assertEquals(47, today.getBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, today.getBatteryState());
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC, today.getCurrentPowerSource());
        assertTrue(monitor.getLastChargeStartTime() > 0);
    }
}
