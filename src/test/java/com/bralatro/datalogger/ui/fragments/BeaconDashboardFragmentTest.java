package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconDashboardFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void theDashboardLoadsFromTheServerAndItsClosePageClosesIt() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        // the debugger app on the phone puts the app in debug mode, which offers the dashboard
        Phone.installApp("com.bralatro.debugger");

        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity grid = Phone.openStartedActivity();
        Phone.tap(grid, R.id.footerButtonRight);
        Phone.tapText(grid, "Beacon Dashboard");
        Phone.until(() -> shown(grid) instanceof BeaconDashboardFragment, 10_000);

        String page = Phone.loadWebPage(grid);
        assertNotNull(page);
        // the server's own account of what it has received from this phone
        assertTrue(page, page.contains("Registrations: 1") && page.contains("mccsettings.ashx"));
        assertTrue(org.robolectric.Shadows.shadowOf(Phone.webView(grid)).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:18080/beacon/dashboard.aspx?r="));

        Phone.followWebLink(grid, "http://127.0.0.1:18080/beacon/close_page.aspx");
        assertTrue(String.valueOf(shown(grid)), shown(grid) instanceof HomeGridFragment);
    }
}
