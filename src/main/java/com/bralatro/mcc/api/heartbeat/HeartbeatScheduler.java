package com.bralatro.mcc.api.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManagerListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Periodic heartbeat of the collector. Every Heartbeat/Interval (Heartbeat/IntervalWhileScreenOn
 * while the screen is on), or when HEART_BEAT_ACTION is broadcast, it:
 * <ol>
 * <li>wakes the device and refreshes the DataCollector, and the cell location when the last cell
 * update is older than Heartbeat/CellChangeAgeThreshold;</li>
 * <li>stays awake for Heartbeat/WakeupDuration so the listeners can deliver fresh radio state;</li>
 * <li>refreshes the location for up to Heartbeat/GpsRefreshTimeout when the current fix is missing,
 * older than Heartbeat/LocationAgeThreshold or less accurate than
 * Heartbeat/LocationAccuracyThreshold;</li>
 * <li>then, if Heartbeat/TakeSignalPointEnabled, queues a snapshot of the current state as a
 * signal point event (network change / signal change, type 9 subtype 24).</li>
 * </ol>
 * A timeout, threshold or interval of 0 (or less) turns that step off; an interval of 0 means no
 * scheduled heartbeat in that screen state.
 */
public class HeartbeatScheduler extends BroadcastReceiver implements BralatroLocationManagerListener {

    public static final String HEART_BEAT_ACTION = "com.bralatro.mcc.api.heartbeat.HeartbeatScheduler.HEART_BEAT";

    /**
     * Extra time the wake lock is held beyond the wake-up and location refresh, in case a step
     * runs late; it is released as soon as the point is taken.
     */
    private static final long WAKE_LOCK_MARGIN = 10 * 1000;

    private MccService mService;
    private PendingIntent mHeartbeatPendingIntent;
    private Handler mHandler;
    private BralatroLocationManager mLocationManager;
    private PowerManager.WakeLock mWakeLock = null;

    private boolean mHeartbeatInProgress = false;
    /**
     * Time of the last heartbeat, or of the scheduler's creation before the first one.
     */
    private long mLastHeartbeatTime;

    private Runnable mWakeupFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLocationOrTakePoint();
        }
    };

    /**
     * Screen changes switch between the two intervals, counted from the last heartbeat.
     */
    private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BralatroTools.log(HeartbeatScheduler.this.getClass().getName(), "onReceive: " + intent.getAction());
            rescheduleHeartbeat();
        }
    };

    public HeartbeatScheduler(MccService service) {
        mService = service;
        mHandler = new Handler(Looper.getMainLooper());
        mLastHeartbeatTime = System.currentTimeMillis();

        mLocationManager = new BralatroLocationManager(mService);
        mLocationManager.setListener(this);

        Intent heartbeatIntent = new Intent(HEART_BEAT_ACTION);
        heartbeatIntent.setPackage(mService.getPackageName());
        heartbeatIntent.putExtra("package_name", mService.getPackageName());
        mHeartbeatPendingIntent = PendingIntent.getBroadcast(mService, 0, heartbeatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Clear an alarm left by an earlier instance
        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mHeartbeatPendingIntent);

        mService.registerReceiver(this, new IntentFilter(HEART_BEAT_ACTION), Context.RECEIVER_NOT_EXPORTED);

        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mService.registerReceiver(mScreenStateReceiver, screenFilter);
    }

    /**
     * Schedules the next heartbeat one interval (for the current screen state) after the last
     * heartbeat, or after the scheduler was created if there has been none. A time already passed
     * fires at once.
     */
    public synchronized void rescheduleHeartbeat() {
        try {
            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mHeartbeatPendingIntent);

            boolean screenOn = isScreenOn();
            long interval = screenOn ? MccServiceSettings.getHeartbeatIntervalWhileScreenOn(mService) : MccServiceSettings.getHeartbeatInterval(mService);
            if (interval <= 0) {
                BralatroTools.log(getClass().getName(), "Heartbeat interval is 0 (screen " + (screenOn ? "on" : "off") + "), no heartbeat scheduled");
                return;
            }

            long now = System.currentTimeMillis();
            long nextHeartbeat = mLastHeartbeatTime + interval;
            if (nextHeartbeat < now) {
                nextHeartbeat = now;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextHeartbeat, mHeartbeatPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextHeartbeat, mHeartbeatPendingIntent);
            }

            BralatroTools.log(getClass().getName(), "Scheduling next HEART_BEAT alarm to fire @ " + BralatroTools.utcToTimestamp(nextHeartbeat) + " (" + interval / 1000 + "s, screen " + (screenOn ? "on" : "off") + ")");
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public synchronized void shutdown() {
        try {
            BralatroTools.log(getClass().getName(), "Un-scheduling heartbeat alarms");
            AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mHeartbeatPendingIntent);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        mHandler.removeCallbacks(mWakeupFinishedRunnable);
        mLocationManager.shutdown();
        mHeartbeatInProgress = false;
        releaseWakeLock();

        try {
            mService.unregisterReceiver(this);
        } catch (Exception e) {
            // swallow
        }
        try {
            mService.unregisterReceiver(mScreenStateReceiver);
        } catch (Exception e) {
            // swallow
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());

        String packageName = intent.getStringExtra("package_name");
        if (packageName != null && !context.getPackageName().equals(packageName)) {
            BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
            return;
        }

        synchronized (this) {
            mLastHeartbeatTime = System.currentTimeMillis();
            rescheduleHeartbeat();

            if (mHeartbeatInProgress) {
                BralatroTools.log(getClass().getName(), "Heartbeat already in progress, ignoring");
                return;
            }
            mHeartbeatInProgress = true;
        }

        try {
            long wakeupDuration = Math.max(0, MccServiceSettings.getHeartbeatWakeupDuration(mService));
            long gpsRefreshTimeout = Math.max(0, MccServiceSettings.getHeartbeatGpsRefreshTimeout(mService));
            acquireWakeLock(wakeupDuration + gpsRefreshTimeout + WAKE_LOCK_MARGIN);

            DataCollector dataCollector = mService.getDataCollector();
            dataCollector.refresh();

            long cellChangeThreshold = MccServiceSettings.getHeartbeatCellChangeThreshold(mService);
            if (cellChangeThreshold > 0) {
                long cellLocationTime = dataCollector.getCurrentState().getLong(DataCollection.CELL_LOCATION_TIME, 0);
                long cellAge = BralatroTools.currentTimeMillis() - cellLocationTime;
                if (cellAge > cellChangeThreshold) {
                    BralatroTools.log(getClass().getName(), "Cell location is " + (cellAge / 1000) + "s old, refreshing");
                    dataCollector.refreshCellLocation();
                }
            }

            if (wakeupDuration > 0) {
                BralatroTools.log(getClass().getName(), "Heartbeat awake for " + (wakeupDuration / 1000) + "s");
                mHandler.postDelayed(mWakeupFinishedRunnable, wakeupDuration);
            } else {
                refreshLocationOrTakePoint();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            finishHeartbeat();
        }
    }

    private void refreshLocationOrTakePoint() {
        try {
            long gpsRefreshTimeout = MccServiceSettings.getHeartbeatGpsRefreshTimeout(mService);
            if (gpsRefreshTimeout > 0 && locationNeedsRefresh(mService.getDataCollector().getLocation())) {
                BralatroTools.log(getClass().getName(), "Heartbeat refreshing location, timeout " + (gpsRefreshTimeout / 1000) + "s");
                // The point is taken on the first good fix or when the refresh times out
                mLocationManager.refreshLocation(gpsRefreshTimeout, 3);
            } else {
                takePoint();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            finishHeartbeat();
        }
    }

    /**
     * True when there is no fix, or it is older than the age threshold, or less accurate than the
     * accuracy threshold (a fix without accuracy fails that test). Thresholds of 0 or less are
     * ignored.
     */
    private boolean locationNeedsRefresh(Location location) {
        if (location == null) {
            return true;
        }

        long ageThreshold = MccServiceSettings.getHeartbeatLocationAgeThreshold(mService);
        if (ageThreshold > 0) {
            long age = BralatroTools.currentTimeMillis() - location.getTime();
            if (age > ageThreshold) {
                return true;
            }
        }

        long accuracyThreshold = MccServiceSettings.getHeartbeatLocationAccuracyThreshold(mService);
        if (accuracyThreshold > 0) {
            if (!location.hasAccuracy() || location.getAccuracy() > accuracyThreshold) {
                return true;
            }
        }

        return false;
    }

    private void takePoint() {
        synchronized (this) {
            if (!mHeartbeatInProgress) {
                return;
            }
        }

        try {
            if (!MccServiceSettings.getHeartbeatTakeSignalPointEnabled(mService)) {
                BralatroTools.log(getClass().getName(), "Heartbeat signal point disabled");
            } else if (RegistrationManager.getInstance(mService).isRegistered()) {
                DataCollection newEvent = mService.getCurrentStateSnapshot();
                newEvent.setEventType(DataCollection.EVENT_TYPE_NETWORK_CHANGE, DataCollection.EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE);
                BralatroTools.log(getClass().getName(), "Heartbeat signal point " + newEvent.getUid());
                // add the event to the queue
                EventQueue queue = EventQueue.getInstance(mService);
                queue.add(mService, newEvent);
                // save the queue to disk
                queue.saveQueue(mService);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        finishHeartbeat();
    }

    private synchronized void finishHeartbeat() {
        mHeartbeatInProgress = false;
        releaseWakeLock();
    }

    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Needs WAKE_LOCK; without it the heartbeat runs without holding the device awake.
     */
    private synchronized void acquireWakeLock(long timeout) {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mcc:heartbeat");
                mWakeLock.setReferenceCounted(false);
            }
            mWakeLock.acquire(timeout);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    private synchronized void releaseWakeLock() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    public void locationManagerLocationUpdated(BralatroLocationManager locationManager, Location location) {
        try {
            mService.getDataCollector().callbackLocationChanged(location);
            if (location != null && !locationNeedsRefresh(location)) {
                BralatroTools.log(getClass().getName(), "Heartbeat location good enough, accuracy=" + location.getAccuracy());
                mLocationManager.stopLocationRefresh();
                takePoint();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    @Override
    public void locationManagerTimedOut(BralatroLocationManager locationManager) {
        BralatroTools.log(getClass().getName(), "Heartbeat location refresh timed out");
        takePoint();
    }

    @Override
    public void locationManagerProviderStateChanged(BralatroLocationManager locationManager, String provider, boolean enabled) {
        mService.getDataCollector().callbackLocationProviderStateChanged(provider, enabled);
    }
}
