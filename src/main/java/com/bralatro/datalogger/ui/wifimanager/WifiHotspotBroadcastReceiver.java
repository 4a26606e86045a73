/*
 * Receives the library's hotspot broadcasts. For an open hotspot, if the user setting allows it,
 * it posts a notification that opens AlertDialogActivity. When the hotspot goes out of range it
 * removes that notification. On a CONNECTED state that the user asked for, it starts a background
 * HTTP probe; if the probe ends on a different host, the probe URL is opened in the browser. Every
 * action received is then rebroadcast locally to in-app listeners.
 */
package com.bralatro.datalogger.ui.wifimanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WifiHotspotBroadcastReceiver extends BroadcastReceiver {

    /**
     * Kept so that openSystemBrowser, which runs from the task's onPostExecute after onReceive has
     * returned, has a context to start the browser from.
     */
    private Context mContext;
    /**
     * Created lazily on the first state change, so DISCONNECTING and FAILED can call cancel on it
     * even before any probe has started.
     */
    private RequiresExtraActionTask mExtraActionTask;


    public void onReceive(Context context, Intent intent) {
        try {
            mContext = context;
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            BralatroTools.log(getClass().getName(), "onReceive: " + action);

            // The setting only gates the notification; when it is off, this action matches no
            // branch but is still rebroadcast below.
            if (CommonResources.getDisplayWiFiNotifications(context) && action.equals("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_AVAILABLE_ACTION")) {

                ScanResult scanResult = intent.getParcelableExtra("scan_result");
                String contentText = String.format(context.getString(R.string.wifi_manager_wifi_connect_to), scanResult.SSID);
                String contentTitle = context.getString(R.string.wifi_manager_wifi_detected);

                NotificationCompat.Builder wifiNotificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.wifi_notification_icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText);

                // Creates an explicit intent for an Activity in the app
                Intent resultIntent = new Intent(context, AlertDialogActivity.class);
                resultIntent.setAction(AlertDialogActivity.HOTSPOT_IN_RANGE_ACTION);
                resultIntent.putExtra(AlertDialogActivity.HOTSPOT_IN_RANGE_EXTRA, scanResult);

                // This ensures that navigating backward from the Activity leads out of
                // the app to Home page
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(AlertDialogActivity.class);

                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent pendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                wifiNotificationBuilder.setContentIntent(pendingIntent);
                // A max and progress of 0, with indeterminate false, means no progress bar is
                // shown.
                wifiNotificationBuilder.setProgress(0, 0, false);

                // ID allows us to update this notification later on.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reusing the fixed id replaces any earlier hotspot notification instead of adding
                // a second one.
                notificationManager.notify(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID, wifiNotificationBuilder.build());

            }else if (action.equals("com.bralatro.mcc.api.wifimanager.OPEN_HOTSPOT_OUT_OF_RANGE_ACTION")) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID);
            } else if (action.equals("com.bralatro.mcc.api.wifimanager.WIFI_NETWORK_STATE_CHANGED_ACTION")) {

                NetworkInfo.DetailedState connectionState;

                if (extras.containsKey("connection_state")) {
                    // The extra is an enum constant name; for example, "CONNECTED" maps to
                    // CONNECTED. An unknown name throws, which the outer catch logs, and the
                    // rebroadcast is then skipped.
                    connectionState = NetworkInfo.DetailedState.valueOf(extras.getString("connection_state"));
                } else {
                    // IDLE matches none of the branches below, so a missing state only leads to
                    // the rebroadcast.
                    connectionState = NetworkInfo.DetailedState.IDLE;
                }

                if (mExtraActionTask == null) {
                    mExtraActionTask = new RequiresExtraActionTask();
                }

                if (connectionState != null) {
                    if (connectionState == NetworkInfo.DetailedState.CONNECTED) {

                        // Cancel notification
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(AlertDialogActivity.HOTSPOT_NOTIFICATION_ID);

                        // Read the users preferences
                        SharedPreferences sp = context.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                        boolean requestedConnect = sp.getBoolean(AlertDialogActivity.PREFS_WIFI_USER_CONNECT, false);

                        // Only a connection the user requested from the dialog triggers the probe.
                        // The flag is cleared first, so later reconnects do not probe again.
                        if (requestedConnect) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean(AlertDialogActivity.PREFS_WIFI_USER_CONNECT, false);
                            editor.apply();

                            mExtraActionTask.execute("http://www.google.com");
                        }
                    } else if (connectionState == NetworkInfo.DetailedState.DISCONNECTING) {
                        // cancel(true) interrupts the running probe; because isCancelled() is then
                        // true, onPostExecute's browser launch does not happen.
                        mExtraActionTask.cancel(true);
                    } else if (connectionState == NetworkInfo.DetailedState.FAILED) {
                        mExtraActionTask.cancel(true);
                    }
                }
            } else if (action.equals("com.bralatro.mcc.api.wifimanager.RECEIVE_NEW_WIFI_HOTSPOTS_ACTION")) {

            }

            // The original intent, extras included, goes to in-process listeners after whatever
            // handling was done above.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch(Exception e) {
            // Any exception is logged and swallowed, which also skips the rebroadcast.
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Background probe that returns true when fetching the URL ends up on a different host than
     * the one requested.
     */
    private class RequiresExtraActionTask extends AsyncTask<String, Void, Boolean> {

        private String mUrl = null;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean requiresMoreActions = false;
            HttpURLConnection urlConnection = null;

            try {
                mUrl = params[0];
                URL url = new URL(mUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Opening the input stream sends the request, and HttpURLConnection follows
                // redirects, so getURL below gives the final URL. For example, a request that is
                // redirected to a login page on another host sets the result to true.
                new BufferedInputStream(urlConnection.getInputStream());

                // A redirect to another host means the hotspot needs further action (e.g. a login page)
                if (!isCancelled() && !url.getHost().equals(urlConnection.getURL().getHost())) {
                    requiresMoreActions = true;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Any failure to connect or read leaves the result false, so no browser is opened.
            return requiresMoreActions;
        }

        @Override
        protected void onPostExecute(Boolean requiresMoreActions) {
            if (requiresMoreActions && !isCancelled()) {
                // The browser gets mUrl, the URL that was requested, not the host the probe ended
                // on.
                openSystemBrowser(mUrl);
            }
        }
    }

    private void openSystemBrowser(String url){
        if (mContext != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because the receiver's context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
