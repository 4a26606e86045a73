/*
 * Runs the background collection engine as an Android Service. onCreate builds the shared
 * DataCollector, two location managers, two script processors and the route tracker, registers
 * receivers, and starts the HTTP and remote-settings schedulers. onCreate and onStartCommand never
 * call reinit; it runs from the REINITIALISE_SERVICE_ACTION receiver or from an outside caller,
 * and turns each optional monitor on or off from settings, permissions, registration and sleep
 * state. Collector callbacks become local broadcasts or queue entries: an AlertQueue entry when a
 * location must be awaited, otherwise an EventQueue entry. Uploads, registration and settings
 * refreshes go through an IntentService and fall back to a thread when startService returns null.
 * The foreground notification appears only after title, text and intent have been supplied.
 */
package com.bralatro.mcc.api;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.broadcastmessage.BroadcastMessageHttpScheduler;
import com.bralatro.mcc.api.datamonitor.DataMonitorManager;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.heartbeat.HeartbeatScheduler;
import com.bralatro.mcc.api.http.MccServiceHttpIntentService;
import com.bralatro.mcc.api.http.MccServiceHttpScheduler;
import com.bralatro.mcc.api.http.MccServiceHttpThread;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.queue.AlertQueue;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpScheduler;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpThread;
import com.bralatro.mcc.api.roamingmonitor.RoamingMonitor;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.sessionmonitor.SessionMonitor;
import com.bralatro.mcc.api.smsmonitor.SmsMonitor;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroUncaughtExceptionHandler;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.wifimanager.WifiMonitorManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service registers itself as the listener of the DataCollector, the AlertCollector, the
 * CallCollector and both BralatroLocationManager instances, so every callback below runs on this
 * one object and has to tell its sources apart by reference or by alert type.
 */
public class MccService extends Service implements DataCollectorListener, AlertCollectorListener, CallCollectorListener, BralatroLocationManagerListener {
   /** Android application Package Name */
   public static String PACKAGE_NAME = "";
   public static final int LOW_MEM_DEVICE_THRESHHOLD = 2048;

   // Good location thresholds
   /**
    * Max age of a good location, in milliseconds.
    */
   public static final long LOCATION_GOOD_AGE_THRESHOLD = 30*60000;
   /**
    * Max accuracy of a good GPS location.
    */
   public static final int LOCATION_GOOD_GPS_ACCURACY_THRESHOLD = 200;
   /**
    * Max accuracy of a good network location.
    */
   public static final int LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD = 1500;

   /**
    * Broadcast sent when the registration details have been updated.
    */
   public static final String REGISTRATION_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION";
   /**
    * Broadcast extra, contains the registration error code.
    */
   public static final String REGISTRATION_ERROR_CODE_EXTRA = "errorCode";
   /**
    * Broadcast sent when the manual registration has finished.
    */
   public static final String REGISTRATION_MANUAL_UPDATE_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION";
   /**
    * Broadcast sent when the manual registration has failed.
    */
   public static final String REGISTRATION_MANUAL_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION";
   /**
    * Broadcast sent when the manual registration has failed due to MSISDN mismatched against HE values.
    */
   public static final String REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION = "com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION";
   /**
    * Broadcast sent when the status of the DataCollector has been updated.
    */
   public static final String DATA_COLLECTOR_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION";
   /**
    * Sent without extras from dataCollectorSignalStrengthChanged. The action string ends in
    * SIGNAL_CHANGE_ACTION rather than repeating the constant name, so receivers should filter on
    * this constant rather than on a retyped string.
    */
   public static final String SIGNAL_STRENGTH_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SIGNAL_CHANGE_ACTION";
   /**
    * This constant and the next three are local broadcasts without extras, each sent from the
    * matching DataCollectorListener callback. The call-state broadcast does not carry the newState
    * value its callback receives.
    */
   public static final String SERVICE_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.SERVICE_STATE_CHANGE_ACTION";
   public static final String BATTERY_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.BATTERY_STATE_CHANGE_ACTION";
   public static final String CALL_STATE_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CALL_STATE_CHANGE_ACTION";
   public static final String CELL_CHANGE_ACTION = "com.bralatro.mcc.api.MccService.CELL_CHANGE_ACTION";
   /**
    * Sent as a local broadcast carrying the Location under the extra "location", but only after
    * any pending alerts in AlertQueue have been given that location.
    */
   public static final String LOCATION_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION";
   /**
    * Sent as an ordinary broadcast limited by setPackage to this app, with a "package_name" extra.
    * Only dropped-call alerts whose modem error code is neither of the two no-service off-hook
    * codes trigger it.
    */
   public static final String DROPPED_CALL_DETECTED_ACTION = "com.bralatro.mcc.api.MccService.DROPPED_CALL_DETECTED_ACTION";

    public static final String ROUTE_TRACKER_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.ROUTE_TRACKER_LOCATION_UPDATED";

    /**
    * Broadcast sent when the MccService receives a broadcast message
    */
   public static final String BROADCAST_MESSAGES_RECEIVED = "com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED";

    /**
     * Broadcast sent when the reported problems have been updated.
     */
    public static final String REPORTED_PROBLEMS_UPDATED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION";
    public static final String REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION = "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_BROADCAST_RECEIVED_ACTION";

    /**
     * These keys are read from the start intent in onStartCommand. The intent extra is fetched
     * with Bundle.get and cast to Intent, so a value of another type raises ClassCastException,
     * which onStartCommand swallows, leaving the notification unchanged.
     */
    public static final String EXTRA_NOTIFICATION_INTENT = "com.bralatro.mcc.api.NOTIFICATION_INTENT_EXTRA";
    public static final String EXTRA_NOTIFICATION_TITLE = "com.bralatro.mcc.api.NOTIFICATION_TITLE_EXTRA";
    public static final String EXTRA_NOTIFICATION_TEXT = "com.bralatro.mcc.api.NOTIFICATION_TEXT_EXTRA";
    public static final String EXTRA_NOTIFICATION_ICON_RESOURCE = "com.bralatro.mcc.api.NOTIFICATION_ICON_RESOURCE_EXTRA";
    /**
     * @deprecated Use EXTRA_NOTIFICATION_IMPORTANCE
     */
    @Deprecated
    public static final String EXTRA_NOTIFICATION_PRIORITY = "com.bralatro.mcc.api.NOTIFICATION_PRIORITY_EXTRA";
    /**
     * Optional. When the key is absent, onStartCommand uses NotificationManager.IMPORTANCE_LOW,
     * and an explicit value of 0 is kept because presence is tested with containsKey.
     */
    public static final String EXTRA_NOTIFICATION_IMPORTANCE = "com.bralatro.mcc.api.NOTIFICATION_IMPORTANCE_EXTRA";
    /**
     * Optional channel id and name. They default to "aptus" and "COLLECTION" and are only used on
     * Android 8.0 and later, where showServiceNotification creates the channel.
     */
    public static final String EXTRA_NOTIFICATION_CHANNEL_ID = "com.bralatro.mcc.api.NOTIFICATION_CHANNEL_ID_EXTRA";
    public static final String EXTRA_NOTIFICATION_CHANNEL_NAME = "com.bralatro.mcc.api.NOTIFICATION_CHANNEL_NAME_EXTRA";

    /**
     * The same id is passed to startForeground and to NotificationManager.cancel, so the two must
     * stay equal for hideServiceNotification to remove the notification it showed.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1234;

    public static final String HTTP_SENDER_FINISHED = "com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED";

    /**
     * Handled by mReinitialiseServiceBroadcastReceiver, which is registered as not exported. The
     * optional "package_name" extra must match this app, and "settings_changed" defaults to true.
     */
    public static final String REINITIALISE_SERVICE_ACTION = "com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION";

    /**
     * Local broadcast from notifySimChanged carrying the current IMSI, which may be null, under
     * the extra "imsi".
     */
    public static final String SIM_CARD_CHANGED_ACTION = "com.bralatro.mcc.api.MccService.SIM_CARD_CHANGED_ACTION";

    /**
     * Both manual-refresh broadcasts are sent only for mManualLocationManager. The alert location
     * manager's updates and timeouts never produce them.
     */
    public static final String MANUAL_LOCATION_REFRESH_LOCATION_UPDATED = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_LOCATION_UPDATED";
    public static final String MANUAL_LOCATION_REFRESH_TIMED_OUT = "com.bralatro.mcc.api.MccService.MANUAL_LOCATION_REFRESH_TIMED_OUT";

   /**
    * Static, so it is shared with the static getCurrentLocation. It is assigned in onCreate only
    * after the permission check passes, and a later service instance overwrites it.
    */
   private static DataCollector mDataCollector;

   /**
    * Delegates entirely to RamChecker.isNotLowRamDevice with a fixed threshold argument and does
    * not look at any service state.
    */
   @Deprecated
   public static boolean shouldStartService(Context context) {
       return RamChecker.isNotLowRamDevice(context, 1073741824L);
   }

    /**
     * Reads the on-demand script from settings through the view's context and hands it to the
     * service's separate on-demand ScriptProcessorManager. Any failure, including a null service,
     * is printed and logged rather than thrown to the caller.
     */
    public static void runOnDemandTests(View view, MccService service) {
        String xml = MccServiceSettings.getOnDemandTestScript(view.getContext());
        try {
            service.getOnDemandTestManager().start(true, xml);
            BralatroLogger.getInstance().log("dev_user", "Starting OnDemand test script");
        } catch (Exception e) {
            e.printStackTrace();
            BralatroTools.log("dev_user","OnDemand button no work, mate");
        }

    }

    /**
     * Scans ActivityManager.getRunningServices for this class's name. On Android 8.0 and later
     * that call reports only the caller's own services, which still covers this check because the
     * service belongs to the calling app.
     */
    public static boolean isAptusServiceStarted(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MccService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

   /**
    * Compares the IMSI stored at registration with the current one from settings. With registered
    * "A" and current null the result is true; registered "A" and current "B" gives true; a
    * registered value of null gives false whatever the current value. Exceptions are logged and
    * give false.
    */
   public static boolean hasSimChanged(Context context) {
       try {
           // When incognito mode or PII hiding is on, no comparison is made and the method returns
           // false.
           if (!MccServiceSettings.getIncognitoModeEnabled() && !MccServiceSettings.isPiiDataHidden()) {
               String serviceSim = MccServiceSettings.getImsi(context);

               RegistrationDetails regDetails = RegistrationManager.getInstance(context).getRegistrationDetails();

               // A registration IMSI with no current IMSI counts as a change.
               if (regDetails.getImsi() != null && serviceSim == null) {
                   return true;
               }

               // Both values are present and differ. Equal values, including the same string read
               // twice, fall through to false.
               if (serviceSim != null && regDetails.getImsi() != null && !serviceSim.equals(regDetails.getImsi())) {
                   return true;
               }
           }
       } catch (Exception e) {
           BralatroTools.logException("MccService", e);
       }
       return false;
   }

   /**
    * Reads the current IMSI and broadcasts it locally. Unlike hasSimChanged it does not consult
    * the privacy settings, and any exception is dropped without logging.
    */
   public static void notifySimChanged(Context context) {

       try{
            String serviceSim = MccServiceSettings.getImsi(context);

           Intent simChangedIntent = new Intent(MccService.SIM_CARD_CHANGED_ACTION);
           simChangedIntent.putExtra("imsi", serviceSim);
           BralatroTools.sendLocalBroadcast(context, simChangedIntent);

       } catch (Exception e) {
       }
   }

   /**
    * A null or empty value is ignored, so the previously stored MSISDN stays in place instead of
    * being cleared.
    */
   public static void setRegistrationMsisdn(Context context, String msisdn) {
       if (msisdn != null && msisdn.length() > 0) {
           MccServiceSettings.setMsisdn(context, msisdn);
       }
   }

   public static String getRegistrationMsisdn(Context context) {
       return MccServiceSettings.getMsisdn(context);
   }

   /**
    * Both network permissions must be granted. onCreate stops the service when this returns false.
    */
   public static boolean hasRequiredPermissions(Context context) {
       return BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                BralatroTools.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
   }

    /**
     * Either the coarse or the fine location permission is enough. reinit requires this for any
     * collection to run.
     */
    public static boolean hasRequiredLocationPermissions(Context context) {
        return BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

   /**
    * Returns at once. The registration runs on a new RegistrationHttpThread, and its outcome is
    * visible only through RegistrationManager state and the stored registration timestamp.
    */
   public static void performRegistration(Context context, String msisdn) {
       setRegistrationMsisdn(context, msisdn);
       RegistrationHttpThread regThread = new RegistrationHttpThread(context);
       regThread.start();
   }

   /**
    * Runs one registration check off the calling thread, using RegistrationManager's singleton for
    * the given context.
    */
   private static class RegistrationHttpThread extends Thread {
       private boolean mIsCancelled = false;
       private Context context = null;

       public RegistrationHttpThread(Context context) {
           this.context = context;
       }

       /**
        * Only sets the flag the loop reads before an iteration; a check already in progress is not
        * interrupted.
        */
       public void cancel() {
           mIsCancelled = true;
       }

       public void run() {
           // The flag is reset when the thread starts, so a cancel issued before start has no
           // effect.
           mIsCancelled = false;
           RegistrationManager regMan = RegistrationManager.getInstance(context);
           boolean finished = false;
           // Every path through the body sets finished to true, so the loop makes a single attempt
           // whether the check succeeds, throws RegistrationException or throws IOException.
           while (!mIsCancelled && !finished) {
               try {
                   regMan.performRegistrationCheck(context);
                   finished = true;
                   // Reached only after a successful check. The popup is marked as displayed and
                   // the registration timestamp is recorded in that order; a failed check records
                   // neither.
                   regMan.popupDisplayed(context);
                   MccServiceSettings.setLastRegistrationTimestamp(context, BralatroTools.currentTimeMillis());
               } catch (RegistrationException e) {
                   // A RegistrationException ends the thread without logging, while the
                   // IOException branch below logs before ending.
                   finished = true;
                   mIsCancelled = true;
               } catch (IOException e) {
                   BralatroTools.logException(this.getClass().getName(), e);
                   finished = true;
                   mIsCancelled = true;
               }
           }
       }
   }

    /**
     * Bound clients in the same process get the running instance through ServiceBinder.getService
     * and call its public methods directly.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Whether the service is currently running in the foreground.
     */
    boolean mServiceIsInForeground = false;
    /**
     * The notification fields are written only by setupServiceNotification and read by
     * showServiceNotification. An icon of 0 means no small icon is set on the builder.
     */
    private int mNotificationIcon;
    private Intent mNotificationIntent;
    private String mNotificationText;
    private String mNotificationTitle;
    /**
     * Built in onCreate. reinit and pingService call it without a null check, so they depend on
     * onCreate having passed the permission check.
     */
    private DataCollectorSystemListener mDataCollectorSystemListener = null;
    private AlertCollector mAlertCollector;
    private CallCollector mCallCollector;
    private SmsMonitor mSmsMonitor;
    private SessionMonitor mSessionMonitor;
    private RoamingMonitor mRoamingMonitor;
    /**
     * Used only by the deprecated cancelRegistration and performRegistration(String).
     */
    private MccServiceRegistrationProcessor mRegistrationProcessor = null;
    /**
     * Exists only while reinit finds monitoring disabled. Every reinit that enables collection
     * shuts it down and clears it.
     */
    private MccServiceReminderScheduler mBackgroundReminderScheduler = null;
    /**
     * The alert and manual location managers share this service as listener.
     * locationManagerLocationUpdated and locationManagerTimedOut compare the manager reference to
     * decide what to do.
     */
    private BralatroLocationManager mAlertLocationManager = null;
    private BralatroLocationManager mManualLocationManager = null;
    private MccServiceRemoteSettingsHttpScheduler mRemoteSettingsHttpScheduler = null;
    private MccServiceHttpScheduler mHttpScheduler = null;
    private BroadcastMessageHttpScheduler mBroadcastMessageHttpScheduler = null;
    private HeartbeatScheduler mHeartbeatScheduler = null;
    private ScriptProcessorManager mScriptProcessorManager;
    /**
     * A second, separate ScriptProcessorManager for on-demand scripts, built with both flags false
     * where the scheduled one gets true, true. shutdown stops only the scheduled one.
     */
    private ScriptProcessorManager onDemandScriptProcessorManager;
    private DataMonitorManager mDataMonitorManager;
    private RouteTrackerManager mRouteTrackerManager;
    private WifiMonitorManager mWifiMonitorManager;
    private String mChannelId;
    private String mChannelName;
    private int mImportance;

    /**
     * A plain Binder subclass that hands out the outer service object, so it only works for
     * clients in the same process.
     */
    public class ServiceBinder extends Binder {
        public MccService getService() {
            return MccService.this;
        }
    }
    /**
     * Every bind receives the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        BralatroTools.log(this.getClass().getName(), "MccService received binding.");
        return mBinder;
    }

   /**
    * Kept for API compatibility. This method and the two below do nothing and return false.
    */
   @Deprecated
   public boolean scheduleFrequentQueueFlush(long duration) {
       return false;
   }

   @Deprecated
   public boolean scheduleNormalQueueFlush() {
       return false;
   }

   @Deprecated
   public boolean scheduleSettingsRefresh() {
       return false;
   }

   /**
    * Called for each startService. Its only job here is to take notification settings from the
    * extras and show or hide the foreground notification. Any exception while reading extras is
    * swallowed.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       BralatroTools.log(this.getClass().getName(), "onStartCommand startId="+startId+" flags="+flags);
        // With START_STICKY the system may restart the service after killing it and pass a null
        // intent, so the null case skips notification setup.
        if (intent != null) {
            try {
                // Without extras the earlier notification fields stay as they were, so a later
                // start with no extras keeps the previous title, text and channel.
                if (intent.getExtras() != null) {
                    // Set up our notification before we start the DataCollector
                    Bundle b = intent.getExtras();

                    Intent notificationIntent = (Intent)b.get(EXTRA_NOTIFICATION_INTENT);
                    String notificationTitle = b.getString(EXTRA_NOTIFICATION_TITLE);
                    String notificationText = b.getString(EXTRA_NOTIFICATION_TEXT);
                    // Bundle.getInt returns 0 when the key is missing, which
                    // showServiceNotification treats as no icon.
                    int notificationIconResource = b.getInt(EXTRA_NOTIFICATION_ICON_RESOURCE);
                    int importance;
                    if (b.containsKey(EXTRA_NOTIFICATION_IMPORTANCE)) {
                        importance = b.getInt(EXTRA_NOTIFICATION_IMPORTANCE);
                    } else {
                        importance = NotificationManager.IMPORTANCE_LOW;
                    }
                    // A key that is present with a null value replaces the default with null,
                    // because only presence is tested.
                    String channelId = "aptus";
                    if (b.containsKey(EXTRA_NOTIFICATION_CHANNEL_ID))
                        channelId = b.getString(EXTRA_NOTIFICATION_CHANNEL_ID);
                    String channelName = "COLLECTION";
                    if (b.containsKey(EXTRA_NOTIFICATION_CHANNEL_NAME))
                        channelName = b.getString(EXTRA_NOTIFICATION_CHANNEL_NAME);

                    // The fields must be stored before refreshServiceNotification runs, since it
                    // builds the notification from them.
                    setupServiceNotification(notificationIntent, notificationTitle, notificationText, notificationIconResource, importance, channelId, channelName);
                    // If the service is already in the foreground, showServiceNotification does
                    // nothing, so new extras do not change an already visible notification;
                    // refreshServiceNotification(true) is needed for that.
                    refreshServiceNotification(false);
                    BralatroTools.log(this.getClass().getName(), "onStartCommand intent.getExtras()=" + intent.getExtras().toString());
                }
            } catch (Exception e) {
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
   }

    @Override
    public void onCreate() {
        // Static copy of the package name. It stays empty until the first onCreate runs.
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Stored before any of the settings and operator reads that follow.
        AppContext.setApplicationContext(getApplicationContext());

        // For this one operator, the data monitor queue database is deleted once, on the first
        // service start after install. The "isFirstRun" preference file and key record that it has
        // been done.
        if(Operators.isCurrentOperator(Operators.OPERATOR_MEGAFON_RU,true)) {
            // Force deletion of the Data Monitor Queue DB on first run
            SharedPreferences pref = getApplicationContext().getSharedPreferences("isFirstRun", Context.MODE_PRIVATE);

            // The default of true makes a fresh install count as the first run.
            if (pref.getBoolean("isFirstRun", true)) {

                try {
                    DataMonitorQueue q = DataMonitorQueue.getInstance(getApplicationContext());
                    q.deleteDataMonitorQueue(getApplicationContext());

                } catch (Exception e) {
                }

                // The flag is cleared even when the deletion threw, so a failed deletion is never
                // retried.
                SharedPreferences.Editor edit = pref.edit();
                //Set First Run to false so this wont run again
                edit.putBoolean("isFirstRun", false);
                // apply writes the preference asynchronously.
                edit.apply();
            }
        }

        // updateSettings runs twice. The first call is guarded so a failure is only logged; the
        // second, after the UTC/realtime offset is loaded, is unguarded, so an exception there
        // propagates out of onCreate.
        try {
            MccServiceSettings.updateSettings(this);
        } catch (Exception e) {
            BralatroTools.logError(this.getClass().getName(), e.toString());
        }
        BralatroTools.loadUtcRealtimeOffsetFromSharedPreferences(this);
        MccServiceSettings.updateSettings(this);

        try {
            // Looks up this service's manifest entry by its fully qualified class name, so
            // renaming or moving the class means changing this string too.
            ComponentName cn = new ComponentName(this, "com.bralatro.mcc.api.MccService");
            ServiceInfo si = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            Bundle b = si.metaData;
            // Bundle.getBoolean gives false when the key is absent; only an explicit true posts
            // the debug notification with the configured MCC and MNC values.
            boolean nonReleaseBuild = b.getBoolean("non_release_build");
            if (nonReleaseBuild) {
                Notifications.createNotification(this, null, "This app has been built as a non-release build, for testing purposes, " +
                        "with an MCC value of " + MccServiceSettings.getOperatorMcc() +
                        " and MNC values of " + Arrays.toString(MccServiceSettings.getOperatorMnc()), R.drawable.aptus_notification_icon, "debug");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Installs the logging handler only if the current default handler is not already one,
            // wrapping the previous default, so repeated onCreate calls do not stack handlers.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof BralatroUncaughtExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new BralatroUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), "MCC", "MCC_UncaughtExceptions.log", getApplicationContext()));
            }
        } catch (Exception e) {
        }

        // Startup diagnostics: version, operator, device and JVM memory figures.
        BralatroTools.log(this.getClass().getName(), "MccService 2.12.0 (" + MccApiInfo.BUILD + ") started ...");
        BralatroTools.log(this.getClass().getName(), "Operator: " + MccServiceSettings.getOperatorName() + " (" + MccServiceSettings.getAppOperator() + ")");
        BralatroTools.log(this.getClass().getName(), "Device: " + BralatroTools.getDeviceInfo());
        BralatroTools.log(this.getClass().getName(), "Memory: total=" + Runtime.getRuntime().totalMemory() + " free=" + Runtime.getRuntime().freeMemory() + " max=" + Runtime.getRuntime().maxMemory());

        // Without both network permissions the service stops before any component, field or
        // receiver is created. onDestroy's shutdown then meets null fields and unregistered
        // receivers, which its null checks and catch blocks absorb.
        if (!hasRequiredPermissions(this)) {
            BralatroLogger.e(this.getClass().getName(), "Unable to start MccService, insufficient permissions!");
            BralatroTools.logError(this.getClass().getName(), "Unable to start MccService, insufficient permissions!");
            stopSelf();
            return;
        }

        // Two independent location managers: the manual one serves startManualLocationRefresh, and
        // the alert one serves alert location refreshes.
        mManualLocationManager = new BralatroLocationManager(this);
        mManualLocationManager.setListener(this);
        mAlertLocationManager = new BralatroLocationManager(this);
        mAlertLocationManager.setListener(this);
        // The collector must exist before the system listener, which is built around it and
        // initialised at once.
        mDataCollector = new DataCollector(this);
        mDataCollector.setListener(this);
        mDataCollectorSystemListener = new DataCollectorSystemListener(this, mDataCollector);
        mDataCollectorSystemListener.init();

        // The scheduled manager is started or stopped by reinit; the on-demand one is driven only
        // through getOnDemandTestManager and runOnDemandTests.
        mScriptProcessorManager = new ScriptProcessorManager(this, true, true);
        onDemandScriptProcessorManager = new ScriptProcessorManager(this,false,false);

        mRouteTrackerManager = new RouteTrackerManager(this);

        // Drops any earlier registration of this receiver object first; the exception raised when
        // it was not registered is ignored.
        try { unregisterReceiver(mReinitialiseServiceBroadcastReceiver); } catch (Exception e) {}
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and the receiver still checks
        // the package_name extra.
        registerReceiver(mReinitialiseServiceBroadcastReceiver, new IntentFilter(REINITIALISE_SERVICE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // A device shutdown broadcast runs shutdown() directly; onDestroy runs it again later.
        registerReceiver(mShutdownBroadcastReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));

        // When the HTTP scheduler setting is on, the first data send is scheduled with an initial
        // delay of 9000L.
        if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
            mHttpScheduler = new MccServiceHttpScheduler(this);
            mHttpScheduler.scheduleSendData(9000L);
        } else {
            BralatroTools.log(this.getClass().getName(), "HTTP scheduler disabled");
        }

        // The remote settings scheduler depends on the same HTTP scheduler setting, so turning it
        // off disables both uploads and scheduled settings refreshes.
        if (MccServiceSettings.getHttpSchedulerEnabled(this)) {
            mRemoteSettingsHttpScheduler = new MccServiceRemoteSettingsHttpScheduler(this);
            mRemoteSettingsHttpScheduler.scheduleRefresh();
            try {
                registerReceiver(mRemoteSettingsUpdatedBroadcastReceiver, new IntentFilter("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION"));
            } catch (Exception e) {}
        }
    }

    /**
     * Brings every optional component into line with current state. Collection runs only with
     * location permission, monitoring enabled, not sleeping, and a registered device; otherwise
     * components are torn down. Each component is created once when turned on and left alone on
     * later calls, so repeated calls are cheap and do not restart running monitors.
     */
    public void reinit(boolean settingsChanged) {
        boolean monitoringDisabled = MccServiceSettings.isMonitoringDisabled(this);
        boolean sleeping = MccServiceSettings.isSleeping(this);

        RegistrationManager regMan = RegistrationManager.getInstance(this);
        regMan.getRegistrationDetails();

        // Runs before the component changes, so the notification is hidden when monitoring is
        // disabled and shown otherwise.
        refreshServiceNotification(false);

        // A blacklisted handset blocks every monitor below except the wifi monitor and the
        // broadcast message scheduler, which do not test this flag.
        boolean blacklisted = MccServiceSettings.isHandsetBlacklisted(this);

        if (blacklisted) {
            BralatroTools.logWarning(this.getClass().getName(), "Handset " + Build.MANUFACTURER + "/" + Build.MODEL + " is BLACKLISTED!");
        }

        boolean hasLocationPermissions = hasRequiredLocationPermissions(this);
        if (!hasLocationPermissions)
            BralatroTools.logWarning(this.getClass().getName(),"Location permission have not been granted and will shutdown collecting/submission");

        if(sleeping)
            BralatroTools.logWarning(this.getClass().getName(), "Device is now sleeping and will shutdown collecting/submission");

        if(monitoringDisabled)
            BralatroTools.logWarning(this.getClass().getName(), "Background monitoring has been disabled and will shutdown collecting/submission");

        if(!regMan.isRegistered())
            BralatroTools.logWarning(this.getClass().getName(), "Device is not registered and will shutdown collecting/submission");

        // All four conditions are required. For example, a registered device with permissions that
        // is sleeping takes the teardown branch.
        if (hasLocationPermissions && !monitoringDisabled && !sleeping && regMan.isRegistered()) {
            // We should run collection
            mDataCollectorSystemListener.reinit();

            // Stop reminder (if running)
            if (mBackgroundReminderScheduler != null) {
                // The background reminder is meant only for disabled monitoring, so it is stopped
                // and cleared whenever collection runs.
                mBackgroundReminderScheduler.shutdown();
                mBackgroundReminderScheduler = null;
            }

            // Each component below follows one pattern: create and attach when allowed and absent,
            // leave it alone when present, and shut it down and null it when no longer allowed.
            if (MccServiceSettings.getCollectAutoAlerts(this) && !blacklisted && AlertCollector.hasRequiredPermissions(this)) {
                if (mAlertCollector == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON alert collector");
                    mAlertCollector = new AlertCollector(this);
                    mAlertCollector.setListener(this);
                    mDataCollector.setAlertCollector(mAlertCollector);
                }
            } else {
                // The alert collector is only detached and dropped; unlike the monitors it
                // receives no shutdown call here. shutdown() is the only path that passes it a
                // final snapshot.
                if (mAlertCollector != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF alert collector");
                    mAlertCollector = null;
                    mDataCollector.setAlertCollector(null);
                }
            }

            // The call collector is toggled the same way and likewise detached without a shutdown
            // call.
            if (MccServiceSettings.getCollectCallEvents(this) && !blacklisted && CallCollector.hasRequiredPermissions(this)) {
                if (mCallCollector == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON call collector");
                    mCallCollector = new CallCollector(this);
                    mCallCollector.setListener(this);
                    mDataCollector.setCallCollector(mCallCollector);
                }
            } else {
                if (mCallCollector != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF call collector");
                    mCallCollector = null;
                    mDataCollector.setCallCollector(null);
                }
            }


            // The data monitor needs its setting, a non-blacklisted handset and its own permission
            // check; turning it off calls its shutdown.
            if (MccServiceSettings.getDataMonitorEnabled(this) && !blacklisted && DataMonitorManager.hasRequiredPermissions(this)) {
                if (mDataMonitorManager == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON data monitor");
                    mDataMonitorManager = new DataMonitorManager(this);
                }
            } else {
                if (mDataMonitorManager != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF data monitor");
                    mDataMonitorManager.shutdown();
                    mDataMonitorManager = null;
                }
            }

            // The SMS monitor, unlike the others, needs an explicit start() after construction.
            if (MccServiceSettings.getSmsMonitorEnabled(this) && !blacklisted && SmsMonitor.hasRequiredPermissions(this)) {
                if (mSmsMonitor == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON SMS monitor");
                    mSmsMonitor = new SmsMonitor(this);
                    mSmsMonitor.start();
                }
            } else {
                if (mSmsMonitor != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF SMS monitor");
                    mSmsMonitor.shutdown();
                    mSmsMonitor = null;
                }
            }

            // The data session monitor has no permission check, only its setting and the
            // blacklist.
            if (MccServiceSettings.getDataSessionMonitorEnabled(this) && !blacklisted) {
                if (mSessionMonitor == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON data session monitor");
                    mSessionMonitor = new SessionMonitor(this);
                }
            } else {
                if (mSessionMonitor != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF data session monitor");
                    mSessionMonitor.shutdown();
                    mSessionMonitor = null;
                }
            }

            if (MccServiceSettings.getRoamingMonitorEnabled(this) && !blacklisted && RoamingMonitor.hasRequiredPermissions(this)) {
                if (mRoamingMonitor == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON roaming monitor");
                    mRoamingMonitor = new RoamingMonitor(this);
                }
            } else {
                if (mRoamingMonitor != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF roaming monitor");
                    mRoamingMonitor.shutdown();
                    mRoamingMonitor = null;
                }
            }

            // The wifi setting is read through a getter without a context, and the blacklist is
            // not consulted.
            if (MccServiceSettings.getWifiManagerEnabled() && WifiMonitorManager.hasRequiredPermissions(this)) {
                if (mWifiMonitorManager == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON wifi monitor");
                    mWifiMonitorManager = new WifiMonitorManager(this);
                }
            } else {
                if (mWifiMonitorManager != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF wifi monitor");
                    mWifiMonitorManager.shutdown();
                    mWifiMonitorManager = null;
                }
            }

            // scheduler for the broadast messaging component

            if (MccServiceSettings.getBroadcastMessagingEnabled(this)) {
                // Created on first enable with its first retrieval after 5000L. The blacklist is
                // not consulted here either.
                if (mBroadcastMessageHttpScheduler == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON broadcast message scheduler");
                    mBroadcastMessageHttpScheduler = new BroadcastMessageHttpScheduler(this);
                    mBroadcastMessageHttpScheduler.scheduleBroadcastMessageRetrieval(5000L);

                }
            } else {
                if (mBroadcastMessageHttpScheduler != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF broadcast message scheduler");
                    mBroadcastMessageHttpScheduler.shutdown();
                    mBroadcastMessageHttpScheduler = null;
                }
            }

            // A new heartbeat scheduler reschedules at once; with settingsChanged true, the end of
            // this branch reschedules it a second time.
            if (MccServiceSettings.getHeartbeatSchedulerEnabled(this) && !blacklisted) {
                if (mHeartbeatScheduler == null) {
                    BralatroTools.log(this.getClass().getName(), "Turning ON heartbeat scheduler");
                    mHeartbeatScheduler = new HeartbeatScheduler(this);
                    mHeartbeatScheduler.rescheduleHeartbeat();
                }
            } else {
                if (mHeartbeatScheduler != null) {
                    BralatroTools.log(this.getClass().getName(), "Turning OFF heartbeat scheduler");
                    mHeartbeatScheduler.shutdown();
                    mHeartbeatScheduler = null;
                }
            }


            // Scheduled test script handling: start when absent, restart when the XML changed, and
            // stop when the script is empty or the handset is blacklisted.
            String xml = MccServiceSettings.getScheduledTestScript(this);
            if (xml != null && xml.length() > 0 && !blacklisted) {
                // We have an XML script, check if one is already in progress and if it has changed
                if (!mScriptProcessorManager.isRunning()) {
                    BralatroTools.log(this.getClass().getName(), "Starting test scheduler");
                    // Started with a null script argument, whereas runOnDemandTests passes the XML
                    // to the on-demand manager.
                    mScriptProcessorManager.start(true, null);
                } else {
                    String oldXml = mScriptProcessorManager.getCurrentTestXml();
                    // A restart happens only when the running manager reports a script and it
                    // differs. Running "a" with new "b" forces a restart; if the manager reports
                    // null, the script counts as unchanged.
                    if (oldXml != null && !oldXml.equals(xml)) {
                        // This is new XML, restart the scheduler
                        BralatroTools.log(this.getClass().getName(), "Scheduled test script modified, forcing restart");
                        mScriptProcessorManager.forceRestart();
                    } else {
                        BralatroTools.log(this.getClass().getName(), "Scheduled test script unchanged");
                    }
                }
            } else {
                BralatroTools.log(this.getClass().getName(), "Scheduled test script empty (or handset is blacklisted), stopping test script scheduler");
                // shutdown is called even when the manager is not running.
                mScriptProcessorManager.shutdown();
            }

            // See if we have any alerts pending to be sent
            AlertQueue alertQueue = AlertQueue.getInstance(this);
            // Pending alerts are processed now unless the HTTP scheduler reports a refresh in
            // progress. A missing scheduler counts as not refreshing. When processQueue reports a
            // change, the event queue is saved before the alert queue.
            if (alertQueue.size() > 0) {
                // We have alerts, see if we are refreshing, if not send these alerts now
                if (mHttpScheduler == null || !mHttpScheduler.isRefreshing()) {
                    EventQueue eventQueue = EventQueue.getInstance(this);
                    if (alertQueue.processQueue(this, eventQueue)) {
                        // Queue was modified, save updates
                        (eventQueue).saveQueue(this);
                        (alertQueue).saveQueue(this);
                    }
                }
            }

            // The heartbeat is rescheduled only when settings changed and a scheduler exists,
            // which includes one created earlier in this same call.
            if (settingsChanged) {
                if (mHeartbeatScheduler != null) {
                    mHeartbeatScheduler.rescheduleHeartbeat();
                }
            }
        } else {
            // Teardown branch. Every collector and monitor is stopped and cleared, but the
            // scheduled script manager and the route tracker are handled separately below.
            if (mAlertCollector != null) {
                // We are running but shouldn't be, disable alert collection
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF alert collector");
                mAlertCollector = null;
                mDataCollector.setAlertCollector(null);
            }

            if (mCallCollector != null) {
                // We are running but shouldn't be, disable call collection
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF call collector");
                mCallCollector = null;
                mDataCollector.setCallCollector(null);
            }

            if (mDataMonitorManager != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data monitor");
                mDataMonitorManager.shutdown();
                mDataMonitorManager = null;
            }

            if (mSessionMonitor != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF data session monitor");
                mSessionMonitor.shutdown();
                mSessionMonitor = null;
            }

            if (mSmsMonitor != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF SMS monitor");
                mSmsMonitor.shutdown();
                mSmsMonitor = null;
            }

            if (mRoamingMonitor != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF roaming monitor");
                mRoamingMonitor.shutdown();
                mRoamingMonitor = null;
            }

            if (mWifiMonitorManager != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF wifi monitor");
                mWifiMonitorManager.shutdown();
                mWifiMonitorManager = null;
            }

            if (mHeartbeatScheduler != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF heartbeat monitor");
                mHeartbeatScheduler.shutdown();
                mHeartbeatScheduler = null;
            }

            if (mBroadcastMessageHttpScheduler != null) {
                BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning OFF broadcast messaging scheduler");
                mBroadcastMessageHttpScheduler.shutdown();
                mBroadcastMessageHttpScheduler = null;
            }

            // We are not collecting alerts, check if we are doing SCHEDULED scripts
            if (!hasLocationPermissions || monitoringDisabled || MccServiceSettings.isSleepingDueToBattery(this)) {
                // Scheduled scripts stop only for missing location permission, disabled monitoring
                // or battery sleep. A device that is merely unregistered, or sleeping for another
                // reason, keeps running its scheduled scripts.
                if (mScriptProcessorManager != null && mScriptProcessorManager.isRunning()) {
                    BralatroTools.log(this.getClass().getName(), "Disabled/Sleeping/Not registered, turning off background test scheduler");
                    mScriptProcessorManager.shutdown();
                }
            }

            // When monitoring is disabled, an active route recording is stopped with the arguments
            // (true, 3), and a reminder is scheduled with a delay of 1800000L.
            if (monitoringDisabled) {
                // Shutdown any active route tracking
                if (mRouteTrackerManager.isRecording()) {
                    BralatroTools.log(this.getClass().getName(), "Disabled, stopping recording route.");
                    mRouteTrackerManager.stopRecording(true, 3);
                }

               // The reminder is created once; repeated reinit calls while disabled do not
               // reschedule it.
               if (mBackgroundReminderScheduler == null) {
                    mBackgroundReminderScheduler = new MccServiceReminderScheduler(this);
                    mBackgroundReminderScheduler.schedule(1800000L);
               }
            } else {
                // Not collecting but monitoring enabled, for example unregistered or sleeping, so
                // no reminder is kept.
                if (mBackgroundReminderScheduler != null) {
                    mBackgroundReminderScheduler.shutdown();
                    mBackgroundReminderScheduler = null;
                }
            }
        }
    }

    /**
     * Stops everything built in onCreate and reinit except the on-demand script manager. All steps
     * share one try block, so an exception from any step skips the later ones, including receiver
     * unregistration; only the remote-settings receiver has its own try. Fields are not cleared
     * afterwards.
     */
    public void shutdown() {
       BralatroLogger.d(getClass().getSimpleName(), "shutdown: ");
        hideServiceNotification();
        try {
            if (mAlertCollector != null) { // shutdown alert collector and force process of any current running alerts
                // Runs first, while the DataCollector is still live, so alerts in progress are
                // closed using a current state snapshot.
                mAlertCollector.shutdown(getDataCollector().getCurrentStateSnapshot());
            }

            if (mDataCollectorSystemListener != null) {
                mDataCollectorSystemListener.shutdown();
            }
            if (mHttpScheduler != null) {
                mHttpScheduler.shutdown();
            }
            if (mRemoteSettingsHttpScheduler != null) {
                mRemoteSettingsHttpScheduler.shutdown();
            }
            if (mDataMonitorManager != null) {
                mDataMonitorManager.shutdown();
            }
            if (mAlertLocationManager != null) {
                mAlertLocationManager.shutdown();
            }
            if (mManualLocationManager != null) {
                mManualLocationManager.shutdown();
            }
            if (mRouteTrackerManager != null) {
                mRouteTrackerManager.shutdown();
            }
            if (mHeartbeatScheduler != null) {
                mHeartbeatScheduler.shutdown();
            }
            if (mBroadcastMessageHttpScheduler != null) {
                mBroadcastMessageHttpScheduler.shutdown();
            }
            if (mSessionMonitor != null) {
                mSessionMonitor.shutdown();
            }
            if (mSmsMonitor != null) {
                mSmsMonitor.shutdown();
            }
            if (mRoamingMonitor != null) {
                mRoamingMonitor.shutdown();
            }
            if (mWifiMonitorManager != null){
                mWifiMonitorManager.shutdown();
            }
            if (mScriptProcessorManager != null) {
                mScriptProcessorManager.shutdown();
            }
            // SmsQueue is a singleton; it is shut down with this context even if no SMS monitor
            // was running.
            SmsQueue.getInstance(this).shutdown(this);
            hideServiceNotification();
            // shutdown can run twice, from the device-shutdown receiver and then from onDestroy.
            // On the second pass this call throws because the receiver is already gone, and the
            // catch below logs it.
            unregisterReceiver(mReinitialiseServiceBroadcastReceiver);
            unregisterReceiver(mShutdownBroadcastReceiver);
            // Both sending timestamps are reset so that the next start does not see sends from
            // this run.
            MccServiceHttpThread.resetLastSendingTimestamp(this);
            MccServiceRemoteSettingsHttpThread.resetLastSendingTimestamp(this);
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
        try {
            unregisterReceiver(mRemoteSettingsUpdatedBroadcastReceiver);
        } catch (Exception e) {}
    }

    /**
     * Stores the information to display in the service notification.
     *
     * @param notificationIntent intent to be launched when the user touches the running service notification
     */
    public void setupServiceNotification(Intent notificationIntent, String title, String text, int drawable, int importance, String channelId, String channelName) {
        // Only stores the values; refreshServiceNotification or showServiceNotification must run
        // afterwards for them to appear.
        mNotificationIntent = notificationIntent;
        mNotificationTitle = title;
        mNotificationText = text;
        mNotificationIcon = drawable;
        mImportance = importance;
        mChannelId = channelId;
        mChannelName = channelName;
    }

    /**
     * Monitoring disabled always hides the notification. autoStart true hides and then shows it,
     * which forces a rebuild from the current fields. autoStart false shows it only if it is not
     * already in the foreground.
     */
    public void refreshServiceNotification(boolean autoStart) {
        if (MccServiceSettings.isMonitoringDisabled(this)) {
            hideServiceNotification();
        } else {
            if (autoStart) {
                // Something has FORCED us to start, make sure notification is visible
                hideServiceNotification();
            }
            showServiceNotification();
        }
    }

    /**
     * If the foreground service is already running then this method will stop it from running. This method has no
     * effect if the service is already stopped.
     */
    public void hideServiceNotification() {
        // Guarded by the flag, so a service that never reached the foreground is left alone.
        // stopForeground(true) also removes the notification, and the explicit cancel covers the
        // same id.
        if (mServiceIsInForeground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SERVICE_NOTIFICATION_ID);
            stopForeground(true);
            mServiceIsInForeground = false;
        }
    }

    /**
     * Starts the foreground service if it is not already running.
     */
    public void showServiceNotification() {
        // Does nothing once in the foreground. Title, text and intent must all be non-null,
        // otherwise the service silently stays in the background with the flag false.
        if (!mServiceIsInForeground) {
            try {
                if (mNotificationTitle != null && mNotificationText != null && mNotificationIntent != null) {
                    // On Android 8.0 and later a channel must exist before posting. Creating a
                    // channel that already exists does not change its importance, so a new
                    // importance value only takes effect under a different channel id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel serviceChannel = new NotificationChannel(mChannelId, mChannelName, mImportance);
                        serviceChannel.setLightColor(Color.BLUE);
                        // VISIBILITY_SECRET keeps the notification off the lock screen, and no
                        // badge is shown.
                        serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                        serviceChannel.setShowBadge(false);
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        if (manager != null)
                            manager.createNotificationChannel(serviceChannel);
                    }


                    // Ongoing and not auto-cancelled, so the user cannot swipe the notification
                    // away while the service is in the foreground.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, mChannelId)
                            .setContentTitle(mNotificationTitle)
                            .setContentText(mNotificationText)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setTicker(mNotificationText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationText))
                            .setWhen(System.currentTimeMillis());

                    // Add other optional configurations
                    if (mNotificationIcon != 0) {
                        // The small icon is set only when a non-zero resource id was supplied.
                        builder.setSmallIcon(mNotificationIcon);
                    }

                    PendingIntent contentIntent = null;
                    if (mNotificationIntent != null) {
                        // Request code 0 with FLAG_UPDATE_CURRENT, so each rebuild replaces the
                        // extras of the same pending intent instead of creating a new one.
                        contentIntent = PendingIntent.getActivity(this, 0, mNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
                    }
                    builder.setContentIntent(contentIntent);


                    // The flag is set only after startForeground returns, so
                    // hideServiceNotification acts only on a notification that was actually
                    // posted.
                    startForeground(SERVICE_NOTIFICATION_ID, builder.build());
                    mServiceIsInForeground = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure leaves the flag false, so the next refreshServiceNotification call
                // tries again.
                mServiceIsInForeground = false;
            }
        }
    }

    /**
     * A missing package_name is accepted. Own package: reinit runs. Any other package: logged and
     * ignored.
     */
    private BroadcastReceiver mReinitialiseServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BralatroTools.logInfo(this.getClass().getName(), "onReceive: "+intent.getAction());
            String packageName = intent.getStringExtra("package_name");
            if (packageName == null || context.getPackageName().equals(packageName)) {
                // The default of true means a broadcast without this extra counts as a settings
                // change and reschedules the heartbeat.
                if (intent.getBooleanExtra("settings_changed", true)) {
                    reinit(true);
                } else {
                    reinit(false);
                }
            } else {
                BralatroTools.logWarning(this.getClass().getName(), "Received "+intent.getAction()+" from foreign package "+packageName+", ignoring");
            }
        }
    };

    private BroadcastReceiver mRemoteSettingsUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Tears the service down on device shutdown without stopping it; onDestroy may call shutdown
     * again later.
     */
    private BroadcastReceiver mShutdownBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BralatroTools.logInfo(this.getClass().getName(), "onReceive: "+intent.getAction());
            shutdown();
        }
    };

    /**
     * Both state getters delegate to the static collector and need onCreate to have passed its
     * permission check.
     */
    public DataCollection getCurrentStateSnapshot() {
        return mDataCollector.getCurrentStateSnapshot();
    }

    public DataCollection getCurrentState() {
        return mDataCollector.getCurrentState();
    }

   /**
    * Attempts to flush the event queue (if events exist) even if monitoring is disabled.
    */
    public void sendData() {
        // The no-argument form forces a send, so a disabled monitoring setting does not block it.
        sendData(true);
   }

   /**
    * Attempts to flush the event queue (if events exist).
    * @param force if true, will ignore the monitoring disabled check.
    */
   public void sendData(boolean force) {
      // With monitoring enabled or force set, this triggers an HTTP refresh and flushes queued
      // SMS. With monitoring disabled and no force, only a registration check is done. Example:
      // monitoring disabled with force false gives performRegistrationCheck().
      if (!MccServiceSettings.isMonitoringDisabled(this) || force) {
            performHttpRefresh();
            // Send any queued SMS messages
            new Thread() {
               // A new thread is started on each call, and send failures are swallowed without
               // logging.
               public void run() {
                  try {
                     SmsQueue smsQueue = SmsQueue.getInstance(getApplicationContext());
                     if (!smsQueue.isEmpty()) {
                        smsQueue.sendQueue(getApplicationContext());
                     }
                  } catch (Exception e) {
                     // Unable to send queued SMS
                  }
               }
            }.start();
      } else {
          performRegistrationCheck();
      }
   }

   /**
    * The public pair differs only in the scheduled flag, which is passed to the intent service or
    * thread as "is_scheduled_http_refresh_extra".
    */
   public void performRegistrationCheck() {
       performRegistrationCheck(false);
   }

   public void performScheduledRegistrationCheck() {
       performRegistrationCheck(true);
   }

   /**
    * Performs a check of the registration.
    * Checks if the MccServiceHttpIntentService is already running and calls it, that service should call the
    * MccServiceHttpThread.
    * Also works if the MccServiceHttpIntentService can't be started for some reason (i.e. dead service extra refresh
    * thread is started).
    */
   private void performRegistrationCheck(boolean scheduled) {
       // Start Intent Service, if that fails then start the thread directly
       if (!MccServiceHttpIntentService.isRunning()) {
           // Nothing is started while the intent service reports it is running. The
           // "perform_registration_check_only" extra tells the HTTP intent service to limit itself
           // to the registration check.
           Intent httpSenderIntentServiceIntent = new Intent(this, MccServiceHttpIntentService.class);
           httpSenderIntentServiceIntent.putExtra("perform_registration_check_only", true);
           httpSenderIntentServiceIntent.putExtra("is_scheduled_http_refresh_extra", scheduled);
           // startService returns null when the service component cannot be found; only then is
           // the thread fallback used. Exceptions from startService are not caught in this method
           // or its two public wrappers.
           if (startService(httpSenderIntentServiceIntent) == null) {
               // The static isRunning flag prevents a second fallback thread while one is active.
               if (!MccServiceHttpThread.isRunning) {
                   // Forced to start the thread
                   MccServiceHttpThread sendData = new MccServiceHttpThread(this, true, scheduled);
                   // Flush the event queue during registration
                   MccServiceHttpThread.doFlushEventQueue(getApplicationContext(), true);
                   sendData.start();
               }
           }
       }
   }

    /**
     * Processes all the settings and the event queue. Will send data if possible (i.e. registered, etc.)
     * Checks if the MccServiceHttpIntentService is already running and calls it, that service should call the
     * MccServiceHttpThread.
     * Also works if the MccServiceHttpIntentService can't be started for some reason (i.e. dead service extra refresh
     * thread is started).
     */
    public void performHttpRefresh() {
        // Unlike the registration-check wrappers, both refresh wrappers catch and log any
        // exception, including one from startService.
        try {
            performHttpRefresh(false);
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    public void performScheduledHttpRefresh() {
        try {
            performHttpRefresh(true);
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Same start-or-fallback pattern as the registration check, without the registration-only
     * extra and with false as the thread's second argument.
     */
    private void performHttpRefresh(boolean scheduled) {
        // Start Intent Service, if that fails then start the thread directly
        if (!MccServiceHttpIntentService.isRunning()) {
            Intent httpSenderIntentServiceIntent = new Intent(this, MccServiceHttpIntentService.class);
            httpSenderIntentServiceIntent.putExtra("is_scheduled_http_refresh_extra", scheduled);
            if (startService(httpSenderIntentServiceIntent) == null) {
                if (!MccServiceHttpThread.isRunning) {
                    // Forced to start the thread
                    (new MccServiceHttpThread(this, false, scheduled)).start();
                }
            }
        }
    }

   /**
    * Refreshes the application settings.
    * Checks if the MccServiceRemoteSettingsHttpIntentService is already running and calls it, that service should call
    * the MccServiceRemoteSettingsHttpThread.
    * Also works if the MccServiceRemoteSettingsHttpIntentService can't be started for some reason (i.e. dead service
    * extra refresh thread is started).
    */
   public void performSettingsRefresh() {
      performSettingsRefresh(false);
   }

   public void performScheduledSettingsRefresh() {
      performSettingsRefresh(true);
   }

   /**
    * Skipped when the settings intent service is running. The scheduled flag travels as
    * "is_scheduled_settings_check_extra", and startService failures are caught and logged here.
    */
   private void performSettingsRefresh(boolean scheduled) {
      if (!MccServiceRemoteSettingsHttpIntentService.isRunning()) {
         Intent httpSenderIntentServiceIntent = new Intent(this, MccServiceRemoteSettingsHttpIntentService.class);
          httpSenderIntentServiceIntent.putExtra("is_scheduled_settings_check_extra", scheduled);
         try {
             if (startService(httpSenderIntentServiceIntent) == null) {
                 if (!MccServiceRemoteSettingsHttpThread.isRunning) {
                     // Forced to start the thread
                     (new MccServiceRemoteSettingsHttpThread(this, scheduled)).start();
                 }
             }
         } catch (Exception e) {
             BralatroTools.logException(this.getClass().getName(), e);
         }
      }
   }

   /**
    * Reports only the HTTP intent service. A fallback MccServiceHttpThread running on its own does
    * not count as refreshing.
    */
   public boolean isRefreshing() {
      return MccServiceHttpIntentService.isRunning();
   }

    /**
     * Initiate a check for any new broadcast messages.
     */
    public void refreshBroadcastMessages(){
        // Does nothing while broadcast messaging is off or reinit has torn the scheduler down.
        if(mBroadcastMessageHttpScheduler != null){
            mBroadcastMessageHttpScheduler.performHttpRefresh();
        }
    }

    /**
     * Alerts MccService that settings have been changed locally for some reason and tells MccService to immediately refresh the settings.
     */
   public void refreshSettings() {
      // A non-scheduled settings refresh through the same start-or-fallback path.
      performSettingsRefresh();
   }

    /**
     * Returns whether or not the IMSI has changed on the SIM card. It checks this against the IMSI used in the
     * last registration process.
     *
     * @return a boolean, true if the SIM card has changed, false otherwise
     */
   public boolean hasSimChanged() {
      return hasSimChanged(this);
   }

    /**
     * Notifies listeners that the SIM card has changed on this device by sending a local broadcast containing the
     * current IMSI.
     */
   public void notifySimChanged() {
      notifySimChanged(this);
   }

    /**
     * This is a safe helper method which the Android application can use at regular intervals, for example,
     * from an activity to make sure that the MccService is behaving as expected, however this is not required by MccService.
     */
   public void pingService() {
       // Returns at once while sleeping. Otherwise it reinitialises the system listener and
       // refreshes the collector without touching the on/off state reinit manages, and it logs
       // exceptions instead of throwing.
       if(MccServiceSettings.isSleeping(this)){
           return;
       }

       try {
           mDataCollectorSystemListener.reinit();

           mDataCollector.refresh();
       } catch (Exception e) {
           BralatroTools.logException(this.getClass().getName(), e);
       }


   }

    /**
     * Cancels the running registration processor, if any.
     */
    @Deprecated
    public void cancelRegistration() {
        // Acts only on a processor created by the deprecated performRegistration(String).
        if (mRegistrationProcessor != null && mRegistrationProcessor.isRunning()) {
            mRegistrationProcessor.cancel();
        }
    }

   /**
    * Android creates services through this no-argument constructor; all setup happens in onCreate.
    */
   public MccService() {
   }

    @Override
    public void onDestroy() {
        // The base class runs first, then the full shutdown sequence.
        super.onDestroy();
        BralatroTools.log(this.getClass().getName(), "Shutting down MccService");
        shutdown();
     }

   public DataCollector getDataCollector() {
      return mDataCollector;
   }

   public DataCollectorSystemListener getDataCollectorSystemListener() { return mDataCollectorSystemListener; }

   /**
    * This getter and the alert, call, SMS and session getters return null whenever reinit has that
    * component turned off, so callers must check.
    */
   public DataMonitorManager getDataMonitorManager() { return mDataMonitorManager; }

   public AlertCollector getAlertCollector() {
      return mAlertCollector;
   }

   public CallCollector getCallCollector() {
      return mCallCollector;
   }

    public RouteTrackerManager getRouteTrackerManager() { return mRouteTrackerManager; }

    /**
     * The scheduled manager is controlled by reinit, while the on-demand manager is started
     * explicitly by callers.
     */
    public ScriptProcessorManager getScheduledTestManager() { return mScriptProcessorManager; }

    public ScriptProcessorManager getOnDemandTestManager() { return onDemandScriptProcessorManager; }

   public SmsMonitor getSmsMonitor() {
      return mSmsMonitor;
   }

   public SessionMonitor getSessionMonitor() {
      return mSessionMonitor;
   }

    @Override
    public void dataCollectorChanged() {
        // Each DataCollectorListener callback becomes a local broadcast so UI code can react
        // without holding a reference to the service.
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.DATA_COLLECTOR_UPDATED_ACTION));
    }

    @Override
    public void dataCollectorSignalStrengthChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.SIGNAL_STRENGTH_CHANGE_ACTION));
    }

    @Override
    public void dataCollectorServiceStateChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.SERVICE_STATE_CHANGE_ACTION));
    }

    @Override
    public void dataCollectorCellChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.CELL_CHANGE_ACTION));
    }

    @Override
    public void dataCollectorCallStateChanged(int newState) {
        // Only the fact of a change is broadcast; newState is not put in the intent.
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.CALL_STATE_CHANGE_ACTION));
    }

    @Override
    public void dataCollectorBatteryStateChanged() {
        BralatroTools.sendLocalBroadcast(this, new Intent(MccService.BATTERY_STATE_CHANGE_ACTION));
    }

    @Override
    public void dataCollectorLocationChanged(Location location) {
       // The location first goes to pending alerts, and the queue is saved only when
       // locationUpdated reports a change. Then it is broadcast. A failure in either step is
       // logged and skips the broadcast.
       try {
          // Update any pending alerts with new location
          AlertQueue alertQueue = AlertQueue.getInstance(this);
          if (alertQueue.locationUpdated(location)) {
             // Queue was modified, save the queue
             alertQueue.saveQueue(this);
          }
          // Broadcast the location update
          Intent locationIntent = new Intent(LOCATION_CHANGED_ACTION);
          locationIntent.putExtra("location", location);
          BralatroTools.sendLocalBroadcast(MccService.this, locationIntent);
       } catch (Exception e) {
           BralatroTools.logException(this.getClass().getName(), e);
       }
    }

    @Override
    public void alertEventStarted(final AlertEvent alertEvent, final int alertType) {
       try {
           BralatroTools.log(this.getClass().getName(), "alertEventStarted: "+alertEvent.getTypeString());

          // Alerts that start in airplane mode or on an unregistered device are ignored.
          if (BralatroTools.inAirplaneMode(this)) {
              BralatroTools.log(this.getClass().getName(), "Airplane mode active, ignoring alert start");
              return;
          }

         RegistrationDetails reg = RegistrationManager.getInstance(this).getRegistrationDetails();
         if (!reg.isRegistered()) {
            BralatroTools.log(this.getClass().getName(), "Device is not registered, ignoring alert start");
            return;
         }

         // Only refresh the location if it isn't valid yet and this isn't a call alert (type 6)
         if (!alertEvent.isValidToEnqueue() && alertType != AlertCollector.CALL_ALERT) {
             // A refresh is needed only when the alert's location is not yet valid and the alert
             // is not a call alert. GPS disabled for auto alerts, or the user roaming, still skips
             // it.
             if (!MccServiceSettings.getUseGpsForAutoAlerts(this)) {
                 BralatroTools.log(this.getClass().getName(), "GPS for auto alerts disabled, skipping location refresh");
             } else if (MccServiceSettings.isUserRoaming(this)) {
                 // Skip GPS refresh while roaming
                 BralatroTools.log(this.getClass().getName(), "User is roaming, skipping location refresh");
             } else {
                 // only refresh location if alert which triggered this one has not ended

                 TimerTask task = new TimerTask() {
                     @Override
                     public void run() {

                         // The TimerTask fires ALERT_DURATION_THRESHOLD plus 2000 ms after the
                         // alert starts, on the Timer's own thread, and posts to the main looper
                         // so the collector check and the location refresh run on the main thread.
                         // Each qualifying alert start creates its own Timer.
                         new Handler(getMainLooper()).post(new Runnable() {
                             @Override
                             public void run() {
                                 BralatroTools.log(this.getClass().getName(), "Checking if location services need starting for alert type "+alertType);

                                 // Checked at fire time, so an alert of this type that has already
                                 // ended causes no location work.
                                 if(mAlertCollector != null && mAlertCollector.hasAlertStarted(alertType)) {
                                     BralatroTools.log(this.getClass().getName(), "Alert type "+alertType+" still running, starting location service");
                                     mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
                                 } else {
                                     BralatroTools.log(this.getClass().getName(), "Alert type "+alertType+" not running, skipping location refresh");
                                 }
                             }
                         });
                     }
                 };

                 (new Timer()).schedule(task, MccServiceSettings.ALERT_DURATION_THRESHOLD + 2000L);
             }
         } else {
            // Reached when the alert already holds a valid location or is a call alert.
            BralatroTools.log(this.getClass().getName(), "Alert location is recent (or call alert), skipping location refresh");
         }
       } catch (Exception e) {
           BralatroTools.logException(this.getClass().getName(), e);
       }
    }

   @Override
    public void alertEventEnded(final AlertEvent alertEvent, final int alertType, boolean failed) {
      // Each ended alert takes one of three routes. With tracking enabled and not failed it goes
      // to the mini tracker; failing that, when a location is still needed and allowed, it waits
      // in AlertQueue; otherwise it goes straight to EventQueue.
      BralatroTools.log(this.getClass().getName(), "alertEventEnded: "+alertEvent.getTypeString());

       // The same airplane-mode and registration guards as alertEventStarted apply; the log texts
       // still say "start".
       if (BralatroTools.inAirplaneMode(this)) {
           BralatroTools.log(this.getClass().getName(), "Airplane mode active, ignoring alert start");
          return;
       }

       RegistrationDetails reg = RegistrationManager.getInstance(this).getRegistrationDetails();
       if (!reg.isRegistered()) {
          BralatroTools.log(this.getClass().getName(), "Device is not registered, ignoring alert start");
          return;
       }

       // Dropped calls are also saved to the private file "last_dropped_call.alert" and announced
       // by broadcast unless the modem error code is one of the two no-service off-hook codes. Any
       // failure here, such as a missing error code, is silently ignored.
       if (alertType == AlertCollector.DROPPED_CALL_ALERT) {
           try {
               int errorCode = alertEvent.getStartDataCollection().getInt("modem_error_code");
               if (errorCode != CallCollector.MODEM_ERROR_CODE_CSF_NO_SERVICE_OFF_HOOK && errorCode != CallCollector.MODEM_ERROR_CODE_NO_SERVICE_OFF_HOOK) {
                   FileTools.saveObjectToPrivateFile(this, "last_dropped_call.alert", alertEvent, true);
                   Intent broadcastIntent = new Intent(MccService.DROPPED_CALL_DETECTED_ACTION);
                   broadcastIntent.putExtra("package_name", this.getPackageName());
                   // setPackage confines delivery to this app's own receivers.
                   broadcastIntent.setPackage(this.getPackageName());
                   this.sendBroadcast(broadcastIntent);
               }
           } catch (Exception e) {}
       }

       // Dropped and problem call alerts use the dropped-call tracking setting, call alerts use
       // the call tracking setting, and all other types give false. Example: a CALL_ALERT with
       // call tracking on gives true.
       boolean trackingEnabled = (alertType == AlertCollector.DROPPED_CALL_ALERT || alertType == AlertCollector.PROBLEM_CALL_ALERT) ?
            MccServiceSettings.getDroppedCallServiceTrackingEnabled(this) :
            (alertType == AlertCollector.CALL_ALERT) ?
                    MccServiceSettings.getCallServiceTrackingEnabled(this) : false;
       // In this branch the alert is handed to the mini tracker and is not added to AlertQueue or
       // EventQueue by this method.
       if (trackingEnabled && !failed) {
           // turn mini-tracking on
           MiniTracker miniTracker = mDataCollector.getMiniTracker();
           // With no MiniTracker the tracking branch does nothing at all.
           if (miniTracker != null) {
               boolean getLocations = false;
               // getLocations uses the same rules as alertEventStarted: the location is not yet
               // valid, the alert is not a call alert, GPS use for alerts is on, and the user is
               // not roaming.
               if (!alertEvent.isValidToEnqueue() && alertType != AlertCollector.CALL_ALERT)
                   getLocations = true;
               if (getLocations && !MccServiceSettings.getUseGpsForAutoAlerts(this))
                   getLocations = false;
               if (getLocations && MccServiceSettings.isUserRoaming(this))
                   getLocations = false;

               if (getLocations) {
                   BralatroTools.log(this.getClass().getName(), "Taking tracking samples in 60s ...");
                   // The snapshot covers 60000 when a location is also being refreshed, otherwise
                   // 30000, matching the 60s and 30s log lines; both start from the alert's start
                   // time with 5000L as the other argument.
                   miniTracker.takeMiniTrackerSnapshot(alertEvent, alertEvent.getStartTime(), 5000L, 60000);
                   mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
               } else {
                   BralatroTools.log(this.getClass().getName(), "Taking tracking samples in 30s ...");
                   miniTracker.takeMiniTrackerSnapshot(alertEvent, alertEvent.getStartTime(), 5000L, 30000);
               }
           }
       } else if (!failed && !alertEvent.isValidToEnqueue() && alertType != AlertCollector.CALL_ALERT && MccServiceSettings.getUseGpsForAutoAlerts(this) && !MccServiceSettings.isUserRoaming(this)) {
           // The alert waits in AlertQueue until a location arrives through
           // dataCollectorLocationChanged. The queue is saved before the refresh starts, so a
           // crash during the refresh does not lose the alert.
           AlertQueue alertQueue = AlertQueue.getInstance(this);
           alertQueue.add(getApplicationContext(), alertEvent);
           // Save queue
           alertQueue.saveQueue(this);
           // Refresh location
           mAlertLocationManager.refreshLocation(MccServiceSettings.ALERT_LOCATION_REFRESH_TIMEOUT, 3);
       } else {
           // Failed alerts, call alerts, alerts that already hold a valid location, and alerts
           // that may not use GPS or arrive while roaming are stored directly.
           EventQueue eventQueue = EventQueue.getInstance(this);
           eventQueue.add(this, alertEvent);
           eventQueue.saveQueue(this);
       }
    }

    @Override
    public void callEventStarted(final AlertEvent callEvent, int callId) {
        // The call id is passed on as the alert type. After the start handling, a local broadcast
        // carries the event's start uid to script tasks waiting on that call.
        alertEventStarted(callEvent, callId);
        // used to alert the trigger type callback which is waiting on a particular call event uid
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bralatro.mcc.api.scriptprocessor.tasks.call.CD_CALL_LINKED_EVENT_UID").putExtra("uid", callEvent.getStartUid()));
    }

    @Override
    public void callEventEnded(AlertEvent callEvent, int callId) {
      // Call events always end with failed false.
      alertEventEnded(callEvent, callId, false);
    }

    @Override
    public void callEventMosScoreCalculated(double mosScore, int avgPing, int avgJitter) {
        // MOS, ping and jitter figures are dropped when the collector has no MiniTracker.
        if (mDataCollector.getMiniTracker() != null)
            mDataCollector.getMiniTracker().takeCallScoresPoint(mosScore, avgPing, avgJitter);
    }

    public Location getLocation() {
       return mDataCollector.getLocation();
    }

    /**
     * Reads the static collector, so it throws NullPointerException before any service instance
     * has passed onCreate's permission check.
     */
    public static Location getCurrentLocation() {
        return mDataCollector.getLocation();
    }

    public void startManualLocationRefresh(long timeout) {
        // Passes the same second argument, 3, as the alert refreshes. Progress arrives as
        // MANUAL_LOCATION_REFRESH_LOCATION_UPDATED or MANUAL_LOCATION_REFRESH_TIMED_OUT
        // broadcasts.
        mManualLocationManager.refreshLocation(timeout, 3);
    }

    public void stopManualLocationRefresh() {
        mManualLocationManager.stopLocationRefresh();
    }

    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager manager, Location location) {
        // Every update, even null, goes to the collector first. After that only the alert
        // manager's fixes are graded for quality, and the manual manager's fixes are announced.
        try {
            // always update location callback
            long now = BralatroTools.currentTimeMillis();
            mDataCollector.callbackLocationChanged(location);
            if (location != null) {
                if (manager == mAlertLocationManager) {
                    // Age is measured against BralatroTools time, not System time. For example, a
                    // fix taken 5 minutes ago gives 300000 ms, which passes the 1,800,000 ms
                    // limit.
                    long age = now - location.getTime();
                    // A fix without accuracy counts as 1000 m. That passes the network threshold
                    // of 1500 but fails the GPS threshold of 200, so such a GPS fix never stops
                    // the refresh.
                    double accuracy = 1000;
                    if (location.hasAccuracy()) {
                        accuracy = location.getAccuracy();
                    }
                    // Only the GPS and network providers are graded; fixes from any other provider
                    // never stop the alert refresh.
                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        // Check if a good GPS location
                        if (accuracy < LOCATION_GOOD_GPS_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD) {
                            // GOOD location
                            BralatroTools.log(this.getClass().getName(), "Good GPS location detected, stopping all location monitors, accuracy=" + accuracy + " age=" + (age / 1000) + "s");
                            // Only the alert manager is stopped; a manual refresh running at the
                            // same time is unaffected.
                            mAlertLocationManager.stopLocationRefresh();
                        }
                    } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                        // Check if a good Network location
                        if (accuracy < LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD && age < LOCATION_GOOD_AGE_THRESHOLD) {
                            // GOOD location
                            BralatroTools.log(this.getClass().getName(), "Good network location detected, stopping all location monitors, accuracy=" + accuracy + " age=" + (age / 1000) + "s");
                            mAlertLocationManager.stopLocationRefresh();
                        }
                    }
                } else if (manager == mManualLocationManager) {
                    // Any non-null manual fix is announced without a quality check, and the manual
                    // refresh keeps running until it is stopped or times out.
                    BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_LOCATION_UPDATED));
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    @Override
    public void locationManagerTimedOut(BralatroLocationManager manager) {
        try {
            // Timeouts of the alert location manager are ignored.
            if (manager == mManualLocationManager) {
                BralatroTools.sendLocalBroadcast(this, new Intent(MANUAL_LOCATION_REFRESH_TIMED_OUT));
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager manager, String provider, boolean enabled) {
        // Provider state changes are forwarded whichever manager reports them.
        mDataCollector.callbackLocationProviderStateChanged(provider, enabled);
    }
   @Deprecated
   public void performRegistration(String msisdn) {
      // Deprecated path. A non-null MSISDN, including an empty string, is stored, refreshes the
      // collector and skips the header-enrichment check; the static setRegistrationMsisdn ignores
      // empty values instead. A processor that is already running makes this call do nothing.
      if (mRegistrationProcessor == null || !mRegistrationProcessor.isRunning()) {
         if (msisdn != null) {
             MccServiceSettings.setMsisdn(this, msisdn);
             mDataCollector.refresh();
         }
         mRegistrationProcessor = new MccServiceRegistrationProcessor(this);
         if(msisdn!=null) mRegistrationProcessor.setSkipHeaderEnrichementCheck(true);
         mRegistrationProcessor.start();
      }
   }
}
