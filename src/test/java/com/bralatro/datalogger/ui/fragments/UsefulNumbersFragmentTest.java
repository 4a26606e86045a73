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

/** Useful numbers, from home's "get in touch". */
@RunWith(RobolectricTestRunner.class)
public class UsefulNumbersFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void usefulNumbersListTheThemesNumbersAndATapCallsOne() throws Exception {
        Activity home = AppRun.home(mServer.get());

        Phone.tapListEntry(home, R.id.recyclerViewSections, 1);
        Phone.tapListEntry(home, R.id.recyclerViewSections, 1);
        ListView numbers = home.findViewById(R.id.useful_numbers_list);
        String shown = Phone.listTexts(numbers);
        assertTrue(shown, shown.contains("Customer care") && shown.contains("151"));
        Phone.tapAdapterEntry(numbers, 1);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:151", call.getDataString());
    }
}
