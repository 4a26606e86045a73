package host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.content.pm.ResolveInfo;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ui.BoundActivity;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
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

    /**
     * The handset: an operator SIM in slot 0 on the manifest's network (234/10), in service on LTE with
     * its mobile link up, a battery, 4 GB of RAM, a GPS fix and an H.264 decoder up to 1920x1080.
     */
    public static void setUpHandset() throws Exception {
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
        setRam(4L << 30);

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
        mobileDataOnLte();
        radioLink(true);
        setUpMediaPlayer();
        // H.264 High profile, level 4 (1080p), as the codec list reports it to a player
        android.media.MediaCodecInfo.CodecProfileLevel level4 = new android.media.MediaCodecInfo.CodecProfileLevel();
        level4.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level4.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.decoder").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[] {level4})
                        .setColorFormats(new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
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
            // what a bindService call for it (and for no other service) is handed
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), cls),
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

    /** An open (unsecured) Wi-Fi hotspot as a scan reports it. */
    public static android.net.wifi.ScanResult openHotspot(String ssid, String bssid, int levelDbm) {
        return org.robolectric.shadows.ShadowScanResult.newInstance(ssid, bssid, "[ESS]", levelDbm, 2412);
    }

    /** The phone's Wi-Fi scan completes with these results, each stamped with the time it was seen: the system broadcasts SCAN_RESULTS_AVAILABLE. */
    public static void wifiScan(android.net.wifi.ScanResult... results) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (android.net.wifi.ScanResult result : results) {
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
        }
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        passTime(0);
    }

    /** The notification the app has posted under this id, or null (what the status bar shows). */
    public static android.app.Notification notification(int id) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** The user taps the app's notification with this id: its intent is sent (an auto-cancel one goes), and the activity it starts opens. */
    public static Activity tapNotification(int id) throws Exception {
        android.app.Notification tapped = notification(id);
        tapped.contentIntent.send();
        if ((tapped.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            ((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
        return openStartedActivity();
    }

    /** The phone's total RAM, in bytes. */
    public static void setRam(long bytes) {
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = bytes;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** Another app installed on the phone, known by its package name: the developer's, signed with this app's key. */
    public static void installApp(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        android.content.pm.Signature[] developerKey = {new android.content.pm.Signature("dec0de01")};
        info.signatures = developerKey;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = developerKey;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A file on the phone's (mounted) storage, in the app's own folder there: path is relative to it. */
    public static File putOnStorage(String path, String text) throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * The radio reports a new service state (ServiceState.STATE_*) on the network with this MCC+MNC,
     * roaming when its country is not the SIM's.
     */
    public static void serviceState(int state, String networkMccMnc) throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = !networkMccMnc.substring(0, 3).equals(tm.getSimOperator().substring(0, 3));
        shadowOf(tm).setNetworkOperator(networkMccMnc);
        shadowOf(tm).setIsNetworkRoaming(roaming);
        shadowOf(tm).setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(state).setDataRegState(state).setRoaming(roaming).build());
        passTime(0);
    }

    /** Mobile data becomes available and connected, or is lost: the phone broadcasts the connectivity change. */
    public static void mobileData(boolean connected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, connected, connected);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(connected ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
        radioLink(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        passTime(0);
    }

    /** The call state (TelephonyManager.CALL_STATE_*) changes: off hook when a call starts, idle when it ends. */
    public static void callState(int state) throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        passTime(0);
    }

    /** The LTE signal (RSRP, dBm) changes. */
    public static void signal(int rsrp) throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(100).build())).build());
        passTime(0);
    }

    /** The phone moves to another cell. */
    public static void cell(int lac, int cid) throws Exception {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(
                new GsmCellLocation() {{ setLacAndCid(lac, cid); }});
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

    /** The user taps what shows this text in the activity's window (a list or grid item, a button). */
    public static void tapText(Activity activity, String text) throws Exception {
        ShadowLooper.idleMainLooper();
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                passTime(0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        passTime(0);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The active data connection is the SIM's mobile data, connected on LTE, as the handset's network type says. */
    public static void mobileDataOnLte() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** How long a call the app places lasts before the far end hangs up. */
    public static long sCallLengthMs = 4_000;
    /** How long a call the app places rings before the far end answers (unanswered if not before it hangs up). */
    public static long sCallAnswerMs = 1_500;

    private static Object sLastSms;
    private static android.app.PendingIntent sDeliveryReport;
    private static long sCallEndsAt = -1;
    private static long sCallAnswersAt = -1;
    /** The in-call service of the app's dialler, which the phone binds for a call. */
    private static IInCallService sDialler;

    /**
     * One step of the phone's network for SMS and calls: a text the app sent is reported sent, then
     * delivered, through its PendingIntents; a call the app placed (ACTION_CALL) goes off-hook, and idle
     * again when the far end hangs up after sCallLengthMs. The dialler's in-call service, if the app
     * declares one, is bound and told the call dialling, active when answered after sCallAnswerMs, and
     * disconnected with its cause; its hang-up ends the call. Call it while time passes, e.g. in until's condition.
     */
    @SuppressWarnings("unchecked")
    public static void smsAndCalls() {
        try {
            Application app = RuntimeEnvironment.getApplication();
            org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms =
                    shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
            if (sDeliveryReport != null) {
                // the delivery report comes after the sent report has been handled
                app.sendOrderedBroadcast(shadowOf(sDeliveryReport).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
                sDeliveryReport = null;
            }
            if (sms != null && sms != sLastSms) {
                sLastSms = sms;
                if (sms.getSentIntent() != null) {
                    app.sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
                }
                sDeliveryReport = sms.getDeliveryIntent();
            }
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            Intent started = shadowOf(app).peekNextStartedActivity();
            if (started != null && Intent.ACTION_CALL.equals(started.getAction())) {
                shadowOf(app).getNextStartedActivity();
                shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, started.getData().getSchemeSpecificPart());
                sCallEndsAt = SystemClock.elapsedRealtime() + sCallLengthMs;
                sCallAnswersAt = SystemClock.elapsedRealtime() + sCallAnswerMs;
                ResolveInfo dialler = app.getPackageManager().resolveService(new Intent(InCallService.SERVICE_INTERFACE)
                        .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
                sDialler = null;
                if (dialler != null && dialler.serviceInfo.metaData.getBoolean(TelecomManager.METADATA_IN_CALL_SERVICE_UI)) {
                    Service service = service((Class<? extends Service>) Class.forName(dialler.serviceInfo.name));
                    org.robolectric.util.ReflectionHelpers.setField(service, "mPhone", null); // Robolectric's, without telecom's adapter
                    sDialler = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
                    sDialler.setInCallAdapter((IInCallAdapter) java.lang.reflect.Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                            new Class<?>[] {IInCallAdapter.class}, (proxy, method, args) -> {
                                if (method.getName().equals("disconnectCall") && sCallEndsAt >= 0) {
                                    endCall(tm, new DisconnectCause(DisconnectCause.LOCAL, "LOCAL"));
                                }
                                return null;
                            }));
                    sDialler.addCall(dialler(Call.STATE_DIALING, null));
                }
            } else if (sCallAnswersAt >= 0 && sCallAnswersAt < sCallEndsAt && SystemClock.elapsedRealtime() >= sCallAnswersAt) {
                sCallAnswersAt = -1;
                if (sDialler != null) {
                    sDialler.updateCall(dialler(Call.STATE_ACTIVE, null));
                }
            } else if (sCallEndsAt >= 0 && SystemClock.elapsedRealtime() >= sCallEndsAt) {
                endCall(tm, new DisconnectCause(DisconnectCause.REMOTE, "NORMAL"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The call ends (idle), and the dialler hears it disconnected with this cause. */
    private static void endCall(TelephonyManager tm, DisconnectCause cause) throws Exception {
        sCallEndsAt = -1;
        sCallAnswersAt = -1;
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        if (sDialler != null) {
            sDialler.updateCall(dialler(Call.STATE_DISCONNECTED, cause));
        }
    }

    /** The placed call in this state, as telecom hands it to an in-call service. */
    private static ParcelableCall dialler(int state, DisconnectCause cause) {
        return new ParcelableCall.ParcelableCallBuilder().setId("call").setState(state).setDisconnectCause(cause)
                .setChildCallIds(new java.util.ArrayList<>()).setConferenceableCallIds(new java.util.ArrayList<>()).createParcelableCall();
    }

    /**
     * The phone roams onto another country's network (MCC+MNC, e.g. "20810"): the radio reports the
     * operator, roaming service and the new cell, and the listeners of the cell location hear of it.
     */
    public static void roamOnto(String mccMnc, int lac, int cid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager stm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        stm.setNetworkOperator(mccMnc);
        stm.setNetworkOperatorName("Roaming partner " + mccMnc);
        stm.setIsNetworkRoaming(true);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        serviceState.setRoaming(true);
        serviceState.setOperatorName("Roaming partner " + mccMnc, "Roaming " + mccMnc, mccMnc);
        stm.setServiceState(serviceState);
        stm.setCellLocation(new GsmCellLocation() {{ setLacAndCid(lac, cid); }});
        passTime(0);
    }

    /**
     * A text message arrives from this sender, as the radio delivers it: SMS_RECEIVED with its
     * 3GPP SMS-DELIVER PDU (GSM 7-bit text). The radio holds BROADCAST_SMS; under Robolectric the
     * sender is the app's own process, so the phone holds it there while it delivers.
     */
    public static void receiveSms(String from, String text) throws Exception {
        java.io.ByteArrayOutputStream pdu = smsDeliverFrom(from, 0); // GSM 7-bit default alphabet
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                packed.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            packed.write(acc & 0xff);
        }
        pdu.write(packed.toByteArray());
        deliverSms(pdu.toByteArray());
    }

    /** Digits as GSM semi-octets: each pair swapped, an odd count padded with F. */
    private static byte[] semiOctets(String digits) {
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            out[i / 2] |= (byte) (i % 2 == 0 ? d : d << 4);
        }
        if (digits.length() % 2 == 1) {
            out[out.length - 1] |= (byte) 0xf0;
        }
        return out;
    }

    /** The phone moves these bytes over mobile data: TrafficStats counts them, in its mobile and its total counters. */
    public static void moveMobileData(int received, int sent) {
        int rx = (int) Math.max(0, android.net.TrafficStats.getMobileRxBytes()) + received;
        int tx = (int) Math.max(0, android.net.TrafficStats.getMobileTxBytes()) + sent;
        org.robolectric.shadows.ShadowTrafficStats.setMobileRxBytes(rx);
        org.robolectric.shadows.ShadowTrafficStats.setMobileTxBytes(tx);
        org.robolectric.shadows.ShadowTrafficStats.setTotalRxBytes((int) Math.max(0, android.net.TrafficStats.getTotalRxBytes()) + received);
        org.robolectric.shadows.ShadowTrafficStats.setTotalTxBytes((int) Math.max(0, android.net.TrafficStats.getTotalTxBytes()) + sent);
    }

    /** The battery reports its level, status and power source (BatteryManager.BATTERY_*), as the sticky ACTION_BATTERY_CHANGED. */
    public static void battery(int level, int status, int plugged) throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        passTime(0);
    }

    /** The phone joins a Wi-Fi network, which becomes its active connection (as a hotel's or a home's does). */
    public static void joinWifi(String ssid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        passTime(0);
    }

    private static Process sRadioLink;

    /**
     * The mobile data link comes up or goes down: stubs/host/radio_link.py, a TUN link whose far end
     * (the settings' mos.example, and probe.example for the machine's ping) answers pings after the
     * link's round trip. It needs root; without it the link stays down and says why.
     */
    private static void radioLink(boolean up) throws Exception {
        if (up && sRadioLink == null) {
            Process link = new ProcessBuilder("python3", "stubs/host/radio_link.py").redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(link.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.equals("up")) {
                System.err.println("radio link: " + line);
            }
            sRadioLink = line != null ? link : null;
        } else if (!up && sRadioLink != null) {
            sRadioLink.destroy();
            sRadioLink.waitFor();
            sRadioLink = null;
        }
    }

    /** The GPS gives a new fix at the handset's place, now: what a location request that is waiting for one gets. */
    public static void newGpsFix() throws Exception {
        moveTo(51.5007, -0.1246, 12);
    }

    /** The fragment that the activity's R.id.fragment_container shows now. */
    public static androidx.fragment.app.Fragment shownFragment(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(com.bralatro.datalogger.R.id.fragment_container);
    }

    /** The user taps the entry at this position of the list (a RecyclerView) with this id. */
    public static void tapListEntry(Activity activity, int listId, int position) throws Exception {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        passTime(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        passTime(0);
    }

    /** The user presses the back key. */
    public static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        passTime(0);
    }

    /** Opens one of the app's activities as a tap on the app's notification does (a new task). */
    public static Activity openActivity(Class<? extends Activity> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return openStartedActivity();
    }

    /** The handset's shared storage (the "SD card") is mounted, with the room that the JVM's disk has. */
    public static void mountStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** The user taps the entry at this position of a list or grid (an AdapterView) that the activity shows. */
    public static void tapAdapterEntry(android.widget.AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        passTime(0);
    }

    /** The system takes an activity that has finished off the screen: paused, stopped and destroyed. */
    public static void closeFinished(Activity activity) throws Exception {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        passTime(0);
    }

    /** The map that the screen shows now: the last shown Google Maps fragment of the activity (or of its fragments). */
    public static com.google.android.gms.maps.GoogleMap map(Activity activity) throws Exception {
        com.google.android.gms.maps.SupportMapFragment found = findMapFragment(
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
        if (found == null) {
            throw new AssertionError("no map on the screen");
        }
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        found.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static com.google.android.gms.maps.SupportMapFragment findMapFragment(androidx.fragment.app.FragmentManager fm) {
        com.google.android.gms.maps.SupportMapFragment found = null;
        for (androidx.fragment.app.Fragment fragment : fm.getFragments()) {
            if (!fragment.isVisible()) {
                continue;
            }
            if (fragment instanceof com.google.android.gms.maps.SupportMapFragment) {
                found = (com.google.android.gms.maps.SupportMapFragment) fragment;
            }
            com.google.android.gms.maps.SupportMapFragment child = findMapFragment(fragment.getChildFragmentManager());
            if (child != null) {
                found = child;
            }
        }
        return found;
    }

    /** The user taps the map on the screen where it shows this place (a marker drawn there takes the tap). */
    public static void tapMap(Activity activity, double latitude, double longitude) throws Exception {
        com.google.android.gms.maps.GoogleMap map = map(activity);
        com.google.android.gms.maps.SupportMapFragment fragment = findMapFragment(
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
        android.graphics.Point point = map.getProjection().toScreenLocation(
                new com.google.android.gms.maps.model.LatLng(latitude, longitude));
        View view = fragment.getView();
        if (point.x < 0 || point.y < 0 || point.x >= view.getWidth() || point.y >= view.getHeight()) {
            throw new AssertionError("the map does not show " + latitude + "," + longitude + " now");
        }
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float x = origin[0] + point.x;
        float y = origin[1] + point.y;
        long down = SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        passTime(0);
    }

    /**
     * What the map's renderer fetches for the tile under the camera from each tile overlay the app
     * has added: the tile's bytes as its URL answers them (null where the provider gives no URL).
     */
    public static java.util.List<byte[]> fetchMapTiles(com.google.android.gms.maps.GoogleMap map) throws Exception {
        com.google.android.gms.maps.model.CameraPosition camera = map.getCameraPosition();
        int zoom = (int) camera.zoom;
        int n = 1 << zoom;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        int x = (int) Math.floor((camera.target.longitude + 180.0) / 360.0 * n);
        int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n);
        java.util.List<byte[]> tiles = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.TileOverlayOptions overlay : map.getTileOverlays()) {
            java.net.URL url = overlay.getTileProvider().getTileUrl(x, y, zoom);
            if (url == null) {
                tiles.add(null);
                continue;
            }
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            try (java.io.InputStream in = connection.getInputStream()) {
                tiles.add(in.readAllBytes());
            } finally {
                connection.disconnect();
            }
        }
        return tiles;
    }

    /** The phone gets a new GPS fix here, now. */
    public static void moveTo(double latitude, double longitude, float accuracy) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        passTime(0);
    }

    /** Whether the activity's window shows this text now. */
    public static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The user taps a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the alert dialog shown last. */
    public static void tapDialogButton(int which) throws Exception {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            throw new AssertionError("no alert dialog shown: " + dialog);
        }
        passTime(0);
    }

    /** The WebView that the activity's window shows. */
    public static android.webkit.WebView webView(Activity activity) {
        View view = findWebView(activity.getWindow().getDecorView());
        if (view == null) {
            throw new AssertionError("no web page on the screen");
        }
        return (android.webkit.WebView) view;
    }

    private static View findWebView(View view) {
        if (view instanceof android.webkit.WebView && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the phone's WebView does with the page the app asked it to load last: fetches it over
     * HTTP and tells the app's clients that it started and finished, or that it failed with the
     * server's status. Returns the page's HTML (null when it failed).
     */
    public static String loadWebPage(Activity activity) throws Exception {
        android.webkit.WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
                if (client != null) {
                    client.onReceivedError(webView, android.webkit.WebViewClient.ERROR_UNKNOWN, "HTTP " + status, url);
                }
                passTime(0);
                return null;
            }
            String html;
            try (java.io.InputStream in = connection.getInputStream()) {
                html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            passTime(0);
            return html;
        } finally {
            connection.disconnect();
        }
    }

    /** The user taps a link to this URL on the web page: the app's client may take it, else the WebView loads it. */
    public static void followWebLink(Activity activity, String url) throws Exception {
        android.webkit.WebView webView = webView(activity);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        passTime(0);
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

    /** The user turns the screen on (true) or off (false): the power manager reports it and the system broadcasts it. */
    public static void screen(boolean on) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        passTime(0);
    }

    /**
     * A text message of this message class (0-3: class 0 is a flash SMS; -1 for none) arrives from
     * this sender, as the radio delivers it: SMS_RECEIVED with its 3GPP SMS-DELIVER PDU, the text in
     * UCS-2, whose data coding scheme carries the class. Delivered as receiveSms(from, text) does.
     */
    public static void receiveSms(String from, String text, int messageClass) throws Exception {
        java.io.ByteArrayOutputStream pdu = smsDeliverFrom(from, messageClass < 0 ? 0x08 : 0x18 | messageClass); // UCS-2, with the message class if any
        byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body);
        deliverSms(pdu.toByteArray());
    }

    /** The radio delivers this PDU: SMS_RECEIVED, sent while the phone holds BROADCAST_SMS. */
    private static void deliverSms(byte[] pdu) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu});
        sms.putExtra("format", "3gpp");
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        app.sendBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        passTime(0);
        shadowOf(app).denyPermissions(Manifest.permission.BROADCAST_SMS);
    }

    /**
     * The network reports this result (Activity.RESULT_OK or an SmsManager.RESULT_ERROR_*) for the
     * last text the app sent through SmsManager, whose number and text are returned (null if none).
     */
    public static org.robolectric.shadows.ShadowSmsManager.TextSmsParams smsSent(int result) throws Exception {
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sent = lastSms();
        if (sent != null && sent.getSentIntent() != null) {
            sent.getSentIntent().send(RuntimeEnvironment.getApplication(), result, null);
        }
        passTime(0);
        return sent;
    }

    /** The last text the app sent through SmsManager, as the phone's sent messages hold it (null if none). */
    public static org.robolectric.shadows.ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Forgets the texts sent so far, so that the next one can be told apart. */
    public static void clearSms() {
        shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** The user taps the view with this id in the dialog shown last (a dialog with its own layout, not an alert's buttons). */
    public static void tapInDialog(int id) throws Exception {
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        if (view == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows view " + id + ": " + dialog);
        }
        view.performClick();
        passTime(0);
    }

    /** All the text that the rows of the list show, each followed by '|'. */
    public static String listTexts(android.widget.ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), sb);
        }
        return sb.toString();
    }

    /** All the text that the view and its children show, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        texts(view, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append('|');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /**
     * The user taps the operator grid's tile with this label: one of the root grid's large sections,
     * else an entry of the list or grid that the screen shows (a subgrid, "More").
     */
    public static void tapGridTile(Activity grid, String label) throws Exception {
        int[][] sections = {{com.bralatro.datalogger.R.id.section1, com.bralatro.datalogger.R.id.section1_label},
                {com.bralatro.datalogger.R.id.section2, com.bralatro.datalogger.R.id.section2_label},
                {com.bralatro.datalogger.R.id.section3, com.bralatro.datalogger.R.id.section3_label},
                {com.bralatro.datalogger.R.id.section4, com.bralatro.datalogger.R.id.section4_label}};
        for (int[] section : sections) {
            View shown = grid.findViewById(section[0]);
            android.widget.TextView text = grid.findViewById(section[1]);
            if (shown != null && shown.isShown() && text.getText().toString().equals(label)) {
                shown.performClick();
                passTime(0);
                return;
            }
        }
        for (int id : new int[] {com.bralatro.datalogger.R.id.list_view, com.bralatro.datalogger.R.id.grid_view}) {
            View view = grid.findViewById(id);
            if (view instanceof android.widget.AbsListView && view.isShown()) {
                android.widget.AbsListView list = (android.widget.AbsListView) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof com.bralatro.datalogger.ui.setup.GridIcon
                            && ((com.bralatro.datalogger.ui.setup.GridIcon) item).getLabel().equals(label)) {
                        tapAdapterEntry(list, i);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no grid tile " + label);
    }

    /** The handset runs the operator's build whose application theme is this style (each Setup* is chosen by it). */
    public static void operatorBuild(int themeStyle) {
        RuntimeEnvironment.getApplication().getApplicationInfo().theme = themeStyle;
    }

    /**
     * The user taps the entry that shows this text in the list or grid (an AdapterView) that the
     * activity shows, as a finger on the row does.
     */
    public static void tapAdapterText(Activity activity, String text) throws Exception {
        ShadowLooper.idleMainLooper();
        android.widget.AdapterView<?> list = shownAdapterView(activity.getWindow().getDecorView());
        if (list == null) {
            throw new AssertionError("no list shows");
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View entry = list.getAdapter().getView(i, null, list);
            if (findText(entry, text) != null) {
                list.performItemClick(entry, i, list.getAdapter().getItemId(i));
                passTime(0);
                return;
            }
        }
        throw new AssertionError("the list shows no \"" + text + "\"");
    }

    private static android.widget.AdapterView<?> shownAdapterView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            return (android.widget.AdapterView<?>) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.AdapterView<?> found = shownAdapterView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The start of a 3GPP SMS-DELIVER PDU from this sender, up to its user data: service centre, first octet, address, protocol identifier, data coding scheme, and the time stamp. */
    private static java.io.ByteArrayOutputStream smsDeliverFrom(String from, int dataCodingScheme) throws java.io.IOException {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0); // no service centre address: the phone's default
        pdu.write(0x04); // SMS-DELIVER, no more messages
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        pdu.write(semiOctets(digits));
        pdu.write(0); // protocol identifier
        pdu.write(dataCodingScheme);
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(ShadowSystem.currentTimeMillis());
        pdu.write(semiOctets(String.format("%02d%02d%02d%02d%02d%02d00", now.get(java.util.Calendar.YEAR) % 100,
                now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH),
                now.get(java.util.Calendar.HOUR_OF_DAY), now.get(java.util.Calendar.MINUTE), now.get(java.util.Calendar.SECOND))));
        return pdu;
    }
}
