package com.bralatro.datalogger.ui.coveragechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.google.android.gms.maps.GoogleMap;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoverageCheckerMapFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void homeOpensTheMapOnThePhoneWithTilesSitesAndPopups() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        Phone.tapText(home, home.getString(R.string.icon_coverage_checker));
        // the app searches for a fresh fix: the GPS gives one
        Phone.moveTo(51.5007, -0.1246, 12);
        Phone.until(() -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CoverageCheckerMapFragment, 20_000);
        GoogleMap map = Phone.map(home);
        Phone.until(() -> map.getMarkers().size() > 1, 20_000);

        // centred on the phone, with its accuracy circle
        assertEquals(51.5007, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(12.0, map.getCircles().get(0).getRadius(), 1e-6);
        // the 3G tile under the phone: Westminster has 3G (coverage.txt), so the tile is coloured there
        List<byte[]> tiles = Phone.fetchMapTiles(map);
        Bitmap tile = BitmapFactory.decodeByteArray(tiles.get(0), 0, tiles.get(0).length);
        assertEquals(256, tile.getWidth());
        assertTrue((tile.getPixel(128, 128) >>> 24) > 0);

        // the site marker: one mast with two cells (poi.txt, type=site near the phone)
        Phone.tapMap(home, 51.5025, -0.1215);
        Dialog sitePopup = ShadowDialog.getLatestDialog();
        assertEquals("Westminster Mast", ((TextView) sitePopup.findViewById(R.id.popup_title)).getText().toString());
        String cells = ((TextView) sitePopup.findViewById(R.id.popup_details)).getText().toString();
        assertTrue(cells, cells.contains("C1") && cells.contains("C2"));
        sitePopup.dismiss();

        // the phone's own dot: the popup for the phone's place
        Phone.tapMap(home, 51.5007, -0.1246);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup != sitePopup && popup.isShowing());
        assertEquals(home.getString(R.string.coverage_checker_your_location),
                ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
    }
}
