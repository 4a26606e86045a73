package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeSimCheckTest {

    @Test
    public void anotherOperatorsSimIsTurnedAwayAfterTheDisclaimer() throws Exception {
        Phone.setUpHandset();
        Phone.setSim("23415");
        Activity activity = AppRun.launch();

        AppRun.acceptDisclaimer(activity);

        assertTrue(AppRun.shown(activity) instanceof ErrorFragment);
        TextView title = activity.findViewById(R.id.registration_general_error_title);
        assertEquals(activity.getString(R.string.registration_operator_sim_missing_title), title.getText().toString());
    }
}
