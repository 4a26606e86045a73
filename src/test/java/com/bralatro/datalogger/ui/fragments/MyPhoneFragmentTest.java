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

/** J42: my phone and phone info, from home. */
@RunWith(RobolectricTestRunner.class)
public class MyPhoneFragmentTest {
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
    public void myPhoneAndAboutShowTheHandsetAsThePhoneReportsIt() throws Exception {
        Activity home = home(mServer);

        Phone.tapListEntry(home, R.id.recyclerViewOptions, 0);
        String myPhone = rows((ListView) Phone.shownFragment(home).getView().findViewById(android.R.id.list));
        assertTrue(myPhone, myPhone.contains("Bralatro") && myPhone.contains("4G"));
        Phone.back(home);

        Phone.tapListEntry(home, R.id.recyclerViewOptions, 3);
        String about = rows((ListView) Phone.shownFragment(home).getView().findViewById(android.R.id.list));
        assertTrue(about, about.contains("1.0.0") && about.contains("234"));
    }
}
