package com.bralatro.datalogger.ui.wifimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.mcc.api.wifimanager.WifiHotspot;
import com.google.android.gms.maps.GoogleMap;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiMapFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theHotspotsTheScansFoundShowOnTheMapAndAnOpenOneIsJoined() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        Phone.tapText(grid, String.format(grid.getString(R.string.icon_your_home_your_net),
                ThemeTools.getThemedString(grid, R.attr.themeName, "OPCO")));
        Phone.tapText(grid, grid.getString(R.string.icon_wifi_manager));
        Phone.until(() -> shown(grid) instanceof WifiMapFragment, 10_000);
        GoogleMap map = Phone.map(grid);
        // the phone's next scan finds an open hotspot and a protected one; the service keeps the open one
        android.net.wifi.ScanResult router = Phone.openHotspot("Home Router", "02:00:00:00:01:02", -60);
        router.capabilities = "[WPA2-PSK-CCMP][ESS]";
        Phone.wifiScan(Phone.openHotspot("Bralatro Free WiFi", "02:00:00:00:01:01", -55), router);
        Phone.until(() -> map.getMarkers().size() == 2, 10_000); // the phone and the open hotspot
        assertTrue(map.getMarkers().get(1).getSnippet().contains("Bralatro Free WiFi"));

        // the user taps the hotspot where the phone found it, and joins it
        Phone.tapMap(grid, map.getMarkers().get(1).getPosition().latitude, map.getMarkers().get(1).getPosition().longitude);
        assertEquals("Bralatro Free WiFi", ((TextView) grid.findViewById(R.id.wifi_suggested_operator)).getText().toString());
        Button connect = grid.findViewById(R.id.wifi_suggested_action_btn);
        Phone.tap(grid, R.id.wifi_suggested_action_btn);
        assertFalse(connect.isEnabled());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        boolean configured = false;
        for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
            configured |= "\"Bralatro Free WiFi\"".equals(conf.SSID);
        }
        assertTrue(configured);

        // the phone then passes six more open hotspots, one a minute, and then none; the user opens the list
        for (int i = 1; i <= 6; i++) {
            Phone.passTime(60_000);
            Phone.wifiScan(Phone.openHotspot("Cafe " + i, "02:00:00:00:02:0" + i, -70));
        }
        Phone.passTime(60_000);
        Phone.wifiScan();
        Phone.tap(grid, R.id.wifi_suggested_view);
        Phone.until(() -> shown(grid) instanceof WifiSuggestedList, 10_000);
        // it shows the five seen last, not the first
        ListView list = grid.findViewById(R.id.wifi_list_view);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed.add(((WifiHotspot) list.getAdapter().getItem(i)).getSsid());
        }
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Cafe 2", "Cafe 3", "Cafe 4", "Cafe 5", "Cafe 6")));
        assertFalse(listed.toString(), listed.contains("Cafe 1"));
    }
}
