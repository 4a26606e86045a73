package com.bralatro.datalogger.ui.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.bralatro.datalogger.R;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NumberInputRefusalTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aNumberShorterThanSevenDigitsIsRefusedWithoutAsking() throws Exception {
        Activity activity = AppRun.openApp();
        AppRun.acceptDisclaimer(activity);
        Phone.until(() -> AppRun.shown(activity) instanceof NumberInputFragment, 20_000);

        AppRun.enterNumber(activity, "770090");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.registration_phonenumber_illegal_input_title), shadowOf(dialog).getTitle().toString());
        assertTrue(AppRun.shown(activity) instanceof NumberInputFragment);
        assertTrue(mServer.get().getUploads("registrationhandler.ashx").isEmpty());
    }
}
