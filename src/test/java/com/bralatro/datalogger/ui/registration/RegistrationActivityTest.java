package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;

import host.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    @Test
    public void launcherShowsTheWelcomeScreen() throws Exception {
        Activity activity = AppRun.openApp();

        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WelcomeFragment);
        TextView text = activity.findViewById(R.id.registration_welcome_screen_text);
        assertTrue(text.getText().toString().contains(activity.getString(R.string.app_name)));
        Button next = activity.findViewById(R.id.continueButton);
        assertEquals(activity.getString(R.string.command_continue).toUpperCase(), next.getText().toString().toUpperCase());
    }
}
