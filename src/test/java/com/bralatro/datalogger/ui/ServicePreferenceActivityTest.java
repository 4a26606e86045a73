package com.bralatro.datalogger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicePreferenceActivityTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aChangedPreferenceReachesTheServiceAndTheStatusIconRebuildsItsNotification() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        MccService service = AppRun.serviceAfterSettingsCheck(mServer.get());
        assertFalse(MccServiceSettings.getMonitorAppDataUsage());
        assertEquals("aptus", shadowOf(service).getLastForegroundNotification().getChannelId());

        // home, Settings: the user turns app data monitoring on and the status bar icon off, then goes back
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 2);
        PreferenceActivity settings = (PreferenceActivity) Phone.openStartedActivity();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_monitor_app_data))).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_show_status_bar_icon))).setChecked(false);
        Phone.tap(settings, R.id.header_btn_back);
        Phone.closeFinished(settings);

        assertTrue(MccServiceSettings.getMonitorAppDataUsage());
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()).getImportance());

        // Settings again: the user turns the icon back on
        Phone.tapListEntry(home, R.id.recyclerViewOptions, 2);
        settings = (PreferenceActivity) Phone.openStartedActivity();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_show_status_bar_icon))).setChecked(true);
        Phone.tap(settings, R.id.header_btn_back);
        Phone.closeFinished(settings);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()).getImportance());

        // the operators' own preference screens that their setups name
        for (int xml : new int[] {R.xml.kyivstar_preferences, R.xml.celcom_lite_preferences, R.xml.tim_cabinet_preferences}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServicePreferenceActivity.class)
                    .putExtra(ServicePreferenceActivity.PREFERENCES_XML_RESOURCE_ID, xml);
            PreferenceActivity screen = Robolectric.buildActivity(ServicePreferenceActivity.class, intent).setup().get();
            assertNotNull(screen.findPreference(screen.getString(R.string.key_show_status_bar_icon)));
        }
    }
}
