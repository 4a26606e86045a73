package com.bralatro.datalogger.ui.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoiMapViewFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Marker titled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void nearbyStoresShowsThePlacesNearThePhoneAndAMarkersDetailsOnATap() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        Phone.tapText(home, home.getString(R.string.icon_opco_care));
        Phone.tapText(home, home.getString(R.string.icon_nearby_stores));
        Phone.moveTo(51.5007, -0.1246, 12);
        Phone.until(() -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof PoiMapViewFragment, 20_000);
        GoogleMap map = Phone.map(home);
        Phone.until(() -> titled(map, "Bralatro Store Strand") != null, 20_000);

        // poi.txt: what lies within 5 km of the phone, stores, Wi-Fi and a cafe; not Brighton, not the masts
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.toString(), titles.containsAll(List.of("Bralatro Store Victoria", "Bralatro Store Camden",
                "Bralatro Wi-Fi Westminster Station", "Parliament Cafe")));
        assertFalse(titles.toString(), titles.contains("Bralatro Store Brighton"));
        assertEquals(51.5007, map.getCameraPosition().target.latitude, 1e-6);

        // a tap on the Strand store opens its details and centres the map on it
        Phone.tapMap(home, 51.5098, -0.1223);
        Marker strand = titled(map, "Bralatro Store Strand");
        assertTrue(strand.isInfoWindowShown());
        assertEquals("80 Strand, London", strand.getSnippet());
        assertEquals(51.5098, map.getCameraPosition().target.latitude, 1e-6);
    }
}
