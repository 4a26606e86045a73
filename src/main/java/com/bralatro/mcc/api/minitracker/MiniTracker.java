package com.bralatro.mcc.api.minitracker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple class that checks the current radio state at a predefined interval (in milliseconds).
 * If a point is added to the MiniTracker, once the point is added to the history, the UI is
 * notified via the <code>MINI_TRACKER_UPDATED_ACTION</code> local broadcast. This enables the UI
 * to refresh itself every time a new point is added.
 * <p>
 * The history of points is designed to provide a lightweight snapshot of the device's connection
 * state around the time of an event.
 */
public class MiniTracker {

    /**
     * A local broadcast action which indicates the MiniTracker history has been updated as a
     * new point has been added.
     */
    public static final String MINI_TRACKER_UPDATED_ACTION = "com.bralatro.mcc.api.minitracker.MINI_TRACKER_UPDATED_ACTION";

    /**
     * Number of points to store in memory. To approximate to time periods this will be
     * <code>MAX_POINTS</code> * <code>mTrackingInterval</code>
     */
    private static final int MAX_POINTS = 2000;

    /**
     * Oldest first, newest last, capped at MAX_POINTS. At the default 5000 ms interval, 2000
     * points cover at least 10,000,000 ms (about 2.8 hours), and more when the state stays
     * unchanged.
     */
    private ArrayList<MiniTrackerPoint> mPoints;

    private boolean mTracking = false;
    private int mTrackingInterval = 5000;

    private Context mContext;
    /**
     * Each new point is compared against this. It is null until the first point, which is always
     * added.
     */
    private MiniTrackerPoint mLastPointAdded = null;

    /**
     * Alert events awaiting their delayed snapshot, keyed by start uid.
     */
    private Hashtable<String,AlertEvent> mAlertEventQueue;

    private Handler mHandler;

    private DataCollector mDataCollector;

    private Runnable mTakePointRunnable = new Runnable() {
        @Override
        public void run() {
            takePoint(true);
        }
    };

    public MiniTracker(Context context, DataCollector dataCollector) {
        mDataCollector = dataCollector;
        mContext = context;

        mPoints = new ArrayList<>();
        mAlertEventQueue = new Hashtable<>();
        // Posted runnables run on the main thread, so heartbeat points are taken there.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Start an asynchronous heartbeat that takes points from the DataCollector and adds them
     * to the history.
     *
     * @param timer must be greater than or equal to 5000
     */
    public synchronized void start(int timer) {
        // Calling start while already tracking changes nothing, not even the interval.
        if (!mTracking) {
            // A timer below 5000 ms is ignored and the previous interval is kept (5000 ms by
            // default).
            if(timer >= 5000) {
                mTrackingInterval = timer;
            }
            mTracking = true;
            // Takes the first point at once on the calling thread, and that call posts the next
            // one.
            takePoint(true);
        }
    }

    /**
     * The new timer must be greater than or equal to 5000
     * If not, the previous value will be used.
     */
    public synchronized void setTrackingInterval(int timer) {
        if (timer >= 5000) {
            mTrackingInterval = timer;
        }
    }

    public synchronized void stop() {
        // Only clears the flag. A point already posted still runs once and takes a point, but does
        // not post another.
        mTracking = false;
    }

    /**
     * Adds a point only when it differs from the last one added, so an unchanged radio state adds
     * nothing while the heartbeat keeps running. With reschedule false, one point is taken and
     * nothing is posted.
     */
    public synchronized void takePoint(boolean reschedule) {
        try {
            // Get the DataCollection
            DataCollection dc = mDataCollector.getCurrentState();

            // Add the point to the History
            if (mLastPointAdded == null) {
                mLastPointAdded = new MiniTrackerPoint(dc);

                // Keeps the history at MAX_POINTS by dropping the oldest point before appending.
                if (mPoints.size() >= MAX_POINTS) {
                    mPoints.remove(0);
                }

                BralatroTools.logInfo(getClass().getName(), "Added minitracker point: " + mLastPointAdded.toJsonObject().toString());

                mPoints.add(mLastPointAdded);

                // Refresh the UI
                sendUpdateBroadcast();

            } else {
                MiniTrackerPoint newPoint = new MiniTrackerPoint(dc);

                if (!newPoint.matchesPoint(mLastPointAdded)) {
                    mLastPointAdded = newPoint;

                    if (mPoints.size() >= MAX_POINTS) {
                        mPoints.remove(0);
                    }

                    BralatroTools.logInfo(getClass().getName(), "Added minitracker point: " + mLastPointAdded.toJsonObject().toString());

                    mPoints.add(mLastPointAdded);

                    // Refresh the UI
                    sendUpdateBroadcast();
                }
            }

            // Requeue the background process
            if (reschedule && mTracking) {
                // Reads the interval in force now, so setTrackingInterval takes effect from the
                // next scheduled point.
                mHandler.postDelayed(mTakePointRunnable, mTrackingInterval);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same as takePoint but with call statistics attached. Because the statistics are compared
     * too, a point is added when only they changed. Sends no broadcast and posts no next point.
     */
    public synchronized void takeCallScoresPoint(double callMos, int callPing, int callPingJitter) {
        try {
            // Get the DataCollection
            DataCollection dc = mDataCollector.getCurrentState();

            // Add the point to the History
            if (mLastPointAdded == null) {
                mLastPointAdded = new MiniTrackerPoint(dc);
                mLastPointAdded.setCallStats(callMos, callPing, callPingJitter);

                if (mPoints.size() >= MAX_POINTS) {
                    mPoints.remove(0);
                }

                BralatroTools.logInfo(getClass().getName(), "Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());

                mPoints.add(mLastPointAdded);

            } else {
                MiniTrackerPoint newPoint = new MiniTrackerPoint(dc);
                newPoint.setCallStats(callMos, callPing, callPingJitter);

                if (!newPoint.matchesPoint(mLastPointAdded)) {
                    mLastPointAdded = newPoint;

                    if (mPoints.size() >= MAX_POINTS) {
                        mPoints.remove(0);
                    }

                    BralatroTools.logInfo(getClass().getName(), "Added minitracker call point: " + mLastPointAdded.toJsonObject().toString());

                    mPoints.add(mLastPointAdded);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns the last point older than timestamp, followed by every point at or after it, so the
     * snapshot shows the state already in force at that moment. Relies on mPoints being in time
     * order. Points at 1000, 2000 and 3000 with timestamp 2500 give [2000, 3000]. Timestamp 5000
     * gives [3000], and an empty history gives an empty array.
     */
    public synchronized JSONArray toJsonArray(long timestamp) {
        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject prePoint = null;
            int i = 0;

            for (i = 0; i < mPoints.size(); i++) {
                MiniTrackerPoint point = mPoints.get(i);

                if (point.getTimestamp() >= timestamp) {
                    break;
                }

                prePoint = point.toJsonObject();
            }

            // Copy the last point before the timestamp into place
            if (prePoint != null) {
                jsonArray.put(prePoint);
            }

            for (; i < mPoints.size(); i++){
                MiniTrackerPoint point = mPoints.get(i);

                if (point.getTimestamp() >= timestamp) {
                    jsonArray.put(point.toJsonObject());
                }
            }
        } catch (Exception e) { }

        return jsonArray;
    }

    /**
     * Fires a broadcast with the <code>MINI_TRACKER_UPDATED_ACTION</code> action
     */
    public void sendUpdateBroadcast() {
        Intent intent = new Intent(MINI_TRACKER_UPDATED_ACTION);
        BralatroTools.sendLocalBroadcast(mContext, intent);
    }

    /**
     * Update all pending AlertEvents with the new GPS location
     *
     * @return true if any pending AlertEvent was updated
     */
    public synchronized boolean locationUpdated(Location location) {
        try {
            int updateCount = 0;

            // Both the start and the end location are tried for every pending event. True is
            // returned if at least one was updated.
            Enumeration<String> enumeration = mAlertEventQueue.keys();
            while (enumeration.hasMoreElements()) {
                String uid = enumeration.nextElement();
                AlertEvent alertEvent = mAlertEventQueue.get(uid);
                if (alertEvent.updateStartLocation(location)) {
                    updateCount++;
                    BralatroTools.log(getClass().getName(), "Updated start location for AlertEvent " + uid);
                }
                if (alertEvent.updateEndLocation(location)) {
                    updateCount++;
                    BralatroTools.log(getClass().getName(), "Updated end location for AlertEvent " + uid);
                }
            }

            if (updateCount > 0) {
                return true;
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        return false;
    }

    /**
     * Takes a snapshot of the MiniTracker history that relates to the given <code>alertEvent</code> and attaches this snapshot in a json_call_service_tracker_points parameter to the given <code>alertEvent</code>.
     * <p>
     * Adds the <code>alertEvent</code> to the EventQueue when finished.
     *
     * @param startTimestamp the time to take the snapshot from
     * @param snapshotLength how far before the start time the snapshot begins
     * @param delayMillis how long to wait before taking the snapshot
     */
    public  synchronized void takeMiniTrackerSnapshot(AlertEvent alertEvent, long startTimestamp, long snapshotLength, int delayMillis) {
        try {
            final long timestamp = startTimestamp;
            final long snapshotOffset= snapshotLength;
            // The event waits in mAlertEventQueue under its start uid until the snapshot is
            // queued, so locationUpdated can still fill in its locations during the delay. A
            // second event with the same uid replaces the first.
            final String uid = alertEvent.getStartUid();

            // Add the event to the pending event queue
            mAlertEventQueue.put(uid, alertEvent);

            // If delay is zero then don't use a timer
            if (delayMillis == 0) {
                queueMiniTrackerSnapshot(uid, timestamp, snapshotOffset);

            } else {
                // Hold a wake lock to make sure we can finish the delayed task
                if (BralatroTools.checkSelfPermission(mContext, "android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED) {
                    try {
                        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiniTracker");
                        // The timeout form releases the lock by itself 5000 ms after the delay
                        // ends. A 30000 ms delay holds it for up to 35000 ms.
                        wakeLock.acquire(delayMillis + 5000);
                    } catch (Exception ex) {

                    }
                }

                // The delayed snapshot runs on the main thread, whatever thread called this
                // method.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queueMiniTrackerSnapshot(uid, timestamp, snapshotOffset);
                    }
                }, delayMillis);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Holds this object's lock throughout, so no point can be added while the history is read. For
     * a "call" event it keeps the history from snapshotOffset before the call start, cuts it off
     * where a following call begins, and measures how long the device took to get back onto LTE
     * after the call. Every event type is then handed to the EventQueue and dropped from the
     * pending table.
     */
    private synchronized void queueMiniTrackerSnapshot(String uid, long timestamp, long snapshotOffset){
        try {
            BralatroTools.log(getClass().getName(), "Taking service state snapshot ... (from " + timestamp + " for " + uid + ")");

            AlertEvent pendingEvent = mAlertEventQueue.get(uid);
            String eventType = pendingEvent.getStartDataCollection().getString("json_event_type");

            int csfbTime = pendingEvent.getStartDataCollection().getInt("json_call_csfb_time", 0);

            JSONArray snapshotArray = null;

            // Only call events get a snapshot. Other event types are queued unchanged.
            if (eventType.equals("call")) {
                // History from the offset before the call start onwards
                snapshotArray = toJsonArray(timestamp - snapshotOffset);

                // CALL START
                boolean wasLteCall = false;

                // CALL END
                int callEndIndex = -1;
                boolean wasLteEnd = false;

                long idleTimestamp = 0;
                long lteReturnTime = 0;

                // 0 = call start not yet found, 1 = in the call, 2 = call has ended. The state
                // only ever moves forward.
                int state = 0;

                for (int i = 0; i < snapshotArray.length(); i++) {
                    try {
                        JSONObject jsonObject = snapshotArray.optJSONObject(i);
                        long time = jsonObject.getLong("time");
                        String callState = jsonObject.getString("call_state");
                        String tech = jsonObject.getString("technology");

                        if (callState.equals("off_hook")) {
                            if (state == 0) {
                                // Find the record for the start of the call
                                if (Math.abs(time - timestamp) < 1000) {
                                    wasLteCall = tech.equals("lte");
                                    state = 1;

                                    BralatroTools.log(getClass().getName(), "Found call start: LTE="+wasLteCall);

                                } else {
                                    BralatroTools.log(getClass().getName(), "Invalid call start " + time + " != " + timestamp);
                                    continue;
                                }
                            } else if (state >= 2 && callEndIndex == -1) {
                                callEndIndex = i;
                            }

                        } else if (callState.equals("ringing")) {
                            if (state >= 2 && callEndIndex == -1) {
                                callEndIndex = i;
                            }

                        } else if (callState.equals("idle")) {
                            if (state == 1) {
                                state = 2;
                                // The continue skips the idle record itself, so it can never count
                                // as the LTE return point.
                                idleTimestamp = time;
                                wasLteEnd = tech.equals("lte");
                                continue;
                            }
                        }

                        // When the call ended on LTE, no return time is measured. Otherwise the
                        // first LTE record after idle sets it once: idle at 50000 on umts and lte
                        // at 53500 gives 3500 ms.
                        if (!wasLteEnd) {
                            if (tech.equals("lte")) {
                                if (idleTimestamp > 0 && lteReturnTime==0) {
                                    lteReturnTime = time - idleTimestamp;
                                    BralatroTools.log(getClass().getName(), "Calculated LTE Return Time: " + lteReturnTime);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A malformed record leaves the snapshot untruncated
                        callEndIndex = -1;
                        break;
                    }
                }

                if (callEndIndex > -1) {
                    try {
                        JSONArray tmpSnapshot = new JSONArray();
                        // Copies records 0 to callEndIndex-1, so the record that starts the next
                        // call is excluded.
                        for (int i = 0; i < callEndIndex; i++) {
                            tmpSnapshot.put(snapshotArray.get(i));
                        }
                        snapshotArray = tmpSnapshot;
                    } catch (Exception e) { }
                }

                // The data collection for the end of the call will now contain the history
                pendingEvent.getEndDataCollection().putString("json_call_service_tracker_points", snapshotArray.toString(), false);

                // Only report the LTE return time for non-WiFi calls that did not start on LTE or that used CSFB
                if (!pendingEvent.getStartDataCollection().getBoolean("json_is_wifi_call", false) && lteReturnTime > 0) {
                    if (!wasLteCall || csfbTime > 0) {
                        BralatroTools.log(getClass().getName(), "Setting LTE Return Time: " + lteReturnTime);

                        // Store the dur in the call start and call end points
                        pendingEvent.getStartDataCollection().putLong("json_call_lte_return_time", lteReturnTime, false);
                        pendingEvent.getEndDataCollection().putLong("json_call_lte_return_time", lteReturnTime, false);
                    }

                }
            }

            // Add the event to the queue
            EventQueue eventQueue = EventQueue.getInstance(mContext);
            eventQueue.add(mContext, pendingEvent);

            // Save the queue to disk immediately
            eventQueue.saveQueue(mContext);

            // Remove from the queue (we no longer need the event reference)
            mAlertEventQueue.remove(uid);

        } catch (Exception e) { }

    }

    /**
     * Returns the stored newest point itself, or null when the history is empty.
     */
    public synchronized MiniTrackerPoint getLatestPoint() {
        try {
            if (mPoints.size() > 0) {
                return mPoints.get(mPoints.size()-1);
            }
        } catch (Exception e) { }

        return null;
    }
}
