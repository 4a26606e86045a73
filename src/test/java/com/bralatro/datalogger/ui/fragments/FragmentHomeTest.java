package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.IndoorOutdoorFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.mcc.api.MccService;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    /** Taps the entry; a section that searches for a location gets the GPS's fix. */
    private static Fragment open(Activity home, int list, int position) throws Exception {
        Phone.tapListEntry(home, list, position);
        Phone.newGpsFix();
        return Phone.shownFragment(home);
    }

    @Test
    public void everySectionOpensItsScreenAPermissionIsAskedForAndExitOffersThreeChoices() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // the user has taken location away: report a problem asks for it, and opens once it is granted
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(Phone.shownFragment(home) instanceof FragmentHome);
        Phone.grantRequestedPermissions(home);

        List<List<Class<?>>> sections = Arrays.asList(
                Arrays.<Class<?>>asList(IndoorOutdoorFragment.class, IndoorOutdoorFragment.class, IndoorOutdoorFragment.class,
                        IndoorOutdoorFragment.class, IndoorOutdoorFragment.class, IndoorOutdoorFragment.class, IndoorOutdoorFragment.class),
                Arrays.<Class<?>>asList(WebViewFragment.class, UsefulNumbersFragment.class, PoiMapViewFragment.class),
                Arrays.<Class<?>>asList(SpeedTestFragment.class, VideoSpeedTestFragment.class, YouTubeTestFragment.class,
                        OnDemandTestFragment.class, RouteTrackerFragment.class));
        for (int i = 0; i < sections.size(); i++) {
            assertTrue(open(home, R.id.recyclerViewSections, i) instanceof FragmentSections);
            for (int j = 0; j < sections.get(i).size(); j++) {
                assertEquals(sections.get(i).get(j), open(home, R.id.recyclerViewSections, j).getClass());
                Phone.back(home);
            }
            Phone.back(home);
        }
        assertTrue(open(home, R.id.recyclerViewSections, 3) instanceof CoverageCheckerMapFragment);
        Phone.back(home);

        assertTrue(open(home, R.id.recyclerViewOptions, 0) instanceof MyPhoneFragment);
        Phone.back(home);
        assertTrue(open(home, R.id.recyclerViewOptions, 1) instanceof FaqsFragment);
        Phone.back(home);
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 2);
        assertEquals(ServicePreferenceActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(open(home, R.id.recyclerViewOptions, 3) instanceof PhoneInfoFragment);
        Phone.back(home);

        // exit: cancel stays, "run in background" leaves with the service running, "close" stops it too
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 4);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btn1).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn3).performClick();
        assertTrue(home.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("resume_monitoring_on_launch", false));
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MccService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
