package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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

/** J43: useful numbers, from home's "get in touch". */
@RunWith(RobolectricTestRunner.class)
public class UsefulNumbersFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    private static Activity home(ServerRule server) throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(server.get());
        return home;
    }

    /** All the text that the rows of the list show. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void usefulNumbersListTheThemesNumbersAndATapCallsOne() throws Exception {
        Activity home = home(mServer);

        Phone.tapListEntry(home, R.id.recyclerViewSections, 1);
        Phone.tapListEntry(home, R.id.recyclerViewSections, 1);
        ListView numbers = home.findViewById(R.id.useful_numbers_list);
        String shown = rows(numbers);
        assertTrue(shown, shown.contains("Customer care") && shown.contains("151"));
        Phone.tapAdapterEntry(numbers, 1);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:151", call.getDataString());
    }
}
