package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.setup.GridIcon;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeGridUpdateCheckTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstallerAnOlderOneIsNot() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Phone.mountStorage();

        // the grid checks on opening; the server offers the version the phone has: no prompt
        mServer.get().offerVersion("1.0.0");
        AlertDialog registering = ShadowAlertDialog.getLatestAlertDialog();
        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.until(() -> PreferenceManager.getDefaultSharedPreferences(grid).contains("next_update_check"), 10_000);
        Phone.passTime(1000);
        assertEquals(registering, ShadowAlertDialog.getLatestAlertDialog());

        // the server has a newer one (update.txt's); the user asks: About, Check for updates
        mServer.get().offerVersion(null);
        Phone.tap(grid, R.id.footerButtonRight);
        AbsListView about = grid.findViewById(R.id.list_view).getVisibility() == android.view.View.VISIBLE
                ? grid.findViewById(R.id.list_view) : grid.findViewById(R.id.grid_view);
        for (int i = 0; i < about.getAdapter().getCount(); i++) {
            if (((GridIcon) about.getAdapter().getItem(i)).getLabel().equals(grid.getString(R.string.menu_check_for_updates))) {
                Phone.tapAdapterEntry(about, i);
            }
        }
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != registering, 10_000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Phone.until(() -> shadowOf(grid).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(grid).peekNextStartedActivity().getAction()), 10_000);
        Intent install = shadowOf(grid).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/host/server/data/update.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
