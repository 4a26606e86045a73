package host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ui.BoundActivity;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app under Robolectric: grants the permissions that the user grants,
 * lets time pass, fires the alarms that come due and runs the services that the app starts.
 */
public class Phone {

    /** The handset: an operator SIM in slot 0 on the manifest's network (234/10), in service on LTE, a battery and a GPS fix. */
    public static void setUpHandset() {
        SERVICES.clear();
        // the phone's clock shows today's date (the app's classes read Robolectric's clock)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // the permissions that installing the app grants
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager stm = shadowOf(tm);
        ShadowSubscriptionManager.putPhoneId(1, 0);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("234").setMnc("10").buildSubscriptionInfo());
        stm.setTelephonyManagerForSubscriptionId(1, tm);
        stm.setSimState(TelephonyManager.SIM_STATE_READY);
        stm.setSimOperator("23410");
        stm.setSimOperatorName("Bralatro");
        stm.setSimCountryIso("gb");
        stm.setSimSerialNumber("8944100000000000001");
        stm.setSubscriberId("234100000000001");
        stm.setImei("350000000000001");
        stm.setLine1Number("447700900001");
        stm.setNetworkOperator("23410");
        stm.setNetworkOperatorName("Bralatro");
        stm.setNetworkCountryIso("gb");
        stm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setDataState(TelephonyManager.DATA_CONNECTED);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        stm.setServiceState(serviceState);
        stm.setCellLocation(new GsmCellLocation() {{ setLacAndCid(4100, 123456); }});

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        app.sendStickyBroadcast(battery);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(12);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        setUpMediaPlayer();
    }

    /** Another SIM in slot 0, from the operator with this MCC+MNC. */
    public static void setSim(String mccMnc) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setMcc(mccMnc.substring(0, 3)).setMnc(mccMnc.substring(3)).buildSubscriptionInfo());
    }

    /**
     * Lets ms pass in steps of ten seconds at most: the main looper runs, the alarms that come due
     * fire and the services that the app starts run. The app's classes are instrumented
     * (robolectric.properties), so their clock is the one that passes here.
     */
    public static void passTime(long ms) throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long passed = 0;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    shadowOf(am).fireAlarm(alarm);
                }
            }
            runStartedServices();
            if (passed >= ms) {
                break;
            }
            long step = Math.min(10_000, ms - passed);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            passed += step;
        }
    }

    /** Writes what the activity's window shows to a PNG in the start's folder (start.dir, default target/start). */
    public static File screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("start.dir", "target/start"), name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen: " + out.getPath());
        return out;
    }

    private static final Map<String, Service> SERVICES = new HashMap<>();

    /** The running instance of a service of the app, created as the system does on its first start or bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service service = SERVICES.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).create().get();
            SERVICES.put(cls.getName(), service);
            // what a bindService call for it is handed
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(new Intent()));
        }
        return (T) service;
    }

    /** Runs each service start that the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                continue;
            }
            service((Class<? extends Service>) Class.forName(cn.getClassName())).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Opens the activity that the app has started last, as the system would: the app's activities
     * that bind MccService (Bound*) find it created, as BIND_AUTO_CREATE does.
     */
    @SuppressWarnings("unchecked")
    public static Activity openStartedActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (BoundActivity.class.isAssignableFrom(cls) || BoundFragmentActivity.class.isAssignableFrom(cls)) {
            service(MccService.class);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        passTime(0);
        return activity;
    }

    /** The user grants every permission that the activity asked for last. */
    public static void grantRequestedPermissions(Activity activity) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        passTime(0);
    }

    /** Waits, letting time pass, until the condition holds (work on the app's own threads and the network is real). */
    public static void until(BooleanSupplier condition, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + maxMs + " ms");
            }
            Thread.sleep(50);
            runStartedServices();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The user taps the view with this id in the activity. */
    public static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        passTime(0);
    }

    /**
     * Waits, letting time pass, until an event of this type (its "event_type" as uploaded, e.g.
     * "youtubetest") has reached the stand-in server in an upload of queued events; returns the first.
     */
    public static org.json.JSONObject untilEvent(host.server.StandInServer server, String type, long maxMs) throws Exception {
        org.json.JSONObject[] found = new org.json.JSONObject[1];
        try {
            until(() -> (found[0] = uploadedEvent(server, type)) != null, maxMs);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder();
            for (host.server.StandInServer.Upload upload : server.getUploads("jsoncollectionhandler.ashx")) {
                seen.append(upload.body.length() > 20000 ? upload.body.substring(0, 20000) + "..." : upload.body).append('\n');
            }
            throw new AssertionError("no event " + type + " within " + maxMs + " ms; uploads:\n" + seen);
        }
        return found[0];
    }

    /** The first event of this type ("event_type" as uploaded) that the server received, or null. */
    public static org.json.JSONObject uploadedEvent(host.server.StandInServer server, String type) {
        for (host.server.StandInServer.Upload upload : server.getUploads("jsoncollectionhandler.ashx")) {
            try {
                org.json.JSONArray events = new org.json.JSONArray(upload.body);
                for (int i = 0; i < events.length(); i++) {
                    org.json.JSONObject event = events.getJSONObject(i);
                    if (type.equals(event.optString("event_type"))) {
                        return event;
                    }
                }
            } catch (org.json.JSONException e) {
                // not a list of events
            }
        }
        return null;
    }

    /**
     * The phone's media player (Robolectric's ShadowMediaPlayer) plays what it is given: a stream over
     * HTTP is opened through the phone's network (its first 256 KiB read while the player prepares,
     * the rest read in the background as it plays) and plays for the duration its MP4 header gives,
     * or its length at 1 Mbit/s; a stream that cannot be opened is an error for the player. Anything
     * else (the app's own raw videos) plays for ten seconds.
     */
    public static void setUpMediaPlayer() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(dataSource -> streamInfo(
                org.robolectric.util.ReflectionHelpers.getField(dataSource, "dataSource")));
    }

    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo streamInfo(String uri) {
        if (!uri.startsWith("http")) {
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10_000, 0);
        }
        int head = 256 * 1024;
        try {
            long began = System.currentTimeMillis();
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Range", "bytes=0-" + (head - 1));
            byte[] start;
            long length;
            try (java.io.InputStream in = connection.getInputStream()) {
                String range = connection.getHeaderField("Content-Range");
                length = range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1)) : connection.getContentLengthLong();
                start = in.readAllBytes();
            }
            int prepared = (int) (System.currentTimeMillis() - began);
            java.util.concurrent.atomic.AtomicLong loaded = new java.util.concurrent.atomic.AtomicLong(start.length);
            if (length > start.length) {
                Thread rest = new Thread(() -> {
                    try {
                        java.net.HttpURLConnection more = (java.net.HttpURLConnection) new java.net.URL(uri).openConnection();
                        more.setRequestProperty("Range", "bytes=" + start.length + "-");
                        try (java.io.InputStream in = more.getInputStream()) {
                            byte[] buffer = new byte[16 * 1024];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                loaded.addAndGet(n);
                            }
                        }
                    } catch (java.io.IOException e) {
                        // the player stopped
                    }
                }, "MediaPlayerLoader");
                rest.setDaemon(true);
                rest.start();
            }
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(mp4DurationMs(start, length), prepared);
            // as it plays: the first frame is shown, and each second the player tells how much of the stream it holds
            info.scheduleInfoAtOffset(1, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            for (int offset = 1000; offset < info.duration; offset += 1000) {
                info.scheduleEventAtOffset(offset, (player, shadow) -> bufferingUpdate(player, (int) (100 * loaded.get() / Math.max(1, length))));
            }
            return info;
        } catch (Exception e) {
            System.out.println("[phone] media player cannot open " + uri + ": " + e);
            return null;
        }
    }

    /** The duration in an MP4's movie header (mvhd), else the length at 1 Mbit/s. */
    private static int mp4DurationMs(byte[] data, long length) {
        for (int i = 4; i + 28 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                int version = box.get() & 0xff;
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        }
        return (int) (length * 8 / 1000);
    }

    /** The display makes the surfaces of the activity's SurfaceViews (a VideoView's among them), as when they are shown. */
    public static void showSurfaces(Activity activity) throws Exception {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
            if (view instanceof android.view.SurfaceView) {
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
                }
            }
        }
        passTime(0);
    }

    /**
     * As until, and the alarms that come due meanwhile fire: time passes in step with the real
     * time that the app's network work takes.
     */
    public static void untilWithAlarms(BooleanSupplier condition, long maxMs) throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        until(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    shadowOf(am).fireAlarm(alarm);
                }
            }
            return condition.getAsBoolean();
        }, maxMs);
    }

    /** As untilEvent, with the alarms that come due meanwhile fired (untilWithAlarms). */
    public static org.json.JSONObject untilEventWithAlarms(host.server.StandInServer server, String type, long maxMs) throws Exception {
        untilWithAlarms(() -> uploadedEvent(server, type) != null, maxMs);
        return uploadedEvent(server, type);
    }

    /** Hands the media player's buffering listener (set on the MediaPlayer itself) how much of the stream is in. */
    private static void bufferingUpdate(android.media.MediaPlayer player, int percent) {
        try {
            java.lang.reflect.Field field = android.media.MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
            field.setAccessible(true);
            android.media.MediaPlayer.OnBufferingUpdateListener listener = (android.media.MediaPlayer.OnBufferingUpdateListener) field.get(player);
            if (listener != null) {
                listener.onBufferingUpdate(player, Math.min(100, percent));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
