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

/** My phone and phone info, from home. */
@RunWith(RobolectricTestRunner.class)
public class MyPhoneFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void myPhoneAndAboutShowTheHandsetAsThePhoneReportsIt() throws Exception {
        Activity home = AppRun.home(mServer.get());

        Phone.tapListEntry(home, R.id.recyclerViewOptions, 0);
        String myPhone = Phone.listTexts((ListView) Phone.shownFragment(home).getView().findViewById(android.R.id.list));
        assertTrue(myPhone, myPhone.contains("Bralatro") && myPhone.contains("4G"));
        Phone.back(home);

        Phone.tapListEntry(home, R.id.recyclerViewOptions, 3);
        String about = Phone.listTexts((ListView) Phone.shownFragment(home).getView().findViewById(android.R.id.list));
        assertTrue(about, about.contains("1.0.0") && about.contains("234"));
    }
}
