/*
 * Shows a non-cancelable dialog for the hotspot scan result carried by the intent that the
 * receiver's notification opens. The dialog shows the SSID and signal level and has three buttons.
 * Cancel only closes it. Ignore also clears the hotspot notification. Connect either opens the
 * system Wi-Fi picker for WPA/WEP networks, or, for open networks, sets the user-connect flag in
 * shared preferences and asks the library to connect. The receiver reads that flag again when the
 * network reports CONNECTED.
 */
package com.bralatro.datalogger.ui.wifimanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.wifimanager.BralatroWifiTools;

public class AlertDialogActivity extends Activity {

    /**
     * The receiver posts and cancels the hotspot notification under this same id, so there is at
     * most one at a time, and this activity can clear it.
     */
    public static int HOTSPOT_NOTIFICATION_ID = 100;
    public static String HOTSPOT_IN_RANGE_EXTRA = "com.bralatro.wifimanagerapp.HOTSPOT_IN_RANGE_EXTRA";
    public static String HOTSPOT_IN_RANGE_ACTION = "com.bralatro.wifimanagerapp.HOTSPOT_IN_RANGE_ACTION";

    public static String PREFS_WIFI_USER_IGNORE = "com.bralatro.wifimanagerapp.PREFS_WIFI_USER_IGNORE";
    /**
     * Set to true only when the user picks Connect on an open network; the receiver resets it to
     * false once it sees the connection complete.
     */
    public static String PREFS_WIFI_USER_CONNECT = "com.bralatro.wifimanagerapp.PREFS_WIFI_USER_CONNECT";
    public static String CURRENT_CONNECTION_STATE = "current_connection_state";

    private Context mContext;

    ScanResult mScanResult = null;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = this;

            Intent intent = getIntent();
            // Only this action builds the dialog; an intent with any other action shows nothing.
            if (intent.getAction().equals(HOTSPOT_IN_RANGE_ACTION)) {

                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey(HOTSPOT_IN_RANGE_EXTRA)) {

                    // The receiver puts the whole Parcelable ScanResult under this key, so the
                    // SSID, level and capabilities all come from the original scan.
                    final ScanResult scanResult = (ScanResult) extras.get(HOTSPOT_IN_RANGE_EXTRA);

                    // Create a dialog to ask the user whether the application should connect to the hotspot.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(scanResult.SSID);
                    // The level is the signal strength in dBm, inserted as text into the resource
                    // format; for example, a level of -60 gives "-60".
                    builder.setMessage(String.format(getString(R.string.wifi_manager_wifi_signal),""+scanResult.level));
                    // Back cannot dismiss the dialog, so the user must pick a button, and every
                    // button finishes the activity.
                    builder.setCancelable(false);

                    builder.setNegativeButton(R.string.command_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel leaves the notification in place, so the user can reopen
                                // this dialog from it.
                                dialog.cancel();
                                finish();
                            }
                        });

                    builder.setNeutralButton(R.string.command_ignore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // Cancel the notification
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancel(HOTSPOT_NOTIFICATION_ID);

                            finish();
                        }
                    });

                    builder.setPositiveButton(R.string.wifi_manager_connect,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Capabilities is a bracketed security string; for example,
                                // "[WPA2-PSK-CCMP]" contains "WPA" and goes to the system picker,
                                // where a password can be entered. An open network has neither
                                // token and is joined directly.
                                if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("WEP")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                                    AlertDialogActivity.this.startActivity(intent);
                                } else {
                                    // The receiver reads this same preferences file when deciding
                                    // whether to run its post-connect probe.
                                    SharedPreferences sp = getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();

                                    // Record who requested to connect
                                    editor.putBoolean(PREFS_WIFI_USER_CONNECT, true);
                                    // apply writes in the background, so the connect request below
                                    // does not wait on disk.
                                    editor.apply();

                                    // Request to connect
                                    BralatroWifiTools.attemptToConnect(mContext, scanResult);
                                }

                                // Cancel the notification
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                // Both Connect paths remove the notification, since the user has
                                // acted on this hotspot.
                                notificationManager.cancel(HOTSPOT_NOTIFICATION_ID);

                                finish();
                            }
                        });
                    builder.show();
                }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
