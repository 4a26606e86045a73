package com.bralatro.datalogger.ui.sendreport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Report a problem in a build whose theme asks for the number called and the preferred language. */
@RunWith(RobolectricTestRunner.class)
public class ReportAProblemFeedbackNumberTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theNumberCalledAndTheLanguageGoOutWithTheReport() throws Exception {
        AppRun.useTheme("ZainTheme");
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        Phone.newGpsFix();
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        Phone.tap(home, R.id.report_indoor_button);
        assertTrue(Phone.shownFragment(home) instanceof ProblemMessageFragment);

        ((EditText) home.findViewById(R.id.feedbackNumber)).setText("5551234");
        ((Spinner) home.findViewById(R.id.preferredLanguage)).setSelection(1);
        ((EditText) home.findViewById(R.id.message)).setText("Calls fail at home");
        Phone.tap(home, R.id.sendReportButton);
        Phone.until(() -> mServer.get().getUploads("jsoncollectionhandler.ashx").stream()
                .anyMatch(u -> u.body.contains("5551234:Calls fail at home") && u.body.contains("\"language\":\"ar\"")), 20_000);
    }
}
