package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.registration.RegistrationManager;

import host.AppRun;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberInputTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void typedNumberRegistersAndTheServersMessageShows() throws Exception {
        Activity activity = AppRun.register("07700900123");

        TextView message = activity.findViewById(R.id.registration_success_textview);
        assertEquals("You are registered. Thank you for helping us improve the network.", message.getText().toString());
        String id = mServer.get().getRegistrations().values().iterator().next();
        assertEquals(id, RegistrationManager.getInstance(activity).getRegistrationDetails().getRegistrationId());
        assertTrue(mServer.get().getUploads("registrationhandler.ashx").get(0).body.contains("07700900123"));
    }
}
