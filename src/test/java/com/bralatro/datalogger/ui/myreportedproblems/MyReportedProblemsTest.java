package com.bralatro.datalogger.ui.myreportedproblems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My reported problems, the operator's reply and the discussion. */
@RunWith(RobolectricTestRunner.class)
public class MyReportedProblemsTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void theOperatorsReplyShowsInTheDiscussionAndAMessageAddedThereReachesTheServer() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());

        // the user reports "No service" from home, indoors, and sends it
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        Phone.newGpsFix();
        Phone.tapListEntry(home, R.id.recyclerViewSections, 0);
        Phone.tap(home, R.id.report_indoor_button);
        ((EditText) home.findViewById(R.id.message)).setText("No signal in the kitchen");
        Phone.tap(home, R.id.sendReportButton);
        ReportedProblems problems = ReportedProblems.getInstance(home);
        String uid = problems.getSortedUids(true).get(0);
        Phone.until(() -> problems.get(uid).getState() == 1, 20_000);

        // the operator answers it; the service's next sending fetches the answer, and a notification says so
        mServer.get().addOperatorReply(uid, "We are checking the mast near you.");
        Phone.passTime(61 * 60_000);
        Phone.until(() -> Phone.notification(R.string.notification_new_message_title) != null, 20_000);

        // the notification opens my reported problems; the problem opens its discussion with the answer
        Activity grid = Phone.tapNotification(R.string.notification_new_message_title);
        ListView list = grid.findViewById(android.R.id.list);
        assertTrue(Phone.texts(list.getAdapter().getView(0, null, list)).contains(grid.getString(R.string.reported_status_no_service)));
        Phone.tapAdapterEntry(list, 0);
        assertTrue(Phone.shownFragment(grid) instanceof ProblemDiscussionFragment);
        View messages = grid.findViewById(R.id.reported_problem_messages_container);
        assertTrue(Phone.texts(messages), Phone.texts(messages).contains("We are checking the mast near you."));

        // blank text cannot be sent; a message is sent to bmessage.ashx, and the operator's reply shows in the open discussion
        EditText message = grid.findViewById(R.id.user_message);
        message.setText("   ");
        assertFalse(grid.findViewById(R.id.send_user_message_button).isEnabled());
        message.setText("It is worst in the evening");
        Phone.tap(grid, R.id.send_user_message_button);
        Phone.until(() -> mServer.get().getMessages(uid).stream().anyMatch(m -> m.text.equals("It is worst in the evening")), 20_000);
        // the reply names the report's type (replies.txt) and, dated by the phone's clock, follows the message
        Phone.until(() -> Phone.texts(grid.findViewById(R.id.reported_problem_messages_container)).contains("no service report"), 20_000);
        String thread = Phone.texts(grid.findViewById(R.id.reported_problem_messages_container));
        assertTrue(thread, thread.indexOf("It is worst in the evening") >= 0
                && thread.indexOf("It is worst in the evening") < thread.indexOf("no service report"));
    }
}
