package com.bralatro.mcc.api.batterymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.BatteryManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.setup.GridIcon;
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
    public void chargingIsRecordedAndTheBatteryManagerScreenShowsIt() throws Exception {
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

        // the user opens the operator grid, then its network section's battery manager tile
        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.tap(grid, R.id.section4);
        AbsListView section = Phone.shownFragment(grid).getView().findViewById(R.id.list_view);
        for (int i = 0; i < section.getAdapter().getCount(); i++) {
            if (((GridIcon) section.getAdapter().getItem(i)).getLabel().equals(grid.getString(R.string.icon_battery_manager))) {
                Phone.tapAdapterEntry(section, i);
            }
        }
        assertTrue(Phone.shownFragment(grid) instanceof BatteryManagerFragment);
        assertEquals("47%", ((TextView) grid.findViewById(R.id.bat_level)).getText().toString());
        assertEquals("Charging", ((TextView) grid.findViewById(R.id.bat_charging_discharging_title)).getText().toString());
        assertEquals("2m", ((TextView) grid.findViewById(R.id.bat_charging_discharging_time)).getText().toString());

        // with the screen open the user unplugs the charger: the screen follows
        Phone.battery(47, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Discharging", ((TextView) grid.findViewById(R.id.bat_charging_discharging_title)).getText().toString());
        assertEquals("Less than half an hour", ((TextView) grid.findViewById(R.id.bat_charging_discharging_time)).getText().toString());

        // charged by USB from 47% to 50%, then moved to the charger: the 3% gained on USB are counted
        Phone.battery(47, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        Phone.passTime(2 * 60_000);
        Phone.battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(3, monitor.getCurrentDailyBatteryUsage().getUSBChargingDelta());
        // the screen goes off and on again: one time on, counted from when it came on
        Phone.screen(false);
        Phone.passTime(60_000);
        Phone.screen(true);
        Phone.passTime(60_000);
        Phone.screen(false);
        assertEquals(1, monitor.getCurrentDailyBatteryUsage().getNumberOfTimesScreenON());
        assertTrue(monitor.getCurrentDailyBatteryUsage().getTotalTimeScreenON() <= 60_000);
    }
}
