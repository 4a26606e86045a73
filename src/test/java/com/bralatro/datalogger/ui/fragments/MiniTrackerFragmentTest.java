package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniTrackerFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void cellAndSignalChangesBecomeRowsOfTheTable() throws Exception {
        FragmentActivity home = (FragmentActivity) AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Phone.signal(-90);
        Phone.passTime(5_000);
        // the table as the grid's "MiniTracker Table" menu item shows it
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MiniTrackerFragment()).commitNow();

        Phone.cell(4101, 123457);
        Phone.signal(-100);
        Phone.passTime(10_000);

        TableLayout table = home.findViewById(R.id.table_layout);
        assertEquals("Cell ID", text(table, 0, R.id.minitracker_cid));
        int last = table.getChildCount() - 1;
        assertEquals("123456 -90", text(table, last - 2, R.id.minitracker_cid) + " " + text(table, last - 2, R.id.minitracker_signal));
        assertEquals("123457 4101 -90", text(table, last - 1, R.id.minitracker_cid) + " " + text(table, last - 1, R.id.minitracker_lac)
                + " " + text(table, last - 1, R.id.minitracker_signal));
        assertEquals("123457 -100", text(table, last, R.id.minitracker_cid) + " " + text(table, last, R.id.minitracker_signal));
    }

    private static String text(TableLayout table, int row, int id) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).findViewById(id)).getText().toString();
    }
}
