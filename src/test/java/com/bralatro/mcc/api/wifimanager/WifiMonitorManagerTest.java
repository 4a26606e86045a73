package com.bralatro.mcc.api.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.wifimanager.AlertDialogActivity;
import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The operator's open hotspot in a scan is offered in a notification, which goes when it is out of range. */
@RunWith(RobolectricTestRunner.class)
public class WifiMonitorManagerTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void anOpenOperatorHotspotIsOfferedUntilItIsOutOfRange() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Application app = RuntimeEnvironment.getApplication();
        // the user has turned Wi-Fi hotspot notifications on in the settings
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_wifi_hotspot_notification), true).commit();

        // the scan finds the operator's open hotspot, a secured one and one without a name
        android.net.wifi.ScanResult secured = Phone.openHotspot("Bralatro Office", "00:11:22:33:44:66", -50);
        secured.capabilities = "[WPA2-PSK-CCMP][ESS]";
        Phone.wifiScan(Phone.openHotspot("Bralatro WiFi", "00:11:22:33:44:55", -60), secured,
                Phone.openHotspot(null, "00:11:22:33:44:77", -40));

        Intent offered = lastBroadcast(app, WifiMonitorManager.OPEN_HOTSPOT_AVAILABLE_ACTION);
        assertEquals("00:11:22:33:44:55", ((android.net.wifi.ScanResult) offered.getParcelableExtra(WifiMonitorManager.EXTRA_SCAN_RESULT)).BSSID);
        Notification notification = Phone.notification(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID);
        assertEquals("Connect to Bralatro WiFi", notification.extras.getString(Notification.EXTRA_TEXT));
        WifiHotspots hotspots = WifiHotspots.getInstance(app);
        assertTrue(hotspots.containsHotspot("00:11:22:33:44:55"));
        assertTrue(!hotspots.containsHotspot("00:11:22:33:44:66"));

        // the next scan no longer finds it
        Phone.wifiScan();
        lastBroadcast(app, WifiMonitorManager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION);
        assertNull(Phone.notification(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID));

        // the operator's settings now name its network with capitals, as the service learns at its daily settings check
        mServer.get().putSetting("mccapi/operatorwifiname", "Bralatro WiFi");
        Phone.passTime(24 * 60 * 60_000);
        Phone.until(() -> "Bralatro WiFi".equals(MccServiceSettings.getOperatorWifiName(app)), 30_000);
        // back in range, the hotspot is offered again
        Phone.wifiScan(Phone.openHotspot("Bralatro WiFi", "00:11:22:33:44:55", -60));
        assertEquals("Connect to Bralatro WiFi", Phone.notification(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
    }

    private static Intent lastBroadcast(Application app, String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertEquals(app.getPackageName(), found.getPackage());
        return found;
    }
}
