package com.bralatro.datalogger.ui.sendreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;

/** Report a problem from home: type, indoors, time and place, a description; queued, sent and stored by the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportAProblemTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aReportWithItsTimeAndPlaceReachesTheServerAFutureTimeIsRefused() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // Report a problem, "No service", indoors; the GPS has a fresh fix, so the message screen opens
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        Phone.newGpsFix();
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        assertTrue(Phone.shownFragment(home) instanceof IndoorOutdoorFragment);
        Phone.tap(home, R.id.report_indoor_button);
        assertTrue(Phone.shownFragment(home) instanceof ProblemMessageFragment);
        assertTrue(((TextView) home.findViewById(R.id.problem_accuracy)).getText().toString().contains("(Indoors)"));

        // the time: today at a time still to come is refused, and the picker asks again
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) == 59) {
            Thread.sleep(1000);
        }
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 1);
        Phone.tap(home, R.id.problem_datetime);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.passTime(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.passTime(0);
        assertEquals("Time cannot be in the future", ShadowToast.getTextOfLatestToast());
        TimePickerDialog again = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != time && again.isShowing());
        // at midnight: accepted, and shown
        again.updateTime(0, 0);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.passTime(0);
        long chosen = ProblemMessageFragment.problemDataTimeMutableLiveData.getValue().getProblemDateTime();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(chosen);
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, midnight.get(Calendar.MINUTE));
        assertEquals(DateFormat.getDateTimeInstance().format(new java.sql.Timestamp(chosen)),
                ((TextView) home.findViewById(R.id.problem_datetime)).getText().toString());

        // the description, and send
        ((EditText) home.findViewById(R.id.message)).setText("No signal in the kitchen");
        Phone.tap(home, R.id.sendReportButton);
        ReportedProblems problems = ReportedProblems.getInstance(home);
        String uid = problems.getSortedUids(true).get(0);
        ReportedProblem problem = problems.get(uid);
        assertEquals(3, problem.getProblemType());
        // the uid is base64 and may hold a '/', which the upload's JSON writes as "\/"
        String uidInJson = org.json.JSONObject.quote(uid);
        Phone.until(() -> mServer.get().getUploads("jsoncollectionhandler.ashx").stream().anyMatch(u -> u.body.contains(uidInJson)), 20_000);
        String body = mServer.get().getUploads("jsoncollectionhandler.ashx").stream()
                .filter(u -> u.body.contains(uidInJson)).findFirst().get().body;
        assertTrue(body, body.contains("No signal in the kitchen") && body.contains("NO_SERVICE")
                && body.contains("\"is_indoors\":true") && body.contains("\"user_utc_time\":" + chosen));
        // the sending marks it sent, and the confirmation closes the report screens
        Phone.until(() -> ReportedProblems.getInstance(home).get(uid).getState() == 1, 10_000);
        android.app.AlertDialog sent = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.problem_report_sent), org.robolectric.Shadows.shadowOf(sent).getTitle().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.passTime(0);
        assertTrue(Phone.shownFragment(home) instanceof com.bralatro.datalogger.ui.fragments.FragmentHome);

        // the operator grid's report a problem lists the types; a type leads on to indoors or outdoors
        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.tapGridTile(grid, grid.getString(R.string.icon_problem_reporting));
        Phone.tapGridTile(grid, grid.getString(R.string.icon_report_a_problem));
        Phone.newGpsFix();
        assertTrue(Phone.shownFragment(grid) instanceof ProblemTypeListFragment);
        Phone.tapAdapterEntry(grid.findViewById(android.R.id.list), 0);
        assertTrue(Phone.shownFragment(grid) instanceof IndoorOutdoorFragment);
        // outdoors, a description, and send: the server has it as it has the one from home
        Phone.tap(grid, R.id.report_outdoor_button);
        assertTrue(Phone.shownFragment(grid) instanceof ProblemMessageFragment);
        ((EditText) grid.findViewById(R.id.message)).setText("Calls drop on the high street");
        // the grid's own sends end while the user types (a send asked for while one runs is dropped)
        Phone.until(() -> !MccServiceHttpIntentService.isRunning(), 20_000);
        Phone.tap(grid, R.id.sendReportButton);
        Phone.until(() -> mServer.get().getUploads("jsoncollectionhandler.ashx").stream().anyMatch(u -> u.body.contains("Calls drop on the high street")
                && u.body.contains("\"is_indoors\":false")), 20_000);
        // its confirmation's OK leads back to the grid's section
        Phone.until(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != sent
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10_000);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.shownFragment(grid) instanceof com.bralatro.datalogger.ui.fragments.HomeGridFragment);
    }
}
