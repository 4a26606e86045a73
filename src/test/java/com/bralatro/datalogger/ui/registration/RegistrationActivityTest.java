package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void welcomeThenDisclaimerThenNumberInputWithTheEnrichedNumber() throws Exception {
        Activity activity = AppRun.openApp();
        assertTrue(AppRun.shown(activity) instanceof WelcomeFragment);
        TextView text = activity.findViewById(R.id.registration_welcome_screen_text);
        assertTrue(text.getText().toString().contains(activity.getString(R.string.app_name)));

        Phone.tap(activity, R.id.continueButton);
        assertTrue(AppRun.shown(activity) instanceof DisclaimerFragment);

        Phone.tap(activity, R.id.disclaimer_continue_button);
        Phone.until(() -> AppRun.shown(activity) instanceof NumberInputFragment, 20_000);
        // header enrichment: the number the operator's network put in front of the request
        assertEquals("447700900123", ((EditText) activity.findViewById(R.id.registration_phonenumber)).getText().toString());
    }
}
