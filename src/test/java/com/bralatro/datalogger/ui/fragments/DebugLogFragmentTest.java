package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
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

/** The debug log, opened from the grid's menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugLogFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void debugLogShowsItsTextBackLeavesItAndItLeavesByItselfAfterAMinute() throws Exception {
        AppRun.home(mServer.get());
        Activity grid = Phone.openActivity(MainActivity.class);

        shadowOf(grid).clickMenuItem(8);
        Phone.passTime(0);
        DebugLogFragment log = (DebugLogFragment) Phone.shownFragment(grid);
        String shown = shadowOf((WebView) log.getView().findViewById(R.id.superwebview)).getLastLoadData().data;
        assertTrue(new String(android.util.Base64.decode(shown, 0)).startsWith("ScheduledTestManager: running="));
        Phone.back(grid);
        assertTrue(Phone.shownFragment(grid) instanceof HomeGridFragment);

        shadowOf(grid).clickMenuItem(8);
        Phone.passTime(0);
        assertTrue(Phone.shownFragment(grid) instanceof DebugLogFragment);
        Phone.passTime(61_000);
        assertTrue(Phone.shownFragment(grid) instanceof HomeGridFragment);
    }
}
