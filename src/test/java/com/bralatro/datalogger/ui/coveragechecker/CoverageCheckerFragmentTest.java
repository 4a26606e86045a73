package com.bralatro.datalogger.ui.coveragechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.PhoneGeocoder;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverageCheckerFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theGridShowsTheServersCoverageForThePhonesPlaceAndItsAddressOnTheMap() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        // the phone is in Westminster (coverage.txt: 2G 5 bars, 3G 4, 4G 3 outdoors)
        PhoneGeocoder.know(51.5008, -0.1247, "Parliament Square", "London SW1P 3BD");

        // the operator grid, as a notification opens it
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        String myNetwork = String.format(grid.getString(R.string.icon_your_home_your_net),
                ThemeTools.getThemedString(grid, R.attr.themeName, "OPCO"));
        Phone.tapText(grid, myNetwork);
        Phone.tapText(grid, grid.getString(R.string.icon_coverage_checker));
        Phone.until(() -> shown(grid) instanceof CoverageCheckerFragment && grid.findViewById(R.id.coverage_checker_coverage_name) != null, 20_000);

        TextView bars = grid.findViewById(R.id.coverage_checker_coverage_bars_label);
        assertEquals("2G", ((TextView) grid.findViewById(R.id.coverage_checker_coverage_name)).getText().toString());
        assertEquals("Excellent", bars.getText().toString());
        assertTrue(Phone.shows(grid, "Expected coverage indoors"));

        // the 2G row opens the map; the phone's dot shows the address and which technologies are there
        Thread.sleep(1000); // the geocoder's answer comes on its own thread
        Phone.tapText(grid, "Calls and texts");
        Phone.until(() -> shown(grid) instanceof CoverageCheckerMapFragment, 20_000);
        Phone.tapMap(grid, 51.5007, -0.1246);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Parliament Square\nLondon SW1P 3BD", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
    }
}
