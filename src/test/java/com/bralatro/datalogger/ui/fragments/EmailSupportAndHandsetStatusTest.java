package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The grid's email support and, with its setting on, the detailed handset status. */
@RunWith(RobolectricTestRunner.class)
public class EmailSupportAndHandsetStatusTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void emailSupportFillsTheEmailAndHandsetStatusShowsThePhonesState() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Activity grid = Phone.openActivity(MainActivity.class);

        // Customer care, Email support: the email app is offered a message to support with the handset's details
        Phone.tapGridTile(grid, grid.getString(R.string.icon_opco_care));
        shadowOf(grid).clearNextStartedActivities();
        Phone.tapGridTile(grid, grid.getString(R.string.icon_email_support));
        Phone.newGpsFix();
        Phone.until(() -> shadowOf(grid).peekNextStartedActivity() != null, 10_000);
        Intent chooser = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + grid.getString(R.string.email_support_address), email.getDataString());
        assertEquals(grid.getString(R.string.icon_email_support), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Handset: " + Build.MANUFACTURER + " " + Build.MODEL) && text.contains("Operator: "));
        Phone.back(grid);

        // the user turns on "show detailed handset status"; Your home network then has Handset status
        PreferenceManager.getDefaultSharedPreferences(grid).edit()
                .putBoolean(grid.getString(R.string.key_show_detailed_handset_status), true).commit();
        Phone.tapGridTile(grid, String.format(grid.getString(R.string.icon_your_home_your_net), "Bralatro"));
        Phone.tapGridTile(grid, grid.getString(R.string.icon_detailed_handset_status));
        assertTrue(Phone.shownFragment(grid) instanceof DetailedHandsetStatusFragment);
        ListView status = grid.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < status.getAdapter().getCount(); i++) {
            shown.append(Phone.texts(status.getAdapter().getView(i, null, status)));
        }
        assertTrue(shown.toString(), shown.toString().contains("123456") && shown.toString().contains("Bralatro"));
    }
}
