package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ActivityMain;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void aManualLocationByTapAFreshFixOrATimeoutThatOpensTheCoverageMap() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // report a problem with only a rough fix: the user sets the place by tapping the map
        Phone.tapText(home, home.getString(R.string.icon_problem_reporting));
        Phone.moveTo(51.5007, -0.1246, 120);
        Phone.until(() -> Phone.shows(home, home.getString(R.string.problem_type_no_service)), 10_000);
        Phone.tapText(home, home.getString(R.string.problem_type_no_service));
        Phone.tap(home, R.id.report_indoor_button);
        Phone.until(() -> shown(home) instanceof SetUserLocationMapFragment, 10_000);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE); // the usage popup
        Phone.tapMap(home, 51.5009, -0.1250);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE); // "Set your location": yes
        Location manual = ((ActivityMain) home).getManualLocationOverride();
        assertEquals(51.5009, manual.getLatitude(), 1e-5);
        assertEquals(-0.1250, manual.getLongitude(), 1e-5);

        // the operator grid (as a notification opens it), ten minutes on: the last fix is stale
        Phone.passTime(10 * 60_000);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        Phone.tapText(grid, String.format(grid.getString(R.string.icon_your_home_your_net),
                ThemeTools.getThemedString(grid, R.attr.themeName, "OPCO")));

        // no fix comes within the 30 s search: the alert's OK opens the coverage map
        Phone.tapText(grid, grid.getString(R.string.icon_coverage_checker));
        Phone.passTime(31_000);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(grid) instanceof CoverageCheckerMapFragment);

        // again, and this time the GPS gives a fix, far from the towns: the coverage download
        // waits for it, then runs, and the server has no coverage data for that place
        grid.onBackPressed();
        Phone.passTime(0);
        Phone.tapText(grid, grid.getString(R.string.icon_coverage_checker));
        assertTrue(!(shown(grid) instanceof CoverageCheckerFragment));
        Phone.moveTo(50.0, -4.0, 10);
        Phone.until(() -> Phone.shows(grid, grid.getString(R.string.coverage_checker_no_coverage_data)), 20_000);
        assertTrue(shown(grid) instanceof CoverageCheckerFragment);
    }
}
