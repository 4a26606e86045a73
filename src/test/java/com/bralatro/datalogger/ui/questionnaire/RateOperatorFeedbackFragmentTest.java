package com.bralatro.datalogger.ui.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.mcc.api.queue.EventQueue;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Telenor build's rate-the-operator questionnaire, from its grid. */
@RunWith(RobolectricTestRunner.class)
public class RateOperatorFeedbackFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aLowRatingNeedsAnIssueThenTheRatingAndCommentAreQueuedAndSent() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        Phone.operatorBuild(R.style.TelenorMmTheme);

        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.tapGridTile(grid, grid.getString(R.string.icon_opco_care));
        Phone.tapGridTile(grid, grid.getString(R.string.icon_feedback_questionnaire));
        assertTrue(Phone.shownFragment(grid) instanceof RateOperatorFeedbackFragment);

        // 4 out of 10 asks for the issue; submitting without one is refused
        ((SeekBar) grid.findViewById(R.id.seekBarRating)).setProgress(4);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.feedbackRadioGroup).getVisibility());
        int queued = EventQueue.getInstance(grid).size();
        Phone.tap(grid, R.id.buttonSubmitFeedback);
        assertEquals("You must select an issue to continue", ShadowToast.getTextOfLatestToast());
        assertEquals(queued, EventQueue.getInstance(grid).size());

        // "Other" with a comment is queued and sent
        ((RadioButton) grid.findViewById(R.id.radioButtonOther)).setChecked(true);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.editTextComment).getVisibility());
        ((EditText) grid.findViewById(R.id.editTextComment)).setText("Calls drop on the train");
        Phone.tap(grid, R.id.buttonSubmitFeedback);
        Phone.until(() -> mServer.get().getUploads("jsoncollectionhandler.ashx").stream()
                .anyMatch(u -> u.body.contains("rate_operator") && u.body.contains("Calls drop on the train")), 20_000);
        String body = mServer.get().getUploads("jsoncollectionhandler.ashx").stream()
                .filter(u -> u.body.contains("Calls drop on the train")).findFirst().get().body;
        assertTrue(body, body.contains("<Rating>4<") && body.contains("<Reason>other<"));
    }
}
